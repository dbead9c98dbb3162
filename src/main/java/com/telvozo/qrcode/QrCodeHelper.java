package com.telvozo.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.LogToFile;

import java.awt.image.BufferedImage;

/**
 * The QR code printed on an order.
 */
public class QrCodeHelper {
    private static final int SIZE = 160;

    /**
     * The QR code of an order: the kitchen order id when it is not -1, else the ticket's id (after "origin:" when an
     * origin is given).
     *
     * @return the image, or null when it cannot be made
     */
    public static BufferedImage orderToImageQrCode(TicketInfo ticket, String origin, int idOrder) {
        String text = idOrder != -1 ? String.valueOf(idOrder) : (origin == null ? "" : origin + ":") + ticket.getId();
        try {
            return MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE));
        } catch (WriterException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            return null;
        }
    }
}

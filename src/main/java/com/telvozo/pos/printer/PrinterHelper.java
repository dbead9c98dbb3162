/*
 * Builds each printed document as an ESC/POS byte job in a Doc, then hands it to send, which opens
 * a TCP socket to the printer and, once the bytes are written, lets the Decreaser record the
 * print. Every Doc starts by resetting the printer and choosing its character table, writes text
 * lines encoded with CHARSET and laid out on WIDTH columns, and ends with cut(), which returns the
 * bytes. Receipts, kitchen tickets, labels, order forms, credit notes and cash-recycler reports
 * all follow this path. The kitchen methods keep their line count in nombreLignes, read afterwards
 * through getNombreLignesInCammande, so these calls on one instance must not overlap.
 */
package com.telvozo.pos.printer;

import com.telvozo.beans.TicketAvoir;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;
import com.valvidex.fcc.service.BrueBoxServiceStub;

import fr.brivevio.glory.POSSimple.Collect;
import fr.brivevio.norm.beans.EnteteInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Turns each document into ESC/POS text lines (with images, barcode, drawer kick and cut) and sends it over TCP to
 * its printer "host[:port]" (port 9100 by default). Receipts and reports go to {@code AppLocal.printerCaisse}.
 */
public class PrinterHelper {
    /**
     * Encodes every text line and barcode; it is public so other classes can produce bytes for the
     * same character table.
     */
    public static final Charset CHARSET = Charset.forName("IBM00858");
    /**
     * Columns per printed line, used by leftRight, center and sep; a separator of 42 dashes fills
     * exactly one line.
     */
    private static final int WIDTH = 42;
    private static final int ESC = 0x1B;
    private static final int GS = 0x1D;
    /**
     * Counted by kitchenLine and by the stand-alone options, reset at the start of each kitchen
     * printer's ticket and of the summary.
     */
    private int nombreLignes;

    /** One print job being written. */
    private static class Doc {
        /**
         * Holds the whole job; cut() returns its bytes, while printLabel and openCashDrawer read
         * it directly.
         */
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Doc() {
            // ESC @ resets any mode left on by an earlier job, such as reverse printing, and ESC t
            // selects the character table that the CHARSET bytes are meant for.
            raw(ESC, '@', ESC, 't', 19);
        }

        Doc raw(int... bytes) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so each int becomes one byte.
            for (int b : bytes) {
                out.write(b);
            }
            return this;
        }

        Doc text(String s) {
            // A null text prints an empty line rather than "null"; every call ends its line with a
            // newline.
            out.writeBytes((s == null ? "" : s).getBytes(CHARSET));
            out.write('\n');
            return this;
        }

        Doc leftRight(String left, String right) {
            // Pads so the right text ends at column 42: "TOTAL TTC" (9) and "12.50" (5) get 28
            // spaces. When the two together are too long, one space is kept and the line runs past
            // WIDTH.
            return text(left + " ".repeat(Math.max(1, WIDTH - left.length() - right.length())) + right);
        }

        Doc center(String s) {
            if (s != null && !s.isEmpty()) {
                // Each line of a multi-line text is centred on its own, padded with (42 - length)
                // / 2 spaces rounded down, so "Bon" gets 19; a line longer than WIDTH gets no
                // padding.
                for (String line : s.split("\n")) {
                    text(" ".repeat(Math.max(0, (WIDTH - line.length()) / 2)) + line);
                }
            }
            return this;
        }

        Doc sep() {
            return text("-".repeat(WIDTH));
        }

        /** A title, white on black when {@code reverse}. */
        Doc title(String s, boolean reverse) {
            // GS B 1 turns reverse printing on for the centred text and GS B 0 turns it off again,
            // so the next lines print normally.
            return reverse ? raw(GS, 'B', 1).center(s).raw(GS, 'B', 0) : center(s);
        }

        /** The image as an ESC/POS raster (GS v 0), dark pixels printed. */
        Doc image(BufferedImage img) {
            if (img != null) {
                // The width goes in whole bytes, rounded up: 200 pixels give 25 bytes. Width and
                // height are sent low byte first, so a height of 300 goes as 44, 1.
                int w = (img.getWidth() + 7) / 8;
                int h = img.getHeight();
                raw(GS, 'v', '0', 0, w & 0xFF, w >> 8, h & 0xFF, h >> 8);
                for (int y = 0; y < h; y++) {
                    for (int xb = 0; xb < w; xb++) {
                        int b = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            int x = xb * 8 + bit;
                            // Only the low byte of the RGB value, the blue channel, is compared;
                            // below 128 prints black. Padding bits past the image's real width
                            // stay blank.
                            if (x < img.getWidth() && (img.getRGB(x, y) & 0xFF) < 128) {
                                // The leftmost pixel of each group of eight goes in the highest
                                // bit.
                                b |= 0x80 >> bit;
                            }
                        }
                        out.write(b);
                    }
                }
                out.write('\n');
            }
            return this;
        }

        /** A CODE128 barcode (GS k 73). */
        Doc barcode(String code) {
            // "{B" selects CODE128 set B ahead of the data, and the length byte counts these two
            // characters too, so "AV57" is sent with length 6.
            byte[] data = ("{B" + code).getBytes(CHARSET);
            raw(GS, 'k', 73, data.length);
            out.writeBytes(data);
            // Ends the line after the barcode so the next output starts on a fresh line.
            return text("");
        }

        Doc drawer() {
            // The ESC p drawer-kick command with fixed parameters; callers add it before cut so
            // the drawer opens with the job.
            return raw(ESC, 'p', 0, 25, 250);
        }

        byte[] cut() {
            // Three empty lines feed the last text past the cutter before GS V cuts; the bytes
            // returned include everything written since the Doc was created.
            text("").text("").text("").raw(GS, 'V', 1);
            return out.toByteArray();
        }
    }

    private static String money(double v) {
        // Always two decimals with a dot, whatever the default locale: 3.456 gives "3.46".
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String qty(double v) {
        // Whole quantities drop the decimal part: 2.0 gives "2", 1.5 stays "1.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** Sends one job to the printer; the decreaser (if any) records it once the printer took it. */
    private boolean send(PrinterInfo printer, byte[] job, Decreaser decreaser) {
        // With no printer or no address, the job is logged and dropped without any connection
        // attempt.
        if (printer == null || printer.getIp() == null || printer.getIp().isEmpty()) {
            LogToFile.log("sever", "Imprimante sans adresse : " + (printer == null ? null : printer.getName()), null);
            return false;
        }
        // "h:9101" connects to port 9101 and a bare host to 9100; a non-numeric port throws
        // NumberFormatException, caught below as a RuntimeException.
        String[] hp = printer.getIp().split(":");
        try (Socket socket = new Socket()) {
            // Only the connection has a 3000 ms timeout.
            socket.connect(new InetSocketAddress(hp[0], hp.length > 1 ? Integer.parseInt(hp[1]) : 9100), 3000);
            OutputStream out = socket.getOutputStream();
            out.write(job);
            out.flush();
            // After the flush, shutdownOutput ends the stream so the printer sees the whole job
            // before the socket closes.
            socket.shutdownOutput();
        } catch (IOException | RuntimeException ex) {
            LogToFile.log("sever", printer.getName() + " - echec d'impression : " + ex.getMessage(), ex);
            return false;
        }
        // Runs only after the job was written without error, so failed prints are not recorded,
        // and once per send, so each copy sent is recorded.
        if (decreaser != null) {
            decreaser.printed(printer);
        }
        return true;
    }

    private void header(Doc d, EnteteInfo e) {
        // Zip code and city are joined and trimmed so a missing one leaves no stray space; when
        // both are missing the line is empty and center prints nothing.
        d.center(e.getHeader()).center(e.getCompany()).center(e.getAdresse1())
                .center(((e.getZipCode() == null ? "" : e.getZipCode()) + " " + (e.getCity() == null ? "" : e.getCity())).trim())
                .center(e.getCountry());
        // The SIRET/NAF and VAT lines print only when a SIRET is present.
        if (e.getSiret() != null && !e.getSiret().isEmpty()) {
            d.center("SIRET " + e.getSiret() + " - NAF " + e.getCodeNAF()).center("TVA " + e.getIntraTVA());
        }
        d.sep();
    }

    /** The receipt body: numbers, lines, total and VAT by rate, optionally the payments. */
    private void receipt(Doc d, int numeroOrder, TicketInfo t, EnteteInfo e, boolean payments) {
        header(d, e);
        d.leftRight("Ticket n\u00b0 " + t.getTicketId(), "Commande n\u00b0 " + numeroOrder)
                .leftRight("Document n\u00b0 " + e.getNumDoc(), t.getType().toUpperCase())
                .leftRight(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(e.getDate()), "Caisse " + e.getCaisse()).sep();
        // VAT totals keyed by tax name; the TreeMap prints them in alphabetical order. Each array
        // holds the HT sum, then the tax sum.
        Map<String, double[]> taxes = new TreeMap<>();
        for (TicketLineInfo l : t.getLines()) {
            // Lines flagged isNext are left out of both the listed lines and the VAT totals.
            if (!l.isNext()) {
                d.leftRight(qty(l.getMultiply()) + " x " + l.getProductName(), money(l.getValue()));
                for (ProductTicket p : l.getListProducts()) {
                    d.text("   - " + p.getName());
                }
                // Lines without tax info fall under "Sans TVA". Two lines at the same rate with HT
                // 5.00 and 3.00 give one row, "HT 8.00".
                double[] sum = taxes.computeIfAbsent(l.getTaxInfo() == null ? "Sans TVA" : l.getTaxInfo().getName(), r -> new double[2]);
                sum[0] += l.getHtAmount();
                sum[1] += l.getTaxAmount();
            }
        }
        d.sep().leftRight("TOTAL TTC", money(t.getTotal()));
        for (Map.Entry<String, double[]> tax : taxes.entrySet()) {
            d.leftRight(tax.getKey() + "  HT " + money(tax.getValue()[0]), "TVA " + money(tax.getValue()[1]));
        }
        if (payments) {
            d.sep();
            for (PaymentInfo p : t.getPayments()) {
                d.leftRight(p.getName(), money(p.getTotal()));
            }
        }
        // Shows one more than the stored print count: a stored 0 prints "Impression 1".
        d.sep().leftRight(e.getNbLines() + " ligne(s)", "Impression " + (e.getNbImpression() + 1));
        if ("pending".equals(e.getStatus())) {
            d.center("NON PAYEE");
        }
        d.center(e.getComment()).center(e.getFooter()).center("Ref. " + e.getTicketId()).center("ProCaisse " + e.getVersion());
    }

    /** The customer's receipt with its QR code; opens the drawer when asked. */
    public void printCaisseTickets(int numeroOrder, TicketInfo ticket, EnteteInfo entete, boolean openDrawer, boolean payments,
            BufferedImage qr, Decreaser decreaser) {
        Doc d = new Doc();
        // The QR code follows the receipt body, and the drawer kick comes after it and before the
        // cut; a null qr adds nothing.
        receipt(d, numeroOrder, ticket, entete, payments);
        d.image(qr);
        if (openDrawer) {
            d.drawer();
        }
        send(AppLocal.printerCaisse, d.cut(), decreaser);
    }

    /** A reprint of the receipt, marked as the duplicate after {@code impressionNumber} earlier ones. */
    public void printRappelTickets(int numeroOrder, TicketInfo ticket, EnteteInfo entete, long impressionNumber, Decreaser decreaser) {
        // impressionNumber 2 prints "DUPLICATA n° 3"; reprints always list the payments.
        Doc d = new Doc().title("DUPLICATA n\u00b0 " + (impressionNumber + 1), true);
        receipt(d, numeroOrder, ticket, entete, true);
        send(AppLocal.printerCaisse, d.cut(), decreaser);
    }

    /** The kiosk customer's ticket, with the QR code or the barcode of the order. */
    public void printTicketBorneCustomer(TicketInfo ticket, EnteteInfo entete, int copies, BufferedImage qr, Decreaser decreaser,
            String barCode) {
        Doc d = new Doc();
        header(d, entete);
        d.title("Commande n\u00b0 " + ticket.getNum_order_borne(), true).center(ticket.getType().toUpperCase())
                .text(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ticket.getDate())).sep();
        for (TicketLineInfo l : ticket.getLines()) {
            if (!l.isNext()) {
                d.leftRight(qty(l.getMultiply()) + " x " + l.getProductName(), money(l.getValue()));
            }
        }
        d.sep().leftRight("TOTAL TTC", money(ticket.getTotal())).center("A regler au comptoir").center(entete.getFooter()).image(qr);
        if (barCode != null) {
            d.barcode(barCode);
        }
        // The job is built once and sent copies times, each copy sent being recorded; with copies
        // 0 or less nothing is sent.
        byte[] job = d.cut();
        for (int i = 0; i < copies; i++) {
            send(AppLocal.printerCaisse, job, decreaser);
        }
    }

    /** Adds a line for the kitchen: quantity, name, the menu's products, the options; counts it. */
    private void kitchenLine(Doc d, TicketLineInfo l, PrinterInfo p, boolean displayQuantity, boolean isSeparate,
            Set<OptionItemOrder> printed) {
        // An isNext line prints only as the "--- suite ---" marker and is not counted.
        if (l.isNext()) {
            d.center("--- suite ---");
            return;
        }
        nombreLignes++;
        d.text((displayQuantity ? qty(l.getMultiply()) + " x " : "") + l.getProductName());
        for (ProductTicket pt : l.getListProducts()) {
            // With no printer (the summary) every product is listed; a line routed to p shows all
            // of its products, and any other line only the products routed to p.
            if (p == null || pt.getPrinterID() == p.getId() || l.getPrinterID() == p.getId()) {
                d.text("   - " + pt.getName());
            }
        }
        List<String> options = new ArrayList<>();
        for (OptionItemOrder o : l.getListSupplements()) {
            options.add(o.getName());
            // Each option is recorded by identity so printKitchenTickets does not print it again
            // as a stand-alone "Option" line.
            printed.add(o);
        }
        // With isSeparate each option gets its own line; otherwise they share one comma-separated
        // line, and a line without options adds nothing.
        if (isSeparate) {
            options.forEach(o -> d.text("   + " + o));
        } else if (!options.isEmpty()) {
            d.text("   + " + String.join(", ", options));
        }
    }

    private static boolean forPrinter(TicketLineInfo l, PrinterInfo p) {
        // A line belongs to p when it is routed there itself or when any of its products is.
        return l.getPrinterID() == p.getId() || l.getListProducts().stream().anyMatch(pt -> pt.getPrinterID() == p.getId());
    }

    /**
     * The kitchen tickets: for each printer, its lines to serve now, then take-away, later on site and later take-away,
     * then the options that go to it on their own.
     */
    public void printKitchenTickets(TicketInfo ticket, String type, List<PrinterInfo> printers, List<TicketLineInfo> toSend,
            List<TicketLineInfo> spLater, List<TicketLineInfo> emp, List<TicketLineInfo> empLater, boolean displayQuantity,
            boolean printFond, boolean isSeparate, boolean displayNumOrder, boolean displayNameServeur, String message,
            Decreaser decreaser, List<OptionItemOrder> options) {
        // Titles match sections by index; the first section, toSend, prints without a title.
        String[] titles = {null, "A EMPORTER", "PLUS TARD - SUR PLACE", "PLUS TARD - A EMPORTER"};
        // toSend must not be null, since List.of rejects null elements; the other three sections
        // may be null and become empty.
        List<List<TicketLineInfo>> sections = List.of(toSend, emp == null ? List.<TicketLineInfo>of() : emp,
                spLater == null ? List.<TicketLineInfo>of() : spLater, empLater == null ? List.<TicketLineInfo>of() : empLater);
        // Sums the counts of all printers, because nombreLignes is reset for each one.
        int lines = 0;
        for (PrinterInfo p : printers) {
            nombreLignes = 0;
            Doc d = new Doc();
            if (message != null) {
                d.center(message);
            }
            d.title(displayNumOrder ? "Commande n\u00b0 " + ticket.getNumero_order() : "Commande", printFond).center(type.toUpperCase());
            if (displayNameServeur && AppLocal.user != null) {
                d.text("Serveur : " + AppLocal.user.getName());
            }
            d.text(new SimpleDateFormat("HH:mm").format(ticket.getDate())).sep();
            Set<OptionItemOrder> printed = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < sections.size(); i++) {
                // isNext markers are kept so they print between this printer's lines. A section
                // prints only when it holds at least one real line for p.
                List<TicketLineInfo> mine = sections.get(i).stream().filter(l -> l.isNext() || forPrinter(l, p)).toList();
                if (mine.stream().anyMatch(l -> !l.isNext())) {
                    if (titles[i] != null) {
                        d.title("== " + titles[i] + " ==", printFond);
                    }
                    mine.forEach(l -> kitchenLine(d, l, p, displayQuantity, isSeparate, printed));
                }
            }
            // A stand-alone option goes to its printer only if no line on this ticket already
            // printed it, and each one counts as a line.
            for (OptionItemOrder o : options == null ? List.<OptionItemOrder>of() : options) {
                if (o.getPrinter() == p.getId() && !printed.contains(o)) {
                    d.text("Option : " + o.getName());
                    nombreLignes++;
                }
            }
            // A printer with no counted line gets no job. Copies are max(1, getNumber()), so 0 or
            // a negative number still prints one.
            if (nombreLignes > 0) {
                lines += nombreLignes;
                byte[] job = d.cut();
                for (int c = 0; c < Math.max(1, p.getNumber()); c++) {
                    send(p, job, decreaser);
                }
            }
        }
        // After the loop the count is the total over all printers: 3 lines on one and 2 on another
        // leave 5.
        nombreLignes = lines;
    }

    /** The summary of the whole order for the summary printers; keeps its line count. */
    public void printKitchenTicketsAllProduct(List<PrinterInfo> printers, TicketInfo ticket, boolean displayQuantity, boolean printFond,
            boolean isSeparate, Decreaser decreaser) {
        // Starts a new count; with no printer passed to kitchenLine every product is listed, and
        // isDiver lines are left out.
        nombreLignes = 0;
        Doc d = new Doc().title("Commande n\u00b0 " + ticket.getNumero_order(), printFond).center(ticket.getType().toUpperCase())
                .text(new SimpleDateFormat("HH:mm").format(ticket.getDate())).sep();
        Set<OptionItemOrder> printed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (TicketLineInfo l : ticket.getLines()) {
            if (!l.isDiver()) {
                kitchenLine(d, l, null, displayQuantity, isSeparate, printed);
            }
        }
        // The same job goes once to each summary printer.
        byte[] job = d.cut();
        for (PrinterInfo p : printers) {
            send(p, job, decreaser);
        }
    }

    /** The number of lines of the last kitchen order printed. */
    public int getNombreLignesInCammande() {
        // Holds the count from the last printKitchenTickets or printKitchenTicketsAllProduct call
        // on this instance.
        return nombreLignes;
    }

    /** One label per unit of each line that goes to the label printer, with the order's state. */
    public void printLabel(TicketInfo ticket, String state, List<PrinterInfo> printers, Decreaser decreaser) {
        for (PrinterInfo p : printers) {
            Doc d = new Doc();
            int count = 0;
            for (TicketLineInfo l : ticket.getLines()) {
                if (!l.isNext() && l.getPrinterLabel() == p.getId()) {
                    // A fractional quantity is rounded up: 2.5 gives three labels numbered "1/3",
                    // "2/3" and "3/3".
                    int units = (int) Math.ceil(l.getMultiply());
                    for (int i = 1; i <= units; i++) {
                        d.leftRight("Commande n\u00b0 " + ticket.getNumero_order(), i + "/" + units).text(l.getProductName());
                        // getIngredientsInclus must not be null here, since isEmpty is called on
                        // it.
                        if (!l.getIngredientsInclus().isEmpty()) {
                            d.text(l.getIngredientsInclus());
                        }
                        l.getListSupplements().forEach(o -> d.text("+ " + o.getName()));
                        // Each label ends with its own cut so the printer cuts between labels. All
                        // of a printer's labels go in one job read straight from out.
                        d.text(state).cut();
                        count++;
                    }
                }
            }
            // A printer with no label line gets no job.
            if (count > 0) {
                send(p, d.out.toByteArray(), decreaser);
            }
        }
    }

    /** The order form of the lines served later, on the receipt printer. */
    public void printPlusTardTickets(int numeroOrder, TicketInfo ticket, EnteteInfo entete, boolean withPrices,
            List<TicketLineInfo> products, boolean printFond, Decreaser decreaser) {
        Doc d = new Doc();
        header(d, entete);
        d.title("BON DE COMMANDE", printFond).center("Commande n\u00b0 " + numeroOrder)
                .text(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(ticket.getDate())).sep();
        for (TicketLineInfo l : products) {
            String left = qty(l.getMultiply()) + " x " + l.getProductName();
            if (withPrices) {
                d.leftRight(left, money(l.getValue()));
            } else {
                d.text(left);
            }
            // Only lines served "A Emporter" get the take-away mark.
            if ("A Emporter".equals(l.getPlace_served())) {
                d.text("   A EMPORTER");
            }
        }
        send(AppLocal.printerCaisse, d.cut(), decreaser);
    }

    /** The credit note given back for an overpayment. */
    public void printAvoir(double amount, EnteteInfo entete, TicketAvoir avoir, Decreaser decreaser) {
        Doc d = new Doc();
        header(d, entete);
        // The amount printed is the parameter, not the one stored in the note. The barcode is "AV"
        // plus the number: note 57 gives "AV57".
        d.title("AVOIR n\u00b0 " + avoir.getId(), true).leftRight("Montant", money(amount))
                .text("Valable jusqu'au " + new SimpleDateFormat("dd/MM/yyyy").format(avoir.getDateExpire()))
                .text("Ticket n\u00b0 " + entete.getNumDoc()).barcode("AV" + avoir.getId());
        send(AppLocal.printerCaisse, d.cut(), decreaser);
    }

    /** Opens the cash drawer of the given printer, or of the receipt printer when null. */
    public void openCashDrawer(PrinterInfo printer) {
        // The job is only the reset, the table choice and the drawer kick, with no feed or cut,
        // and no print is recorded.
        send(printer == null ? AppLocal.printerCaisse : printer, new Doc().drawer().out.toByteArray(), null);
    }

    private static double denominations(Doc d, BrueBoxServiceStub.DenominationType[] denoms) {
        // Face values are in hundredths, so 500 gives 5.00. Entries with no pieces are skipped,
        // and a null array prints nothing and returns 0. With devid 1 the row reads "Billet",
        // otherwise "Piece": 3 pieces of 200 print as "Piece 2.00 x 3" and 6.00.
        double total = 0;
        for (BrueBoxServiceStub.DenominationType dt : denoms == null ? new BrueBoxServiceStub.DenominationType[0] : denoms) {
            if (dt.getPiece() != null && dt.getPiece().intValue() > 0) {
                double fv = dt.getFv().doubleValue() / 100;
                String kind = dt.getDevid() != null && dt.getDevid().intValue() == 1 ? "Billet " : "Piece ";
                d.leftRight(kind + money(fv) + " x " + dt.getPiece(), money(fv * dt.getPiece().intValue()));
                total += fv * dt.getPiece().intValue();
            }
        }
        return total;
    }

    private static double collects(Doc d, List<Collect> collects) {
        double total = 0;
        for (Collect c : collects) {
            if (c.getPiece() > 0) {
                // getFv is a string of whole hundredths, so "1000" gives 10.00; a non-numeric
                // value throws NumberFormatException, which is not caught here.
                double fv = Long.parseLong(c.getFv()) / 100.0;
                d.leftRight(money(fv) + " x " + c.getPiece(), money(fv * c.getPiece()));
                total += fv * c.getPiece();
            }
        }
        return total;
    }

    private static Doc report(String title) {
        // Every report opens with the title in reverse, the current date and time, and a
        // separator.
        return new Doc().title(title, true).text(new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date())).sep();
    }

    /** A report of the cash that came into the Glory recycler. */
    public void printGloryReport(String title, BrueBoxServiceStub.DenominationType[] denoms, String totalLabel) {
        Doc d = report(title);
        double total = denominations(d, denoms);
        d.sep().leftRight(totalLabel, money(total));
        send(AppLocal.printerCaisse, d.cut(), null);
    }

    /** A change report: the cash taken out, then the cash that came in. */
    public void printGloryReport(String title, List<Collect> collects, BrueBoxServiceStub.DenominationType[] denoms) {
        Doc d = report(title);
        // Arguments are evaluated first, so the collected lines print before "Total sortie", and
        // after the separator the denomination lines print before "Total entree".
        d.leftRight("Total sortie", money(collects(d, collects))).sep().leftRight("Total entree", money(denominations(d, denoms)));
        send(AppLocal.printerCaisse, d.cut(), null);
    }

    /** A report of the cash taken out of the Glory recycler. */
    public void printGloryReport(String title, List<Collect> collects, String totalLabel) {
        Doc d = report(title);
        double total = collects(d, collects);
        d.sep().leftRight(totalLabel, money(total));
        send(AppLocal.printerCaisse, d.cut(), null);
    }

    /** The Glory recycler's inventory: the cash it can give, then its cassettes. */
    public void printInventory(BrueBoxServiceStub.InventoryResponseType inv) {
        Doc d = report("Inventaire");
        double total = 0;
        for (BrueBoxServiceStub.CashType cash : inv.getCash() == null ? new BrueBoxServiceStub.CashType[0] : inv.getCash()) {
            // Only cash entries of type 4 add to the available total.
            if (cash.getType() != null && cash.getType().intValue() == 4) {
                total += denominations(d, cash.getDenomination());
            }
        }
        d.sep().leftRight("Total disponible", money(total));
        for (BrueBoxServiceStub.CashUnitsType units : inv.getCashUnits() == null ? new BrueBoxServiceStub.CashUnitsType[0] : inv.getCashUnits()) {
            double cassette = 0;
            // Each cash-unit group sums its units numbered 4056 to 4060 or 4084 that have
            // denominations; getCashUnit and each getPiece must not be null here.
            for (BrueBoxServiceStub.CashUnitType unit : units.getCashUnit()) {
                int no = unit.getUnitno().intValue();
                if (unit.getDenomination() != null && ((no >= 4056 && no <= 4060) || no == 4084)) {
                    for (BrueBoxServiceStub.DenominationType dt : unit.getDenomination()) {
                        cassette += dt.getPiece().intValue() * dt.getFv().doubleValue() / 100;
                    }
                }
            }
            // A group with devid 1 is labelled as the banknote cassette; any other is labelled as
            // the coin cassette.
            d.leftRight(units.getDevid().intValue() == 1 ? "Cassette billets" : "Cassette pieces", money(cassette));
        }
        send(AppLocal.printerCaisse, d.cut(), null);
    }
}

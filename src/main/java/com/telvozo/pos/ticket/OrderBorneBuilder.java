package com.telvozo.pos.ticket;

import fr.brivevio.kitchen.dao.entities.Tickets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Builds the kitchen database's order from a ticket.
 */
public class OrderBorneBuilder {

    /**
     * The kitchen order of the ticket, with a barcode made of the time it was built (yyMMddHHmmssSSS),
     * and one line per product with its menu products, options and included ingredients as details.
     *
     * @param origin where the order was taken: "borne" (kiosk) or "caisse" (till)
     */
    public static Tickets create(TicketInfo ticket, String origin) {
        Date now = new Date();
        Tickets order = new Tickets(ticket.getId(), ticket.getNum_order_kitchen(), ticket.getNum_order_borne(), origin,
                ticket.getType(), ticket.isPaid() || "paid".equals(ticket.getStatus()), ticket.getTotal(),
                new SimpleDateFormat("yyMMddHHmmssSSS").format(now), ticket.getDate() == null ? now : ticket.getDate());
        int num = 0;
        for (TicketLineInfo line : ticket.getLines()) {
            if (line.isNext() || line.isDiver()) {
                continue;
            }
            List<String> details = new ArrayList<>();
            for (ProductTicket product : line.getListProducts()) {
                details.add(product.getName());
            }
            for (OptionItemOrder option : line.getListSupplements()) {
                details.add("+ " + option.getName());
            }
            if (!line.getIngredientsInclus().isEmpty()) {
                details.add("avec " + line.getIngredientsInclus());
            }
            order.getLines().add(new Tickets.Line(++num, line.getProductID(), line.getProductName(), line.getMultiply(),
                    line.getPlace_served() == null ? ticket.getType() : line.getPlace_served(),
                    line.getTime_served() == null ? "now" : line.getTime_served(), String.join("\n", details)));
        }
        return order;
    }
}

package fr.brivevio.kitchen.dao.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An order of the kitchen database, with its lines.
 */
public class Tickets {

    /** A line: the product, its quantity, where and when it is served, and its details (menu products, options, ingredients). */
    public record Line(int numLine, String productId, String name, double quantity, String placeServed, String timeServed,
            String details) {
    }

    private final String ticketId;
    private int numOrder;
    private final String numOrderBorne;
    private final String origin;
    private final String type;
    private final boolean paid;
    private final double total;
    private final String barcode;
    private final Date date;
    private final List<Line> lines = new ArrayList<>();

    /**
     * @param ticketId the id of the till's ticket
     * @param origin where the order was taken: "borne" (kiosk) or "caisse" (till)
     */
    public Tickets(String ticketId, int numOrder, String numOrderBorne, String origin, String type, boolean paid, double total,
            String barcode, Date date) {
        this.ticketId = ticketId;
        this.numOrder = numOrder;
        this.numOrderBorne = numOrderBorne;
        this.origin = origin;
        this.type = type;
        this.paid = paid;
        this.total = total;
        this.barcode = barcode;
        this.date = date;
    }

    public String getTicketId() {
        return ticketId;
    }

    /** The kitchen's order number. */
    public int getNumOrder() {
        return numOrder;
    }

    public void setNumOrder(int numOrder) {
        this.numOrder = numOrder;
    }

    public String getNumOrderBorne() {
        return numOrderBorne;
    }

    public String getOrigin() {
        return origin;
    }

    public String getType() {
        return type;
    }

    public boolean isPaid() {
        return paid;
    }

    public double getTotal() {
        return total;
    }

    public String getBarcode() {
        return barcode;
    }

    public Date getDate() {
        return date;
    }

    public List<Line> getLines() {
        return lines;
    }
}

package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * A product chosen inside a menu line, with the kitchen printer it goes to (-1: none).
 */
public class ProductTicket implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final int printerID;

    public ProductTicket(String id, String name, int printerID) {
        this.id = id;
        this.name = name;
        this.printerID = printerID;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPrinterID() {
        return printerID;
    }
}

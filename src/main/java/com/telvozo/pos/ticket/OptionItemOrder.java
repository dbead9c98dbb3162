package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * An option of a line for the kitchen (its price is in the line's), with the printer it goes to (-1: none).
 */
public class OptionItemOrder implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final int printer;

    public OptionItemOrder(String name, int printer) {
        this.name = name;
        this.printer = printer;
    }

    public String getName() {
        return name;
    }

    public int getPrinter() {
        return printer;
    }
}

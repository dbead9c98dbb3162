/*
 * An immutable tax rate with an id and a display name, fixed at construction; ticket lines keep a
 * reference to it and read its rate, using 0 when they have none.
 */
package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * A tax rate (0.10 for 10 %).
 */
public class TaxInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String name;
    private final double rate;

    public TaxInfo(String id, String name, double rate) {
        this.id = id;
        this.name = name;
        this.rate = rate;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }
}

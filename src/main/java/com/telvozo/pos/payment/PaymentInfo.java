package com.telvozo.pos.payment;

import java.io.Serializable;

/**
 * A payment of a ticket: its means ("Avoir" for a credit note), its amount and where it comes from.
 */
public class PaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final double total;
    private final String origin;

    public PaymentInfo(String name, double total, String origin) {
        this.name = name;
        this.total = total;
        this.origin = origin;
    }

    public String getName() {
        return name;
    }

    public double getTotal() {
        return total;
    }

    public String getOrigin() {
        return origin;
    }
}

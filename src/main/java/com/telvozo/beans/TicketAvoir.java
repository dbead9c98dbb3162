package com.telvozo.beans;

import java.io.Serializable;
import java.util.Date;

/**
 * A credit note ("avoir"): the amount owed to the customer until its expiry date.
 */
public class TicketAvoir implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int id;
    private final double amount;
    private final Date dateExpire;

    /**
     * @param id its number in the database
     * @param amount the amount owed, positive
     */
    public TicketAvoir(int id, double amount, Date dateExpire) {
        this.id = id;
        this.amount = amount;
        this.dateExpire = dateExpire;
    }

    public int getId() {
        return id;
    }

    public double getAmount() {
        return amount;
    }

    public Date getDateExpire() {
        return dateExpire;
    }
}

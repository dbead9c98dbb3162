/*
 * Holds one row of a cash movements table as read-only values: the date and hour are kept as
 * ready-made strings, and the TransactionMoney entity the row was built from is kept beside them.
 */
package com.telvozo.controlFX;

import fr.brivevio.procaisse.dao.entities.TransactionMoney;

/**
 * A row of the cash movements table.
 */
public class TransactionMoneyView {
    private final int id;
    private final String name;
    private final double amount;
    private final String date;
    private final String hour;
    private final String description;
    private final String user;
    /**
     * Kept with the display values so that code holding the row can reach the record it shows.
     */
    private final TransactionMoney item;

    /**
     * Does no checking or formatting, and stores each argument as given, nulls included.
     */
    public TransactionMoneyView(int id, String name, double amount, String date, String hour,
            String description, String user, TransactionMoney item) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.date = date;
        this.hour = hour;
        this.description = description;
        this.user = user;
        this.item = item;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getAmount() {
        return amount;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public String getDescription() {
        return description;
    }

    public String getUser() {
        return user;
    }

    public TransactionMoney getItem() {
        return item;
    }
}

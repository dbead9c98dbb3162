/*
 * Holds one cash movement of a terminal: its label, amount, time, description and user, fixed in
 * the constructor, plus an id set afterwards once the row is saved or read.
 */
package fr.brivevio.procaisse.dao.entities;

import java.util.Date;

/**
 * A cash movement of a terminal (table transaction_money).
 */
public class TransactionMoney {
    /**
     * The only mutable field; it is 0 until setId is called.
     */
    private int id;
    private final String terminal;
    private final String libelle;
    private final double amount;
    private final Date timestampgdh;
    private final String description;
    /**
     * May be null; the DAO then saves a null people_id.
     */
    private final PeopleInfo user;

    public TransactionMoney(String terminal, String libelle, double amount, Date timestampgdh, String description, PeopleInfo user) {
        this.terminal = terminal;
        this.libelle = libelle;
        this.amount = amount;
        this.timestampgdh = timestampgdh;
        this.description = description;
        this.user = user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getLibelle() {
        return libelle;
    }

    public double getAmount() {
        return amount;
    }

    public Date getTimestampgdh() {
        return timestampgdh;
    }

    public String getDescription() {
        return description;
    }

    public PeopleInfo getUser() {
        return user;
    }
}

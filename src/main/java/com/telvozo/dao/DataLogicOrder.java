package com.telvozo.dao;

import com.telvozo.basic.BasicException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Date;

/**
 * The documents that come with orders: credit notes.
 */
public class DataLogicOrder extends Dao {

    public DataLogicOrder(Connection con) {
        super(con);
    }

    /** Saves a credit note and returns its number. */
    public int saveTicketAvoir(String ticketId, double amount, Date dateExpire, String origin) throws BasicException {
        return insert("INSERT INTO tickets_avoir (ticket, amount, date_creation, date_expire, origin) VALUES (?, ?, ?, ?, ?)",
                ticketId, amount, new Timestamp(System.currentTimeMillis()), new Timestamp(dateExpire.getTime()), origin);
    }
}

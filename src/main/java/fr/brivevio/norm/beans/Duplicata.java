/*
 * Holds one reprint of a document: the ticket it reprints, the document's type and number, the
 * user and the reprint count, which is the only value that can change after construction.
 */
package fr.brivevio.norm.beans;

import java.io.Serializable;

/**
 * A reprint of a document: which ticket, by whom, and the how-many-th reprint it is.
 */
public class Duplicata implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int ticketNumber;
    private final String ticketId;
    private final String typeDoc;
    private final String userId;
    /**
     * A boxed Integer, so unlike ticketNumber it can be null.
     */
    private final Integer numDoc;
    /**
     * Stays 0 until setImpression_Number is called, and it is a long, unlike the int ticket
     * number.
     */
    private long impression_Number;

    public Duplicata(int ticketNumber, String ticketId, String typeDoc, String userId, Integer numDoc) {
        this.ticketNumber = ticketNumber;
        this.ticketId = ticketId;
        this.typeDoc = typeDoc;
        this.userId = userId;
        this.numDoc = numDoc;
    }

    public int getTicketNumber() {
        return ticketNumber;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTypeDoc() {
        return typeDoc;
    }

    public String getUserId() {
        return userId;
    }

    public Integer getNumDoc() {
        return numDoc;
    }

    public long getImpression_Number() {
        return impression_Number;
    }

    public void setImpression_Number(long impression_Number) {
        this.impression_Number = impression_Number;
    }
}

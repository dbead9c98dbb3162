/*
 * Holds a mutable order: header numbers and flags set by callers, a list of lines and a list of
 * payments. The total is either fixed with setTotal or, until then, summed from the lines on each
 * read. clone gives a copy whose lists can change without touching the source's, and setPayments
 * copies its argument, while getLines and getPayments return the live lists.
 */
package com.telvozo.pos.ticket;

import com.telvozo.pos.payment.PaymentInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * An order: its lines and payments. The id is a UUID; ticketId and numero_order are given when it is saved.
 */
public class TicketInfo implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    /**
     * Each new ticket gets a fresh random id at construction; clone keeps it, so a copy has the
     * same id as its source.
     */
    private String id = UUID.randomUUID().toString();
    private int ticketId;
    private int numero_order;
    private int num_order_kitchen;
    private int numberline2;
    private String num_order_borne;
    /**
     * Defaults to on-site, which the product tax lookup treats as not take-away.
     */
    private String type = "Sur Place";
    private String status;
    private String activeCash;
    private boolean paid;
    private Date date = new Date();
    /**
     * Boxed so that null can mean "not set"; getTotal then falls back to summing the lines.
     */
    private Double total;
    private List<TicketLineInfo> lines = new ArrayList<>();
    private List<PaymentInfo> payments = new ArrayList<>();

    /** A copy with copies of the lines and payments. */
    @Override
    public TicketInfo clone() {
        try {
            TicketInfo t = (TicketInfo) super.clone();
            // super.clone copies only the list references, so the lists are rebuilt here;
            // otherwise the copy and the source would share them.
            t.lines = new ArrayList<>();
            for (TicketLineInfo line : lines) {
                // Lines go through their copy constructor; the objects inside their lists, and
                // their tax, are still shared.
                t.lines.add(new TicketLineInfo(line));
            }
            t.payments = new ArrayList<>();
            for (PaymentInfo p : payments) {
                t.payments.add(new PaymentInfo(p.getName(), p.getTotal(), p.getOrigin()));
            }
            return t;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public String getId() {
        return id;
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public int getNumero_order() {
        return numero_order;
    }

    public void setNumero_order(int numero_order) {
        this.numero_order = numero_order;
    }

    public int getNum_order_kitchen() {
        return num_order_kitchen;
    }

    public void setNum_order_kitchen(int num_order_kitchen) {
        this.num_order_kitchen = num_order_kitchen;
    }

    public int getNumberline2() {
        return numberline2;
    }

    public void setNumberline2(int numberline2) {
        this.numberline2 = numberline2;
    }

    public String getNum_order_borne() {
        return num_order_borne;
    }

    public void setNum_order_borne(String num_order_borne) {
        this.num_order_borne = num_order_borne;
    }

    /** "Sur Place" or "A Emporter". */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getActiveCash() {
        return activeCash;
    }

    public void setActiveCash(String activeCash) {
        this.activeCash = activeCash;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /** The total set on the ticket, or else the sum of its lines. */
    public double getTotal() {
        if (total != null) {
            return total;
        }
        double sum = 0;
        for (TicketLineInfo line : lines) {
            // Separator lines are skipped; each other line adds price times quantity minus its
            // discount, e.g. 2 x 4.50 - 1.00 adds 8.00.
            if (!line.isNext()) {
                sum += line.getValue();
            }
        }
        return sum;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public List<TicketLineInfo> getLines() {
        return lines;
    }

    public int getLinesCount() {
        return lines.size();
    }

    public List<PaymentInfo> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentInfo> payments) {
        // A null argument gives an empty list, and a given list is copied, so later changes to it
        // do not reach the ticket.
        this.payments = payments == null ? new ArrayList<>() : new ArrayList<>(payments);
    }

    public void resetPayments() {
        payments = new ArrayList<>();
    }
}

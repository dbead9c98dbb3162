package com.telvozo.pos.util;

import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The payments of a ticket as they are saved.
 */
public class PaymentUtils {
    /** The name of a cash payment. */
    public static final String CASH = "cash";

    /**
     * The payments with, when they exceed the ticket's total, the excess given back: a negative cash
     * payment when cash was given, else a negative "Avoir" payment (a credit note) whose origin is the
     * means of the last payment.
     */
    public static List<PaymentInfo> getPaymentToSave(List<PaymentInfo> payments, TicketInfo ticket) {
        List<PaymentInfo> result = new ArrayList<>();
        long paid = 0;
        boolean cash = false;
        String lastMeans = null;
        for (PaymentInfo payment : payments == null ? List.<PaymentInfo>of() : payments) {
            result.add(payment);
            paid += Math.round(payment.getTotal() * 100);
            cash |= CASH.equals(payment.getName());
            lastMeans = payment.getName();
        }
        long excess = paid - Math.round(ticket.getTotal() * 100);
        if (excess > 0) {
            result.add(new PaymentInfo(cash ? CASH : "Avoir", -excess / 100.0, lastMeans));
        }
        return result;
    }
}

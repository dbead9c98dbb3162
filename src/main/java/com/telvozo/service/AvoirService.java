package com.telvozo.service;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.LogToFile;

import java.util.Calendar;
import java.util.Date;

/**
 * The credit notes given back for overpayments, valid for the days of the setting {@code avoir.validity} (365).
 */
public class AvoirService {
    private final DataLogicOrder dlOrder;
    private final JRootApp app;

    public AvoirService(DataLogicOrder dlOrder, JRootApp app) {
        this.dlOrder = dlOrder;
        this.app = app;
    }

    /** The expiry date of a credit note given now: the end of its last day of validity. */
    public Date getDateExpire() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, Integer.parseInt(app.getProperties().getProperty("avoir.validity", "365").trim()));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Saves a credit note.
     *
     * @param total the amount given back (the negative "Avoir" payment, or its opposite)
     * @param origin the means of payment that was given in excess
     * @param ticketId the ticket it comes with
     * @return the credit note saved
     */
    public TicketAvoir addTicketAvoir(double total, Date dateExpire, String origin, String ticketId) {
        double amount = Math.abs(total);
        try {
            return new TicketAvoir(dlOrder.saveTicketAvoir(ticketId, amount, dateExpire, origin), amount, dateExpire);
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            throw new IllegalStateException("L'avoir n'a pas pu etre enregistre", ex);
        }
    }
}

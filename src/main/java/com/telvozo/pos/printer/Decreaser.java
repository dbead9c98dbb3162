package com.telvozo.pos.printer;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.norm.beans.Duplicata;

/**
 * Records in the database each document of a ticket that a printer took (and, for a reprint, its Duplicata row).
 */
public class Decreaser {
    private final DataLogicSales dlSales;
    private final String ticketId;
    private final String label;
    private final Duplicata duplicata;
    private final int numeroOrder;

    public Decreaser(DataLogicSales dlSales, String ticketId, String label, Duplicata duplicata, int numeroOrder) {
        this.dlSales = dlSales;
        this.ticketId = ticketId;
        this.label = label;
        this.duplicata = duplicata;
        this.numeroOrder = numeroOrder;
    }

    /** Called once the printer took the document. */
    public void printed(PrinterInfo printer) {
        try {
            dlSales.savePrint(ticketId, label, numeroOrder, printer.getName());
            if (duplicata != null) {
                dlSales.saveDuplicata(duplicata);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }
}

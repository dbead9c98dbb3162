/*
 * Reads the product, tax and printer settings the till needs, and writes its sales records: whole
 * tickets with their lines and payments in one transaction, fiscal headers with document numbers,
 * and logs of prints and reprints. All SQL goes through the Dao helpers, which lock the shared
 * connection. saveTicket and getEnteteByTicket also hold that lock across several statements, so
 * no other bean can take a number between their read and their write. Single-row lookups return
 * null when nothing matches, and list queries return an empty list.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;

import fr.brivevio.norm.beans.Duplicata;
import fr.brivevio.norm.beans.EnteteInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 * The sales data of the till: products, taxes, printers, tickets and their printed documents.
 */
public class DataLogicSales extends Dao {
    /**
     * The shared column list for every printer query; each caller appends its own WHERE clause,
     * which is why it ends with a space.
     */
    private static final String PRINTER = "SELECT id, name, ip, number FROM printers ";
    /**
     * Maps the columns by name, so it fits any query that starts with PRINTER.
     */
    private static final Row<PrinterInfo> PRINTER_ROW = rs -> new PrinterInfo(rs.getInt("id"), rs.getString("name"),
            rs.getString("ip"), rs.getInt("number"));

    public DataLogicSales(Connection con) {
        super(con);
    }

    public ProductInfoExt getProductInfoById(String id) throws BasicException {
        return first("SELECT tax_onsite, tax_takeaway, printer_id, printer_label, display_kitchen FROM products WHERE id = ?",
                rs -> new ProductInfoExt(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5)), id);
    }

    public TaxInfo getTaxById(String id) throws BasicException {
        return first("SELECT id, name, rate FROM taxes WHERE id = ?",
                rs -> new TaxInfo(rs.getString(1), rs.getString(2), rs.getDouble(3)), id);
    }

    public PrinterInfo getPrinterByID(int id) throws BasicException {
        return first(PRINTER + "WHERE id = ?", PRINTER_ROW, id);
    }

    /**
     * Printers are told apart by their kind column: 'display' here, and 'label' and 'summary'
     * below, each ordered by id.
     */
    public List<PrinterInfo> getDisplayKitchens() throws BasicException {
        return list(PRINTER + "WHERE kind = 'display' ORDER BY id", PRINTER_ROW);
    }

    public List<PrinterInfo> getPrintersLabel() throws BasicException {
        return list(PRINTER + "WHERE kind = 'label' ORDER BY id", PRINTER_ROW);
    }

    /** The printers that get the summary of every order. */
    public List<PrinterInfo> getPrinterSummaryKitchen() throws BasicException {
        return list(PRINTER + "WHERE kind = 'summary' ORDER BY id", PRINTER_ROW);
    }

    /**
     * Each ingredient row gives its name and its included flag, ordered by name.
     */
    public List<SupplementItemInfo> getIngredientsByProducts(String productId) throws BasicException {
        return list("SELECT name, included FROM product_ingredients WHERE product_id = ? ORDER BY name",
                rs -> new SupplementItemInfo(rs.getString(1), rs.getBoolean(2)), productId);
    }

    /** The company of the restaurant: company, address, zip code, city, country, SIRET, NAF code, VAT number; null if unset. */
    public String[] getMarqueNF() throws BasicException {
        // Reads only the first row of marque_nf. The eight columns go into the array in SELECT
        // order, so index 0 is the company and index 7 the intra-EU VAT number.
        return first("SELECT company, adresse1, zip_code, city, country, siret, code_naf, intra_tva FROM marque_nf", rs -> {
            String[] m = new String[8];
            for (int i = 0; i < 8; i++) {
                m[i] = rs.getString(i + 1);
            }
            return m;
        });
    }

    /**
     * Saves a ticket with its lines (HT and tax amounts) and payments, giving it its number and its order number
     * of the day when it has none.
     *
     * @param ticketType 0 for a sale, 1 for a refund
     * @param serveur whether this till is the one that serves the order
     * @param update whether the ticket was saved before and is replaced
     * @param customer the customer's id, or null
     */
    public void saveTicket(TicketInfo ticket, String location, int ticketType, boolean serveur, boolean update, String customer)
            throws BasicException {
        // Holds the connection lock for the whole save, so the numbers taken below cannot be taken
        // twice by another thread. The update() and first() calls inside take the same lock again,
        // which Java's reentrant monitors allow.
        synchronized (con) {
            try {
                // With auto-commit off, the deletions and inserts below either take effect
                // together at con.commit() or are undone together by the rollback.
                con.setAutoCommit(false);
                // The old lines and payments are deleted first, then the old ticket row; all three
                // are rewritten below from the ticket in memory.
                if (update) {
                    for (String table : new String[]{"ticket_lines", "payments"}) {
                        update("DELETE FROM " + table + " WHERE ticket = ?", ticket.getId());
                    }
                    update("DELETE FROM tickets WHERE id = ?", ticket.getId());
                }
                Timestamp date = new Timestamp(ticket.getDate().getTime());
                // A ticket number of 0 means it has none yet, so it gets the highest number in
                // tickets plus one, which makes the first ticket 1. The number is stored back on
                // the TicketInfo, so the caller sees it after the save.
                if (ticket.getTicketId() == 0) {
                    ticket.setTicketId(first("SELECT COALESCE(MAX(ticket_id), 0) + 1 FROM tickets", rs -> rs.getInt(1)));
                }
                // The order number restarts each day: it is one more than the highest numero_order
                // among tickets dated the same day as this one, e.g. 1 for a day's first ticket
                // and 8 after order 7.
                if (ticket.getNumero_order() == 0) {
                    ticket.setNumero_order(first("SELECT COALESCE(MAX(numero_order), 0) + 1 FROM tickets WHERE DATE(date) = DATE(?)",
                            rs -> rs.getInt(1), date));
                }
                update("INSERT INTO tickets (id, ticket_id, ticket_type, numero_order, num_order_kitchen, type, status, date, "
                        + "active_cash, location, serveur, customer, total) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        ticket.getId(), ticket.getTicketId(), ticketType, ticket.getNumero_order(), ticket.getNum_order_kitchen(),
                        ticket.getType(), ticket.getStatus(), date, ticket.getActiveCash(), location, serveur, customer, ticket.getTotal());
                // Stored lines are numbered from 0 with no gaps, because skipped lines do not
                // advance n.
                int n = 0;
                for (TicketLineInfo l : ticket.getLines()) {
                    // Lines whose isNext() is true are not stored; OKeenProject skips the same
                    // lines.
                    if (!l.isNext()) {
                        update("INSERT INTO ticket_lines (ticket, line, product_id, name, price, units, discount, tax_id, tax_rate, "
                                + "ht_amount, tax_amount, place_served, time_served) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                ticket.getId(), n++, l.getProductID(), l.getProductName(), l.getPrice(), l.getMultiply(), l.getDiscount(),
                                l.getTaxInfo() == null ? null : l.getTaxInfo().getId(), l.getTaxRate(), l.getHtAmount(), l.getTaxAmount(),
                                l.getPlace_served(), l.getTime_served());
                    }
                }
                for (PaymentInfo p : ticket.getPayments()) {
                    update("INSERT INTO payments (ticket, name, total, origin) VALUES (?, ?, ?, ?)",
                            ticket.getId(), p.getName(), p.getTotal(), p.getOrigin());
                }
                con.commit();
            } catch (SQLException | BasicException ex) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    ex.addSuppressed(e);
                }
                throw ex instanceof BasicException ? (BasicException) ex : new BasicException(ex.getMessage(), ex);
            } finally {
                try {
                    // Returns the connection to auto-commit on both success and failure, so the
                    // other beans' single statements commit on their own again.
                    con.setAutoCommit(true);
                } catch (SQLException ex) {
                    throw new BasicException(ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * The fiscal header of a ticket printed by this till; the first call gives the ticket its document number.
     */
    public EnteteInfo getEnteteByTicket(String ticketId, boolean paid) throws BasicException {
        synchronized (con) {
            // The first call for a ticket gives it the next document number across all headers,
            // e.g. 42 when the highest so far is 41. Later calls keep that number and only update
            // paid.
            Integer numDoc = first("SELECT num_doc FROM entetes WHERE ticket = ?", rs -> rs.getInt(1), ticketId);
            if (numDoc == null) {
                numDoc = first("SELECT COALESCE(MAX(num_doc), 0) + 1 FROM entetes", rs -> rs.getInt(1));
                update("INSERT INTO entetes (ticket, num_doc, paid, date) VALUES (?, ?, ?, ?)",
                        ticketId, numDoc, paid, new Timestamp(System.currentTimeMillis()));
            } else {
                update("UPDATE entetes SET paid = ? WHERE ticket = ?", paid, ticketId);
            }
            // One query returns the ticket's date and its count of stored lines. If the ticket is
            // not in tickets, the header falls back to the current time and 0 lines.
            Object[] t = first("SELECT date, (SELECT COUNT(*) FROM ticket_lines WHERE ticket = ?) FROM tickets WHERE id = ?",
                    rs -> new Object[]{rs.getTimestamp(1), rs.getInt(2)}, ticketId, ticketId);
            if (t == null) {
                t = new Object[]{new Date(), 0};
            }
            MarqueNFC m = MarqueNFC.fetchOrStore(this);
            // The print count covers only the rows logged by savePrint with the label TICKET or
            // DUPLICATA.
            int prints = first("SELECT COUNT(*) FROM prints WHERE ticket = ? AND label IN ('TICKET', 'DUPLICATA')",
                    rs -> rs.getInt(1), ticketId);
            // A paid ticket is titled Ticket with status paid; an unpaid one is titled Commande
            // with status pending. The token, header and footer come from the settings loaded into
            // AppLocal.
            return new EnteteInfo(AppLocal.token, String.valueOf(numDoc), "5.0.26", prints, m.getCompany(), m.getAdresse1(),
                    m.getZipCode(), m.getCity(), m.getCountry(), m.getSiret(), m.getCodeNAF(), m.getIntraTVA(), (Date) t[0], paid ? "Ticket" : "Commande", (Integer) t[1], ticketId, AppLocal.header,
                    AppLocal.footer, paid ? "paid" : "pending", "");
        }
    }

    /** How many reprints of this kind the ticket has had. */
    public long getNumberPrintDuplicata(String ticketId, String typeDoc) throws BasicException {
        return first("SELECT COUNT(*) FROM duplicatas WHERE ticket = ? AND type_doc = ?", rs -> rs.getLong(1), ticketId, typeDoc);
    }

    /** Keeps the number of lines of the ticket's kitchen order. */
    public void saveNbrLines(String ticketId, int nbLines) throws BasicException {
        update("UPDATE tickets SET nb_lines = ? WHERE id = ?", nbLines, ticketId);
    }

    /** Records a document that a printer took. */
    public void savePrint(String ticketId, String label, int numeroOrder, String printer) throws BasicException {
        // Each call adds one row stamped with the current time, and getEnteteByTicket counts these
        // rows.
        update("INSERT INTO prints (ticket, label, numero_order, printer, date) VALUES (?, ?, ?, ?, ?)",
                ticketId, label, numeroOrder, printer, new Timestamp(System.currentTimeMillis()));
    }

    /** Records a reprint. */
    public void saveDuplicata(Duplicata d) throws BasicException {
        update("INSERT INTO duplicatas (ticket_number, ticket, type_doc, user_id, num_doc, impression_number, date) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", d.getTicketNumber(), d.getTicketId(), d.getTypeDoc(), d.getUserId(),
                d.getNumDoc(), d.getImpression_Number(), new Timestamp(System.currentTimeMillis()));
    }
}

/*
 * Writes kitchen orders into the kitchen database. sendOrder gives a kiosk order a kitchen number
 * taken from OrderService, opens a connection and hands both to insert. insert writes the order
 * row and then one row per line in a single transaction, and rolls back on any SQL error. Callers
 * that already hold a connection can call insert directly. sendOrder keeps the lock on
 * OrderService's instance from taking the number until the order is written.
 */
package fr.brivevio.kitchen.services;

import com.telvozo.pos.util.LogToFile;

import fr.brivevio.kitchen.dao.entities.Tickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * Writes orders into the kitchen database.
 */
public class TicketBorneService {
    private static TicketBorneService instance;

    /**
     * Synchronized so that two threads calling this at the same time cannot each create an
     * instance.
     */
    public static synchronized TicketBorneService getInstance() {
        if (instance == null) {
            instance = new TicketBorneService();
        }
        return instance;
    }

    /**
     * Inserts a kiosk order with the next kitchen number.
     *
     * @param digits the digits of the kitchen numbers
     * @return the id of the order in the kitchen database, or -1 when it could not be written
     */
    public int sendOrder(Tickets order, int digits) {
        // The lock is held across both taking the number and inserting, so code that also
        // synchronizes on this object cannot run between those two steps.
        synchronized (OrderService.getInstance()) {
            order.setNumOrder(OrderService.getInstance().getLastNumOrderKitchen(digits));
            try (Connection con = OrderService.connect()) {
                // The connection is closed by try-with-resources after insert has committed or
                // rolled back.
                return insert(con, order);
            } catch (SQLException ex) {
                LogToFile.log("sever", ex.getMessage(), ex);
                return -1;
            }
        }
    }

    /** Inserts the order and its lines in one transaction and returns its id. */
    static int insert(Connection con, Tickets order) throws SQLException {
        // With auto-commit off, the order and its lines stay uncommitted until the commit below,
        // so the kitchen never sees an order without its lines.
        con.setAutoCommit(false);
        try (PreparedStatement st = con.prepareStatement("INSERT INTO tickets (ticket_id, num_order, num_order_borne, origin, "
                + "type, paid, total, barcode, date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS);
                PreparedStatement stLine = con.prepareStatement("INSERT INTO ticket_lines (ticket, num_line, product_id, name, "
                        + "quantity, place_served, time_served, details) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            st.setString(1, order.getTicketId());
            st.setInt(2, order.getNumOrder());
            st.setString(3, order.getNumOrderBorne());
            st.setString(4, order.getOrigin());
            st.setString(5, order.getType());
            st.setBoolean(6, order.isPaid());
            st.setDouble(7, order.getTotal());
            st.setString(8, order.getBarcode());
            // order.getDate() must not be null.
            st.setTimestamp(9, new Timestamp(order.getDate().getTime()));
            st.executeUpdate();
            int id;
            // The first column of the generated keys is the new order's id, which each line row
            // below stores as its ticket.
            try (ResultSet rs = st.getGeneratedKeys()) {
                rs.next();
                id = rs.getInt(1);
            }
            for (Tickets.Line line : order.getLines()) {
                stLine.setInt(1, id);
                stLine.setInt(2, line.numLine());
                stLine.setString(3, line.productId());
                stLine.setString(4, line.name());
                stLine.setDouble(5, line.quantity());
                stLine.setString(6, line.placeServed());
                stLine.setString(7, line.timeServed());
                stLine.setString(8, line.details());
                stLine.executeUpdate();
            }
            // Commits only after every line is written, so a failure on any line undoes the whole
            // order.
            con.commit();
            return id;
        } catch (SQLException ex) {
            // Rolls back, then rethrows so the caller still sees the failure; sendOrder logs it
            // and returns -1.
            con.rollback();
            throw ex;
        }
    }
}

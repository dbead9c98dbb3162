package fr.brivevio.kitchen.services;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicProduct;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.ticket.OrderBorneBuilder;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.kitchen.dao.entities.Tickets;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Sends the till's orders to the kitchen database.
 */
public class OrderDetailService {
    private final DataLogicSales dlSales;

    /** The catalogue is read through {@code dlSales}; {@code dlProduct} is the caller's catalogue bean. */
    public OrderDetailService(DataLogicSales dlSales, DataLogicProduct dlProduct) {
        this.dlSales = dlSales;
    }

    /**
     * Writes the order, with its kitchen number and its lines' ingredients, into the kitchen database.
     *
     * @param update whether the order was sent before and is replaced
     */
    public void sendOrderToKitchen(TicketInfo ticket, boolean update) {
        try {
            TicketInfo copy = ticket.clone();
            for (TicketLineInfo line : copy.getLines()) {
                if (!line.isNext() && !line.isDiver() && line.getProductID() != null) {
                    line.setListIngredientsIN(dlSales.getIngredientsByProducts(line.getProductID()));
                }
            }
            Tickets order = OrderBorneBuilder.create(copy, "caisse");
            order.setNumOrder(ticket.getNum_order_kitchen());
            try (Connection con = OrderService.connect()) {
                con.setAutoCommit(false);
                if (update) {
                    try (PreparedStatement st = con.prepareStatement("DELETE FROM tickets WHERE ticket_id = ?")) {
                        st.setString(1, ticket.getId());
                        st.executeUpdate();
                    }
                }
                TicketBorneService.insert(con, order);
            }
        } catch (BasicException | SQLException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }
}

package fr.brivevio.kitchen.services;

import com.telvozo.basic.BasicStorage;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.LogToFile;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The order numbers of the kitchen database ("kitchen" on the host of the setting {@code kitchendb.hostname}).
 */
public class OrderService {
    private static OrderService instance;

    public static synchronized OrderService getInstance() {
        // Created on the first call; synchronized so that two threads cannot build two instances.
        if (instance == null) {
            instance = new OrderService();
        }
        return instance;
    }

    /** A connection to the kitchen database, with the till's database user. */
    static Connection connect() throws SQLException {
        // Opens a new connection on each call; the caller must close it.
        Properties props = ((JRootApp) BasicStorage.getObject("APP_ROOT_INSTANCE")).getProperties();
        return DriverManager.getConnection("jdbc:mariadb://" + props.getProperty("kitchendb.hostname") + "/kitchen",
                props.getProperty("db.user"), props.getProperty("db.password", ""));
    }

    /**
     * The number of the next kitchen order: one after the latest order's (by its date, so that an order re-sent as an
     * update does not count as the latest), back to 1 past {@code digits} digits.
     *
     * @return that number, or 0 when the kitchen database cannot be read
     */
    public synchronized int getLastNumOrderKitchen(int digits) {
        try (Connection con = connect(); Statement st = con.createStatement();
                ResultSet rs = st.executeQuery("SELECT num_order FROM tickets ORDER BY date DESC, id DESC LIMIT 1")) {
            // An empty table starts at 1. With digits 3, a latest number of 999 gives 1000, which
            // is not below 10^3, so the result is 1.
            int next = rs.next() ? rs.getInt(1) + 1 : 1;
            return next < Math.pow(10, digits) ? next : 1;
        } catch (SQLException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            // A valid number is never 0, so 0 marks the failure.
            return 0;
        }
    }
}

/*
 * Sends one event per order, built from the ticket's numbers, lines and payments, to the Keen
 * collection "orders". A single instance is built lazily from the settings of the JRootApp
 * registered in BasicStorage, so that app must exist before the first getInstance(). Line names
 * come from the DataLogicItems given to setDlItems, and the name on the line is used when that
 * lookup fails. A send failure reaches the callback and is only logged.
 */
package com.telvozo.keen;

import com.telvozo.basic.BasicException;
import com.telvozo.basic.BasicStorage;
import com.telvozo.dao.DataLogicItems;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;

import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenCallback;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The online statistics: each cashed-out order goes to the Keen collection "orders" of the project
 * of the settings {@code keen.projectId}, {@code keen.writeKey}, {@code keen.baseUrl} (Keen's own by default).
 */
public class OKeenProject {
    private static OKeenProject instance;
    private final KeenClient client;
    private final KeenProject project;
    /**
     * Until this is set, every line is sent with the name it carries.
     */
    private DataLogicItems dlItems;

    private OKeenProject(Properties props) {
        client = new JavaKeenClientBuilder().build();
        String baseUrl = props.getProperty("keen.baseUrl");
        if (baseUrl != null && !baseUrl.isBlank()) {
            // Trailing slashes are removed, so a base URL ending in '/' or '//' loses them.
            client.setBaseUrl(baseUrl.trim().replaceAll("/+$", ""));
        }
        KeenProject keenProject = null;
        try {
            keenProject = new KeenProject(props.getProperty("keen.projectId"), props.getProperty("keen.writeKey"), null);
        } catch (IllegalArgumentException ex) {
            // no write key: the orders are cashed out without their statistics (the client refuses a null project)
            LogToFile.log("sever", "statistiques : " + ex.getMessage(), ex);
        }
        // Left null when KeenProject refused the settings, which is logged above.
        project = keenProject;
    }

    /**
     * Synchronized so that two threads asking at once build only one client. The settings are read
     * only on that first build, so later changes to the properties are not seen.
     */
    public static synchronized OKeenProject getInstance() {
        if (instance == null) {
            instance = new OKeenProject(((JRootApp) BasicStorage.getObject("APP_ROOT_INSTANCE")).getProperties());
        }
        return instance;
    }

    public void setDlItems(DataLogicItems dlItems) {
        this.dlItems = dlItems;
    }

    /**
     * Sends the order: its numbers, type, date, total, paid state, lines (named after the catalogue) and payments.
     */
    public void trackOrder(TicketInfo ticket, boolean paid) {
        Map<String, Object> event = new HashMap<>();
        event.put("ticket_id", ticket.getId());
        event.put("numero_order", ticket.getNumero_order());
        event.put("type", ticket.getType());
        event.put("total", ticket.getTotal());
        event.put("paid", paid);
        List<Map<String, Object>> lines = new ArrayList<>();
        for (TicketLineInfo line : ticket.getLines()) {
            // Sends only the lines that saveTicket stores.
            if (!line.isNext()) {
                Map<String, Object> l = new HashMap<>();
                l.put("product_id", line.getProductID());
                l.put("name", productName(line));
                l.put("quantity", line.getMultiply());
                l.put("price", line.getPrice());
                l.put("total", line.getValue());
                lines.add(l);
            }
        }
        event.put("lines", lines);
        List<Map<String, Object>> payments = new ArrayList<>();
        for (PaymentInfo p : ticket.getPayments()) {
            // Each payment is sent with only its name and total.
            payments.add(Map.of("name", p.getName(), "total", p.getTotal()));
        }
        event.put("payments", payments);
        // Keen's timestamp is set to the ticket's date rather than the send time, as ISO 8601 with
        // milliseconds and offset, in the form yyyy-MM-ddTHH:mm:ss.SSS+01:00.
        Map<String, Object> keen = Map.of("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").format(ticket.getDate()));
        client.addEvent(project, "orders", event, keen, new KeenCallback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(Exception ex) {
                LogToFile.log("sever", "statistiques : " + ex.getMessage(), ex);
            }
        });
    }

    private String productName(TicketLineInfo line) {
        try {
            // The catalogue name is used when the line has a product id and a bean is set. A
            // product that is not found, or a database error, leaves the line's own name.
            String name = line.getProductID() == null || dlItems == null ? null : dlItems.getProductName(line.getProductID());
            return name == null ? line.getProductName() : name;
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            return line.getProductName();
        }
    }
}

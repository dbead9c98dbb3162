/*
 * Drives TicketService.encaisserOrder on a two-line order (burger 10 and frites 5, so a total of
 * 15) and checks where the order goes next. It should reach a kitchen display on a local port. If
 * that display cannot be reached, it should land in the erroneous-ticket map. With
 * kitchen.composite set to yes, it should reach the kitchen database, and with online statistics
 * on, it should reach an event server. The tests also check the credit note for an overpayment
 * made without cash, and the change line from PaymentUtils. start points printer 1 at a local
 * print server and seeds the taxes and products once. Any test that adds a printer or changes a
 * setting undoes it in finally, because the app is shared.
 */
package com.telvozo.service;

import static com.telvozo.TestSupport.await;
import static com.telvozo.TestSupport.rows;
import static com.telvozo.TestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.keen.OKeenProject;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.PaymentUtils;
import com.telvozo.stubs.EventServerStandIn;
import com.telvozo.stubs.KitchenDisplayStandIn;
import com.telvozo.stubs.PrinterStandIn;

import fr.brivevio.kitchen.services.OrderDetailService;
import fr.brivevio.kitchen.services.OrderService;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TicketServiceKitchenTest {
    static JRootApp app;
    static PrinterStandIn caisse;

    @BeforeAll
    static void start() throws Exception {
        app = TestSupport.app(TestSupport.settings());
        TestSupport.login(app, "Administrateur");
        System.setProperty("printer.dir", System.getProperty("java.io.tmpdir"));
        // Port 0 lets the system pick a free port. getPort then gives the real port, which is
        // written into printers row 1.
        caisse = PrinterStandIn.start(0);
        // burger has display_kitchen 10, the id of the display printer that display inserts;
        // frites has -1. That is why the display test expects burger as the only line.
        sql(app.getConnection(), "UPDATE printers SET ip = '127.0.0.1:" + caisse.getPort() + "' WHERE id = 1",
                "INSERT INTO taxes VALUES ('t10', 'TVA 10', 0.10)",
                "INSERT INTO products (id, name, price, tax_onsite, display_kitchen) VALUES ('burger', 'Burger maison', 10, 't10', 10),"
                + " ('frites', 'Frites', 5, 't10', -1)");
        // Read after the UPDATE above, so the receipt printer carries the local server's address;
        // the credit-note test waits for its jobs there.
        AppLocal.printerCaisse = ((DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales")).getPrinterByID(1);
    }

    @AfterAll
    static void stop() throws Exception {
        caisse.close();
    }

    /**
     * Builds a fresh ticket on each call, so each test gets its own id. The single payment of the
     * given means and amount is set against the total of 15.
     */
    static TicketInfo cashOut(String means, double amount) {
        TicketInfo ticket = new TicketInfo();
        ticket.getLines().add(new TicketLineInfo("burger", "Burger", 10, 1));
        ticket.getLines().add(new TicketLineInfo("frites", "Frites", 5, 1));
        new TicketService(app).encaisserOrder(ticket, List.of(new PaymentInfo(means, amount, null)), Map.of(), false, false);
        return ticket;
    }

    static void display(int port) throws Exception {
        sql(app.getConnection(), "INSERT INTO printers VALUES (10, 'Ecran cuisine', '127.0.0.1:" + port + "', 1, 'display')");
    }

    /**
     * Binds port 0 and closes the socket at once. It returns a port that was free a moment ago and
     * has nothing listening on it until a test starts a server there.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void theOrderReachesItsKitchenDisplayWithItsLines() throws Exception {
        int port = freePort();
        KitchenDisplayStandIn screen = KitchenDisplayStandIn.start(port);
        try {
            display(port);
            TicketInfo ticket = cashOut("cash", 15);

            // Delivery is awaited for up to 10 s rather than checked at once; the test expects
            // exactly one order, carrying the ticket's id.
            await(() -> screen.orders().size() == 1, 10000);
            TicketInfo shown = screen.orders().get(0);
            assertEquals(ticket.getId(), shown.getId());
            assertEquals(List.of("burger"), shown.getLines().stream().map(TicketLineInfo::getProductID).toList());
        } finally {
            screen.stop();
            sql(app.getConnection(), "DELETE FROM printers WHERE kind = 'display'");
        }
    }

    @Test
    void anUnreachableDisplayKeepsTheTicketAside() throws Exception {
        // Nothing listens on the freshly freed port, so the ticket id is expected to end up in
        // AppVarUtils.ERRONEOUS_TICKETS_DK. The map is checked for null first, because it may not
        // exist yet.
        display(freePort());
        try {
            TicketInfo ticket = cashOut("cash", 15);

            await(() -> AppVarUtils.ERRONEOUS_TICKETS_DK != null && AppVarUtils.ERRONEOUS_TICKETS_DK.containsKey(ticket.getId()), 10000);
        } finally {
            sql(app.getConnection(), "DELETE FROM printers WHERE kind = 'display'");
        }
    }

    @Test
    void withKitchenCompositeTheKitchenDatabaseGetsTheOrder() throws Exception {
        // The setting goes back to no in finally, so later tests on the shared app run with it off
        // even if cashOut throws.
        app.getProperties().setProperty("kitchen.composite", "yes");
        TicketInfo ticket;
        try {
            ticket = cashOut("cash", 15);
        } finally {
            app.getProperties().setProperty("kitchen.composite", "no");
        }

        try (Connection kitchen = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/kitchen", "root", "")) {
            // The kitchen copy is expected to hold order number 1, origin caisse, paid true and
            // total 15.0, and the till's own ticket to record the same number 1 in
            // num_order_kitchen.
            assertEquals(List.of(List.of(1, "caisse", true, 15.0)), rows(kitchen, "SELECT num_order, origin, paid, total"
                    + " FROM tickets WHERE ticket_id = '" + ticket.getId() + "'"));
            assertEquals(List.of(List.of("Burger", 1.0), List.of("Frites", 1.0)), rows(kitchen, "SELECT l.name, l.quantity"
                    + " FROM ticket_lines l JOIN tickets t ON t.id = l.ticket ORDER BY l.num_line"));
        }
        assertEquals(List.of(List.of(1)), rows(app.getConnection(),
                "SELECT num_order_kitchen FROM tickets WHERE id = '" + ticket.getId() + "'"));

        // a later order numbered 2, then the first order re-sent as an update with its number 1: the next number is 3
        TicketInfo later = new TicketInfo();
        later.getLines().add(new TicketLineInfo("frites", "Frites", 5, 1));
        later.setDate(new Date(ticket.getDate().getTime() + 60000));
        later.setNum_order_kitchen(2);
        OrderDetailService kitchenDb = new OrderDetailService((DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales"), null);
        kitchenDb.sendOrderToKitchen(later, false);
        // true re-sends the first ticket as an update while it keeps number 1. After a ticket
        // numbered 2, the next number must be 3, so the re-sent 1 does not pull the count back.
        kitchenDb.sendOrderToKitchen(ticket, true);
        assertEquals(3, OrderService.getInstance().getLastNumOrderKitchen(2));
    }

    /** Statistics on, with a new OKeenProject for that write key and base URL. */
    static void statisticsOn(String writeKey, String baseUrl) throws Exception {
        // Clears the static field named instance through reflection, because tests share one JVM
        // and the project left by an earlier test would otherwise stay set.
        Field instance = OKeenProject.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.getProperties().setProperty("keen.projectId", "resto1");
        app.getProperties().setProperty("keen.writeKey", writeKey);
        app.getProperties().setProperty("keen.baseUrl", baseUrl);
        // A static flag on AppLocal, so every caller turns it off again in finally.
        AppLocal.IS_STATS_ONLINE_ENABLED = true;
    }

    @Test
    void withStatisticsOnTheOrderIsTracked() throws Exception {
        EventServerStandIn keen = EventServerStandIn.start("127.0.0.1", 0);
        statisticsOn("key1", "http://127.0.0.1:" + keen.getPort() + "/");
        try {
            TicketInfo ticket = cashOut("cash", 15);

            await(() -> keen.events().size() == 1, 10000);
            assertEquals("orders", keen.events().get(0).kind());
            String json = keen.events().get(0).json();
            // The event must carry the ticket id and the product name from the products table
            // ("Burger maison"), not the line's own name "Burger".
            assertTrue(json.contains("\"ticket_id\":\"" + ticket.getId() + "\"") && json.contains("\"Burger maison\""), json);
        } finally {
            AppLocal.IS_STATS_ONLINE_ENABLED = false;
            keen.stop();
        }
    }

    @Test
    void withStatisticsOnAndNoWriteKeyTheOrderIsStillCashedOut() throws Exception {
        // An empty write key and a base URL with nothing listening. The ticket must still be saved
        // with its total of 15, so a statistics problem must not block the cash-out.
        statisticsOn("", "http://127.0.0.1:" + freePort());
        try {
            TicketInfo ticket = cashOut("cash", 15);

            assertEquals(List.of(List.of(15.0)), rows(app.getConnection(), "SELECT total FROM tickets WHERE id = '" + ticket.getId() + "'"));
        } finally {
            AppLocal.IS_STATS_ONLINE_ENABLED = false;
        }
    }

    @Test
    void anOverpaymentWithoutCashGivesACreditNote() throws Exception {
        // Paying 20 in Ticket Restaurant against 15 leaves 5 over. With no cash among the means, a
        // credit note of 5.0 is expected, with origin Ticket Restaurant and an expiry 365 days
        // ahead.
        TicketInfo ticket = cashOut("Ticket Restaurant", 20);

        await(() -> caisse.jobs().stream().anyMatch(j -> j.contains("AVOIR")), 10000);
        String note = caisse.jobs().stream().filter(j -> j.contains("AVOIR")).findFirst().get();
        List<List<Object>> saved = rows(app.getConnection(), "SELECT id, amount, origin, DATEDIFF(date_expire, NOW()) = 365"
                + " FROM tickets_avoir WHERE ticket = '" + ticket.getId() + "'");
        assertEquals(List.of(5.0, "Ticket Restaurant", 1), saved.get(0).subList(1, 4));
        // The printed note must show the saved credit's own id after "AVOIR n°" and the amount as
        // 5.00.
        assertTrue(note.contains("AVOIR n\u00b0 " + saved.get(0).get(0)) && note.contains("5.00"), note);
    }

    @Test
    void cashGivenBackWhenCashIsAmongTheMeans() {
        TicketInfo ticket = new TicketInfo();
        ticket.setTotal(15);
        // Cash 10 plus Ticket Restaurant 8 makes 18 against a total of 15, so a third payment of
        // cash −3 is expected. Passing only the cash 10, which is short of 15, leaves one payment.
        List<PaymentInfo> saved = PaymentUtils.getPaymentToSave(List.of(new PaymentInfo("cash", 10, null),
                new PaymentInfo("Ticket Restaurant", 8, null)), ticket);

        assertEquals(3, saved.size());
        assertEquals("cash", saved.get(2).getName());
        assertEquals(-3.0, saved.get(2).getTotal(), 0.001);
        assertEquals(1, PaymentUtils.getPaymentToSave(saved.subList(0, 1), ticket).size());
    }
}

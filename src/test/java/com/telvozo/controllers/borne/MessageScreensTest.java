/*
 * Runs the kiosk's counter and card message screens from JRootApp. The app starts in kiosk mode
 * with its printer row aimed at a PrinterStandIn server and a company row added for the ticket
 * header. Before each test a two-line order numbered 42 is placed in the static
 * AppLocal.ticketBorne, which the screens read. Each test opens a screen on the FX thread, reads
 * its labels by id and the printed job, then sleeps past the screen's timer to see the home screen
 * return and the screen's threads end.
 */
package com.telvozo.controllers.borne;

import static com.telvozo.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.stubs.PrinterStandIn;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The kiosk's message screens, shown by JRootApp for the kiosk ticket.
 */
class MessageScreensTest {
    static JRootApp app;
    static PrinterStandIn printer;

    @BeforeAll
    static void start() throws Exception {
        Properties props = TestSupport.settings();
        props.setProperty("mode.caisse", "Borne");
        props.setProperty("mode.unlock", "no");
        printer = PrinterStandIn.start(0);
        try (Connection c = java.sql.DriverManager.getConnection(props.getProperty("db.URL"), "root", "")) {
            // The company row supplies the "Chez Paul" header the printed ticket is checked for.
            TestSupport.sql(c, "UPDATE printers SET ip = '127.0.0.1:" + printer.getPort() + "' WHERE id = 1",
                    "INSERT INTO marque_nf (company, city) VALUES ('Chez Paul', 'Brive')");
        }
        app = TestSupport.app(props);
    }

    @BeforeEach
    void order() {
        TicketInfo ticket = new TicketInfo();
        ticket.setNumero_order(42);
        ticket.getLines().add(new TicketLineInfo("burger", "Burger", 11, 1));
        ticket.getLines().add(new TicketLineInfo("soda", "Soda", 3, 2));
        AppLocal.ticketBorne = ticket;
    }

    static Label label(String id) throws Exception {
        return fx(() -> (Label) app.getScene().lookup("#" + id));
    }

    static String homeText() throws Exception {
        // On the home screen the root's first child is the label whose text is compared with
        // "Bienvenue".
        return fx(() -> ((Label) app.getScene().getRoot().getChildrenUnmodifiable().get(0)).getText());
    }

    /** The number of live threads whose name matches that pattern. */
    static long threads(String name) {
        // Counts every live thread of the JVM whose name matches the regular expression.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && t.getName().matches(name)).count();
    }

    @Test
    void counterScreenNumbersTheOrderPrintsItsTicketAndGoesHomeAfterFiveSeconds() throws Exception {
        AppLocal.type_borne = "vertical";
        // The expected number is the current hour and minute plus "B1", so it matches when the
        // screen numbers the order within the same minute.
        String number = new SimpleDateFormat("HHmm").format(new Date()) + "B1";
        int before = printer.jobs().size();
        fx(() -> {
            app.showMessageComptoir();
            return null;
        });
        Label num = label("num_order");
        assertEquals("Votre Numéro Commande \n " + number + "\nSUR PLACE", fx(num::getText));
        assertTrue(fx(() -> num.getStyleClass().contains("text-size-30")));
        assertTrue(fx(num::getStyle).contains("#ff0000"));
        assertTrue(AppLocal.START_PAYMENT_BORNE);

        String job = printer.awaitJobs(before + 1, 5000).get(before);
        assertTrue(job.contains("Chez Paul") && job.contains("Commande n\u00b0 " + number), job);
        assertTrue(job.contains("Burger") && job.contains("Soda") && job.contains("[QR borne:"), job);

        // After 5.5 seconds the screen has gone home and cleared START_PAYMENT_BORNE.
        Thread.sleep(5500);
        assertEquals("Bienvenue", homeText());
        assertFalse(AppLocal.START_PAYMENT_BORNE);
        // the screen's timer and printing threads end once done
        TestSupport.await(() -> threads("Message Comptoir Timer.*|pool-\\d+-thread-\\d+") == 0, 500);
    }

    @Test
    void counterScreenWithTheKitchenDatabaseSendsTheOrderAndPrintsItsId() throws Exception {
        // With both flags set, the order is saved to kitchen.tickets with origin "borne", and the
        // printed QR holds that row's id.
        AppLocal.SAVE_ORDER_SLAVE = true;
        AppLocal.KITCHEN_COMPOSITE = true;
        int before = printer.jobs().size();
        fx(() -> {
            app.showMessageComptoir();
            return null;
        });
        String job = printer.awaitJobs(before + 1, 5000).get(before);
        List<Object> order = TestSupport.rows(app.getConnection(), "SELECT id, origin FROM kitchen.tickets").get(0);
        assertEquals("borne", order.get(1));
        assertTrue(job.contains("[QR " + order.get(0) + "]"), job);
        // The flags are static, so they are cleared here; the sleep lets the screen go home before
        // the next test.
        AppLocal.SAVE_ORDER_SLAVE = false;
        AppLocal.KITCHEN_COMPOSITE = false;
        Thread.sleep(5500);
    }

    @Test
    void cardScreenShowsTheOrderNumberAndGoesHomeAfterTenSeconds() throws Exception {
        AppLocal.type_borne = "horizontal";
        fx(() -> {
            app.showMessageCB();
            return null;
        });
        Label num = label("num_order");
        assertEquals("Votre Numéro Commande \n C42\nSUR PLACE", fx(num::getText));
        Label text = label("text_message");
        assertTrue(fx(() -> List.of(num, text).stream().allMatch(l -> l.getStyleClass().contains("text-size-20"))));
        Thread.sleep(5500);
        // At 5.5 seconds the card screen still shows the order; only after about 10.5 seconds is
        // the home screen back and its timer thread gone.
        assertEquals("Votre Numéro Commande \n C42\nSUR PLACE", fx(num::getText));
        Thread.sleep(5000);
        assertEquals("Bienvenue", homeText());
        TestSupport.await(() -> threads("Timer-\\d+") == 0, 500);
    }
}

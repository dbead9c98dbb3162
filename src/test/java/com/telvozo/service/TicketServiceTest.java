/*
 * Runs full cash-outs through TicketService.encaisserOrder against one app, with kitchen tickets
 * on and the journal written to a temp file. It checks what is saved (tickets, lines split into HT
 * and tax, and payments) and what four local print servers receive: the receipt and its duplicate,
 * kitchen tickets, labels, a summary and a later-order slip. cashOut always pays 30 in cash, so
 * each ticket's change appears as a negative cash payment. Print jobs arrive with a delay, so jobs
 * polls a server and keeps only one order's jobs by their order number. Tests that change printer
 * 1 restore it in finally, because the app and its database are shared.
 */
package com.telvozo.service;

import static com.telvozo.TestSupport.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.stubs.PrinterStandIn;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JWindow;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TicketServiceTest {
    static JRootApp app;
    static Path journal;
    static PrinterStandIn caisse;
    static PrinterStandIn kitchen;
    static PrinterStandIn label;
    static PrinterStandIn summary;

    @BeforeAll
    static void start() throws Exception {
        journal = Files.createTempFile("jet", ".log");
        Properties props = TestSupport.settings();
        props.setProperty("journal.jet", journal.toString());
        props.setProperty("print.ticketCuisine", "yes");
        app = TestSupport.app(props);
        TestSupport.login(app, "Administrateur");
        caisse = PrinterStandIn.start(0);
        kitchen = PrinterStandIn.start(0);
        label = PrinterStandIn.start(0);
        summary = PrinterStandIn.start(0);
        // Printer 1 gets number 2, which the receipt test expects as one receipt plus one
        // duplicate. burger goes to kitchen printer 2 and label printer 3, glace to the kitchen
        // only, and soda has -1 for both, so soda never appears on a kitchen ticket.
        sql("UPDATE printers SET ip = '127.0.0.1:" + caisse.getPort() + "', number = 2 WHERE id = 1",
                "INSERT INTO printers VALUES (2, 'Cuisine', '127.0.0.1:" + kitchen.getPort() + "', 1, 'cuisine'),"
                + " (3, 'Etiquettes', '127.0.0.1:" + label.getPort() + "', 1, 'label'),"
                + " (4, 'Recap', '127.0.0.1:" + summary.getPort() + "', 1, 'summary')",
                "INSERT INTO taxes VALUES ('t10', 'TVA 10', 0.10), ('t55', 'TVA 5.5', 0.055), ('t20', 'TVA 20', 0.20)",
                "INSERT INTO products (id, name, price, tax_onsite, tax_takeaway, printer_id, printer_label) VALUES"
                + " ('burger', 'Burger', 11, 't10', 't55', 2, 3), ('soda', 'Soda', 6, 't20', 't20', -1, -1),"
                + " ('glace', 'Glace', 4, 't10', 't55', 2, -1)");
        // Read after the UPDATE, so this object carries the local port and number 2.
        AppLocal.printerCaisse = sales().getPrinterByID(1);
    }

    @AfterAll
    static void stop() throws Exception {
        for (PrinterStandIn p : List.of(caisse, kitchen, label, summary)) {
            p.close();
        }
    }

    static DataLogicSales sales() {
        return (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
    }

    static void sql(String... statements) throws Exception {
        TestSupport.sql(app.getConnection(), statements);
    }

    static List<List<Object>> rows(String query) throws Exception {
        return TestSupport.rows(app.getConnection(), query);
    }

    static TicketLineInfo line(String id, String name, double price, double units) {
        return new TicketLineInfo(id, name, price, units);
    }

    /** Cashes out a ticket of those lines paid 30 in cash, as a till does. */
    static TicketInfo cashOut(String type, TicketLineInfo... lines) {
        TicketInfo ticket = new TicketInfo();
        ticket.setType(type);
        ticket.getLines().addAll(List.of(lines));
        new TicketService(app).encaisserOrder(ticket, List.of(new PaymentInfo("cash", 30, null)), Map.of(), true, false);
        return ticket;
    }

    /** The jobs of that printer for that order, once {@code count} of them came. */
    static List<String> jobs(PrinterStandIn printer, TicketInfo ticket, int count) throws Exception {
        // The \b keeps order 1 from matching the jobs of order 12, because the "2" that follows is
        // a word character.
        Pattern order = Pattern.compile("Commande n\u00b0 " + ticket.getNumero_order() + "\\b");
        List<String> mine = new ArrayList<>();
        // Polls at most 100 times 50 ms, about 5 s, and returns whatever has arrived even if it is
        // fewer than count. Callers then see a short list instead of hanging.
        for (int i = 0; i < 100 && mine.size() < count; i++) {
            Thread.sleep(50);
            mine = printer.jobs().stream().filter(j -> order.matcher(j).find()).toList();
        }
        return mine;
    }

    @Test
    void savesTheTicketItsLinesWithHtAndTaxAndItsPayments() throws Exception {
        // Burger: 11 × 2 = 22 at t10 splits into 20 HT and 2 tax. Soda: 6 at t20 splits into 5 and
        // 1. The total is 28, and paying 30 yields a second payment of cash −2; num_order_kitchen
        // stays 0.
        TicketInfo ticket = cashOut("Sur Place", line("burger", "Burger", 11, 2), line("soda", "Soda", 6, 1));

        assertEquals(List.of(List.of(ticket.getNumero_order(), 28.0, "paid", 0)), rows(
                "SELECT numero_order, total, status, num_order_kitchen FROM tickets WHERE id = '" + ticket.getId() + "'"));
        assertEquals(List.of(List.of("burger", 2.0, "t10", 20.0, 2.0), List.of("soda", 1.0, "t20", 5.0, 1.0)), rows(
                "SELECT product_id, units, tax_id, ROUND(ht_amount, 2), ROUND(tax_amount, 2) FROM ticket_lines"
                + " WHERE ticket = '" + ticket.getId() + "' ORDER BY line"));
        assertEquals(List.of(List.of("cash", 30.0), List.of("cash", -2.0)),
                rows("SELECT name, total FROM payments WHERE ticket = '" + ticket.getId() + "' ORDER BY id"));
    }

    @Test
    void takeAwayLinesAreTaxedAtTheTakeAwayRate() throws Exception {
        // A Emporter switches burger to its tax_takeaway t55, so 10.55 splits into 10.00 HT and
        // 0.55 tax. Soda uses t20 in both modes and stays at 5 and 1.
        TicketInfo ticket = cashOut("A Emporter", line("burger", "Burger", 10.55, 1), line("soda", "Soda", 6, 1));

        assertEquals(List.of(List.of("t55", 10.0, 0.55), List.of("t20", 5.0, 1.0)), rows(
                "SELECT tax_id, ROUND(ht_amount, 2), ROUND(tax_amount, 2) FROM ticket_lines WHERE ticket = '"
                + ticket.getId() + "' ORDER BY line"));
    }

    @Test
    void printsTheReceiptWithItsQrCodeThenItsDuplicates() throws Exception {
        TicketInfo ticket = cashOut("Sur Place", line("burger", "Burger", 11, 2), line("soda", "Soda", 6, 1));

        // Printer 1's number 2 gives two jobs. The first carries TOTAL TTC 28.00 and the QR with
        // the ticket id, the second "DUPLICATA n° 1". The duplicate count in the database is
        // awaited, since it may be written after the job arrives.
        List<String> receipts = jobs(caisse, ticket, 2);
        assertEquals(2, receipts.size());
        assertTrue(receipts.get(0).matches("(?s).*\nTOTAL TTC +28\\.00\n.*"), receipts.get(0));
        assertTrue(receipts.get(0).contains("[QR borne:" + ticket.getId() + "]"), receipts.get(0));
        assertTrue(receipts.get(1).contains("DUPLICATA n\u00b0 1"), receipts.get(1));
        await(() -> sales().getNumberPrintDuplicata(ticket.getId(), "Ticket") == 1, 5000);
        assertEquals(List.of(List.of("DUPLICATA"), List.of("TICKET")), rows("SELECT label FROM prints WHERE ticket = '"
                + ticket.getId() + "' AND label IN ('TICKET', 'DUPLICATA') ORDER BY label"));
    }

    @Test
    void sendsKitchenTicketsLabelsSummaryAndLaterOrder() throws Exception {
        TicketLineInfo later = line("glace", "Glace", 4, 1);
        // The later glace must appear on the kitchen ticket under the PLUS TARD - SUR PLACE
        // heading, and on its own BON DE COMMANDE job at the receipt printer. That is why three
        // receipt-printer jobs are awaited: the receipt, the duplicate and that slip.
        later.setTime_served("later");
        TicketInfo ticket = cashOut("Sur Place", line("burger", "Burger", 11, 2), later, line("soda", "Soda", 6, 1));

        String kitchenTicket = jobs(kitchen, ticket, 1).get(0);
        assertTrue(kitchenTicket.matches("(?s).*2 x Burger\n *== PLUS TARD - SUR PLACE ==\n1 x Glace\n.*"), kitchenTicket);
        assertFalse(kitchenTicket.contains("Soda"));
        List<String> labels = jobs(label, ticket, 1);
        // Two burger units give two labels in one job, numbered 1/2 and 2/2.
        assertTrue(labels.get(0).contains("1/2\nBurger\nPAYEE\n\n\n\n[COUPE]") && labels.get(0).contains("2/2\nBurger\nPAYEE\n\n\n\n[COUPE]"), labels.get(0));
        assertTrue(jobs(summary, ticket, 1).get(0).contains("1 x Soda"));
        String laterOrder = jobs(caisse, ticket, 3).stream().filter(j -> j.contains("BON DE COMMANDE")).findFirst().orElse("");
        assertTrue(laterOrder.contains("1 x Glace") && !laterOrder.contains("Burger"), laterOrder);
        // nb_lines counts all three lines, soda included, even though soda never reaches the
        // kitchen.
        assertEquals(List.of(List.of(3)), rows("SELECT nb_lines FROM tickets WHERE id = '" + ticket.getId() + "'"));
    }

    @Test
    void sortsTakeAwayAndLaterLinesOfAnOnSiteOrder() throws Exception {
        TicketLineInfo takeAway = line("burger", "Burger", 11, 1);
        takeAway.setPlace_served("A Emporter");
        TicketLineInfo takeAwayLater = line("glace", "Glace", 4, 1);
        takeAwayLater.setPlace_served("A Emporter");
        takeAwayLater.setTime_served("later");
        TicketInfo ticket = cashOut("Sur Place", line("glace", "Glace", 4, 3), takeAway, takeAwayLater);

        String kitchenTicket = jobs(kitchen, ticket, 1).get(0);
        // On an on-site order, on-site lines come first, then the A EMPORTER section, then PLUS
        // TARD - A EMPORTER.
        assertTrue(kitchenTicket.matches("(?s).*-\n3 x Glace\n *== A EMPORTER ==\n1 x Burger\n"
                + " *== PLUS TARD - A EMPORTER ==\n1 x Glace\n.*"), kitchenTicket);
    }

    @Test
    void aKitchenTicketListsItsOwnLinesWhateverTicketWasPreparedSince() throws Exception {
        TicketInfo burger = cashOut("Sur Place", line("burger", "Burger", 11, 1));
        jobs(kitchen, burger, 1);
        TicketInfo glace = new TicketInfo();
        glace.getLines().add(line("glace", "Glace", 4, 1));
        TicketService service = new TicketService(app);
        // Preparing a kitchen ticket for another order in between must not change what
        // printKitchen prints for burger. Its reprint, the second job for that order, holds burger
        // only.
        service.prepareTicketCuisine(glace);
        service.printKitchen(burger);

        String reprint = jobs(kitchen, burger, 2).get(1);
        assertTrue(reprint.contains("1 x Burger") && !reprint.contains("Glace"), reprint);
    }

    @Test
    void aTicketThatCannotBeSavedIsShownAsAFailedCashOut() throws Exception {
        TicketInfo ticket = cashOut("Sur Place", line("soda", "Soda", 6, 1));
        // Cashing out the same TicketInfo a second time is expected to fail, and to show a visible
        // JWindow whose first component is a label reading "L'encaissement a échoué.".
        new TicketService(app).encaisserOrder(ticket, List.of(new PaymentInfo("cash", 30, null)), Map.of(), true, false);

        await(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isVisible() && w instanceof JWindow
                && "L'encaissement a échoué.".equals(((JLabel) ((JWindow) w).getContentPane().getComponent(0)).getText())), 5000);
    }

    @Test
    void anEmptyTicketIsNeitherSavedNorPrinted() throws Exception {
        int before = rows("SELECT id FROM tickets").size();
        TicketInfo ticket = cashOut("Sur Place");

        // With no lines, nothing should be saved or printed. The sleep gives any delayed save or
        // print a second to happen before the rows are counted; the order number is expected to
        // stay 0.
        Thread.sleep(1000);
        assertEquals(before, rows("SELECT id FROM tickets").size());
        assertEquals(0, ticket.getNumero_order());
        assertTrue(rows("SELECT id FROM prints WHERE ticket = '" + ticket.getId() + "'").isEmpty());
    }

    @Test
    void aReceiptPrinterWithNoCopyWritesTheJournalInstead() throws Exception {
        sql("UPDATE printers SET number = 0 WHERE id = 1");
        // Re-read because AppLocal.printerCaisse holds the printer object read before number was
        // set to 0.
        AppLocal.printerCaisse = sales().getPrinterByID(1);
        try {
            TicketInfo ticket = cashOut("Sur Place", line("soda", "Soda", 6, 1));

            await(() -> Files.size(journal) > 0, 5000);
            // With number 0, the journal is expected to get a line containing ";150;Imprimante
            // indisponible;". Half a second later there must still be no TICKET row in prints.
            assertTrue(Files.readString(journal).contains(";150;Imprimante indisponible;"), Files.readString(journal));
            Thread.sleep(500);
            assertTrue(rows("SELECT id FROM prints WHERE label = 'TICKET' AND ticket = '" + ticket.getId() + "'").isEmpty());
        } finally {
            // Restores number 2 and reloads the printer, so later tests get the receipt and its
            // duplicate again.
            sql("UPDATE printers SET number = 2 WHERE id = 1");
            AppLocal.printerCaisse = sales().getPrinterByID(1);
        }
    }
}

package com.telvozo.controllers;

import static com.telvozo.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.controlFX.TransactionMoneyView;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.stubs.PrinterStandIn;
import com.valvidex.fcc.service.BrueBoxServiceCallbackHandler;
import com.valvidex.fcc.service.BrueBoxServiceStub;
import com.valvidex.fcc.service.FCCClient;
import com.valvidex.fcc.service.IUserInterface;

import fr.brivevio.glory.POSSimple.Collect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The Glory screen opened as the till opens it, driving the device stand-in on 127.0.0.2 and printing on the printer stand-in.
 */
class GloryControllerTest {
    /**
     * Indexed by the status code the device reports for each denomination, so a code of 0 gives
     * "Vide" and 4 gives "Plein"; a code outside 0 to 4 would throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] STATUS = {"Vide", "Presque vide", "Exist", "Presque plein", "Plein"};
    private static JRootApp app;
    private static GloryController glory;
    /**
     * A second client, built by the test on the same address; the tests read inventory and ask for
     * control through it.
     */
    private static FCCClient device;
    private static PrinterStandIn printer;

    @BeforeAll
    static void open() throws Exception {
        // The port the printer server actually listens on is read back with getPort() when the
        // database is updated below.
        printer = PrinterStandIn.start(0);
        Properties props = TestSupport.settings();
        props.setProperty("module.glory.ip", "127.0.0.2");
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(props.getProperty("db.URL"), "root", "")) {
            // The printer row is rewritten before the app starts, so every receipt the screen
            // prints reaches the printer server and can be read back through printer.jobs().
            TestSupport.sql(c, "UPDATE printers SET ip = '127.0.0.1:" + printer.getPort() + "' WHERE id = 1");
        }
        app = TestSupport.app(props);
        TestSupport.login(app, "Administrateur");
        // fx runs openGlory on the FX thread and hands back its controller.
        glory = fx(app::openGlory);
        device = new FCCClient("127.0.0.2");
        // Tests must not touch the device until the screen's client has registered with it.
        await(() -> FCCClient.getFccInstance().isRegistred());
        Thread.sleep(500);
    }

    @BeforeEach
    void inventoryShown() throws Exception {
        // Re-registering the listeners and reloading the menu brings the screen back to its menu,
        // whatever view the previous test left it on.
        run(glory::registerEventListener);
        run(glory::loadMenu);
        run(() -> {
            for (TextField f : glory.qttSortieCoinArray) {
                f.setText("");
            }
            for (TextField f : glory.qttSortieNoteArray) {
                f.setText("");
            }
        });
        // Writing -1 into every quantity label means shownStock() cannot already equal the device
        // stock, so the await below passes only after loadInventory has actually repainted the
        // labels.
        run(() -> {
            glory.guidance_label.setText("");
            for (Integer fv : STOCK_KEYS) {
                // The row key is the face value in euros, formatted by
                // IUserInterface.decimalFormat with any comma turned into a dot and "€" appended,
                // which is how the labels are written.
                row(IUserInterface.decimalFormat.format(fv / 100.0).replace(",", ".") + "€")[0].setText("-1");
            }
        });
        run(glory::loadInventory);
        Map<Integer, Integer> stock = stock();
        await(() -> stock.equals(shownStock()));
        // The screen counts as settled only when it shows both the fresh inventory and the ready
        // status.
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
    }

    @Test
    void opensOnTheMenuOfThePermissionsWithTheStatusAndTheInventory() throws Exception {
        // The administrator's menu holds 12 buttons.
        assertEquals(12, fx(() -> glory.pane_menu.getChildren().size()));
        assertEquals("Monnayeur prêt", fx(glory.guidance_label::getText));
        assertEquals(stock(), fx(GloryControllerTest::shownStock));
        // menuOf opens a separate screen with other permission flags: eight entries with only the
        // functions flag set, none with neither flag.
        assertEquals(List.of("Inventaire", "Collecte du surplus", "Change", "Entrée argent", "Ouverture du Clapet", "Rejet",
                "Redémarrage", "Réinitialisation"), menuOf(true, false));
        assertEquals(List.of(), menuOf(false, false));
    }

    @Test
    void showsAndPrintsTheInventoryAndTheContentOfEachCassette() throws Exception {
        BrueBoxServiceStub.InventoryResponseType inv = inventory();
        Map<Integer, Integer> stock = stock();
        // cassette() takes unit 1 for notes and 2 for coins. The fund adds fv × pieces / 100 for
        // each face value, so 3 pieces of 200 cents add 6.0.
        double coinBox = cassette(inv, 2), noteBox = cassette(inv, 1), fund = 0;
        for (Map.Entry<Integer, Integer> e : stock.entrySet()) {
            fund += e.getKey() * e.getValue() / 100.0;
        }
        for (BrueBoxServiceStub.DenominationType d : inv.getCash()[0].getDenomination()) {
            String key = IUserInterface.decimalFormat.format(d.getFv().intValue() / 100.0).replace(",", ".") + "€";
            Label[] row = fx(() -> row(key));
            assertEquals(STATUS[d.getStatus().intValue()], fx(row[1]::getText), key);
            // The amount label is pieces × fv / 100; for example 4 pieces of 500 give 20.0.
            assertEquals(IUserInterface.decimalFormat.format(d.getPiece().intValue() * d.getFv().intValue() / 100.0) + "€",
                    fx(row[2]::getText), key);
        }
        // Unlike the other totals, the cassette amounts are compared as Double.toString plus "€",
        // not through decimalFormat.
        assertEquals(coinBox + "€", fx(glory.cassette_piece::getText));
        assertEquals(noteBox + "€", fx(glory.cassete_billet::getText));
        assertEquals(IUserInterface.decimalFormat.format(fund) + "€", fx(glory.fond_caisse_inventory::getText));
        assertEquals(IUserInterface.decimalFormat.format(fund + coinBox + noteBox) + "€", fx(glory.total_glory::getText));

        String report = print(glory.print_btn);
        // (?s) lets .* cross line breaks. The report must hold a line "Total disponible", some
        // spaces and the fund with two decimals from money(), ending at that newline.
        assertTrue(report.contains("Inventaire") && report.matches("(?s).*Total disponible +" + money(fund) + "\n.*"), report);

        // Opening a cassette's detail swaps the banknote pane for the filter pane and puts the
        // filter title first in pane_message; the back button restores the banknote pane and the
        // guidance pane.
        run(glory.btn_cassette_peice::fire);
        assertEquals(List.of(glory.pane_info_coins, glory.pane_info_filter), fx(() -> new ArrayList<>(glory.pane_info_money.getChildren())));
        assertEquals("Contenu de la cassette pièces", fx(glory.title_filter_inventory::getText));
        assertSame(glory.pane_title_filter_inventory, fx(() -> glory.pane_message.getChildren().get(0)));
        run(glory.btn_back_filter::fire);
        run(glory.btn_cassette_billet::fire);
        assertEquals("Contenu de la cassette billets", fx(glory.title_filter_inventory::getText));
        run(glory.btn_back_filter::fire);
        assertEquals(List.of(glory.pane_info_coins, glory.pane_info_banknotes), fx(() -> new ArrayList<>(glory.pane_info_money.getChildren())));
        assertSame(glory.pane_guidance, fx(() -> glory.pane_message.getChildren().get(0)));
    }

    @Test
    void showsTheFundOfTheRecyclers() throws Exception {
        double fund = 0;
        for (Map.Entry<Integer, Integer> e : stock().entrySet()) {
            fund += e.getKey() * e.getValue() / 100.0;
        }
        run(() -> menu("Fond de caisse").fire());
        String expected = IUserInterface.decimalFormat.format(fund) + "€";
        // The fund label is filled only once the device has answered, hence the polling.
        await(() -> expected.equals(glory.fond_caisse.getText()));
        assertEquals(List.of(glory.pane_info_fdc), fx(() -> new ArrayList<>(glory.pane_infos_global.getChildren())));
        assertEquals(List.of(glory.btn_valid, glory.btn_leave), fx(() -> new ArrayList<>(glory.pane_footer.getChildren())));
    }

    @Test
    void cashInCountsTheEntranceSavesTheMovementAndPrintsTheReport() throws Exception {
        Map<Integer, Integer> before = stock();
        run(glory.btn_entree::fire);
        await(() -> "En attente de réapprovisionnement".equals(glory.guidance_label.getText()));
        // Two 5€ notes and three 1€ coins: 2 × 5 + 3 × 1 = 13, shown as "13€".
        BrueBoxServiceStub.insertCash(500, 2);
        BrueBoxServiceStub.insertCash(100, 3);
        await(() -> "13€".equals(glory.total_entree_caisse.getText()));
        assertEquals("2", fx(glory.qtt_5::getText));
        assertEquals("3", fx(glory.qtt_1::getText));

        String report = print(glory.btn_valid);
        // The report writes the total with two decimals ("13.00"), while lastMovement() shows the
        // stored amount as a double ("13.0").
        assertTrue(report.contains("Rapport d'entrée d'argent") && report.matches("(?s).*Total Entrée +13.00\n.*"), report);
        assertEquals("Entrée argent 13.0", lastMovement());
        // Validating the cash-in leaves the inserted pieces in the recyclers.
        assertEquals(before.get(500) + 2, stock().get(500));
        assertEquals(before.get(100) + 3, stock().get(100));
    }

    @Test
    void leavingACashInAsksToConfirmAndGivesTheCashBack() throws Exception {
        Map<Integer, Integer> before = stock();
        String last = lastMovement();
        run(glory.btn_entree::fire);
        BrueBoxServiceStub.insertCash(1000, 1);
        await(() -> "10€".equals(glory.total_entree_caisse.getText()));
        // The back button raises a confirmation dialog. Firing it through runLater lets the test
        // go on and look for the dialog instead of waiting for fire() to return, as run() would.
        Platform.runLater(glory.btn_back::fire);
        DialogPane[] dialog = new DialogPane[1];
        // Looks through every open window for one whose root is a DialogPane; the one-element
        // array carries the result out of the lambda.
        await(() -> (dialog[0] = Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null)) != null);
        run(() -> ((Button) dialog[0].lookupButton(ButtonType.OK)).fire());
        await(() -> glory.pane_main.getChildren().contains(glory.pane_menu));
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
        // Confirming the exit gives the 10€ note back, so neither the stock nor the movement table
        // changes.
        assertEquals(before, stock());
        assertEquals(last, lastMovement());
    }

    @Test
    void cashOutDispensesTheQuantitiesSavesTheMovementAndPrintsTheReport() throws Exception {
        int fives = stock().get(500);
        run(() -> menu("Sortie argent").fire());
        run(() -> glory.qtt_sortie_5.setText("2"));
        run(glory.btn_qtt_5::fire);
        // 2 × 5€ gives 10.00€ both on the line and in the total.
        assertEquals("10.00€", fx(glory.mt_5::getText));
        assertEquals("10.00€", fx(glory.total_sortie::getText));

        String report = print(glory.btn_extract);
        assertTrue(report.contains("Rapport d'extraction d'argent") && report.matches("(?s).*Total extrait +10.00\n.*"), report);
        assertEquals("Sortie argent 10.0", lastMovement());
        // The recycler count drops only after dispensing, so it is polled.
        await(() -> stock().get(500) == fives - 2);
        Thread.sleep(500); // the answer releases its session
        assertEquals(0, device.openRequest());
        assertEquals(0, device.occupyRequest()); // the extraction left no session occupying the device
        // Ends the control these checks may hold, so that no session from this test stays open.
        device.releaseControl();
    }

    @Test
    void collectsTheQuantitiesToTheCassettesAllThePiecesOfADenominationIncluded() throws Exception {
        Map<Integer, Integer> before = stock();
        double notes = cassette(inventory(), 1), coins = cassette(inventory(), 2);
        int twenties = before.get(2000);
        run(() -> menu("Sortie argent").fire());
        // Selects every 20€ note in the recycler, so that whole denomination must go to the note
        // cassette.
        run(() -> glory.qtt_sortie_20.setText(String.valueOf(twenties)));
        run(glory.btn_qtt_20::fire);
        // 10 × 0.50€ = 5€ moved to the coin cassette.
        run(() -> glory.qtt_sortie_0_5.setText("10"));
        run(glory.btn_qtt_0_5::fire);
        run(glory.btn_collect::fire);
        await(() -> stock().get(50) == before.get(50) - 10);
        assertEquals(0, stock().get(2000));
        assertEquals(notes + 20.0 * twenties, cassette(inventory(), 1));
        // The coin total is a sum of doubles, so it is compared within 1e-9.
        assertEquals(coins + 5, cassette(inventory(), 2), 1e-9);
        assertEquals(before.get(500), stock().get(500));
        // The saved amount is 20.0 × twenties + 5 printed as a double; with 3 notes it reads
        // "Collect vers Cassettes 65.0".
        assertEquals("Collect vers Cassettes " + (20.0 * twenties + 5), lastMovement());
    }

    @Test
    void collectsTheSurplusAboveTwentyNotesAndSixtyCoins() throws Exception {
        Map<Integer, Integer> before = stock();
        double surplus = 0;
        for (Map.Entry<Integer, Integer> e : before.entrySet()) {
            // Surplus per face value is the pieces above the limit (20 for values of 500 cents and
            // up, 60 below) times the value; for example 25 pieces of 1000 give 5 × 10 = 50.0,
            // while 40 pieces of 200 give 0.
            surplus += Math.max(0, e.getValue() - (e.getKey() >= 500 ? 20 : 60)) * e.getKey() / 100.0;
        }
        // The test needs a surplus to collect; if the earlier tests leave none, it stops here.
        assertTrue(surplus > 0);
        run(glory.btn_collectSurPlus::fire);
        await(() -> !stock().equals(before));
        for (Map.Entry<Integer, Integer> e : stock().entrySet()) {
            // Each denomination ends at its limit, or keeps its count when that was already below
            // the limit.
            assertEquals(Math.min(before.get(e.getKey()), e.getKey() >= 500 ? 20 : 60), e.getValue(), "fv " + e.getKey());
        }
        // The raw amount is read as a Double so it can be compared with the computed surplus
        // within a tolerance.
        List<Object> last = TestSupport.rows(app.getConnection(), "SELECT libelle, amount FROM transaction_money ORDER BY id DESC LIMIT 1").get(0);
        assertEquals("Collect du surplus", last.get(0));
        assertEquals(surplus, (Double) last.get(1), 1e-6);
    }

    @Test
    void changeGivesOutTheSameTotalAsCameIn() throws Exception {
        Map<Integer, Integer> before = stock();
        run(glory.btn_change::fire);
        BrueBoxServiceStub.insertCash(1000, 1);
        await(() -> "10€".equals(glory.total_entree_caisse.getText()));
        run(glory.btn_valid::fire);
        assertEquals("Entrée argent 10.0", lastMovement());
        // After the cash-in of a change is validated, the entry and exit panes are both shown.
        assertEquals(Set.of(glory.pane_info_entree, glory.pane_info_sortie), fx(() -> new HashSet<>(glory.pane_infos_global.getChildren())));
        await(() -> glory.qtt_10.getText().equals(String.valueOf(before.get(1000) + 1)));

        // Taking out one 5€ (5€) does not match the 10€ that came in, so the total turns red and
        // no movement is saved.
        run(() -> glory.qtt_sortie_5.setText("1"));
        run(glory.btn_qtt_5::fire);
        run(glory.btn_extract::fire);
        assertTrue(fx(glory.total_sortie::getStyle).contains("red"));
        assertEquals("Entrée argent 10.0", lastMovement());

        // Two 5€ notes now equal the 10€ entry, so the extraction runs, prints both totals and
        // saves the movement.
        run(() -> glory.qtt_sortie_5.setText("2"));
        run(glory.btn_qtt_5::fire);
        String report = print(glory.btn_extract);
        assertTrue(report.matches("(?s).*Total sortie +10.00\n.*Total entree +10.00\n.*"), report);
        assertEquals("Sortie argent 10.0", lastMovement());
        await(() -> stock().get(500) == before.get(500) - 2 && stock().get(1000) == before.get(1000) + 1);
    }

    @Test
    void drivesTheCoverTheRejectTheResetTheRebootAndTheCassetteLocks() throws Exception {
        // The test takes control and starts a deposit itself so that the device is busy; the cover
        // button then keeps its label.
        assertTrue(device.takeControl());
        device.beginDeposit(); // the device, busy with a cash-in, opens no cover
        try {
            run(glory.btn_open_close_clapet::fire);
            assertEquals("Ouverture du Clapet", fx(glory.btn_open_close_clapet::getText));
        } finally {
            // Cancelling and releasing in finally leaves the device free even if the assertion
            // fails, which the rest of this test and the later tests rely on.
            device.cancelCashIn();
            device.releaseControl();
        }
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
        run(glory.btn_open_close_clapet::fire);
        assertEquals("Femeture du Clapet", fx(glory.btn_open_close_clapet::getText));
        run(glory.btn_open_close_clapet::fire);
        assertEquals("Ouverture du Clapet", fx(glory.btn_open_close_clapet::getText));
        run(glory.btn_reject::fire);
        assertEquals("Monnayeur Pret", fx(glory.guidance_label::getText));

        run(glory.btn_reset::fire);
        // A reset saves a movement with amount 0.
        assertEquals("Réenitialisation 0.0", lastMovement());
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));

        // Each press of the coin cassette button toggles the lock image of the node with id
        // coin_verro; after the cycle the coin cassette's amount reads 0.
        run(glory.unlock_cassette_peice::fire);
        assertSame(glory.image_lock, fx(() -> image("#coin_verro")));
        run(glory.unlock_cassette_peice::fire);
        assertSame(glory.image_unlock, fx(() -> image("#coin_verro")));
        await(() -> cassette(inventory(), 2) == 0);
        run(glory.unlock_cassette_billet::fire);
        await(() -> image("#note_verro") == glory.image_lock);
        run(glory.unlock_cassette_billet::fire);
        await(() -> image("#note_verro") == glory.image_unlock);
        await(() -> cassette(inventory(), 1) == 0);

        // The reboot button must return within 5 seconds rather than wait for the device to
        // restart; the 20.5-second sleep then lets the device come back before the ready status is
        // polled.
        long start = System.currentTimeMillis();
        run(glory.btn_reboot::fire);
        assertTrue(System.currentTimeMillis() - start < 5000, "the screen waits for the device's restart");
        assertEquals("Redémarage 0.0", lastMovement());
        Thread.sleep(20500); // the status asked once the device restarted
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
    }

    @Test
    void aCashInOrChangeThatTheDeviceNoLongerRunsFailsWithNeitherMovementNorReportNorCashOut() throws Exception {
        // The same failure path is checked for a cash-in and for a change.
        for (Button start : List.of(glory.btn_entree, glory.btn_change)) {
            String last = lastMovement();
            run(start::fire);
            await(() -> "En attente de réapprovisionnement".equals(glory.guidance_label.getText()));
            assertTrue(device.takeControl());
            // The test cancels the device's operation through its own client, so the screen is
            // left validating an operation that no longer runs.
            device.cancelRepFEOperation();
            device.releaseControl();
            await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
            // The job count is taken before validating so that the check after it proves nothing
            // was printed.
            int jobs = printer.jobs().size();
            run(glory.btn_valid::fire);
            await(() -> "Echec de l'opération".equals(glory.guidance_label.getText()));
            Thread.sleep(500);
            assertEquals(jobs, printer.jobs().size());
            assertEquals(last, lastMovement());
            assertFalse(fx(() -> glory.pane_infos_global.getChildren().contains(glory.pane_info_sortie)));
            // Back to the menu before the next button is tried.
            run(glory::loadMenu);
        }
    }

    @Test
    void aCollectThatTheDeviceRefusesIsShownAsFailed() throws Exception {
        // With the coin cassette unlocked the collect fails; the finally block locks it again so
        // later tests find the cassette in place.
        run(glory.unlock_cassette_peice::fire); // the coin cassette is out: the device collects no coin
        try {
            run(() -> menu("Sortie argent").fire());
            run(() -> glory.qtt_sortie_0_5.setText("1"));
            run(glory.btn_qtt_0_5::fire);
            run(glory.btn_collect::fire);
            await(() -> "Echec de l'opération".equals(glory.guidance_label.getText()));
            Thread.sleep(500); // the answer releases its session
        } finally {
            run(glory.unlock_cassette_peice::fire);
        }
    }

    @Test
    void listsTheMovementsOfTheDayThenOfThePreviousAndNextDays() throws Exception {
        // One row is put at noon today and one at noon yesterday (CURDATE() ± 12 hours); their
        // descriptions "today" and "yesterday" mark them among the rows listed.
        TestSupport.sql(app.getConnection(), "INSERT INTO transaction_money (terminal, libelle, amount, timestampgdh, description, people_id) VALUES"
                + " ('glory', 'Sortie argent', 5, CURDATE() + INTERVAL 12 HOUR, 'today', '0'),"
                + " ('glory', 'Entrée argent', 7, CURDATE() - INTERVAL 12 HOUR, 'yesterday', '0')");
        run(() -> menu("Mouvements").fire());
        assertSame(glory.pane_mouvements, fx(() -> glory.pane_main.getChildren().get(0)));
        assertEquals("Aujourd'hui", fx(glory.jdate::getText));
        List<String> today = rows();
        // Earlier tests also save movements today, so the list is checked with contains rather
        // than equality.
        assertTrue(today.contains("Sortie argent 5.0 today Administrateur") && !today.contains("Entrée argent 7.0 yesterday Administrateur"), today.toString());
        run(glory.btn_previous_date::fire);
        assertEquals(List.of("Entrée argent 7.0 yesterday Administrateur"), rows());
        run(glory.btn_next_date::fire);
        assertEquals(today, rows());
    }

    @Test
    void theViewsFitThePopupWithEachQuantityFieldOnItsLineAndReadableMovements() throws Exception {
        Scene scene = fx(() -> glory.pane_main.getScene());
        // The popup is 70% of the screen width, within 1 pixel.
        assertEquals(AppVarUtils.getScreenDimension().getWidth() * 0.7, fx(scene::getWidth), 1);
        assertTrue(fx(() -> inside(scene, glory.total_glory, glory.mt_0_01, glory.mt_20) && inside(scene, glory.pane_footer.getChildren().toArray(new Node[0]))));

        run(() -> menu("Sortie argent").fire());
        assertTrue(fx(() -> inside(scene, glory.total_sortie, glory.mt_0_01) && inside(scene, glory.pane_footer.getChildren().toArray(new Node[0]))));
        // The array holds pairs: a quantity field array, then the label array of the same
        // denominations. k steps by 2 and compares the vertical centres of field i and label i
        // within 1 pixel, reporting the label text on failure.
        Node[][] lines = {glory.qttSortieCoinArray, glory.txtCoinLabelObjArray, glory.qttSortieNoteArray, glory.txtNoteLabelObjArray};
        for (int k = 0; k < lines.length; k += 2) {
            for (int i = 0; i < lines[k].length; i++) {
                Node field = lines[k][i], label = lines[k + 1][i];
                assertEquals(fx(() -> middle(label)), fx(() -> middle(field)), 1, ((Labeled) label).getText());
            }
        }

        run(() -> menu("Mouvements").fire());
        fx(() -> inside(scene));
        for (Object c : glory.tableView.getColumns()) {
            TableColumn<?, ?> column = (TableColumn<?, ?>) c;
            assertTrue(column.getWidth() > 50, column.getText() + " " + column.getWidth());
        }
    }

    /** Lays the scene out and tells whether those nodes stand whole inside it. */
    private static boolean inside(Scene scene, Node... nodes) {
        // applyCss and layout force a layout pass, so the bounds read below reflect the view just
        // shown and not an earlier one.
        scene.getRoot().applyCss();
        scene.getRoot().layout();
        for (Node n : nodes) {
            Bounds b = n.localToScene(n.getLayoutBounds());
            // Only the right and bottom edges are checked against the scene size.
            if (b.getMaxX() > scene.getWidth() || b.getMaxY() > scene.getHeight()) {
                return false;
            }
        }
        return true;
    }

    private static double middle(Node n) {
        return n.localToScene(n.getLayoutBounds()).getCenterY();
    }

    @Test
    void cancelsACashInOnlyWhileItWaitsForCash() throws Exception {
        // With no deposit running, cancelling saves no movement.
        String last = lastMovement();
        run(() -> menu("Annuler le dépôt").fire());
        Thread.sleep(300);
        assertEquals(last, lastMovement());

        int coins = stock().get(200);
        assertTrue(FCCClient.getFccInstance().takeControl());
        // The deposit is started through the shared client instance; the four 2€ coins inserted
        // next are given back by the cancel, so the 200-cent stock is unchanged and an "Annulation
        // 0.0" movement is saved.
        FCCClient.getFccInstance().beginDeposit();
        await(() -> "En attente de dépôt".equals(glory.guidance_label.getText()));
        BrueBoxServiceStub.insertCash(200, 4);
        run(() -> menu("Annuler le dépôt").fire());
        await(() -> !last.equals(lastMovement()));
        assertEquals("Annulation 0.0", lastMovement());
        await(() -> "Monnayeur prêt".equals(glory.guidance_label.getText()));
        assertEquals(coins, stock().get(200));
    }

    @Test
    void checksEachQuantityToTakeOutAgainstTheStock() throws Exception {
        int tens = stock().get(1000);
        run(() -> menu("Sortie argent").fire());
        // Three inputs are rejected: text that is not a number, an empty field, and one more note
        // than the stock holds.
        for (String wrong : new String[]{"abc", "", String.valueOf(tens + 1)}) {
            run(() -> glory.qtt_sortie_10.setText(wrong));
            run(glory.btn_qtt_10::fire);
            assertTrue(fx(glory.qtt_sortie_10::getStyle).contains("red"), wrong);
            assertEquals("0", fx(glory.mt_10::getText));
        }
        run(() -> glory.qtt_sortie_10.setText(String.valueOf(tens)));
        run(glory.btn_qtt_10::fire);
        run(() -> glory.qtt_sortie_0_5.setText("3"));
        run(glory.btn_qtt_0_5::fire);
        assertTrue(fx(glory.qtt_sortie_10::getStyle).contains("black"));
        // tens × 10 plus 3 × 0.50; with 4 tens the total reads money(41.5) + "€" = "41.50€".
        assertEquals(money(tens * 10 + 1.5) + "€", fx(glory.total_sortie::getText));
    }

    @Test
    void listsThePiecesToLeaveForACollectAndThePiecesToTakeForAnExtraction() throws Exception {
        // The quantities are set straight on the screen. The collect list keeps stock minus taken
        // (30 - 10 = 20 fives, 8 - 8 = 0 coins of 50), while the extract list keeps the taken
        // counts. The 2-cent line, with 5 asked against 4 held, appears in neither list.
        List<String> collect = fx(() -> {
            glory.qtt_5.setText("30");
            glory.qtt_sortie_5.setText("10");
            glory.qtt_0_5.setText("8");
            glory.qtt_sortie_0_5.setText("8");
            glory.qtt_2.setText("4");
            glory.qtt_sortie_2.setText("5");
            List<Collect> list = new ArrayList<>();
            glory.buildDenominationsToCollect(list);
            return list.stream().map(c -> c.getFv() + "x" + c.getPiece()).collect(Collectors.toList());
        });
        assertEquals(List.of("500x20", "50x0"), collect);
        List<String> extract = fx(() -> {
            List<Collect> list = new ArrayList<>();
            glory.buildDenominationsToExtract(list);
            return list.stream().map(c -> c.getFv() + "x" + c.getPiece()).collect(Collectors.toList());
        });
        assertEquals(List.of("500x10", "50x8"), extract);
    }

    @Test
    void showsEachStatusCodeAsItsTextAndUnknownCodesAsUnknown() throws Exception {
        // Code 3 has its own text and any unknown code gives "Unknown"; setGuidance updates the
        // label later, hence the await.
        assertEquals("En attente de dépôt", glory.getStatusString(3));
        assertEquals("Unknown", glory.getStatusString(99));
        glory.setGuidance(glory.getStatusString(12), 12);
        await(() -> "Collecte en cours".equals(glory.guidance_label.getText()));
    }

    // ---- the screen ----

    private static void run(Runnable r) throws Exception {
        // Wraps the Runnable as a Callable returning null, so that fx runs it on the FX thread and
        // waits for it.
        fx(() -> {
            r.run();
            return null;
        });
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Each check runs on the FX thread every 100 ms; the test fails after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!fx(condition)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    private static Image image(String id) {
        // Looks the node up by CSS id inside the filter pane; a missing node gives a
        // NullPointerException, and one of another type a ClassCastException.
        return ((ImageView) glory.pane_info_filter.lookup(id)).getImage();
    }

    private static Button menu(String text) {
        // get() throws NoSuchElementException when no menu button carries that text.
        return (Button) glory.pane_menu.getChildren().stream().filter(n -> text.equals(((Labeled) n).getText())).findFirst().get();
    }

    private static List<String> menuOf(boolean functions, boolean advanced) throws Exception {
        Stage[] stage = new Stage[1];
        GloryController other = fx(() -> {
            // Builds a separate screen from the same FXML on its own Stage with the given
            // permission flags; after half a second for the menu to build, its labels are read and
            // the stage is closed.
            FXMLLoader loader = new FXMLLoader(GloryController.class.getResource("/com/telvozo/views/glory.fxml"));
            stage[0] = new Stage();
            stage[0].setScene(new Scene(loader.load()));
            GloryController c = loader.getController();
            c.init(stage[0], FCCClient.getFccInstance(), functions, advanced, app);
            return c;
        });
        Thread.sleep(500);
        List<String> menu = fx(() -> other.pane_menu.getChildren().stream().map(n -> ((Labeled) n).getText()).collect(Collectors.toList()));
        run(stage[0]::close);
        return menu;
    }

    /** The quantity, status and amount labels of the denomination labelled {@code key}. */
    private static Label[] row(String key) {
        // Groups of four arrays, coins then notes: label, quantity, status, amount. The
        // denomination is matched on the label and its other three labels are returned; the inner
        // loop is bounded by the status array's length.
        Label[][] rows = {glory.txtCoinLabelObjArray, glory.txtCoinValueObjArray, glory.statesCoinValueObjArray, glory.mtCoinValueObjArray,
            glory.txtNoteLabelObjArray, glory.txtNoteValueObjArray, glory.statesNoteValueObjArray, glory.mtNoteValueObjArray};
        for (int k = 0; k < rows.length; k += 4) {
            for (int i = 0; i < rows[k + 2].length; i++) {
                if (rows[k][i].getText().equals(key)) {
                    return new Label[]{rows[k + 1][i], rows[k + 2][i], rows[k + 3][i]};
                }
            }
        }
        throw new AssertionError(key);
    }

    /** The pieces shown per face value in cents. */
    private static Map<Integer, Integer> shownStock() {
        Map<Integer, Integer> shown = new HashMap<>();
        for (Integer fv : STOCK_KEYS) {
            // Integer.valueOf throws if a label does not hold a whole number; the -1 written
            // before loading parses.
            shown.put(fv, Integer.valueOf(row(IUserInterface.decimalFormat.format(fv / 100.0).replace(",", ".") + "€")[0].getText()));
        }
        return shown;
    }

    /**
     * Face values in cents, from 1 cent to 20€.
     */
    private static final int[] STOCK_KEYS = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000};

    private static List<String> rows() throws Exception {
        return fx(() -> ((List<?>) glory.tableView.getItems()).stream().map(o -> (TransactionMoneyView) o)
                .filter(v -> !v.getDescription().isEmpty())
                .map(v -> v.getName() + " " + v.getAmount() + " " + v.getDescription() + " " + v.getUser()).collect(Collectors.toList()));
    }

    /** Fires the button and returns the job that the receipt printer received. */
    private static String print(Node button) throws Exception {
        int jobs = printer.jobs().size();
        run(((Button) button)::fire);
        // awaitJobs waits up to 10 seconds for at least jobs + 1 jobs, and index jobs is the first
        // job printed after the button fired.
        return printer.awaitJobs(jobs + 1, 10000).get(jobs);
    }

    // ---- the device and the database ----

    private static BrueBoxServiceStub.InventoryResponseType inventory() throws Exception {
        CompletableFuture<BrueBoxServiceStub.InventoryResponseType> inv = new CompletableFuture<>();
        // updateInventory answers through the callback, which completes the future; get throws
        // TimeoutException after 5 seconds without an answer.
        device.updateInventory(new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveResultinventoryOperation(BrueBoxServiceStub.InventoryResponse res) {
                inv.complete(res.getInventoryResponse());
            }
        });
        return inv.get(5, TimeUnit.SECONDS);
    }

    /** The pieces per face value in cents in the recyclers. */
    private static Map<Integer, Integer> stock() throws Exception {
        Map<Integer, Integer> stock = new HashMap<>();
        // The first cash entry of the inventory answer gives the pieces per face value.
        for (BrueBoxServiceStub.DenominationType d : inventory().getCash()[0].getDenomination()) {
            stock.put(d.getFv().intValue(), d.getPiece().intValue());
        }
        return stock;
    }

    /** The amount in the cassette of the unit (1 notes, 2 coins). */
    private static double cassette(BrueBoxServiceStub.InventoryResponseType inv, int devid) {
        double sum = 0;
        for (BrueBoxServiceStub.CashUnitsType units : inv.getCashUnits()) {
            for (BrueBoxServiceStub.CashUnitType u : units.getCashUnit()) {
                // Only the units of the requested device numbered 4056 or 4084 are summed.
                if (units.getDevid().intValue() == devid && (u.getUnitno().intValue() == 4056 || u.getUnitno().intValue() == 4084)) {
                    for (BrueBoxServiceStub.DenominationType d : u.getDenomination()) {
                        // Pieces × face value in cents / 100; 3 pieces of 2000 give 60.0.
                        sum += d.getPiece().intValue() * d.getFv().doubleValue() / 100;
                    }
                }
            }
        }
        return sum;
    }

    /** The label and amount of the last movement saved. */
    private static String lastMovement() throws Exception {
        List<List<Object>> rows = TestSupport.rows(app.getConnection(), "SELECT libelle, amount FROM transaction_money ORDER BY id DESC LIMIT 1");
        // Gives an empty string when the table holds no movement.
        return rows.isEmpty() ? "" : rows.get(0).get(0) + " " + rows.get(0).get(1);
    }

    private static String money(double v) {
        // Locale.ROOT keeps the dot as decimal separator: 1.5 gives "1.50".
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}

/*
 * JavaFX controller for a cash-handling screen that drives a coin and note device through the
 * FCCClient singleton. It shows per-denomination counts, runs replenishment from the entrance,
 * extraction, collection and a change flow (entry, then exit of the same total), and offers reset,
 * reboot, unit lock/unlock, exit-cover toggling and a day-by-day history of recorded money
 * transactions. The init overloads store the stage and permissions, then initializer builds the
 * menu, registers this object as the device event handler and requests status; the status reply
 * asks for an inventory whose reply fills the rows. The fields currentView, updateInventory and
 * replenishing are shared by UI handlers and device callbacks. They decide which screen a callback
 * updates and whether the menu may be shown. Device replies can arrive off the FX thread, so label
 * changes from callbacks go through Platform.runLater.
 */
package com.telvozo.controllers;

import com.valvidex.fcc.service.BrueBoxServiceCallbackHandler;
import com.valvidex.fcc.service.BrueBoxServiceStub;
import com.valvidex.fcc.service.FCCClient;
import com.valvidex.fcc.service.FCCConst;
import com.valvidex.fcc.service.IUserInterface;
import com.telvozo.basic.BasicException;
import com.telvozo.beans.DateUtils;
import com.telvozo.components.interfaces.DenominationRow;
import com.telvozo.components.interfaces.RootController;
import com.telvozo.controlFX.TransactionMoneyView;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.glory.POSSimple.Collect;
import fr.brivevio.procaisse.services.TransactionMoneyService;

import java.awt.Toolkit;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.JFrame;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class GloryController implements RootController, IUserInterface {

    /**
     * Read from objects[2] of the variadic init; when false, loadMenu rebuilds the menu grid from
     * scratch instead of keeping the FXML layout.
     */
    private boolean has_advanced_functions_glory_permission;
    /**
     * Read from objects[1] of the variadic init; only matters when the advanced flag is false,
     * where it decides whether the eight basic buttons are added to an otherwise empty menu.
     */
    private boolean has_functions_glory_permission;
    private AppView m_App;
    /**
     * Day currently shown in the movement history; previous and next shift it by one day and
     * setTime derives the dateStart/dateEnd query window from it.
     */
    private Date date = new Date();
    private Date dateStart;
    private Date dateEnd;
    private Stage stage;
    /**
     * Last status code handed to setGuidance(msg, status); the one-argument overload stores -1,
     * and cancelTransaction checks it for 3.
     */
    private int status = 0;
    @FXML
    Button btn_next_date;
    @FXML
    Button btn_previous_date;
    @FXML
    TableView tableView;
    @FXML
    TableColumn id;
    @FXML
    TableColumn name;
    @FXML
    TableColumn amount;
    @FXML
    TableColumn date_transaction;
    @FXML
    TableColumn hour_transaction;
    @FXML
    TableColumn user;
    @FXML
    TableColumn description;
    @FXML
    Label jdate;
    @FXML
    GridPane pane_main;
    @FXML
    GridPane pane_menu;
    @FXML
    GridPane pane_fond_caisse;
    @FXML
    GridPane pane_back;
    @FXML
    GridPane pane_money;
    @FXML
    GridPane pane_infos_global;
    @FXML
    GridPane pane_info_sortie;
    @FXML
    GridPane pane_mouvements;
    @FXML
    Button btn_back;
    @FXML
    Button btn_open_close_clapet;
    @FXML
    GridPane pane_info_entree;
    @FXML
    GridPane pane_info_inventory;
    @FXML
    GridPane pane_info_fdc;
    @FXML
    GridPane pane_footer;
    @FXML
    Label title;
    @FXML
    Label guidance_label;
    @FXML
    Label qtt_2;
    @FXML
    Label qtt_1;
    @FXML
    Label qtt_0_5;
    @FXML
    Label qtt_0_2;
    @FXML
    Label qtt_0_1;
    @FXML
    Label qtt_0_05;
    @FXML
    Label qtt_0_02;
    @FXML
    Label qtt_0_01;
    @FXML
    Label cassette_piece;
    @FXML
    Label status_2;
    @FXML
    Label status_1;
    @FXML
    Label status_0_5;
    @FXML
    Label status_0_2;
    @FXML
    Label status_0_1;
    @FXML
    Label status_0_05;
    @FXML
    Label status_0_02;
    @FXML
    Label status_0_01;
    @FXML
    Label qtt_5;
    @FXML
    Label qtt_10;
    @FXML
    Label qtt_20;
    @FXML
    Label cassete_billet;
    @FXML
    Label status_5;
    @FXML
    Label status_10;
    @FXML
    Label status_20;
    @FXML
    Label mt_5;
    @FXML
    Label mt_10;
    @FXML
    Label mt_20;
    @FXML
    Label label_0_01;
    @FXML
    Label label_0_02;
    @FXML
    Label label_0_05;
    @FXML
    Label label_0_10;
    @FXML
    Label label_0_20;
    @FXML
    Label label_0_5;
    @FXML
    Label label_1;
    @FXML
    Label label_2;
    @FXML
    Label cofbLabel;
    @FXML
    TextField qtt_sortie_0_01;
    @FXML
    TextField qtt_sortie_0_02;
    @FXML
    TextField qtt_sortie_0_05;
    @FXML
    TextField qtt_sortie_0_1;
    @FXML
    TextField qtt_sortie_0_2;
    @FXML
    TextField qtt_sortie_0_5;
    @FXML
    TextField qtt_sortie_1;
    @FXML
    TextField qtt_sortie_2;
    @FXML
    TextField qtt_sortie_5;
    @FXML
    TextField qtt_sortie_10;
    @FXML
    TextField qtt_sortie_20;
    @FXML
    Button btn_qtt_5;
    @FXML
    Button btn_qtt_10;
    @FXML
    Button btn_qtt_20;
    @FXML
    Button btn_qtt_0_01;
    @FXML
    Button btn_qtt_0_02;
    @FXML
    Button btn_qtt_0_05;
    @FXML
    Button btn_qtt_0_1;
    @FXML
    Button btn_qtt_0_2;
    @FXML
    Button btn_qtt_0_5;
    @FXML
    Button btn_qtt_1;
    @FXML
    Button btn_qtt_2;
    @FXML
    Label label_5;
    @FXML
    Label label_10;
    @FXML
    Label label_20;
    @FXML
    Label label_cst;
    @FXML
    Label fond_caisse_inventory;
    @FXML
    Label total_glory;
    @FXML
    Label total_entree_caisse;
    @FXML
    Label fond_caisse;
    @FXML
    Label mt_2;
    @FXML
    Label mt_1;
    @FXML
    Label mt_0_5;
    @FXML
    Label mt_0_2;
    @FXML
    Label mt_0_1;
    @FXML
    Label mt_0_05;
    @FXML
    Label mt_0_02;
    @FXML
    Label mt_0_01;
    @FXML
    Button btn_leave;
    @FXML
    Button print_btn;
    @FXML
    Button btn_print_cassette;
    @FXML
    Button btn_valid;
    @FXML
    Button btn_extract;
    @FXML
    Button btn_collect;
    @FXML
    Button btn_print_filter_cassette;
    @FXML
    Label icon_2;
    @FXML
    Label icon_1;
    @FXML
    Label icon_0_5;
    @FXML
    Label icon_0_2;
    @FXML
    Label icon_0_1;
    @FXML
    Label icon_0_05;
    @FXML
    Label icon_0_02;
    @FXML
    Label icon_0_01;
    @FXML
    Label icon_5;
    @FXML
    Label icon_10;
    @FXML
    Label icon_20;
    @FXML
    GridPane pane_status_coins;
    @FXML
    GridPane pane_qtt_sortie_coins;
    @FXML
    GridPane pane_lack_of_fdc_coins;
    @FXML
    GridPane pane_status_banknotes;
    @FXML
    GridPane pane_qtt_sortie_banknotes;
    @FXML
    GridPane pane_mt_banknotes;
    @FXML
    GridPane pane_lack_of_fdc_banknotes;
    @FXML
    GridPane pane_banknotes;
    @FXML
    GridPane pane_qtt_banknotes;
    @FXML
    GridPane pane_mt_coins;
    @FXML
    GridPane pane_coins;
    @FXML
    GridPane pane_qtt_coins;
    @FXML
    GridPane pane_info_coins;
    @FXML
    GridPane pane_info_banknotes;
    @FXML
    Button btn_cassette_peice;
    @FXML
    Button unlock_cassette_peice;
    @FXML
    Button btn_cassette_billet;
    @FXML
    Button unlock_cassette_billet;
    @FXML
    GridPane pane_info_filter;
    @FXML
    GridPane pane_info_money;
    @FXML
    GridPane pane_message;
    @FXML
    GridPane pane_guidance;
    @FXML
    GridPane pane_title_filter_inventory;
    @FXML
    Button btn_back_filter;
    @FXML
    Label title_filter_inventory;
    @FXML
    Label total_sortie;
    @FXML
    Label total_sortie_label;
    @FXML
    Label total_entree_label;
    @FXML
    Button btn_inventory;
    @FXML
    Button btn_collectSurPlus;
    @FXML
    Button btn_change;
    @FXML
    Button btn_entree;
    @FXML
    Button btn_reboot;
    @FXML
    Button btn_reject;
    @FXML
    Button btn_reset;

    private Button[] tabButtonQtt;
    /**
     * Assigned by the init overloads, but the device calls in this class all go through
     * getFccInstance(), which returns the static FCCClient instance.
     */
    FCCClient fcc;
    Thread eventListenerGlory;
    /**
     * The label, amount and quantity arrays below are filled by initArraysOfControls in a fixed
     * order: coins from 2 down to 0.01, notes 5, 10, 20. The same index means the same
     * denomination in every array.
     */
    Label[] statesNoteValueObjArray;
    Label[] statesCoinValueObjArray;
    Label[] mtNoteValueObjArray;
    Label[] mtCoinValueObjArray;
    /**
     * The value and label arrays carry one extra last slot for the cassette total, which is why
     * the denomination loops stop at length - 1.
     */
    Label[] txtNoteValueObjArray;
    Label[] txtCoinValueObjArray;
    Label[] txtCoinLabelObjArray;
    Label[] txtNoteLabelObjArray;
    Label[] txtStatus;
    /**
     * Indexed by the status value a denomination reports, 0 to 4, together with bkColors at the
     * same index; a value outside that range makes setRowDenominationProperties throw
     * ArrayIndexOutOfBoundsException.
     */
    String[] denominationStatus = {"Vide", "Presque vide", "Exist", "Presque plein", "Plein"};
    TextField[] qttSortieCoinArray;
    TextField[] qttSortieNoteArray;
    Button[] btnSortieCoinArray;
    Button[] btnSortieNoteArray;
    /**
     * Keyed by the denomination label text with commas turned into dots. Inventory and counting
     * callbacks build their key as decimalFormat output plus the euro sign, so a row is updated
     * only when the two strings agree exactly; unmatched keys give a null row, which is skipped.
     */
    Map<String, DenominationRow> coinRows;
    Map<String, DenominationRow> noteRows;
    /**
     * True after openExitCover gets result 0; closeExitCover sets it back to false only when its
     * result is 0. openOrCloseClapet uses it to choose the action and the button text.
     */
    boolean clapetOpened = false;

    /**
     * Screen state read by the callbacks and by validate/cancel: menu, entree, change_entree,
     * change_sortie, sortie or inventaire. A change starts in change_entree and moves to
     * change_sortie once its entry is validated.
     */
    private String currentView = "menu";
    private final String MENU = "menu";
    private final String ENTREE = "entree";
    private final String CHANGE = "change";
    private final String CHANGE_ENTRE = "change_entree";
    private final String CHANGE_SORTIE = "change_sortie";
    private final String SORTIE = "sortie";
    private final String INVENTAIRE = "inventaire";
    Image image_lock;
    Image image_unlock;
    /**
     * Toggled only when the device accepts a lock or unlock. RBWUNLocked drives note_verro and
     * RCWUNLocked drives coin_verro: true shows image_lock, false shows image_unlock.
     */
    boolean RBWUNLocked = false;
    boolean RCWUNLocked = false;
    private boolean repFC_state = false;
    /**
     * Gate for setInventory: when false, inventory replies and events are stored but do not touch
     * the rows, so the counts and amounts a user is editing during entry or exit stay as they are.
     */
    private boolean updateInventory = true;
    /**
     * Running value of money counted during a replenishment, reset to 0 by loadEntree and
     * increased by setReplenishCounting as count events arrive.
     */
    double totalEntreeGlory = 0;
    /**
     * Last inventory received from the device, stored even when updateInventory blocks the screen
     * update; printCurrentInventory prints it.
     */
    private BrueBoxServiceStub.InventoryResponseType inventory;
    @FXML
    private ImageView coin_verro;
    @FXML
    private ImageView note_verro;

    /**
     * Text colour per denomination status, indexed the same way as denominationStatus (0 red
     * through 4 brown).
     */
    private final Color[] bkColors = {Color.RED, Color.web("#f1c40f"), Color.GREEN, Color.BLUE, Color.BROWN};

    /**
     * Stays true until the first successful inventory reply; while true, a failed inventory reply
     * asks again with the same handler.
     */
    boolean initial_state = true;
    /**
     * When non-null, applied through setVerifyInfo right after the next successful inventory and
     * then cleared, so it is used once.
     */
    private BrueBoxServiceStub.RequireVerifyInfosType gobjVerify;
    /**
     * True from repFromEntrance until validation or a confirmed cancel; while true loadMenu does
     * not switch back to the menu, and cancelReplenishementCanfirm only asks when it is true.
     */
    private boolean replenishing = false;
    /**
     * Denominations returned by the last endRepFromEntrance; the change-exit report prints them
     * beside the extracted list.
     */
    private BrueBoxServiceStub.DenominationType[] denominations;

    /**
     * Setup order matters here. loadMenu queues the menu and the control arrays on the FX thread;
     * lock icons must load before addIcons, which shows image_unlock on both lock views. Then the
     * two info panes are placed side by side, this object is registered for device events, and a
     * status request starts the status-then-inventory chain that fills the rows.
     */
    private void initializer() {
        loadMenu();
        Image imageBack_blue = new Image(getClass().getResourceAsStream("/com/telvozo/images/go_back.png"));
        btn_back.setGraphic(new ImageView(imageBack_blue));
        btn_back_filter.setGraphic(new ImageView(imageBack_blue));
        loadIconsLock();
        addIcons();
        pane_info_money.getChildren().clear();
        pane_info_money.add(pane_info_coins, 0, 0);
        pane_info_money.add(pane_info_banknotes, 1, 0);
        registerEventListener();
        getGloryStatus();

    }

    /**
     * Builds both lock images from classpath URLs; only URISyntaxException is caught and logged,
     * so a missing resource (null URL) throws out of this method.
     */
    public void loadIconsLock() {
        try {
            image_lock = new Image(getClass().getResource("/com/telvozo/images/lock.png").toURI().toString());
            image_unlock = new Image(getClass().getResource("/com/telvozo/images/unlock.png").toURI().toString());
        } catch (URISyntaxException ex) {
            Logger.getLogger(GloryController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Rebuilt on every loadMenu run, so the row maps and the exit-quantity button handlers are
     * recreated each time. Each handler checks the typed quantity: non-empty, digits only per
     * StringUtils.isNumeric (so no sign or decimal point) and not above the inventory count. A
     * valid entry writes face value times quantity into the amount label and recomputes the exit
     * total; anything else turns the field red and beeps.
     */
    public void initArraysOfControls() {
        mtNoteValueObjArray = new Label[]{mt_5, mt_10, mt_20};
        mtCoinValueObjArray = new Label[]{mt_2, mt_1, mt_0_5, mt_0_2, mt_0_1, mt_0_05, mt_0_02, mt_0_01};
        statesCoinValueObjArray = new Label[]{status_2, status_1, status_0_5, status_0_2, status_0_1, status_0_05, status_0_02, status_0_01};
        statesNoteValueObjArray = new Label[]{status_5, status_10, status_20};
        txtNoteValueObjArray = new Label[]{qtt_5, qtt_10, qtt_20, cassete_billet};
        txtCoinValueObjArray = new Label[]{qtt_2, qtt_1, qtt_0_5, qtt_0_2, qtt_0_1, qtt_0_05, qtt_0_02, qtt_0_01, cassette_piece};
        txtCoinLabelObjArray = new Label[]{label_2, label_1, label_0_5, label_0_20, label_0_10, label_0_05, label_0_02, label_0_01, cofbLabel};
        txtNoteLabelObjArray = new Label[]{label_5, label_10, label_20, label_cst};
        qttSortieCoinArray = new TextField[]{qtt_sortie_2, qtt_sortie_1, qtt_sortie_0_5, qtt_sortie_0_2, qtt_sortie_0_1, qtt_sortie_0_05, qtt_sortie_0_02, qtt_sortie_0_01};
        qttSortieNoteArray = new TextField[]{qtt_sortie_5, qtt_sortie_10, qtt_sortie_20};
        btnSortieCoinArray = new Button[]{btn_qtt_2, btn_qtt_1, btn_qtt_0_5, btn_qtt_0_2, btn_qtt_0_1, btn_qtt_0_05, btn_qtt_0_02, btn_qtt_0_01};
        btnSortieNoteArray = new Button[]{btn_qtt_5, btn_qtt_10, btn_qtt_20};

        coinRows = new HashMap<>();
        // Stops before the last label, which is the coin cassette slot and has no row, exit field
        // or button.
        for (int i = 0; i < txtCoinLabelObjArray.length - 1; i++) {
            String fvString = txtCoinLabelObjArray[i].getText().replace(",", ".");
            // Copy of the loop index that the lambda can capture, since the loop variable itself
            // is not effectively final.
            int coinId = i;
            coinRows.put(fvString, new DenominationRow(txtCoinLabelObjArray[i], txtCoinValueObjArray[i],
                    statesCoinValueObjArray[i], mtCoinValueObjArray[i]));
            btnSortieCoinArray[coinId].setOnAction((event) -> {
                boolean hasError = true;
                // The inventory label must hold a plain integer at click time, otherwise
                // Integer.valueOf throws before any check runs.
                int qttInventory = Integer.valueOf(txtCoinValueObjArray[coinId].getText());
                if (!qttSortieCoinArray[coinId].getText().isEmpty()
                        && StringUtils.isNumeric(qttSortieCoinArray[coinId].getText())) {
                    int sortieQtt = Integer.valueOf(qttSortieCoinArray[coinId].getText());
                    if (sortieQtt <= qttInventory) {
                        // Example: key 0.5€ with 4 typed and 10 in stock gives 0.5 × 4 = 2.0 in
                        // the amount label; typing 12 instead leaves the amount unchanged and
                        // marks the field red.
                        mtCoinValueObjArray[coinId].setText(Formats.CURRENCY.formatValue(Double
                                .valueOf(fvString.replace("€", ""))
                                * Double.valueOf(qttSortieCoinArray[coinId].getText())));
                        calculTotalSorti();
                        hasError = false;
                        qttSortieCoinArray[coinId].setStyle("-fx-text-fill: black  ;");
                    }

                }
                // Also catches the empty field, which never reaches the numeric branch above.
                if (hasError || qttSortieCoinArray[coinId].getText().isEmpty()) {
                    qttSortieCoinArray[coinId].setStyle("-fx-text-fill: red  ;");
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }

            });
        }

        noteRows = new HashMap<>();
        // Same construction as the coin loop, over the three note rows, skipping the last slot
        // that holds the note cassette total.
        for (int i = 0; i < txtNoteLabelObjArray.length - 1; i++) {
            String fvString = txtNoteLabelObjArray[i].getText().replace(",", ".");
            int noteId = i;
            noteRows.put(fvString, new DenominationRow(
                    txtNoteLabelObjArray[i], txtNoteValueObjArray[i],
                    statesNoteValueObjArray[i], mtNoteValueObjArray[i]));
            btnSortieNoteArray[noteId].setOnAction((event) -> {
                boolean hasError = true;
                int qttInventory = Integer.valueOf(txtNoteValueObjArray[noteId].getText());
                if (!qttSortieNoteArray[noteId].getText().isEmpty()
                        && StringUtils.isNumeric(qttSortieNoteArray[noteId].getText())) {
                    int sortieQtt = Integer.valueOf(qttSortieNoteArray[noteId].getText());
                    if (sortieQtt <= qttInventory) {
                        mtNoteValueObjArray[noteId].setText(Formats.CURRENCY.formatValue(Double
                                .valueOf(fvString.replace("€", ""))
                                * Double.valueOf(qttSortieNoteArray[noteId].getText())));
                        calculTotalSorti();
                        hasError = false;
                        qttSortieNoteArray[noteId].setStyle("-fx-text-fill: black  ;");
                    }

                }
                if (hasError || qttSortieNoteArray[noteId].getText().isEmpty()) {
                    qttSortieNoteArray[noteId].setStyle("-fx-text-fill: red  ;");
                    java.awt.Toolkit.getDefaultToolkit().beep();
                }

            });
        }
    }

    /**
     * Leaving the entry screen first asks whether to cancel the running replenishment. If the user
     * declines, replenishing stays true and the menu is not shown. The rest runs on the FX thread
     * because this method is also reached from flows that may run elsewhere.
     */
    public void loadMenu() {
        if (currentView.equals(ENTREE)) {
            cancelReplenishementCanfirm();
        }
        if (!replenishing) {
            Platform.runLater(() -> {
                setDisableAllButtons(false);
                currentView = MENU;
                updateInventory = true;
                title.setText("Réglement Monnayeur");

                // Without the advanced permission the menu grid is emptied and refilled only with
                // the basic buttons, so a user with neither permission gets an empty menu; with
                // the advanced permission the FXML menu is left untouched.
                if (!has_advanced_functions_glory_permission) {
                    pane_menu.getChildren().clear();
                    if (has_functions_glory_permission) {
                        pane_menu.add(btn_inventory, 0, 0);
                        pane_menu.add(btn_collectSurPlus, 1, 0);
                        pane_menu.add(btn_change, 2, 0);
                        pane_menu.add(btn_entree, 0, 1);
                        pane_menu.add(btn_open_close_clapet, 1, 1);
                        pane_menu.add(btn_reject, 2, 1);
                        pane_menu.add(btn_reboot, 0, 2);
                        pane_menu.add(btn_reset, 1, 2);
                    }
                }

                pane_main.getChildren().clear();
                pane_main.add(pane_menu, 0, 0);
                pane_back.getChildren().clear();
                pane_message.getChildren().clear();
                pane_message.add(pane_guidance, 0, 0);

                // Rebinds the control arrays and row maps each time the menu is shown; callbacks
                // that use them depend on this having run at least once.
                initArraysOfControls();
            });
        }
    }

    /**
     * Shows the float screen with three columns per money type, each 25% of getWidth(), then
     * refreshes status so the inventory reply fills the counts and float totals.
     */
    public void loadFondCaisse() {

        loadPaneMoney();

        title.setText("Fond de Caisse monnayeur");
        pane_infos_global.getChildren().clear();
        pane_infos_global.add(pane_info_fdc, 0, 0);
        pane_footer.getChildren().clear();
        pane_footer.add(btn_valid, 0, 0);
        pane_footer.add(btn_leave, 1, 0);

        pane_qtt_coins.setPrefWidth(getWidth() * 0.25);
        pane_coins.setPrefWidth(getWidth() * 0.25);
        pane_mt_coins.setPrefWidth(getWidth() * 0.25);
        pane_info_coins.getChildren().clear();
        pane_info_coins.add(pane_qtt_coins, 0, 0);
        pane_info_coins.add(pane_coins, 1, 0);
        pane_info_coins.add(pane_mt_coins, 2, 0);

        pane_qtt_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_mt_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_info_banknotes.getChildren().clear();
        pane_info_banknotes.add(pane_qtt_banknotes, 0, 0);
        pane_info_banknotes.add(pane_banknotes, 1, 0);
        pane_info_banknotes.add(pane_mt_banknotes, 2, 0);

        // Asynchronous; the rows update only when the inventory reply comes back and
        // updateInventory is true.
        getGloryStatus();
    }

    /**
     * Builds the exit screen. In the change flow, currentView and updateInventory are left as
     * validation set them, the entry total is shown beside the exit total and the collect button
     * is left out. A plain exit sets sortie, stops inventory refreshes and offers collect. All
     * amount labels start at 0 so calculTotalSorti begins from nothing.
     */
    public void loadSortie() {
        getFccInstance().takeControl();

        loadPaneMoney();
        // Keeps change_sortie when coming from validateCurrentOperation; any other caller becomes
        // a plain exit.
        if (!currentView.equals(CHANGE_SORTIE)) {
            currentView = SORTIE;
            updateInventory = false;
        }

        title.setText("Sortie Caisse Glory");
        pane_infos_global.getChildren().clear();
        pane_footer.getChildren().clear();
        pane_footer.add(btn_extract, 0, 0);
        if (currentView.equals(CHANGE_SORTIE)) {
            pane_infos_global.add(pane_info_sortie, 1, 0);
            pane_infos_global.add(pane_info_entree, 0, 0);
        } else {
            pane_infos_global.add(pane_info_sortie, 0, 0);
            pane_footer.add(btn_collect, 1, 0);
        }
        pane_footer.add(btn_leave, 2, 0);

        // Five coin columns at 20, 20, 15, 25 and 20 percent of getWidth(), which add up to the
        // full width; the note columns below use the same split.
        pane_qtt_coins.setPrefWidth(getWidth() * 0.2);
        pane_coins.setPrefWidth(getWidth() * 0.2);
        pane_status_coins.setPrefWidth(getWidth() * 0.15);
        pane_qtt_sortie_coins.setPrefWidth(getWidth() * 0.25);
        pane_mt_coins.setPrefWidth(getWidth() * 0.2);
        pane_info_coins.getChildren().clear();
        pane_info_coins.add(pane_qtt_coins, 0, 0);
        pane_info_coins.add(pane_coins, 1, 0);
        pane_info_coins.add(pane_status_coins, 2, 0);
        pane_info_coins.add(pane_qtt_sortie_coins, 3, 0);
        pane_info_coins.add(pane_mt_coins, 4, 0);

        pane_qtt_banknotes.setPrefWidth(getWidth() * 0.2);
        pane_banknotes.setPrefWidth(getWidth() * 0.2);
        pane_status_banknotes.setPrefWidth(getWidth() * 0.15);
        pane_qtt_sortie_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_mt_banknotes.setPrefWidth(getWidth() * 0.2);
        pane_info_banknotes.getChildren().clear();
        pane_info_banknotes.add(pane_qtt_banknotes, 0, 0);
        pane_info_banknotes.add(pane_banknotes, 1, 0);
        pane_info_banknotes.add(pane_status_banknotes, 2, 0);
        pane_info_banknotes.add(pane_qtt_sortie_banknotes, 3, 0);
        pane_info_banknotes.add(pane_mt_banknotes, 4, 0);

        for (Label label : mtCoinValueObjArray) {
            label.setText("0");
        }
        for (Label label : mtNoteValueObjArray) {
            label.setText("0");
        }
        setDisableAllButtons(false);
    }

    /**
     * Entry runs only if takeControl grants the device; otherwise a busy message is shown and
     * nothing changes. On success the running total and every row are zeroed before
     * repFromEntrance starts the device counting, so setReplenishCounting adds from a clean base.
     */
    public void loadEntree() {
        if (getFccInstance().takeControl()) {
            totalEntreeGlory = 0;
            // toChangeView sets change_entree before calling here, and this check keeps it so
            // validation knows to continue to the exit step.
            if (!currentView.equals(CHANGE_ENTRE)) {
                currentView = ENTREE;
            }
            updateInventory = false;
            loadPaneMoney();
            title.setText("Entrée Caisse Glory");
            pane_infos_global.getChildren().clear();
            pane_infos_global.add(pane_info_entree, 0, 0);
            pane_footer.getChildren().clear();
            pane_footer.add(btn_leave, 0, 0);
            pane_footer.add(btn_valid, 1, 0);

            pane_qtt_coins.setPrefWidth(getWidth() * 0.25);
            pane_coins.setPrefWidth(getWidth() * 0.25);
            pane_mt_coins.setPrefWidth(getWidth() * 0.3);
            pane_lack_of_fdc_coins.setPrefWidth(getWidth() * 0.2);
            pane_info_coins.getChildren().clear();
            pane_info_coins.add(pane_qtt_coins, 0, 0);
            pane_info_coins.add(pane_coins, 1, 0);
            pane_info_coins.add(pane_mt_coins, 2, 0);
            pane_info_coins.add(pane_lack_of_fdc_coins, 3, 0);

            pane_qtt_banknotes.setPrefWidth(getWidth() * 0.25);
            pane_banknotes.setPrefWidth(getWidth() * 0.25);
            pane_mt_banknotes.setPrefWidth(getWidth() * 0.3);
            pane_lack_of_fdc_banknotes.setPrefWidth(getWidth() * 0.2);
            pane_info_banknotes.getChildren().clear();
            pane_info_banknotes.add(pane_qtt_banknotes, 0, 0);
            pane_info_banknotes.add(pane_banknotes, 1, 0);
            pane_info_banknotes.add(pane_mt_banknotes, 2, 0);
            pane_info_banknotes.add(pane_lack_of_fdc_banknotes, 3, 0);
            // Must run before counting starts: setReplenishCounting compares each row's quantity
            // text with "0" and adds only the difference from what is displayed.
            clearRows();
            repFromEntrance();
        } else {
            setGuidance("Monnayeur est occupé , Réessayer plus tard");
        }
    }

    /**
     * Inventory view with updateInventory set true so the reply from getGloryStatus rewrites every
     * row, the status colours and the totals.
     */
    public void loadInventory() {
        getFccInstance().takeControl();
        updateInventory = true;
        loadPaneMoney();
        title.setText("Inventaire Glory");
        pane_infos_global.getChildren().clear();
        pane_infos_global.add(pane_info_inventory, 0, 0);
        pane_footer.getChildren().clear();
        pane_footer.add(print_btn, 0, 0);
        pane_footer.add(btn_print_cassette, 1, 0);
        pane_footer.add(btn_leave, 2, 0);

        pane_qtt_coins.setPrefWidth(getWidth() * 0.25);
        pane_coins.setPrefWidth(getWidth() * 0.25);
        pane_status_coins.setPrefWidth(getWidth() * 0.2);
        pane_mt_coins.setPrefWidth(getWidth() * 0.3);
        pane_info_coins.getChildren().clear();
        pane_info_coins.add(pane_qtt_coins, 0, 0);
        pane_info_coins.add(pane_coins, 1, 0);
        pane_info_coins.add(pane_status_coins, 2, 0);
        pane_info_coins.add(pane_mt_coins, 3, 0);

        pane_qtt_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_banknotes.setPrefWidth(getWidth() * 0.25);
        pane_status_banknotes.setPrefWidth(getWidth() * 0.2);
        pane_mt_banknotes.setPrefWidth(getWidth() * 0.3);
        pane_info_banknotes.getChildren().clear();
        pane_info_banknotes.add(pane_qtt_banknotes, 0, 0);
        pane_info_banknotes.add(pane_banknotes, 1, 0);
        pane_info_banknotes.add(pane_status_banknotes, 2, 0);
        pane_info_banknotes.add(pane_mt_banknotes, 3, 0);

        getGloryStatus();

    }

    /**
     * A running entry triggers the cancel prompt, but the window closes and control is released
     * whatever the answer.
     */
    public void closePopUp() {
        if (currentView.equals(ENTREE)) {
            cancelReplenishementCanfirm();
        }
        stage.close();
        getFccInstance().releaseControl();
    }

    @Override
    public void init(Stage mStage) {

        stage = mStage;
        initializer();
    }

    @Override
    public void init(Stage mStage, Object object) {
        stage = mStage;
        fcc = (FCCClient) object;
        System.out.println("fcc" + fcc.toString());
        initializer();
    }

    @Override
    public void init(Stage mStage, Object... objects) {
        stage = mStage;

        if (objects != null && objects.length > 3) {
            fcc = (FCCClient) objects[0];
            has_functions_glory_permission = (boolean) objects[1];
            has_advanced_functions_glory_permission = (boolean) objects[2];
            m_App = (AppView) objects[3];
        }
        System.out.println("has_advanced_functions_glory_permission " + has_advanced_functions_glory_permission);
        System.out.println("has_functions_glory_permission " + has_functions_glory_permission);
        initializer();
    }

    /**
     * Each graphic comes from a classpath stream; a missing image gives a null stream and the
     * Image constructor throws, aborting initializer before the event listener is registered.
     */
    private void addIcons() {
        Image imageIcon_001 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_001.png"));
        icon_0_01.setGraphic(new ImageView(imageIcon_001));
        Image imageIcon_002 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_002.png"));
        icon_0_02.setGraphic(new ImageView(imageIcon_002));
        Image imageIcon_005 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_005.png"));
        icon_0_05.setGraphic(new ImageView(imageIcon_005));
        Image imageIcon_01 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_01.png"));
        icon_0_1.setGraphic(new ImageView(imageIcon_01));
        Image imageIcon_02 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_02.png"));
        icon_0_2.setGraphic(new ImageView(imageIcon_02));
        Image imageIcon_05 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_05.png"));
        icon_0_5.setGraphic(new ImageView(imageIcon_05));
        Image imageIcon_1 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_1.png"));
        icon_1.setGraphic(new ImageView(imageIcon_1));
        Image imageIcon_2 = new Image(getClass().getResourceAsStream("/com/telvozo/images/coin_2.png"));
        icon_2.setGraphic(new ImageView(imageIcon_2));
        Image imageIcon_5 = new Image(getClass().getResourceAsStream("/com/telvozo/images/banknote_5.jpg"));
        icon_5.setGraphic(new ImageView(imageIcon_5));
        Image imageIcon_10 = new Image(getClass().getResourceAsStream("/com/telvozo/images/banknote_10.jpg"));
        icon_10.setGraphic(new ImageView(imageIcon_10));
        Image imageIcon_20 = new Image(getClass().getResourceAsStream("/com/telvozo/images/banknote_20.jpg"));
        icon_20.setGraphic(new ImageView(imageIcon_20));

        Image imageLeave = new Image(getClass().getResourceAsStream("/com/telvozo/images/leave.png"));
        btn_leave.setGraphic(new ImageView(imageLeave));

        Image imageValid = new Image(getClass().getResourceAsStream("/com/telvozo/images/valid.png"));
        btn_valid.setGraphic(new ImageView(imageValid));

        Image imagePrint = new Image(getClass().getResourceAsStream("/com/telvozo/images/printer24.png"));
        print_btn.setGraphic(new ImageView(imagePrint));
        btn_print_cassette.setGraphic(new ImageView(imagePrint));

        Image imageExtract = new Image(getClass().getResourceAsStream("/com/telvozo/images/extract.png"));
        btn_extract.setGraphic(new ImageView(imageExtract));

        Image imageCollect = new Image(getClass().getResourceAsStream("/com/telvozo/images/collect.png"));
        btn_collect.setGraphic(new ImageView(imageCollect));

        Image imageFilter = new Image(getClass().getResourceAsStream("/com/telvozo/images/filter.png"));
        btn_cassette_peice.setGraphic(new ImageView(imageFilter));
        // Both unit lock views start on the unlocked picture, matching the false initial values of
        // RCWUNLocked and RBWUNLocked.
        coin_verro.setImage(image_unlock);

        btn_cassette_billet.setGraphic(new ImageView(imageFilter));
        note_verro.setImage(image_unlock);

        btn_print_filter_cassette.setGraphic(new ImageView(imagePrint));
    }

    /**
     * Common frame for the money screens: the money grid in the main area and the back button in
     * its slot.
     */
    private void loadPaneMoney() {
        pane_main.getChildren().clear();
        pane_main.add(pane_money, 0, 0);
        pane_back.getChildren().clear();
        pane_back.add(btn_back, 0, 0);
    }

    /**
     * Shows the movement history for today. Column widths split the table width as
     * 10+15+15+15+20+15+10 = 100 percent. tableView.getWidth() is read as it is now, so before the
     * table has been laid out it is 0 and every column gets width 0.
     */
    public void loadPaneMouvements() {
        pane_main.getChildren().clear();
        pane_main.add(pane_mouvements, 0, 0);
        pane_back.getChildren().clear();
        pane_back.add(btn_back, 0, 0);
        title.setText("Historique des mouvements");
        id.setCellValueFactory(new PropertyValueFactory("id"));
        name.setCellValueFactory(new PropertyValueFactory("name"));
        date_transaction.setCellValueFactory(new PropertyValueFactory("date"));
        hour_transaction.setCellValueFactory(new PropertyValueFactory("hour"));
        description.setCellValueFactory(new PropertyValueFactory("description"));
        user.setCellValueFactory(new PropertyValueFactory("user"));
        amount.setCellValueFactory(new PropertyValueFactory("amount"));

        double tableViewWidth = tableView.getWidth();

        id.setPrefWidth(tableViewWidth * 0.1);
        name.setPrefWidth(tableViewWidth * 0.15);
        date_transaction.setPrefWidth(tableViewWidth * 0.15);
        hour_transaction.setPrefWidth(tableViewWidth * 0.15);
        description.setPrefWidth(tableViewWidth * 0.2);
        user.setPrefWidth(tableViewWidth * 0.15);
        amount.setPrefWidth(tableViewWidth * 0.1);

        Image imageNext = new Image(getClass().getResourceAsStream("/com/telvozo/images/1rightarrow.png"));
        btn_next_date.setGraphic(new ImageView(imageNext));

        Image imagePrevious = new Image(getClass().getResourceAsStream("/com/telvozo/images/1leftarrow.png"));

        btn_previous_date.setGraphic(new ImageView(imagePrevious));
        // Next is hidden because the history starts on today, the latest day reachable; previous
        // and next show it again when moving away.
        btn_next_date.setVisible(false);
        jdate.setText("Aujourd'hui");
        date = DateUtils.getToday();
        setTime(date);

        try {
            loadTransactions();
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }

    }

    /**
     * Records a reset transaction before the device answers, so it is logged whatever the outcome.
     * The reply releases control and shows the status text together with its code, which
     * setGuidance stores in status.
     */
    public void reset() {
        getFccInstance().takeControl();
        setGuidance("Réinitialisation en cours ...");
        TransactionMoneyService.getInstance(m_App).saveResetGloryTransaction("");
        getFccInstance().resetOperationAsync(new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveResultresetOperation(BrueBoxServiceStub.ResetResponse result) {
                getFccInstance().releaseControl();
                System.out.println("__+_+_+_+_" + getStatusString(result.getResetResponse().getStatus().getCode().intValue()));
                setGuidance(getStatusString(result.getResetResponse().getStatus().getCode().intValue()), result.getResetResponse().getStatus().getCode().intValue());
            }

            @Override
            public void receiveErrorresetOperation(Exception e) {
                getFccInstance().releaseControl();
                setGuidance("Echec de l'opération : " + e.toString());
            }
        });
    }

    public FCCClient getFccInstance() {
        // Always the static shared client, not the fcc field set by init, so every device call in
        // this class shares one session and its control lock.
        return FCCClient.getFccInstance();
    }

    /**
     * Safe to call from device callback threads: status is written at once on the caller's thread,
     * while the label text is changed later on the FX thread.
     */
    @Override
    public void setGuidance(String msg, int status) {
        this.status = status;
        Platform.runLater(() -> guidance_label.setText(msg));
    }

    public void setGuidance(String msg) {
        setGuidance(msg, -1);
    }

    @Override
    public void setDeposit(String amount) {

    }

    @Override
    public void setStatus(int devid, String msg) {

    }

    /**
     * Maps a status code to its text from FCCConst.STATUS_STRING; codes at or above the table
     * length give "Unknown", while a negative code still throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getStatusString(int statusCode) {
        if (FCCConst.STATUS_STRING.length <= statusCode) {
            return "Unknown";
        }
        return FCCConst.STATUS_STRING[statusCode];
    }

    @Override
    public void showRecoveryScreen(String errCode, String text) {

    }

    @Override
    public void setWarningLabel(int proc, String devid, String fv) {

    }

    @Override
    public void startRepFC() {

    }

    @Override
    public boolean getRepFCState() {
        return false;
    }

    /**
     * Converts an inventory event in XML into the same InventoryResponseType an inventory reply
     * carries, then passes it to setInventory. Cash elements become CashType entries with their
     * denominations; CashUnits elements become per-device CashUnitsType lists whose units carry
     * unitno, st, nf, ne, max and denominations. A missing Id, SeqNo or User child gives a
     * NullPointerException, and a missing or non-numeric attribute makes Long.parseLong throw
     * NumberFormatException.
     */
    @Override
    public void setEventInventory(Element node) {
        BrueBoxServiceStub.InventoryResponseType inv = new BrueBoxServiceStub.InventoryResponseType();
        inv.setId(node.getChild("Id").getText());
        inv.setSeqNo(node.getChild("SeqNo").getText());
        inv.setUser(node.getChild("User").getText());
        java.util.List<Element> node_list_cash = node.getChildren("Cash");
        // Write position into the array sized from the element list; the iterator and this counter
        // advance together so every slot is filled.
        int node_cash_cnt = 0;
        BrueBoxServiceStub.CashType[] cash_cash_array = new BrueBoxServiceStub.CashType[node_list_cash.size()];
        for (Iterator<Element> it1 = node_list_cash.iterator(); it1.hasNext();) {
            Element node_cash = it1.next();
            BrueBoxServiceStub.CashType cash = new BrueBoxServiceStub.CashType();
            cash.setType(BigInteger.valueOf(Long.parseLong(node_cash.getAttributeValue("type"))));
            java.util.List<Element> node_list_denomi = node_cash.getChildren("Denomination");
            BrueBoxServiceStub.DenominationType[] cash_denomi_array = getCashDenomiArrayFromNodeListDenomi(node_list_denomi);
            cash.setDenomination(cash_denomi_array);
            cash_cash_array[node_cash_cnt] = cash;
            node_cash_cnt++;
        }
        inv.setCash(cash_cash_array);
        java.util.List<Element> node_list_units = node.getChildren("CashUnits");
        int node_units_cnt = 0;
        BrueBoxServiceStub.CashUnitsType[] cash_units_array = new BrueBoxServiceStub.CashUnitsType[node_list_units.size()];
        for (Iterator<Element> it11 = node_list_units.iterator(); it11.hasNext();) {
            Element node_units = it11.next();
            BrueBoxServiceStub.CashUnitsType cash_units = new BrueBoxServiceStub.CashUnitsType();
            cash_units.setDevid(BigInteger.valueOf(Long.parseLong(node_units.getAttributeValue("devid"))));
            java.util.List<Element> node_list_unit = node_units.getChildren("CashUnit");
            int node_unit_cnt = 0;
            BrueBoxServiceStub.CashUnitType[] cash_unit_array = new BrueBoxServiceStub.CashUnitType[node_list_unit.size()];
            for (Iterator<Element> it2 = node_list_unit.iterator(); it2.hasNext();) {
                Element node_unit = it2.next();
                BrueBoxServiceStub.CashUnitType cash_unit = new BrueBoxServiceStub.CashUnitType();
                cash_unit.setUnitno(BigInteger.valueOf(Long.parseLong(node_unit.getAttributeValue("unitno"))));
                cash_unit.setSt(BigInteger.valueOf(Long.parseLong(node_unit.getAttributeValue("st"))));
                cash_unit.setNf(BigInteger.valueOf(Long.parseLong(node_unit.getAttributeValue("nf"))));
                cash_unit.setNe(BigInteger.valueOf(Long.parseLong(node_unit.getAttributeValue("ne"))));
                cash_unit.setMax(BigInteger.valueOf(Long.parseLong(node_unit.getAttributeValue("max"))));
                java.util.List<Element> node_list_denomi = node_unit.getChildren("Denomination");
                BrueBoxServiceStub.DenominationType[] cash_denomi_array = getCashDenomiArrayFromNodeListDenomi(node_list_denomi);
                cash_unit.setDenomination(cash_denomi_array);
                cash_unit_array[node_unit_cnt] = cash_unit;
                node_unit_cnt++;
            }
            cash_units.setCashUnit(cash_unit_array);
            cash_units_array[node_units_cnt] = cash_units;
            node_units_cnt++;
        }
        inv.setCashUnits(cash_units_array);
        setInventory(inv);
    }

    /**
     * Delegates to the shared client so events and direct calls parse denomination nodes the same
     * way.
     */
    public BrueBoxServiceStub.DenominationType[] getCashDenomiArrayFromNodeListDenomi(java.util.List<Element> node_list_denomi) throws NumberFormatException {
        return getFccInstance().getCashDenomiArrayFromNodeListDenomi(node_list_denomi);
    }

    /**
     * Always stores the inventory for printing; the screen is updated only when updateInventory is
     * true, and then on the FX thread. Cash entries of type 4 with more than one denomination fill
     * the rows, sorted by face value descending. Device 1 entries go to note rows and device 2
     * entries to coin rows. The cassette units add to the cassette totals. The float is the sum of
     * count times face value over the rows, and the grand total adds both cassettes.
     */
    private void setInventory(final BrueBoxServiceStub.InventoryResponseType inv) {
        this.inventory = inv;
        System.out.println("updateInventory=" + updateInventory);
        if (updateInventory) {
            Platform.runLater(() -> {
                double fondCaisseNote;
                int k = 0;

                int colCoinSum;
                int coinId = 0;
                int noteId = 0;
                int colNoteSum = 0;
                double sommeCst = 0;
                fondCaisseNote = 0.0;
                double fondCaisseCoin = 0.0;
                BrueBoxServiceStub.DenominationType[] denominations;
                double sommeCoinCst = 0;
                colCoinSum = 0;
                int i;
                for (i = 0; i < inv.getCash().length; i++) {
                    // The null check covers an inventory that arrives before loadMenu's runnable
                    // has built the arrays; in that case no row is touched, though the cassette
                    // code below still uses the arrays.
                    if (txtNoteValueObjArray != null && inv.getCash()[i].getType().intValue() == 4) {
                        denominations = inv.getCash()[i].getDenomination();
                        sortDenomination(denominations);
                        if (denominations.length > 1) {
                            for (int j = 0; j < denominations.length; j++) {

                                if (denominations[j].getDevid().intValue() == 1) {
                                    if (noteId >= txtNoteValueObjArray.length) {
                                        break;
                                    }
                                    double fValue = denominations[j].getFv().doubleValue();
                                    // Face values arrive in cents: 500 becomes 5.0, 5 becomes
                                    // 0.05, and the row key is built from that value.
                                    fValue = fValue / 100;

                                    System.out.println("fValue before key : " + fValue);
                                    String key = decimalFormat.format(fValue).replace(",", ".") + "€";
                                    DenominationRow row = noteRows.get(key);
                                    setRowDenominationProperties(row, key, denominations, j, fValue);
                                    // Example: 12 pieces at 5.0 add 60.0 to the note float; the
                                    // coin branch does the same for fondCaisseCoin.
                                    fondCaisseNote += Double.valueOf(denominations[j].getPiece().toString()) * fValue;
                                    noteId++;
                                } else if (denominations[j].getDevid().intValue() == 2) {
                                    if (coinId >= txtCoinValueObjArray.length) {
                                        break;
                                    }
                                    double fValue = denominations[j].getFv().doubleValue();
                                    fValue = fValue / 100;
                                    String key = decimalFormat.format(fValue).replace(",", ".") + "€";
                                    DenominationRow row = coinRows.get(key);
                                    setRowDenominationProperties(row, key, denominations, j, fValue);
                                    fondCaisseCoin += Double.valueOf(denominations[j].getPiece().toString()) * fValue;
                                    coinId++;
                                }

                            }
                        }
                    }
                }

                BrueBoxServiceStub.CashUnitsType[] cashUnits = inv.getCashUnits();

                if (cashUnits != null) {

                    for (i = 0; i < cashUnits.length; i++) {
                        BrueBoxServiceStub.CashUnitType[] cashUnit = cashUnits[i].getCashUnit();
                        if (cashUnits[i].getDevid().intValue() == 1) {
                            for (int j = 0; j < cashUnit.length; j++) {
                                int unitno = cashUnit[j].getUnitno().intValue();
                                // Only these unit numbers on device 1 count toward the note
                                // cassette total; each piece adds face value in cents divided by
                                // 100.
                                if (unitno == 4056 || unitno == 4057 || unitno == 4058 || unitno == 4059 || unitno == 4060) {
                                    denominations = cashUnit[j].getDenomination();
                                    for (k = 0; k < denominations.length; k++) {
                                        colNoteSum += denominations[k].getPiece().intValue();
                                        System.out.println("___piece X fv = " + denominations[k].getPiece().intValue() + " X " + denominations[k].getFv().doubleValue() + "");
                                        sommeCst += denominations[k].getPiece().intValue() * denominations[k].getFv().doubleValue() / 100;
                                    }
                                }
                            }

                            // The last note value slot shows the cassette sum by plain double
                            // concatenation, for example 200.0€, not through decimalFormat.
                            txtNoteValueObjArray[txtNoteValueObjArray.length - 1].setText(sommeCst + "€");
                        } else if (cashUnits[i].getDevid().intValue()
                                == 2) {
                            for (int j = 0; j < cashUnit.length; j++) {
                                int unitno = cashUnit[j].getUnitno().intValue();
                                // Only this unit on device 2 counts toward the coin cassette, and
                                // its denominations may be null, which is checked here unlike the
                                // note branch.
                                if (unitno == 4084) {
                                    denominations = cashUnit[j].getDenomination();
                                    if (denominations != null) {
                                        for (k = 0; k < denominations.length; k++) {
                                            colCoinSum += denominations[k].getPiece().intValue();
                                            sommeCoinCst += denominations[k].getPiece().intValue() * denominations[k].getFv().doubleValue() / 100;
                                        }
                                    }
                                }
                            }

                            txtCoinLabelObjArray[txtCoinLabelObjArray.length - 1].setText("La cassette pièce");
                            txtCoinLabelObjArray[txtCoinLabelObjArray.length - 1].setVisible(true);
                            txtCoinValueObjArray[txtCoinValueObjArray.length - 1].setText(sommeCoinCst + "€");
                            txtCoinValueObjArray[txtCoinValueObjArray.length - 1].setVisible(true);
                        }
                    }
                }
                fond_caisse_inventory.setText(decimalFormat.format((fondCaisseCoin + fondCaisseNote)) + "€");
                fond_caisse.setText(decimalFormat.format((fondCaisseCoin + fondCaisseNote)) + "€");
                // Example: a float of 150.0 with 200.0 in the note cassette and 12.5 in the coin
                // cassette shows 150.00 on both float labels and 362.5 as the grand total, as
                // formatted by decimalFormat.
                total_glory.setText(decimalFormat.format((fondCaisseCoin + fondCaisseNote) + (sommeCoinCst + sommeCst)) + "€");
            });
        }
    }

    /**
     * Synchronous power request with argument 1 on the calling thread. Result 0 records a reboot
     * transaction and schedules a status check; control is released here only on the failure and
     * RemoteException paths.
     */
    public void reboot() {
        try {
            getFccInstance().takeControl();
            BrueBoxServiceStub.PowerControlResponseType res = getFccInstance().powerControlOperation(1);
            if (res.getResult().intValue() == 0) {
                TransactionMoneyService.getInstance(m_App).saveRebootGloryTransaction("");
                setGuidance("Redémarage en cours...");

                // Give the device time to restart, off the screen's thread
                new Thread(() -> {
                    try {
                        Thread.sleep(20000);
                        // Runs on the background thread after the wait; getGloryStatus takes
                        // control itself and its callbacks update the screen through setGuidance
                        // and setInventory.
                        getGloryStatus();
                    } catch (InterruptedException ex) {
                        Logger.getLogger(GloryController.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }).start();
            } else {
                setGuidance("Echec de l'opération");
                getFccInstance().releaseControl();
            }

        } catch (RemoteException e1) {
            getFccInstance().releaseControl();
            setGuidance("Echec de l'opération : " + e1.toString());
        }
    }

    /**
     * After this call the client delivers device events through this object's IUserInterface
     * methods, such as setEventInventory and setReplenishCounting.
     */
    public void registerEventListener() {
        System.out.println("____________registerEventListener");
        getFccInstance().registerEventHadler(this);
    }

    /**
     * Usable width for the money columns: 70 percent of the screen minus 20 pixels, for example
     * 1920 × 0.7 − 20 = 1324, so a 25 percent column gets 331.
     */
    private double getWidth() {
        return AppVarUtils.getScreenDimension().getWidth() * 0.7 - 20;
    }

    /**
     * Sorts the array in place by integer face value, largest first, so rows are visited in the
     * same order as the descending coin layout.
     */
    public void sortDenomination(BrueBoxServiceStub.DenominationType[] denominations) {
        Arrays.sort(denominations,
                (BrueBoxServiceStub.DenominationType s1, BrueBoxServiceStub.DenominationType s2) -> s2.getFv().intValue() - s1.getFv().intValue());
    }

    /**
     * Handles count events during a replenishment. Each reported denomination updates its row, and
     * the running entry total grows by the change from the count currently shown: a 2€ row showing
     * 3 that now reports 5 adds (5 − 3) × 2 = 4.0. Totals stay right only if rows start at 0,
     * which loadEntree ensures through clearRows.
     */
    @Override
    public void setReplenishCounting(java.util.List<Element> denomination) {
        System.out.println("_______________setReplenishCounting");
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                BrueBoxServiceStub.DenominationType[] denominations = getFccInstance().getCashDenomiArrayFromNodeListDenomi(denomination);
                int noteId = 0,
                        coinId = 0;
                sortDenomination(denominations);
                for (int j = 0; j < denominations.length; j++) {
                    double fValue = denominations[j].getFv().doubleValue();
                    fValue = fValue / 100;

                    String key = decimalFormat.format(fValue).replace(",", ".") + "€";
                    if (denominations[j].getDevid().intValue() == 1) {
                        // Caps how many note entries are handled at the size of the note array;
                        // the coin branch does the same for coins.
                        if (noteId >= txtNoteValueObjArray.length) {
                            break;
                        }
                        DenominationRow row = noteRows.get(key);
                        incrementTotalEntreeAndSetRowDenom(row, denominations, j, fValue, key);
                        noteId++;

                    } else if (denominations[j].getDevid().intValue() == 2) {
                        if (coinId >= txtCoinValueObjArray.length) {
                            break;
                        }
                        DenominationRow row = coinRows.get(key);
                        incrementTotalEntreeAndSetRowDenom(row, denominations, j, fValue, key);
                        coinId++;
                    }

                }

                // The entry total label is later parsed back by endRepFromEntrance and recorded as
                // the replenished amount, so its format must stay parseable by Formats.CURRENCY.
                total_entree_caisse.setText(decimalFormat.format(totalEntreeGlory) + "€");
            }

            // A missing row, when the key does not match a label, is skipped without changing the
            // total.
            public void incrementTotalEntreeAndSetRowDenom(DenominationRow row, BrueBoxServiceStub.DenominationType[] denominations, int j, double fValue, String key) throws NumberFormatException {
                if (row != null) {
                    if (row.getQtt().getText().equals("0")) {
                        totalEntreeGlory += (Double.valueOf(denominations[j].getPiece().toString()) * fValue);
                    } else {
                        totalEntreeGlory += ((Double.valueOf(denominations[j].getPiece().toString())
                                - Double.valueOf(row.getQtt().getText())) * fValue);
                    }
                    setRowDenominationProperties(row, key, denominations, j, fValue);
                }
            }
        });
    }

    /**
     * Takes control and asks for status asynchronously. On error it releases control, logs, shows
     * a desktop notification and a no-communication message. On success it shows the status text
     * and requests an inventory; control stays taken until InventoryUpdatedEvent releases it.
     */
    public void getGloryStatus() {
        getFccInstance().takeControl();
        getFccInstance().getStatusAsync(new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveErrorgetStatus(Exception ex) {
                getFccInstance().releaseControl();
                LogToFile.log("sever", ex.getMessage(), ex);
                new NotifyWindow(new JFrame(),
                        NotifyType.ERROR_NOTIFICATION, "Connexion au Monnayeur a échoué.", 4000, NPosition.BOTTOM_RIGHT);
                super.receiveErrorgetStatus(ex);
                setGuidance("Pas de communication");
            }

            @Override
            public void receiveResultgetStatus(BrueBoxServiceStub.StatusResponse result) {
                setGuidance(getStatusString(result.getStatusResponse().getStatus().getCode().intValue()), result.getStatusResponse().getStatus().getCode().intValue());
                if (result.getStatusResponse().getStatus().getCode().intValue()
                        == 1) {

                }
                if ((result.getStatusResponse().getResult().intValue() == 0)
                        && ((result.getStatusResponse().getStatus().getCode().intValue() <= 1)
                        || result.getStatusResponse().getStatus().getCode().intValue() == 8)
                        && (result.getStatusResponse().getStatus().getCode().intValue() != 1)) {

                }

                getFccInstance().updateInventory(new InventoryUpdatedEvent());

            }
        });

    }

    /**
     * Walks three verify lists from the device: denominations flagged with val 1 report each face
     * value with code 1, containers with code 2 and mix stackers with code 5, each through
     * setWarningLabel. The reset calls at the top run first so earlier warnings are cleared before
     * new ones are reported.
     */
    private void setVerifyInfo(BrueBoxServiceStub.RequireVerifyInfosType objVerify) {
        int j = 0;

        // Status set null. Deposit set null.
        setWarningLabel(3, String.valueOf(1), "");
        setWarningLabel(3, String.valueOf(2), "");
        setWarningLabel(4, String.valueOf(1), "");
        setWarningLabel(4, String.valueOf(2), "");
        setWarningLabel(6, String.valueOf(2), "");

        BrueBoxServiceStub.RequireVerifyDenominationType[] objVerifyDenomi = objVerify.getRequireVerifyDenominationInfos().getRequireVerifyDenomination();
        if (objVerifyDenomi != null) {
            for (int i = 0; i <= objVerifyDenomi.length - 1; i++) {
                String devid = objVerifyDenomi[i].getDevid().toString();
                String val = objVerifyDenomi[i].getVal().toString();
                BrueBoxServiceStub.CashType objCash = objVerifyDenomi[i].getCash();
                // A flagged denomination entry without cash data is skipped; val must be an
                // integer string or parseInt throws.
                if ((Integer.parseInt(val) == 1) && (objCash != null)) {
                    BrueBoxServiceStub.DenominationType[] objDenomi = objCash.getDenomination();

                    for (j = 0; j <= objDenomi.length - 1; j++) {
                        String fv = objDenomi[j].getFv().toString();
                        setWarningLabel(1, devid, fv);
                    }
                }
            }
        }

        BrueBoxServiceStub.RequireVerifyCollectionContainerType[] objVerifyContainer = objVerify.getRequireVerifyCollectionContainerInfos().getRequireVerifyCollectionContainer();
        if (objVerifyContainer != null) {
            for (int i = 0; i <= objVerifyContainer.length - 1; i++) {
                String devid = objVerifyContainer[i].getDevid().toString();
                String val = objVerifyContainer[i].getVal().toString();
                if (Integer.parseInt(val) == 1) {
                    setWarningLabel(2, devid, "");
                }
            }
        }

        BrueBoxServiceStub.RequireVerifyMixStackerType[] objVerifyMix = objVerify.getRequireVerifyMixStackerInfos().getRequireVerifyMixStacker();
        if (objVerifyMix != null) {
            for (int i = 0; i <= objVerifyMix.length - 1; i++) {
                String devid = objVerifyMix[i].getDevid().toString();
                String val = objVerifyMix[i].getVal().toString();
                if (Integer.parseInt(val) == 1) {
                    setWarningLabel(5, devid, "");
                }
            }
        }
    }

    /**
     * Replaces the money area with the coin columns beside the filter panel; loadFilter hides the
     * inventory info and removes the back button, so this view is left through backInventory.
     */
    public void filterCoins() {
        pane_info_money.getChildren().clear();
        pane_info_coins.getChildren().clear();
        pane_info_coins.add(pane_coins, 0, 0);
        pane_info_coins.add(pane_qtt_coins, 1, 0);
        pane_info_coins.add(pane_mt_coins, 2, 0);
        pane_info_money.add(pane_info_coins, 0, 0);
        pane_info_money.add(pane_info_filter, 1, 0);
        loadFilter();
        title_filter_inventory.setText("Contenu de la cassette pièces");

    }

    /**
     * Note counterpart of filterCoins, with the same layout change using the note columns.
     */
    public void fiterBanknotes() {
        pane_info_money.getChildren().clear();
        pane_info_banknotes.getChildren().clear();
        pane_info_banknotes.add(pane_banknotes, 0, 0);
        pane_info_banknotes.add(pane_qtt_banknotes, 1, 0);
        pane_info_banknotes.add(pane_mt_banknotes, 2, 0);
        pane_info_money.add(pane_info_banknotes, 0, 0);
        pane_info_money.add(pane_info_filter, 1, 0);
        title_filter_inventory.setText("Contenu de la cassette billets");
        loadFilter();
    }

    /**
     * Restores the two-column money area and reruns loadInventory, then replaces the footer that
     * loadInventory built with the filter print and leave buttons and brings back the guidance
     * message.
     */
    public void backInventory() {
        pane_info_money.getChildren().clear();
        pane_info_money.add(pane_info_coins, 0, 0);
        pane_info_money.add(pane_info_banknotes, 1, 0);
        pane_info_inventory.setVisible(true);
        loadInventory();
        pane_footer.getChildren().clear();
        pane_footer.add(btn_print_filter_cassette, 0, 0);
        pane_footer.add(btn_leave, 1, 0);
        pane_back.getChildren().clear();
        pane_back.add(btn_back, 0, 0);
        pane_message.getChildren().clear();
        pane_message.add(pane_guidance, 0, 0);
    }

    private void loadFilter() {
        pane_info_inventory.setVisible(false);
        pane_footer.getChildren().clear();
        pane_footer.add(btn_print_filter_cassette, 0, 0);
        pane_footer.add(btn_leave, 1, 0);
        pane_message.getChildren().clear();
        pane_message.add(pane_title_filter_inventory, 0, 0);
        pane_back.getChildren().clear();
    }

    /**
     * Asynchronous lock or unlock chosen by RBWUNLocked; both replies release control. The flag
     * flips only on result 0, and a successful lock also advances the sequence number through
     * clearInput. The icon refresh is queued on the FX thread.
     */
    public void lockUnlockRBW() {
        getFccInstance().takeControl();
        if (RBWUNLocked) {
            getFccInstance().lockUnitOperationAsync(new BrueBoxServiceCallbackHandler() {
                @Override
                public void receiveErrorlockUnitOperation(Exception ex) {

                    getFccInstance().releaseControl();
                    setGuidance("Echec de l'opération : " + ex.toString());
                }

                @Override
                public void receiveResultlockUnitOperation(BrueBoxServiceStub.LockUnitResponse result) {

                    getFccInstance().releaseControl();
                    if (result.getLockUnitResponse().getResult().intValue() == 0) {

                        clearInput();
                        RBWUNLocked = !RBWUNLocked;
                        setLockUnlockRbwButtonStyle();
                    }
                }

            });
        } else {

            getFccInstance().unlockUnitOperationAsync(new BrueBoxServiceCallbackHandler() {
                @Override
                public void receiveErrorunLockUnitOperation(Exception ex) {

                    getFccInstance().releaseControl();
                    repFC_state = false;
                    setGuidance("Echec de l'opération : " + ex.toString());
                }

                @Override
                public void receiveResultunLockUnitOperation(BrueBoxServiceStub.UnLockUnitResponse result) {

                    getFccInstance().releaseControl();
                    if (result.getUnLockUnitResponse().getResult().intValue() != 0) {

                        repFC_state = false;
                    } else {
                        System.out.println("UnlockUnit success");
                        RBWUNLocked = !RBWUNLocked;
                        setLockUnlockRbwButtonStyle();
                    }
                }

            });
        }
    }

    /**
     * Wrapped in runLater because the lock and unlock replies may arrive off the FX thread.
     */
    public void setLockUnlockRbwButtonStyle() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (RBWUNLocked) {
                    note_verro.setImage(image_lock);
                } else {
                    note_verro.setImage(image_unlock);
                }
            }
        });
    }

    /**
     * Synchronous lock or unlock of unit 2 on the calling thread. The flag flips only on result 0,
     * control is released on every path, and the icon is refreshed even when the state did not
     * change.
     */
    public void lockUnlockRCW() {
        System.out.println("_________lockUnlockRCW");
        getFccInstance().takeControl();
        if (RCWUNLocked) {
            try {
                BrueBoxServiceStub.LockUnitResponseType res = getFccInstance().lockUnitOperation(2);
                if (res.getResult().intValue() == 0) {
                    RCWUNLocked = !RCWUNLocked;

                }

            } catch (RemoteException e) {
                setGuidance("Echec de l'opération : " + e.toString());
            }
        } else {
            try {
                BrueBoxServiceStub.UnLockUnitResponseType res = getFccInstance().unLockUnitOperation(2);

                if (res.getResult().intValue() == 0) {
                    RCWUNLocked = !RCWUNLocked;

                }

            } catch (RemoteException e) {
                setGuidance("Echec de l'opération : " + e.toString());
            }
        }
        getFccInstance().releaseControl();
        setLockUnlockRcwButtonStyle();
    }

    public void setLockUnlockRcwButtonStyle() {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                if (RCWUNLocked) {
                    coin_verro.setImage(image_lock);
                } else {
                    coin_verro.setImage(image_unlock);
                }
            }
        });
    }

    /**
     * Called after each completed device operation: advances the client's sequence number so the
     * next request uses a fresh one, and clears repFC_state.
     */
    private void clearInput() {
        getFccInstance().addSequenceNumber();
        repFC_state = false;
    }

    /**
     * Affects only the four footer action buttons; menu buttons and exit quantity buttons are
     * untouched.
     */
    public void setDisableAllButtons(boolean b) {
        btn_valid.setDisable(b);
        btn_leave.setDisable(b);
        btn_extract.setDisable(b);
        btn_collect.setDisable(b);
    }

    /**
     * Sets every row to quantity "0" and amount "0.0 €" and zeroes the entry total, which
     * setReplenishCounting relies on for its first delta.
     */
    private void clearRows() {
        clearRowsForMap(coinRows);
        clearRowsForMap(noteRows);
        total_entree_caisse.setText("0.0 €");
    }


    /**
     * The first stage sets the quantity and passes the entry on, the second sets the amount;
     * HashMap order does not matter since each row is handled alone.
     */
    public void clearRowsForMap(Map<String, DenominationRow> map) {
        map.entrySet().stream().map((Map.Entry<String, DenominationRow> entry) -> {
            entry.getValue().getQtt().setText("0");
            return entry;
        }).forEachOrdered((entry) -> {
            entry.getValue().getMt().setText("0.0 €");
        });
    }


    /**
     * Marks replenishing before asking the device, so the menu is blocked even while the request
     * is in flight. A non-zero result advances the sequence and clears the message; only a
     * RemoteException sets replenishing back to false.
     */
    public void repFromEntrance() {
        replenishing = true;
        setGuidance("Réapprovisionnement à partir de l'entrée... ");
        try {
            BrueBoxServiceStub.StartReplenishmentFromEntranceResponseType res = getFccInstance().startRepFEOperation();
            if (res.getResult().intValue() != 0) {
                clearInput();
                setGuidance("");
            }

        } catch (RemoteException e) {
            replenishing = false;
            setGuidance("Echec de l'opération : " + e.toString());
        }

    }


    /**
     * Writes the key into the label, so later parses of the label text see the dotted form with
     * the euro sign. Sets the count, and the amount except in the change exit step, where the
     * amount column holds what the user chose to extract. The status text and colour come from the
     * reported status index. A null row is ignored.
     */
    public void setRowDenominationProperties(DenominationRow row, String key, BrueBoxServiceStub.DenominationType[] denominations, int j, double fValue) {
        System.out.println("key : " + key);
        if (row != null) {
            row.getLabel().setText(key);
            row.getQtt().setText(denominations[j].getPiece().toString());
            if (!currentView.equals(CHANGE_SORTIE)) {
                row.getMt().setText(decimalFormat.format(denominations[j].getPiece().doubleValue() * fValue) + "€");
            }
            row.getStatus().setTextFill(bkColors[denominations[j].getStatus().intValue()]);
            System.out.println("bkColors[denominations[j].getStatus().intValue()]" + bkColors[denominations[j].getStatus().intValue()]);
            row.getStatus().setText(denominationStatus[denominations[j].getStatus().intValue()]);
        }
    }

    /**
     * Entry: stop inventory refreshes, end counting, release control, print the entry report when
     * the device confirmed, and clear replenishing. Change entry: enable inventory refreshes so
     * the exit screen shows new counts, end counting, and on success move to the exit step; on
     * failure the view stays in change entry. Other views do nothing.
     */
    @FXML
    private void validateCurrentOperation() {
        System.out.println("validateCurrentOperation :: currentView = " + currentView);
        switch (currentView) {
            case ENTREE:
                updateInventory = false;
                denominations = endRepFromEntrance();
                getFccInstance().releaseControl();
                if (denominations != null) {
                    new PrinterHelper().printGloryReport("Rapport d'entrée d'argent ", denominations, "Total Entrée");
                }
                replenishing = false;
                break;
            case CHANGE_ENTRE:
                updateInventory = true;
                denominations = endRepFromEntrance();
                replenishing = false;
                if (denominations != null) {
                    currentView = CHANGE_SORTIE;
                    loadSortie();
                }

                break;
            default:
                System.out.println("validate not defined");
                break;
        }
    }


    /**
     * Ends counting synchronously. On result 0 it disables the footer buttons, records the
     * on-screen entry total, not the device's figure, as the replenished amount, advances the
     * sequence and returns the device's cash denominations. A non-zero result or any exception,
     * including a parse failure of the total label, returns null with a failure message.
     */
    public BrueBoxServiceStub.DenominationType[] endRepFromEntrance() {
        try {
            BrueBoxServiceStub.EndReplenishmentFromEntranceResponseType res = getFccInstance().endRepFEOperation();
            if (res.getResult().intValue() == 0) {
                setDisableAllButtons(true);
                String totalEntreeString = total_entree_caisse.getText();
                double totalsEntre = Double.valueOf(Formats.CURRENCY.parseValue(totalEntreeString).toString());
                TransactionMoneyService.getInstance(m_App).saveReplenishGloryTransaction(totalsEntre, "");
                clearInput();
                setGuidance("");
            } else {
                setGuidance("Echec de l'opération");
                return null;
            }

            return res.getCash().getDenomination();

        } catch (Exception e) {
            setGuidance("Echec de l'opération : " + e.toString());
            return null;
        }

    }

    /**
     * Both entry views go through the confirmation dialog; any other view returns straight to the
     * menu.
     */
    public void cancelCurrentOperation() {
        switch (currentView) {
            case ENTREE:
                cancelReplenishementCanfirm();
                break;
            case CHANGE_ENTRE:
                cancelReplenishementCanfirm();
                break;
            default:
                loadMenu();
                System.out.println("validate not defined");
                break;
        }
    }


    /**
     * Shows a blocking confirmation only while a replenishment runs. The alert's dialog pane is
     * moved into its own utility stage; setting a new root on the alert's scene detaches the pane,
     * since a node can be the root of one scene only. Each button stores its ButtonType as user
     * data and closes the stage, so closing the window any other way leaves null and counts as not
     * confirmed.
     */
    public void cancelReplenishementCanfirm() {
        if (replenishing) {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Etes vous sur de vouloir Annuler l'opération ?",
                    ButtonType.OK,
                    ButtonType.CANCEL);

            DialogPane root = alert.getDialogPane();
            Stage dialogStage = new Stage(StageStyle.UTILITY);

            root.getButtonTypes().forEach(buttonType -> {
                ButtonBase button = (ButtonBase) root.lookupButton(buttonType);
                button.setOnAction(event -> {
                    root.setUserData(buttonType);
                    dialogStage.close();
                });
            });

            root.getScene().setRoot(new Group());

            root.setPadding(new Insets(10, 0, 10, 0));
            Scene scene = new Scene(root);

            dialogStage.setScene(scene);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setAlwaysOnTop(true);
            dialogStage.setResizable(false);
            // Blocks until the dialog closes, so this method must be called on the FX thread.
            dialogStage.showAndWait();
            Optional<ButtonType> result = Optional.ofNullable((ButtonType) (root.getUserData()));
            if (result.isPresent() && result.get() == ButtonType.OK) {

                // Confirmed: refreshes stay off while the cancel runs, replenishing is cleared
                // before loadMenu so the menu is actually shown.
                updateInventory = false;
                cancelRepFromEntrance();
                replenishing = false;
                loadMenu();
            }
        }
    }

    /**
     * Runs the cancel request on a new thread so the FX thread is not held; results 0 and 10 are
     * logged as accepted, other results are only printed, and a RemoteException is shown as a
     * failure.
     */
    public void cancelRepFromEntrance() {
        setGuidance("Annulation de l'opération en cours...");

        new Thread(() -> {
            try {
                BrueBoxServiceStub.ReplenishmentFromEntranceCancelResponseType res = getFccInstance().cancelRepFEOperation();

                if (res.getResult().intValue() != 0 && res.getResult().intValue() != 10) {
                    System.out.println("@@@@@@@@@@res.getResult().intValue()" + res.getResult().intValue());
                } else {
                    System.out.println("FCC_SUCCESS || FCC_SHORTAGE ");
                }

            } catch (RemoteException e) {
                setGuidance("Echec de l'opération : " + e.toString());
            }
        }).start();
    }

    /**
     * Collects surplus above fixed levels: 20 for each note denomination and 60 for each coin
     * denomination. Each request carries the face value in cents and a piece count equal to that
     * level, while the recorded amount adds label value times the excess. Example: 35 notes at 10
     * give an excess of 15, a request with fv 1000 and piece 20, and 150.0 added to the amount.
     * Labels must parse after removing the euro sign, otherwise NumberFormatException stops the
     * method before anything is recorded or sent.
     */
    public void collectSurPlus() {
        getFccInstance().takeControl();
        try {

            List<Collect> collectList = new ArrayList<>();
            Collect collect;
            int nbNotes;
            double labelDouble;
            double amount = 0;
            for (int j = 0; j < txtNoteLabelObjArray.length - 1; j++) {

                nbNotes = (Integer.parseInt(txtNoteValueObjArray[j].getText()) - 20);
                if (nbNotes > 0) {
                    collect = new Collect();
                    labelDouble = Double.valueOf(txtNoteLabelObjArray[j].getText().replace("€", ""));
                    collect.setFv((int) (labelDouble * 100) + "");
                    collect.setPiece(20);
                    collectList.add(collect);
                    amount = amount + (labelDouble * nbNotes);
                }
            }
            for (int j = 0; j < txtCoinLabelObjArray.length - 1; j++) {

                nbNotes = (Integer.parseInt(txtCoinValueObjArray[j].getText()) - 60);
                if (nbNotes > 0) {
                    collect = new Collect();
                    labelDouble = Double.valueOf(txtCoinLabelObjArray[j].getText().replace("€", ""));
                    collect.setFv(
                            (int) (100 * Double.valueOf(txtCoinLabelObjArray[j].getText().replace("€", ""))) + "");
                    collect.setPiece(60);
                    collectList.add(collect);
                    amount = amount + (labelDouble * nbNotes);
                }
            }
            TransactionMoneyService.getInstance(m_App).saveCollectSurPlusGloryTransaction(amount, "");
            fccCollectSurPlus(collectList, 0);
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes control again and sends the collect list asynchronously. Results 0 and 12 are not
     * reported as failures; every reply advances the sequence and releases control, and an error
     * reply also releases it.
     */
    public void fccCollectSurPlus(List<Collect> collectList, int option) {
        getFccInstance().takeControl();
        getFccInstance().collectSurplus(collectList, option, new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveErrorcollectOperation(Exception ex) {
                ex.printStackTrace();
                setGuidance("Echec de l'opération : " + ex.toString());
                getFccInstance().releaseControl();
            }

            @Override
            public void receiveResultcollectOperation(BrueBoxServiceStub.CollectResponse result) {
                if (result.getCollectResponse().getResult().intValue() != 0
                        && result.getCollectResponse().getResult().intValue() != 12) {
                    setGuidance("Echec de l'opération");
                }
                clearInput();
                getFccInstance().releaseControl();
            }

        });
    }

    /**
     * Prints the last stored inventory, even if the screen was not refreshed with it; does nothing
     * before any inventory has arrived.
     */
    public void printCurrentInventory() {
        if (inventory != null) {
            new PrinterHelper().printInventory(inventory);
        }

    }

    /**
     * Adds up every note and coin amount label, each parsed with a default of 0. If parsing throws
     * BasicException, the exception is logged and the partial total reached so far is still
     * displayed.
     */
    public void calculTotalSorti() {
        double total = 0.0;

        try {
            for (Label label : mtNoteValueObjArray) {
                total += (Double) Formats.CURRENCY.parseValue(label.getText(), 0);
            }
            for (Label label : mtCoinValueObjArray) {
                total += (Double) Formats.CURRENCY.parseValue(label.getText(), 0);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);

        }
        total_sortie.setText(Formats.CURRENCY.formatValue(total));
    }

    /**
     * Collect button of the exit screen. For each row with a typed quantity it asks the device to
     * collect the stock minus that quantity, for example 40 coins with 10 typed gives 30
     * collected, and it records the exit total label as the transaction amount. Rows whose typed
     * quantity exceeds stock are left out. Non-numeric fields throw NumberFormatException, which
     * is not caught here.
     */
    public void collectMoneyInCst() {
        try {
            List<Collect> collectList = new ArrayList<>();
            buildDenominationsToCollect(collectList);
            String totalString = total_sortie.getText();
            double totalsortie = Double.valueOf(Formats.CURRENCY.parseValue(totalString).toString());
            TransactionMoneyService.getInstance(m_App).saveCollectGloryTransaction(totalsortie, "");
            fccCollectSurPlus(collectList, 0);
            setDisableAllButtons(true);
            clearInput();
        } catch (BasicException ex) {
            LogToFile.log("sever", "Il se peut que le format du total sortie imparsable. ", ex);

        }

    }

    /**
     * Extracts the typed quantities. In the change exit step the exit total must equal the entry
     * total exactly, for example entry 20.00 against exit 15.00 blocks it and marks the total red
     * with a beep. Outside the change flow any non-empty total is extracted. The transaction is
     * recorded and the report printed as soon as the request is sent, before ChangeCompleteEvent
     * receives the device result.
     */
    public void collectMoneyInExit() {
        try {
            double totalsortie = 0;
            double totalsEntre = 0;
            String totalEntreeString = total_entree_caisse.getText();
            String totalString = total_sortie.getText();
            System.out.println("totalString :" + totalString);
            boolean doExtract = true;
            if (!totalEntreeString.isEmpty() && !totalString.isEmpty()) {
                totalsortie = Double.valueOf(Formats.CURRENCY.parseValue(totalString).toString());
                totalsEntre = Double.valueOf(Formats.CURRENCY.parseValue(totalEntreeString).toString());
                // Compares the two parsed doubles with ==, so both labels must have been formatted
                // from the same value for a change to go through.
                doExtract = (currentView.equals(CHANGE_SORTIE) && totalsortie == totalsEntre)
                        || !currentView.equals(CHANGE_SORTIE);
            } else if (!totalString.isEmpty()) {
                totalsortie = Double.valueOf(Formats.CURRENCY.parseValue(totalString).toString());
            }

            if (doExtract && !totalString.isEmpty()) {
                List<Collect> collectList = new ArrayList<>();
                buildDenominationsToExtract(collectList);

                TransactionMoneyService.getInstance(m_App).saveExtractGloryTransaction(totalsortie, "");

                getFccInstance().takeControl();
                getFccInstance().extractMoney(totalsortie, collectList, new ChangeCompleteEvent());
                if (currentView.equals(CHANGE_SORTIE)) {
                    new PrinterHelper().printGloryReport("Rapport d'extraction d'argent", collectList, denominations);
                } else {
                    new PrinterHelper().printGloryReport("Rapport d'extraction d'argent", collectList, "Total extrait");
                }
                clearInput();
                setDisableAllButtons(true);
            }
            if (!doExtract) {
                total_sortie.setStyle("-fx-text-fill: red  ;");
                java.awt.Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }

    }

    /**
     * Clears the list first, then adds one entry per row with a typed quantity: face value in
     * cents as text and a piece count equal to stock minus the typed quantity. Rows where that
     * difference would be negative are skipped.
     */
    public void buildDenominationsToCollect(List<Collect> collectList) throws NumberFormatException {
        collectList.clear();
        Collect collect;
        int nbNotes, nbCoins;
        for (int j = 0; j < txtNoteLabelObjArray.length - 1; j++) {
            if (!qttSortieNoteArray[j].getText().isEmpty()) {

                nbNotes = Integer.parseInt(txtNoteValueObjArray[j].getText())
                        - Integer.parseInt(qttSortieNoteArray[j].getText());
                if (nbNotes >= 0) {
                    collect = new Collect();

                    collect.setFv(
                            (int) (100 * Double.valueOf(txtNoteLabelObjArray[j].getText().replace("€", ""))) + "");
                    collect.setPiece(nbNotes);
                    collectList.add(collect);
                }
            }

        }
        for (int j = 0; j < txtCoinLabelObjArray.length - 1; j++) {
            if (!qttSortieCoinArray[j].getText().isEmpty()) {

                nbCoins = Integer.parseInt(txtCoinValueObjArray[j].getText())
                        - Integer.parseInt(qttSortieCoinArray[j].getText());
                if (nbCoins >= 0) {
                    collect = new Collect();

                    collect.setFv(
                            (int) (100 * Double.valueOf(txtCoinLabelObjArray[j].getText().replace("€", ""))) + "");
                    collect.setPiece(nbCoins);
                    collectList.add(collect);
                }
            }
        }
    }

    /**
     * Clears the list first, then adds one entry per row with a typed quantity not above stock:
     * the typed count as pieces, device 1 for notes and 2 for coins, and the face value in cents
     * both as integer text and as a double. Example: 3 typed on a 0.5 row gives fv "50", piece 3,
     * device 2.
     */
    public void buildDenominationsToExtract(List<Collect> collectList) throws NumberFormatException {
        collectList.clear();
        Collect collect;
        int nbNotes, nbCoins, piecesToExtract;
        double fvDouble = 0;

        for (int j = 0; j < txtNoteLabelObjArray.length - 1; j++) {
            if (!qttSortieNoteArray[j].getText().isEmpty()) {
                piecesToExtract = Integer.parseInt(qttSortieNoteArray[j].getText());
                nbNotes = Integer.parseInt(txtNoteValueObjArray[j].getText())
                        - piecesToExtract;
                if (nbNotes >= 0) {
                    fvDouble = 100 * Double.valueOf(txtNoteLabelObjArray[j].getText().replace("€", ""));
                    collect = new Collect();
                    collect.setFv((int) fvDouble + "");
                    collect.setPiece(piecesToExtract);
                    collect.setDevice(1);
                    collect.setFvDouble(fvDouble);
                    collectList.add(collect);
                }
            }
        }
        for (int j = 0; j < txtCoinLabelObjArray.length - 1; j++) {
            if (!qttSortieCoinArray[j].getText().isEmpty()) {
                piecesToExtract = Integer.parseInt(qttSortieCoinArray[j].getText());

                nbCoins = Integer.parseInt(txtCoinValueObjArray[j].getText()) - piecesToExtract;
                if (nbCoins >= 0) {
                    fvDouble = 100 * Double.valueOf(txtCoinLabelObjArray[j].getText().replace("€", ""));
                    collect = new Collect();

                    collect.setFv((int) fvDouble + "");
                    collect.setPiece(piecesToExtract);
                    collect.setDevice(2);
                    collect.setFvDouble(fvDouble);
                    collectList.add(collect);
                }
            }
        }
    }

    /**
     * Synchronous request on the calling thread; clapetOpened becomes true only on result 0, and a
     * RemoteException leaves it unchanged. Control is released on every path.
     */
    public void openExitCover() {
        try {
            setGuidance("clapet Ouvert  en cours...");
            getFccInstance().takeControl();
            int res = getFccInstance().openExitCover();
            setGuidanceToPretToggle(res);
            clapetOpened = res == 0;
        } catch (RemoteException e1) {
            e1.printStackTrace();
            setGuidance("Echec de l'opération : " + e1.getMessage());
        }
        getFccInstance().releaseControl();
    }

    /**
     * clapetOpened stays true when the close fails (non-zero result), so the next press tries to
     * close again.
     */
    public void closeExitCover() {
        getFccInstance().takeControl();
        try {
            setGuidance("Fermeture du clapet en cours...");
            int res = getFccInstance().closeExitCover();
            setGuidanceToPretToggle(res);
            clapetOpened = res != 0;
        } catch (RemoteException e1) {
            e1.printStackTrace();
            setGuidance("Echec de l'opération : " + e1.getMessage());
        }
        getFccInstance().releaseControl();
    }

    /**
     * Synchronous reject request; the result only chooses the ready or failure message, and
     * control is released afterwards.
     */
    public void rejectCoinAndNote() {
        getFccInstance().takeControl();
        try {
            setGuidance("Rejet en cours...");
            int res = getFccInstance().rejectCoin();
            setGuidanceToPretToggle(res);
        } catch (RemoteException e1) {
            e1.printStackTrace();
            setGuidance("Echec de l'opération : " + e1.getMessage());
        }
        getFccInstance().releaseControl();
    }

    /**
     * Result 0 shows the ready message, anything else the failure message; both go through the
     * one-argument setGuidance, so status becomes -1.
     */
    public void setGuidanceToPretToggle(int res) {
        if (res == 0) {
            setGuidance("Monnayeur Pret");
        } else {
            setGuidance("Echec de l'opération");
        }
    }

    /**
     * The open and close calls are synchronous, so clapetOpened already holds the new state when
     * the button text is set.
     */
    public void openOrCloseClapet() {
        if (clapetOpened) {
            closeExitCover();
        } else {
            openExitCover();
        }
        btn_open_close_clapet.setText(clapetOpened ? "Femeture du Clapet" : "Ouverture du Clapet");

    }

    /**
     * Sets the change entry state before loadEntree, which keeps it; validation then continues to
     * the exit step instead of ending.
     */
    public void toChangeView() {
        currentView = CHANGE_ENTRE;
        loadEntree();
    }

    /**
     * Moves the history one day back. When the current hour is at most AppLocal.dateEnd, both
     * today and yesterday are shifted a day back, so a business day running past midnight still
     * counts as one day. Example: with dateEnd 4 at 02:00, the previous calendar date is labelled
     * today. The label shows the formatted date unless the day matches today or yesterday, and
     * next is hidden on today.
     */
    public void previous() {

        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, -1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(DateUtils.getToday());
        yesterday.add(Calendar.DATE, -1);
        if (today.getTime().getHours() >= 0 && today.getTime().getHours() <= AppLocal.dateEnd.intValue()) {
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            today.add(Calendar.DAY_OF_YEAR, -1);
        }
        jdate.setText(Formats.DATE.formatValue(cal.getTime()));
        if (today.getTime().getYear() == cal.getTime().getYear() && today.getTime().getMonth() == cal.getTime().getMonth() && today.getTime().getDate() == cal.getTime().getDate()) {
            btn_next_date.setVisible(false);
            jdate.setText("Aujourd'hui");
        } else {
            btn_next_date.setVisible(true);
        }
        if (yesterday.getTime().getYear() == cal.getTime().getYear() && yesterday.getTime().getMonth() == cal.getTime().getMonth() && yesterday.getTime().getDate() == cal.getTime().getDate()) {
            jdate.setText("Hier");
        }

        // The new day is kept only after the labels are set; setTime then recomputes the query
        // window before the table reloads.
        date = cal.getTime();

        setTime(date);

        try {
            loadTransactions();
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    /**
     * Same logic as previous, one day forward; reaching the day treated as today hides next again,
     * so the history cannot move past it.
     */
    public void next() {

        Calendar cal = Calendar.getInstance();
        Calendar today = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(DateUtils.getToday());
        yesterday.add(Calendar.DATE, -1);
        jdate.setText(Formats.DATE.formatValue(cal.getTime()));

        if (today.getTime().getHours() >= 0 && today.getTime().getHours() <= AppLocal.dateEnd.intValue()) {
            yesterday.add(Calendar.DAY_OF_YEAR, -1);
            today.add(Calendar.DAY_OF_YEAR, -1);
        }
        if (today.getTime().getYear() == cal.getTime().getYear() && today.getTime().getMonth() == cal.getTime().getMonth() && today.getTime().getDate() == cal.getTime().getDate()) {
            btn_next_date.setVisible(false);
            jdate.setText("Aujourd'hui");

        } else {
            btn_next_date.setVisible(true);
        }
        if (yesterday.getTime().getYear() == cal.getTime().getYear() && yesterday.getTime().getMonth() == cal.getTime().getMonth() && yesterday.getTime().getDate() == cal.getTime().getDate()) {
            jdate.setText("Hier");
        }
        date = cal.getTime();
        setTime(date);

        try {
            loadTransactions();
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);

        }
    }

    /**
     * Query window for a history day: start is the date plus AppLocal.dateStart hours, end is the
     * date plus AppLocal.dateEnd hours, plus 24 more when dateStart is not before dateEnd.
     * Example: dateStart 6 and dateEnd 4 on a midnight date give 06:00 to 04:00 the next day.
     */
    public void setTime(Date date) {
        Calendar calStart = Calendar.getInstance();
        calStart.setTime(date);
        calStart.add(Calendar.HOUR_OF_DAY, AppLocal.dateStart);
        dateStart = calStart.getTime();
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(date);
        if (AppLocal.dateStart >= AppLocal.dateEnd) {
            calEnd.add(Calendar.HOUR_OF_DAY, AppLocal.dateEnd + 24);
        } else {
            calEnd.add(Calendar.HOUR_OF_DAY, AppLocal.dateEnd);
        }

        dateEnd = calEnd.getTime();
    }

    /**
     * Replaces the table items with the recorded transactions between dateStart and dateEnd, so
     * setTime must have run for the current date.
     */
    public void loadTransactions() {
        ObservableList<TransactionMoneyView> data = TransactionMoneyService.getInstance(m_App).getOListTransactionGloryBetween(dateStart, dateEnd);
        tableView.setItems(data);
    }

    /**
     * Cancels a pending cash-in only when the last status code was 3 or the guidance label shows
     * the waiting-for-deposit text; otherwise the press does nothing.
     */
    public void cancelTransaction() {
        System.out.println("+++++++++++++++++++++++status " + status);
        System.out.println("+++++++++++++++++++++++ guidance_label.getText() " + guidance_label.getText());

        if (status == 3 || "En attente de dépôt".equals(guidance_label.getText())) {
            getFccInstance().takeControl();
            getFccInstance().cancelCashInAsync(new CancelCashinCompleteEvent());
        }
    }

    /**
     * Reply handler for cash-in cancellation: both paths release control. Results 0 and 10 record
     * a cancel transaction of amount 0, and any result advances the sequence.
     */
    class CancelCashinCompleteEvent extends BrueBoxServiceCallbackHandler {

        @Override
        public void receiveErrorcashinCancelOperation(Exception ex) {
            getFccInstance().releaseControl();
            ex.printStackTrace();
        }

        @Override
        public void receiveResultcashinCancelOperation(BrueBoxServiceStub.CashinCancelResponse result) {

            getFccInstance().releaseControl();

            if (result.getCashinCancelResponse().getResult().intValue() == 0
                    || result.getCashinCancelResponse().getResult().intValue() == 10) {
                System.out.println("result.getCashinCancelResponse().getManualDeposit() : "
                        + result.getCashinCancelResponse().getManualDeposit());
                TransactionMoneyService.getInstance(m_App).saveCancelGloryTransaction(0, "");

            }

            clearInput();

        }
    }

    /**
     * Reply handler for extraction sent by collectMoneyInExit; it releases control first and only
     * reports a result through guidance text.
     */
    class ChangeCompleteEvent extends BrueBoxServiceCallbackHandler {

        /**
         * Builds a text listing of denominations and adds their value in cents to amount[0], a
         * one-element array used as an output. Example: fv 200 with 3 pieces adds 600. A positive
         * manual value in cents is added and listed too. manual must be an integer string,
         * otherwise parseInt throws; with no denominations and manual at most 0 the text is
         * "Nothing".
         */
        private String getDetailDenom(BrueBoxServiceStub.DenominationType dnm[], int[] amount, String manual) {
            String retStr = "";

            if ((dnm == null) && (Integer.parseInt(manual) <= 0)) {
                retStr = "Nothing";
            } else {
                if (dnm != null) {
                    for (int i = 0; i < dnm.length; i++) {
                        amount[0] += dnm[i].getFv().intValue() * dnm[i].getPiece().intValue();
                        retStr += "\n  "
                                + IUserInterface.decimalFormat.format(dnm[i].getFv().intValue() / 100)
                                + "Euro " + dnm[i].getPiece().intValue() + " Pieces, ";
                    }
                }

                if (Integer.parseInt(manual) > 0) {
                    amount[0] += Integer.parseInt(manual);
                    retStr += ("\n  Manual Input " + IUserInterface.decimalFormat.format((Double.parseDouble(manual) / 100)) + "Euro, ");
                }
            }

            return retStr;
        }

        @Override
        public void receiveErrorchangeOperation(Exception ex) {
            getFccInstance().releaseControl();
        }

        @Override
        public void receiveResultchangeOperation(BrueBoxServiceStub.ChangeResponse result) {
            getFccInstance().releaseControl();
            System.out.println("______________                     _________________________");
            // Result 0 is only logged. Result 1 or the client's cancelled flag shows the cancelled
            // message, results 10, 99 and 100 are only logged, and any other code shows the busy
            // message.
            if (result.getChangeResponse().getResult().intValue() == 0) {
                System.out.println("2873 : FCC_SUCCESS ");
            } else if (result.getChangeResponse().getResult().intValue() == 1
                    || getFccInstance().isCancelled() == true) {
                setGuidance("L'operation est annulée ");
            } else if (result.getChangeResponse().getResult().intValue() == 10
                    || result.getChangeResponse().getResult().intValue() == 99
                    || result.getChangeResponse().getResult().intValue() == 100) {
                System.out.println("FCC_SHORTAGE || FCC_INTERNAL_ERROR || FCC_MACHINE_ERROR");
            } else {
                setGuidance("Le monnayeur est occupé .");
            }
        }

    }

    /**
     * Reply handler for the inventory request made after each status reply. Result 0 releases
     * control, ends the initial phase, fills the screen and applies any pending verify info once.
     * Result 21 releases control and logs. Any other result asks again while still in the initial
     * phase, keeping control taken across retries with no retry limit, and releases it once past
     * that phase.
     */
    class InventoryUpdatedEvent extends BrueBoxServiceCallbackHandler {

        @Override
        public void receiveResultinventoryOperation(BrueBoxServiceStub.InventoryResponse result) {
            BrueBoxServiceStub.InventoryResponseType response = result.getInventoryResponse();
            if (response.getResult().intValue() == 0) {
                getFccInstance().releaseControl();
                if (initial_state) {
                    initial_state = false;
                }
                System.out.println("clsBrueBoxService_InventoryOperationCompleted");
                setInventory(response);

                if (gobjVerify != null) {
                    setVerifyInfo(gobjVerify);
                    gobjVerify = null;
                }
            } else if (response.getResult().intValue() == 21) {
                getFccInstance().releaseControl();
                System.out.println("invalid session id ");
            } else {
                if (initial_state) {
                    getFccInstance().updateInventory(this);
                } else {
                    getFccInstance().releaseControl();
                }

            }
        }

    }
}

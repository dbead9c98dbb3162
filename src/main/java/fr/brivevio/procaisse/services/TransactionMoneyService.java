package fr.brivevio.procaisse.services;

import com.telvozo.controlFX.TransactionMoneyView;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppView;

import fr.brivevio.procaisse.dao.entities.PeopleInfo;
import fr.brivevio.procaisse.dao.entities.TransactionMoney;
import fr.brivevio.procaisse.dao.impl.TransactionMoneyDao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * The type Transaction money service.
 */
public class TransactionMoneyService {
    private static TransactionMoneyService INSTANCE;
    private TransactionMoneyDao dao;
    /**
     * The constant TERMINAL_GLORY.
     */
    public final String TERMINAL_GLORY = "glory";
    /**
     * The constant TRANSACTION_VENTE.
     */
    public final String TRANSACTION_VENTE = "Vente";
    /**
     * The constant TRANSACTION_REFUND.
     */
    public final String TRANSACTION_REFUND = "Remboursement";
    /**
     * The constant TRANSACTION_CANCEL.
     */
    public final String TRANSACTION_CANCEL = "Annulation";
    /**
     * The constant TRANSACTION_RESET.
     */
    public final String TRANSACTION_RESET = "Réenitialisation";
    /**
     * The constant TRANSACTION_REBOOT.
     */
    public final String TRANSACTION_REBOOT = "Redémarage";
    /**
     * The constant TRANSACTION_EXTRACTION.
     */
    public final String TRANSACTION_EXTRACTION = "Sortie argent";
    /**
     * The constant TRANSACTION_REPLENISH.
     */
    public final String TRANSACTION_REPLENISH = "Entrée argent";
    /**
     * The constant TRANSACTION_COLLECT.
     */
    public final String TRANSACTION_COLLECT = "Collect vers Cassettes";
    /**
     * The constant TRANSACTION_COLLECT_SURPLUS.
     */
    public final String TRANSACTION_COLLECT_SURPLUS = "Collect du surplus";
    private AppView m_App;

    /**
     * Only the first view passed to getInstance is kept; it is used to find the current user at
     * every save.
     */
    private TransactionMoneyService(AppView appView) {
        dao = new TransactionMoneyDao();
        this.m_App = appView;
    }

    /**
     * Gets instance.
     *
     * @param appView the app view
     * @return the instance
     */
    public static TransactionMoneyService getInstance(AppView appView) {
        // Later calls ignore their appView argument and return the first instance.
        if (INSTANCE == null) {
            INSTANCE = new TransactionMoneyService(appView);
        }
        return INSTANCE;
    }

    /**
     * Save transaction.
     *
     * @param tm the tm
     */
    public void saveTransaction(TransactionMoney tm) {
        dao.saveTransactionMoney(tm);
    }

    /**
     * Save vente glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveVenteGloryTransaction(double amount, String description) {
        // The user is read at save time, so this needs a logged-in user with loaded user info.
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_VENTE, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save replenish glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveReplenishGloryTransaction(double amount, String description) {
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_REPLENISH, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }


    /**
     * Save extract glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveExtractGloryTransaction(double amount, String description) {

        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_EXTRACTION, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save collect sur plus glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveCollectSurPlusGloryTransaction(double amount, String description) {

        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_COLLECT_SURPLUS, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save collect glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveCollectGloryTransaction(double amount, String description) {
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_COLLECT, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save refund glory transaction.
     * Remboursement
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveRefundGloryTransaction(double amount, String description) {
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_REFUND, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save reset glory transaction.
     *
     * @param description the description
     */
    public void saveResetGloryTransaction(String description) {
        // Reset and reboot move no money, so the amount is always 0.0.
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_RESET, 0.0, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Save reboot glory transaction.
     *
     * @param description the description
     */
    public void saveRebootGloryTransaction(String description) {
        // Same as reset: a marker row with a 0.0 amount.
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_REBOOT, 0.0, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Gets transaction by terminal.
     *
     * @param terminal the terminal
     * @return the transaction by terminal
     */
    public List<TransactionMoney> getTransactionByTerminal(String terminal) {
        return dao.findByTerminal(terminal);

    }

    /**
     * Gets transaction glory.
     *
     * @return the transaction glory
     */
    public List<TransactionMoney> getTransactionGlory() {
        return dao.findByTerminal(TERMINAL_GLORY);

    }


    /**
     * Gets transaction glory between.
     *
     * @param dd the dd
     * @param df the df
     * @return the transaction glory between
     */
    public List<TransactionMoney> getTransactionGloryBetween(Date dd, Date df) {
        // dd is the start and df the end of the range; whether the bounds are inclusive depends on
        // the DAO query.
        return dao.findTransactionByTerminalAndBetween(TERMINAL_GLORY, dd, df);

    }

    /**
     * Save cancel glory transaction.
     *
     * @param amount      the amount
     * @param description the description
     */
    public void saveCancelGloryTransaction(double amount, String description) {
        TransactionMoney tm = new TransactionMoney(TERMINAL_GLORY, TRANSACTION_CANCEL, amount, new Date(), description, new PeopleInfo(m_App.getAppUserView().getUser().getUserInfo().getId()));
        saveTransaction(tm);
    }

    /**
     * Convert transaction money into an observable list of transaction money views.
     *
     * @param dd the dd
     * @param df the df
     * @return the observable list
     */
    public ObservableList<TransactionMoneyView> getOListTransactionGloryBetween(Date dd, Date df) {
        System.out.println("_____dd" + dd);
        System.out.println("_____df" + df);

        List<TransactionMoney> items = getTransactionGloryBetween(dd, df);
        List<TransactionMoneyView> itemsView = new ArrayList<>();
        // One view per row, in the order the DAO returns them. The date and the hour:minute
        // columns are two formats of the same timestamp. The entity itself is passed along so that
        // later actions can reach it.
        for (int i = 0; i < items.size(); i++) {
            TransactionMoney item = items.get(i);
            TransactionMoneyView view = new TransactionMoneyView(item.getId(), item.getLibelle(), item.getAmount(),
                    Formats.DATE.formatValue(item.getTimestampgdh()),
                    Formats.HOURMIN.formatValue(item.getTimestampgdh()),
                    item.getDescription(), item.getUser().getName(),
                    item);
            itemsView.add(view);
        }

        return FXCollections.observableArrayList(itemsView);
    }

}

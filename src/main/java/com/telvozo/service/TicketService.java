/*
 * Takes a ticket through cashing out: it splits each line's price into pre-tax and tax amounts,
 * numbers the kitchen lines, saves the ticket as paid, then hands receipts, duplicates, kitchen
 * tickets, labels, credit notes and statistics to short-lived background threads.
 * prepareTicketCuisine and prepareTicketOptions fill instance lists (printers, productToSend,
 * optionsToprint and the take-away or later buckets filled by sortLines) that printKitchen passes
 * to PrinterHelper. These lists are shared state, so their refill and use happen inside
 * synchronized methods. Kitchen orders go either through OrderDetailService or over RMI to kitchen
 * display screens. Screens that cannot be reached are recorded in a shared map of failed tickets.
 */
package com.telvozo.service;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.dao.DataLogicItems;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicProduct;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.keen.OKeenProject;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.Event;
import com.telvozo.pos.util.Journal;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.pos.util.PaymentUtils;
import com.telvozo.pos.util.ProLogger;
import com.telvozo.qrcode.QrCodeHelper;

import fr.brivevio.kitchen.services.OrderDetailService;
import fr.brivevio.kitchen.services.OrderService;
import fr.brivevio.norm.beans.Duplicata;
import fr.brivevio.norm.beans.EnteteInfo;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Configuration flags are read once in the constructor. The working lists are reused and refilled
 * on every preparation call, so their contents only describe the ticket most recently prepared on
 * this instance.
 */
public class TicketService {

    private JRootApp m_App;
    private DataLogicSales dlSales;
    private DataLogicOrder dlOrder;
    private OrderService orderService;
    /**
     * Distinct kitchen printers needed by the prepared ticket, deduplicated by id.
     * prepareTicketCuisine clears this list, and prepareTicketOptions only appends to it.
     */
    protected List<PrinterInfo> printers;
    private List<PrinterInfo> printers_options;
    /**
     * Replaced as a whole by prepareLabel with the label printers read from the database.
     */
    protected List<PrinterInfo> printersLabel;
    /**
     * Lines to send to kitchen printers, including a bare separator line for each next marker.
     * sortLines may cut this list down to the dine-in, served-now lines.
     */
    private List<TicketLineInfo> productToSend;
    /**
     * Take-away lines served now. This list and the two below are filled only by sortLines, and
     * only for dine-in tickets that mix service modes.
     */
    private List<TicketLineInfo> productEMP;
    private List<TicketLineInfo> productSpLater;
    private List<TicketLineInfo> productEmpLater;
    /**
     * True only when the property kitchen.composite is exactly yes. It selects OrderService for
     * kitchen order numbering and for dispatch.
     */
    private boolean kitchen_composite;
    /**
     * Supplements that have their own kitchen printer, collected by prepareTicketOptions.
     */
    private List<OptionItemOrder> optionsToprint;
    private boolean displayQuantity = false;
    private boolean isSeparate = false;
    /**
     * When this is null, sendOrderToKitchen does nothing.
     */
    private final String hostname_db;
    private final DataLogicProduct dlProduct;
    private final AvoirService avoirService;
    /**
     * Stays null unless online statistics are enabled, and encaisserOrder checks for that before
     * tracking.
     */
    private OKeenProject m_keenProject = null;
    /**
     * The two display flags have opposite defaults: the order number is shown unless turned off,
     * while the server name is shown only when turned on.
     */
    private final boolean displayNumOrder;
    private final boolean displayNameServeur;
    private DataLogicItems dlItems;

    public TicketService(JRootApp m_App) {
        this.m_App = m_App;
        // The DAOs are fetched from the application bean registry by their fully qualified class
        // names.
        this.dlSales = (DataLogicSales) this.m_App.getBean("com.telvozo.dao.DataLogicSales");
        dlProduct = (DataLogicProduct) this.m_App.getBean("com.telvozo.dao.DataLogicProduct");
        this.dlItems = (DataLogicItems) this.m_App.getBean("com.telvozo.dao.DataLogicItems");
        dlOrder = (DataLogicOrder) m_App.getBean("com.telvozo.dao.DataLogicOrder");
        printers = new ArrayList<>();
        printersLabel = new ArrayList<>();
        productToSend = new ArrayList<>();
        productEMP = new ArrayList<>();
        productSpLater = new ArrayList<>();
        productEmpLater = new ArrayList<>();
        optionsToprint = new ArrayList<>();
        kitchen_composite = m_App.getProperties().getProperty("kitchen.composite") != null
                && m_App.getProperties().getProperty("kitchen.composite").equals("yes");
        if (kitchen_composite) {
            // orderService is only created in composite mode. getLastNumOrder dereferences it and
            // is only called inside the same kitchen_composite check.
            orderService = OrderService.getInstance();
        }
        avoirService = new AvoirService(dlOrder, m_App);
        if (AppLocal.IS_STATS_ONLINE_ENABLED) {
            m_keenProject = OKeenProject.getInstance();
            m_keenProject.setDlItems(dlItems);
        }
        // deactive.quantity absent gives true, "yes" gives false, and any other value such as "no"
        // gives true.
        displayQuantity = m_App.getProperties().getProperty("deactive.quantity") == null
                || !"yes".equals(m_App.getProperties().getProperty("deactive.quantity"));
        hostname_db = m_App.getProperties().getProperty("kitchendb.hostname");
        isSeparate = m_App.getProperties().getProperty("separate.option") != null
                    && "yes".equals(m_App.getProperties().getProperty("separate.option"));
        // display.numberOrder absent gives true, and only the exact value "no" gives false.
        displayNumOrder = m_App.getProperties().getProperty("display.numberOrder") == null ||
                !"no".equals(m_App.getProperties().getProperty("display.numberOrder"));
         // display.nameServeur must be exactly "yes"; an absent or any other value gives false.
         displayNameServeur = m_App.getProperties().getProperty("display.nameServeur") != null &&
                "yes".equals(m_App.getProperties().getProperty("display.nameServeur"));
    }

    /**
     * Skips separator lines. For each other line, it reloads the tax from the product's tax
     * category for the ticket's order type, unless the line is a diver line or the product is not
     * found; in those cases the line keeps the tax info it already has.
     */
    private void prepareLines(TicketInfo ticket) throws BasicException {
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isNext()) {
                if (!line.isDiver()) {
                    ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
                    if (product != null) {
                        ProLogger.log("ticket.getType()  :  ", ticket.getType());
                        TaxInfo tax = dlSales.getTaxById(product.getTaxCategoryIDByOrderType(ticket.getType()));
                        line.setTaxInfo(tax);
                    }
                }
                // The rate is used as a fraction of the pre-tax amount. For example, price 12,
                // multiply 2, discount 4 and rate 0.1 give (24 - 4) / 1.1 = 18.18 as the pre-tax
                // amount.
                Double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                line.setHtAmount(ht);
                // Tax is taken as the remainder rather than as ht times the rate, so the pre-tax
                // amount plus tax adds back to the discounted gross: 20 - 18.18 = 1.82 in the
                // example above.
                line.setTaxAmount(line.getPrice() * line.getMultiply() - line.getDiscount() - ht);
            }
        }
        prepareLineKitchen(ticket);
    }

    /**
     * Label lines are numbered 1, 2, 3 in ticket order, and other lines get 0. Separators are
     * skipped without using up a number: the sequence label, plain, next, label gives 1, 0,
     * untouched, 2.
     */
    private void prepareLineKitchen(TicketInfo ticket) {
        int index = 1;
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isNext()) {
                if (line.isLabel()) {
                    line.setNumero_line(index);
                    index++;
                } else {
                    line.setNumero_line(0);
                }
                // These defaults matter for sortLines and printPlusTardTickets, which compare
                // place and time against "A Emporter" and "later".
                if (line.getPlace_served() == null) {
                    line.setPlace_served(ticket.getType());
                }
                if (line.getTime_served() == null) {
                    line.setTime_served("now");
                }
            }
        }
    }

    /**
     * Resets the printer list and all line buckets, but not optionsToprint. A printer id of -1
     * means the product has no kitchen printer. Diver lines are ignored, including diver
     * separators. A failure on one line is logged and the loop moves on to the next line.
     */
    public synchronized void prepareTicketCuisine(TicketInfo ticket) {
        printers.clear();
        productToSend.clear();
        productEMP.clear();
        productEmpLater.clear();
        productSpLater.clear();
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isDiver()) {
                if (!line.isNext()) {
                    if (line.isMenu()) {
                        boolean sendProduct = false;
                        try {
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            // A menu is sent if the menu product itself, or any of its components,
                            // has a printer. Only the menu product's own printer is copied onto
                            // the line.
                            if (productTmp.getPrinterID() != -1) {
                                sendProduct = true;
                                line.setPrinterID(productTmp.getPrinterID());
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                int found = -1;
                                // Linear search by id, so each printer appears once, however many
                                // lines route to it.
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }
                            // Each component may route to a different printer. Each of those
                            // printers is added, but the line itself is queued only once, below.
                            for (ProductTicket product : line.getListProducts()) {
                                if (product.getPrinterID() != -1) {
                                    sendProduct = true;
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());
                                    int found = -1;
                                    for (PrinterInfo printer : printers) {
                                        if (printer.getId() == printerTmp.getId()) {
                                            found = 1;
                                        }
                                    }
                                    if (found == -1) {
                                        printers.add(printerTmp);
                                    }
                                }
                            }
                            // The menu line is added after all its printers are collected, so it
                            // appears once in productToSend.
                            if (sendProduct) {
                                productToSend.add(line);
                            }
                        } catch (Exception ex) {
                            LogToFile.log("sever", ex.getMessage(), ex);
                        }
                    } else {
                        try {
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            if (productTmp.getPrinterID() != -1) {
                                line.setPrinterID(productTmp.getPrinterID());
                                // The line is queued before its printer is looked up, so a failing
                                // printer lookup still leaves the line in productToSend.
                                productToSend.add(line);
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                int found = -1;
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }
                        } catch (Exception ex) {
                            LogToFile.log("sever", ex.getMessage(), ex);
                        }
                    }
                } else {
                    // pour positionner la ligne de séparation
                    TicketLineInfo linePrevious = new TicketLineInfo();
                    // A new line carrying only the next flag is queued instead of the original, so
                    // printers receive a bare break marker.
                    linePrevious.setNext(true);
                    productToSend.add(linePrevious);
                }
            }
        }
    }

    /**
     * Must run after prepareTicketCuisine for the same ticket: it clears only optionsToprint and
     * appends to printers, so it relies on the earlier call having reset printers. A supplement
     * whose printer lookup returns null is still kept for printing, but no printer is added for
     * it.
     */
    public synchronized void prepareTicketOptions(TicketInfo ticket) {
        optionsToprint.clear();
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isDiver() && !line.isNext()) {
                for (OptionItemOrder supplement : line.getListSupplements()) {
                    try {
                        if (supplement.getPrinter() != -1) {
                            optionsToprint.add(supplement);
                            PrinterInfo printerTmp = dlSales.getPrinterByID(supplement.getPrinter());
                            if (printerTmp != null) {
                                int found = -1;
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        LogToFile.log("sever", ex.getMessage(), ex);
                    }
                }
            }
        }
    }

    /**
     * Open cash drawer
     */
    public void openDrawer() {
        // The drawer is opened on a single-use executor so the caller does not wait on the
        // printer. shutdown lets the queued task finish and then releases the thread.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            public void run() {
                PrinterHelper printer = new PrinterHelper();
                printer.openCashDrawer(null);
            }
        });
        exec.shutdown();
    }

    /**
     * Add ticket and print it
     *
     * @param ticket ticket to encaisse
     * @param payments payments of the current ticket
     * @param ticketsAvoirs tickets avoir added in the current ticket
     * @param printKitchen whether kitchen tickets and labels are printed
     * @param openDrawer whether the cash drawer is opened
     */
    public void encaisserOrder(final TicketInfo ticket, final List<PaymentInfo> payments, final Map<Integer, TicketAvoir> ticketsAvoirs,
            final boolean printKitchen, final boolean openDrawer) {
        // An empty ticket is neither saved nor printed; it only triggers a beep.
        if (ticket.getLinesCount() > 0) {
            try {
                // Must come before saving, so the pre-tax and tax amounts are stored. It also sets
                // place and time defaults that sortLines later relies on.
                prepareLines(ticket);
                // Payments are reset only when the total is zero or positive. A negative total
                // skips the reset before the saved payment list is set below.
                if (ticket.getTotal() >= 0) {
                    ticket.resetPayments();
                }
                // Fills the shared lists on the calling thread. printKitchen later prepares them
                // again under its own lock before printing.
                prepareTicketCuisine(ticket);
                prepareTicketOptions(ticket);
                if (openDrawer) {
                    openDrawer();
                }
                ticket.setPayments(PaymentUtils.getPaymentToSave(payments, ticket));
                ticket.setActiveCash(m_App.getActiveCashIndex());
                ticket.setDate(new Date());
                boolean serveur = false;
                // serveur is false only for a call-center setup whose till type is client. It is
                // true in every other case and is passed to saveTicket.
                if (m_App.getProperties().getProperty("call.center") != null
                        && "yes".equals(m_App.getProperties().getProperty("call.center"))
                        && "client".equals(m_App.getProperties().getProperty("type.caisse"))) {
                    serveur = false;
                } else {
                    serveur = true;
                }
                ticket.setStatus("paid");
                // The kitchen order number is fetched before saveTicket, so it is saved with the
                // ticket.
                if (kitchen_composite) {
                    int num_order_kitchen = getLastNumOrder();
                    ticket.setNum_order_kitchen(num_order_kitchen);
                }
                dlSales.saveTicket(ticket, m_App.getInventoryLocation(), 0, serveur, false, null);
                // Taken after the status, payments, date and kitchen number have been set, so each
                // background task starts from the saved state of the ticket.
                final TicketInfo ticketToSendToDisplay = ticket.clone();
                final TicketInfo ticketToSendToPrinter = ticket.clone();
                final TicketInfo ticketToPrintAvoir = ticket.clone();
                // Read once and shared by the receipt, the later-service tickets and the
                // credit-note prints.
                final EnteteInfo enteteTicket = dlSales.getEnteteByTicket(ticket.getId(), true);
                final PrinterHelper printer = new PrinterHelper();
                ExecutorService exec = Executors.newSingleThreadExecutor();
                // Everything in this task runs in order on one thread: the receipt, its
                // duplicates, the optional kitchen summary, saving the line count, and then the
                // later-service tickets.
                exec.execute(new Runnable() {
                    public void run() {
                        // The configured number acts as a copy count. With 3, one original is
                        // printed and the loop below prints 2 duplicates. With 0, only a journal
                        // event is written.
                        if (AppLocal.printerCaisse.getNumber() > 0) {
                            BufferedImage result = QrCodeHelper.orderToImageQrCode(ticketToSendToPrinter, "borne", -1);
                            Decreaser decreaser = new Decreaser(dlSales, ticketToSendToPrinter.getId(), "TICKET", null, ticketToSendToPrinter.getNumero_order());
                            printer.printCaisseTickets(ticketToSendToPrinter.getNumero_order(), ticketToSendToPrinter, enteteTicket, openDrawer, true, result, decreaser);
                            ticketToSendToPrinter.setTotal(ticketToSendToPrinter.getTotal());
                            ticketToSendToPrinter.setPaid(true);
                            for (int i = 0; i < AppLocal.printerCaisse.getNumber() - 1; i++) {
                                try {
                                    EnteteInfo entetTicket = dlSales.getEnteteByTicket(ticketToSendToPrinter.getId(), ticketToSendToPrinter.isPaid());
                                    Duplicata d = new Duplicata(ticketToSendToPrinter.getTicketId(), ticketToSendToPrinter.getId(), "Ticket", m_App.getAppUserView().getUser().getId(), new Integer(entetTicket.getNumDoc()));
                                    // The duplicate print count is read from the database for each
                                    // copy and passed to both the Duplicata and the print.
                                    long impressionNumber = dlSales.getNumberPrintDuplicata(ticketToSendToPrinter.getId(), "Ticket");
                                    d.setImpression_Number(impressionNumber);
                                    Decreaser decreaserDup = new Decreaser(dlSales, ticketToSendToPrinter.getId(), "DUPLICATA", d, ticketToSendToPrinter.getNumero_order());
                                    printer.printRappelTickets(ticketToSendToPrinter.getNumero_order(), ticketToSendToPrinter, entetTicket, impressionNumber, decreaserDup);
                                } catch (Exception ex) {
                                    LogToFile.log("sever", null, ex);
                                }
                            }
                        } else {
                            try {
                                Journal.writeToJET(new Event(150, "Imprimante indisponible ", "", "identifiant d'imprimante - message", new Date().getTime(), AppLocal.printerCaisse.getName() + " - echec d'impression"));
                            } catch (IOException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }
                        try {
                            if (m_App.getProperties().getProperty("print.ticketCuisine") != null
                                    && "yes".equals(m_App.getProperties().getProperty("print.ticketCuisine"))) {
                                Decreaser decreaserKitchen = new Decreaser(dlSales, ticketToSendToPrinter.getId(), "Ticket cuisine", null, ticketToSendToPrinter.getNumero_order());
                                printer.printKitchenTicketsAllProduct(dlSales.getPrinterSummaryKitchen(), ticketToSendToPrinter, displayQuantity, AppLocal.PRINT_FOND, isSeparate, decreaserKitchen);
                            }
                            // The line count reported by the helper is saved against the ticket
                            // id, even when no kitchen summary was printed.
                            int nb_lines = printer.getNombreLignesInCammande();
                            dlSales.saveNbrLines(ticketToSendToDisplay.getId(), nb_lines);
                        } catch (Exception ex) {
                            LogToFile.log("sever", ex.getMessage(), ex);
                        }
                        // Runs whether or not a receipt printer is configured, because it sits
                        // outside the receipt branch.
                        printPlusTardTickets(enteteTicket, ticketToSendToPrinter);
                    }
                });
                exec.shutdown();
                // Composite mode sends the order through OrderDetailService on the calling thread.
                // Otherwise the order goes to each kitchen display screen over RMI on a background
                // thread.
                if (kitchen_composite) {
                    sendOrderToKitchen(ticketToSendToDisplay);
                } else {
                    exec = Executors.newSingleThreadExecutor();
                    exec.execute(new Runnable() {
                        public void run() {
                            try {
                                List<PrinterInfo> displayKitchens = dlSales.getDisplayKitchens();
                                for (PrinterInfo displayKitchen : displayKitchens) {
                                    // The display clone's lines are cleared for each screen and
                                    // refilled with that screen's lines plus every separator. Line
                                    // numbers restart at 1 for each screen.
                                    ticketToSendToDisplay.getLines().clear();
                                    int numline = 0;
                                    for (TicketLineInfo line : ticketToSendToPrinter.getLines()) {
                                        if (line.isNext()) {
                                            ticketToSendToDisplay.getLines().add(line);
                                            continue;
                                        }
                                        // Diver lines are skipped, as are lines whose product
                                        // belongs to a different screen.
                                        if (line.isDiver() || dlSales.getProductInfoById(line.getProductID()).getDisplayKitchen() != displayKitchen.getId()) {
                                            continue;
                                        }
                                        final List<SupplementItemInfo> ingredients = dlSales.getIngredientsByProducts(line.getProductID());
                                        line.setListIngredientsIN(ingredients);
                                        line.getIngredientsInclus();
                                        line.setPaid(true);
                                        numline++;
                                        line.setNumLine(numline);
                                        ticketToSendToDisplay.getLines().add(line);
                                    }
                                    // Counts product lines only. For example, separator, A, B
                                    // gives numberline2 = 2 while the list holds 3 entries.
                                    ticketToSendToDisplay.setNumberline2(numline);
                                    // Any non-empty list is sent, even one holding only
                                    // separators.
                                    if (ticketToSendToDisplay.getLines().size() > 0) {
                                        AddOrderInterface remoteObject = getRemoteAddOrder(displayKitchen, ticketToSendToDisplay);
                                        if (remoteObject != null) {
                                            remoteObject.addOrderKitchen(ticketToSendToDisplay);
                                        }
                                    }
                                }
                            } catch (RemoteException | BasicException ex) {
                                // The failed ticket is stored in the shared map under its id, and
                                // the map is created on first use. The exception leaves the loop,
                                // so any remaining screens are not contacted.
                                if (AppVarUtils.ERRONEOUS_TICKETS_DK == null) {
                                    AppVarUtils.ERRONEOUS_TICKETS_DK = new HashMap<>();
                                }
                                AppVarUtils.ERRONEOUS_TICKETS_DK.put(ticketToSendToDisplay.getId(), ticketToSendToDisplay);
                                LogToFile.log("sever", ex.getMessage(), ex);
                            } catch (Exception ex) {
                                LogToFile.log("sever", ex.getMessage(), ex);
                            }
                        }
                    });
                    exec.shutdown();
                }
                // Kitchen tickets and labels each get their own executor, so they can run at the
                // same time as the receipt task. printKitchen's lock keeps the shared lists
                // consistent while it runs.
                exec = Executors.newSingleThreadExecutor();
                exec.execute(new Runnable() {
                    public void run() {
                        if (printKitchen) {
                            printKitchen(ticketToSendToPrinter);
                        }
                    }
                });
                exec.shutdown();
                exec = Executors.newSingleThreadExecutor();
                exec.execute(new Runnable() {
                    public void run() {
                        if (printKitchen) {
                            printLabel(ticketToSendToPrinter);
                        }
                    }
                });
                exec.shutdown();
                // Each Avoir payment with a negative total produces a new credit note for the
                // positive amount, printed on its own thread. For example, a payment of -5 prints
                // 5 and registers -5 through addTicketAvoir.
                if (AppLocal.print_avoir) {
                    for (PaymentInfo paymentInfo : ticketToPrintAvoir.getPayments()) {
                        if (paymentInfo.getName().equals("Avoir") && paymentInfo.getTotal() < 0) {
                            exec = Executors.newSingleThreadExecutor();
                            exec.execute(new Runnable() {
                                public void run() {
                                    Decreaser decreaser = new Decreaser(dlSales, ticketToPrintAvoir.getId(), "Ticket Avoir", null, ticketToPrintAvoir.getNumero_order());
                                    printer.printAvoir(-1 * paymentInfo.getTotal(), enteteTicket, avoirService.addTicketAvoir(paymentInfo.getTotal(), avoirService.getDateExpire(), paymentInfo.getOrigin(), ticketToPrintAvoir.getId()), decreaser);
                                }
                            });
                            exec.shutdown();
                        }
                    }
                }
                // Tracking uses yet another clone on a plain thread, so it does not delay the
                // caller.
                if (AppLocal.IS_STATS_ONLINE_ENABLED && m_keenProject != null) {
                    final TicketInfo ticketTracked = ticket.clone();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            m_keenProject.trackOrder(ticketTracked, true);
                        }
                    }).start();
                }
            } catch (Exception ex) {
                LogToFile.log("sever", ex.getMessage(), ex);
                new NotifyWindow(new javax.swing.JFrame(), NotifyType.ERROR_NOTIFICATION, "L'encaissement a échoué.", 4000, NPosition.CENTER);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Asks OrderService for the last kitchen order number, passing the argument 2.
     */
    private int getLastNumOrder() {
        System.out.println("+++++++++++ getLastNumOrder ");
        return orderService.getLastNumOrderKitchen(2);
    }

    /**
     * Copies every line whose service time is "later" using the copy constructor. If no line
     * qualifies, nothing is printed.
     */
    public void printPlusTardTickets(EnteteInfo enteteTicket, TicketInfo ticketToSendToPrinter) {
        List<TicketLineInfo> products = new ArrayList<>();
        for (TicketLineInfo line : ticketToSendToPrinter.getLines()) {
            if (line.getTime_served() != null && line.getTime_served().equals("later")) {
                TicketLineInfo newLine = new TicketLineInfo(line);
                products.add(newLine);
            }
        }
        if (products.size() > 0) {
            PrinterHelper printer = new PrinterHelper();
            Decreaser decreaser = new Decreaser(dlSales, ticketToSendToPrinter.getId(), "Bon de Commande", null, ticketToSendToPrinter.getNumero_order());
            printer.printPlusTardTickets(ticketToSendToPrinter.getNumero_order(), ticketToSendToPrinter, enteteTicket, false, products, AppLocal.PRINT_FOND, decreaser);
        }
    }

    /**
     * Does nothing unless kitchendb.hostname is set. In that case OrderDetailService is built from
     * the sales and product DAOs and sends the ticket.
     */
    private void sendOrderToKitchen(TicketInfo ticket) {
        System.out.println("+++++++++++++ : " + hostname_db);
        if (hostname_db != null) {
            OrderDetailService orderDetailService = new OrderDetailService(dlSales, dlProduct);
            orderDetailService.sendOrderToKitchen(ticket, false);
        }
    }

    public AddOrderInterface getRemoteAddOrder(PrinterInfo ecran, TicketInfo ticket) {
        try {
            if (ecran == null || ecran.getIp() == null || ecran.getIp().isEmpty()) {
                return null;
            }
            String ip = ecran.getIp();
            Remote r = Naming.lookup("rmi://" + ip + "/TestRMI");
            if (!(r instanceof AddOrderInterface)) {
                return null;
            }
            return (AddOrderInterface) r;
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            if (AppVarUtils.ERRONEOUS_TICKETS_DK == null) {
                AppVarUtils.ERRONEOUS_TICKETS_DK = new HashMap<>();
            }
            AppVarUtils.ERRONEOUS_TICKETS_DK.put(ticket.getId(), ticket);
            new NotifyWindow(new javax.swing.JFrame(), NotifyType.ERROR_NOTIFICATION, "La connexion à l'ecran de suivi a échoué.", 4000, NPosition.CENTER);
            return null;
        }
    }

    /**
     * Synchronized, so the prepare, sort and print steps for one ticket cannot interleave with
     * another call on the same instance.
     */
    public synchronized void printKitchen(TicketInfo ticket) {
        // the lists are this ticket's while the lock is held, whatever ticket was prepared since
        prepareTicketCuisine(ticket);
        prepareTicketOptions(ticket);
        final PrinterHelper printer = new PrinterHelper();
        final Decreaser decreaser = new Decreaser(dlSales, ticket.getId(), "Ticket cuisine", null, ticket.getNumero_order());
        // Must follow the prepare calls, because it splits the freshly filled productToSend into
        // the buckets passed below.
        sortLines(ticket);
        printer.printKitchenTickets(ticket, ticket.getType(), printers, productToSend, productSpLater,
                productEMP, productEmpLater, displayQuantity, AppLocal.PRINT_FOND, isSeparate, displayNumOrder,displayNameServeur, null, decreaser, optionsToprint);
    }

    /*  Pour un ticket sur place, sépare les produits à emporter et/ou servis plus tard des produits sur place */
    private void sortLines(TicketInfo ticket) {
        // Only dine-in ("Sur Place") tickets with at least one take-away or later line are split.
        // Any other ticket leaves the buckets empty and productToSend untouched.
        List<TicketLineInfo> linesSP = new ArrayList<>();
        boolean printLater = ticket.getType().equals("Sur Place");
        if (printLater) {
            int found_take_away = -1;
            for (TicketLineInfo line : productToSend) {
                if ((line.getPlace_served() != null && line.getPlace_served().equals("A Emporter"))
                        || (line.getTime_served() != null && line.getTime_served().equals("later"))) {
                    found_take_away = 1;
                    break;
                }
            }
            if (found_take_away == -1) {
                printLater = false;
            }
        }
        // Each line is copied, and its printer id and update type are set on the copy explicitly.
        // A take-away later line goes to productEmpLater, take-away now to productEMP, dine-in
        // later to productSpLater, and dine-in now stays for productToSend.
        if (printLater) {
            for (TicketLineInfo line : productToSend) {
                TicketLineInfo newLine = new TicketLineInfo(line);
                newLine.setPrinterID(line.getPrinterID());
                newLine.setTypeUpdate(line.getTypeUpdate());
                if (line.getPlace_served() != null && line.getPlace_served().equals("A Emporter")) {
                    if (line.getTime_served() != null && line.getTime_served().equals("later")) {
                        productEmpLater.add(newLine);
                    } else {
                        productEMP.add(newLine);
                    }
                } else {
                    if (line.getTime_served() != null && line.getTime_served().equals("later")) {
                        productSpLater.add(newLine);
                    } else {
                        linesSP.add(newLine);
                    }
                }
            }
            // productToSend now holds only copies of the dine-in lines served now.
            productToSend.clear();
            productToSend.addAll(linesSP);
        }
    }

    /**
     * printersLabel is cleared before the reload, so if the database read fails the list stays
     * empty. Lines whose product has a label printer (id not -1) receive its ingredients and the
     * label printer id; other lines are left unchanged.
     */
    public void prepareLabel(TicketInfo ticket) {
        printersLabel.clear();
        try {
            printersLabel = dlSales.getPrintersLabel();
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isNext()) {
                try {
                    ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                    if (productTmp != null && productTmp.getPrinterLabel() != -1) {
                        List<SupplementItemInfo> ingredients = dlSales.getIngredientsByProducts(line.getProductID());
                        line.setListIngredientsIN(ingredients);
                        line.setPrinterLabel(productTmp.getPrinterLabel());
                    }
                } catch (Exception ex) {
                    LogToFile.log("sever", ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * A ticket with status "paid" is labelled PAYEE, and any other status gives EN ATTENTE. A
     * failure is logged and shown in a notice for 1.5 seconds.
     */
    public void printLabel(TicketInfo ticket) {
        PrinterHelper printer;
        try {
            prepareLabel(ticket);
            printer = new PrinterHelper();
            Decreaser decreaser = new Decreaser(dlSales, ticket.getId(), "Etiquette", null, ticket.getNumero_order());
            if (ticket.getStatus().equals("paid")) {
                printer.printLabel(ticket, "PAYEE", printersLabel, decreaser);
            } else {
                printer.printLabel(ticket, "EN ATTENTE", printersLabel, decreaser);
            }
        } catch (Exception ex) {
            new NotifyWindow(new javax.swing.JFrame(), NotifyType.ERROR_NOTIFICATION, "L'impression de l'etiquette a échoué.", 1500, NPosition.CENTER);
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }
}

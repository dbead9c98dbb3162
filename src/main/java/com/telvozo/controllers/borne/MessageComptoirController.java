/*
 * Shows the counter-payment screen of the kiosk: it stamps the order with a time-based counter
 * number, prints the customer ticket and returns to the kiosk home screen after five seconds.
 * initialize styles the injected nodes, builds the number, creates the working lists and DAO, and
 * starts the customer print on a clone of the shared ticket. It then arms the timer and sets
 * AppLocal.START_PAYMENT_BORNE. The customer ticket carries a QR code or barcode. Depending on
 * AppLocal flags, that code is built from the ticket itself or from the id returned when the order
 * is sent to the kitchen service. The label and kitchen paths share the instance lists printers,
 * printersLabel, productToSend and productLater, which each prepare method clears and refills on
 * its worker thread.
 */
package com.telvozo.controllers.borne;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.OrderBorneBuilder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.qrcode.QrCodeHelper;

import fr.brivevio.kitchen.dao.entities.Tickets;
import fr.brivevio.kitchen.services.TicketBorneService;
import fr.brivevio.norm.beans.EnteteInfo;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

/**
 * FXML Controller class
 */
public class MessageComptoirController  {
    
    /**
     * Root pane injected by FXML; its background takes the kiosk colour.
     */
    @FXML GridPane main_pane;
    
    @FXML Label num_order;
    @FXML Label text_message;
    /**
     * Second message label; it is styled and sized together with the other two labels.
     */
    @FXML Label text_message2;
    
    /**
     * Kiosk colour from ColorUtils, applied to the pane background and all three label texts.
     */
    private String color_hex;
    
    private DataLogicSales dlSales;
    
    /**
     * Kitchen printers for the current ticket, each id at most once, rebuilt by
     * prepareTicketCuisine.
     */
    private List<PrinterInfo> printers;
    /**
     * Label printers for the current ticket, each id at most once, rebuilt by prepareLabel.
     */
    protected List<PrinterInfo> printersLabel;
    /**
     * Kitchen lines in ticket order, including blank next markers; sortLines may swap its contents
     * for dine-in copies.
     */
    private List<TicketLineInfo> productToSend;
    /**
     * Take-away copies split off by sortLines for a dine-in ticket.
     */
    private List<TicketLineInfo> productLater;
    
    
    private boolean printFond;
    private boolean isSeparate;
    private boolean displayNumOrder;
    private boolean displayQuantity;
    private boolean displayNameServeur;
    /**
     * One-shot timer that closes the screen; its name includes the creation time in milliseconds,
     * which tells timer threads apart.
     */
    private Timer m_timer;
    
    /**
     * Hour and minute pattern used for the counter order number, so 14:05 formats as "1405".
     */
    public final SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmm");
    
    /**
     * Needs FXML injection done and AppLocal.ticketBorne set with a type, since both are
     * dereferenced before any work starts.
     */
    public void initialize(JRootApp m_App) throws BasicException {
        // init variables
        color_hex    = ColorUtils.getColor(AppLocal.color_borne);
        
        // Each style is inline CSS built by concatenation, for example "-fx-text-fill: #1E90FF;".
        main_pane.setStyle("-fx-background-color: "+color_hex+";");
        num_order.setStyle("-fx-text-fill: "+color_hex+";");
        text_message.setStyle("-fx-text-fill: "+color_hex+";");
        text_message2.setStyle("-fx-text-fill: "+color_hex+";");
        
        // Any type_borne other than "horizontal" gets the 30 size class on all three labels.
        if(AppLocal.type_borne.equals("horizontal")){
            num_order.getStyleClass().add("text-size-20");
            text_message.getStyleClass().add("text-size-20");
            text_message2.getStyleClass().add("text-size-20");
        } else {
            num_order.getStyleClass().add("text-size-30");
            text_message.getStyleClass().add("text-size-30");
            text_message2.getStyleClass().add("text-size-30");
        }
        // At 14:05 on a kiosk named B1 this gives "1405B1"; it is stored on the shared ticket
        // before the label reads it back.
        String num_order_borne = timeFormatter.format(new Date())+AppLocal.name_borne;
        AppLocal.ticketBorne.setNum_order_borne(num_order_borne);
        this.num_order.setText("Votre Numéro Commande \n "+AppLocal.ticketBorne.getNum_order_borne()+"\n"+AppLocal.ticketBorne.getType().toUpperCase());
        printers          = new ArrayList<>();
        printersLabel     = new ArrayList<>();
        productToSend     = new ArrayList<>();
        productLater      = new ArrayList<>();
        // The DAO must be set before printTicketCaisse below, whose worker thread reads dlSales.
        dlSales          = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
        
        // The print task gets the result of clone() rather than the shared AppLocal.ticketBorne.
        TicketInfo ticketToSend = AppLocal.ticketBorne.clone();
        printTicketCaisse(ticketToSend);
        
        // The task cancels its own timer and posts showBorne to the JavaFX thread, because
        // TimerTask runs off that thread; 5000 ms is the display time.
        m_timer = new Timer("Message Comptoir Timer (MessageComptoirController)- " + System.currentTimeMillis());
        m_timer.schedule( new TimerTask(){
            @Override
            public void run() {
                m_timer.cancel();
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        m_App.showBorne();
                    }
                });
            }
        },   5000);
        
        // Set after the print task and timer have both been started.
        AppLocal.START_PAYMENT_BORNE = true;
    }
    
    /**
     * For each line not flagged next, attaches the product's ingredients to the line and, when the
     * product's label printer is not -1, stores it on the line and adds that printer to
     * printersLabel once. Errors are logged per line and the loop carries on.
     */
    private void prepareLabel(TicketInfo ticket){
        printersLabel.clear();
        for (TicketLineInfo line : ticket.getLines()) {
            if(!line.isNext()){
                try {
                    ProductInfoExt productTmp = this.dlSales.getProductInfoById(line.getProductID());
                    List<SupplementItemInfo>  ingredients = this.dlSales.getIngredientsByProducts(line.getProductID());
                    line.setListIngredientsIN(ingredients);
                    if(productTmp != null && productTmp.getPrinterLabel() != -1 ){
                        line.setPrinterLabel(productTmp.getPrinterLabel());
                        PrinterInfo printerTmp = this.dlSales.getPrinterByID(productTmp.getPrinterLabel());
                        // found is -1 until an existing printer with the same id turns up; label
                        // printers 4, 4 and 7 leave printersLabel as [4, 7].
                        int found = -1;
                        for(PrinterInfo printer: printersLabel){
                            if(printer.getId() == printerTmp.getId() )found = 1;
                        }
                        if(found == -1) printersLabel.add(printerTmp);
                    }
                } catch (Exception ex) {
                    LogToFile.log("sever", ex.getMessage(), ex);
                }
            }
        }
        
    }
    
    /**
     * Submits the work and returns; shutdown lets the task finish before the executor's thread
     * exits.
     */
    private void printLabel(TicketInfo ticket){
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                prepareLabel(ticket);
                PrinterHelper printer  = new PrinterHelper();
                Decreaser decreaser = new Decreaser(dlSales, ticket.getId(), "Etiquette", null, ticket.getNumero_order());
                try {
                    printer.printLabel(ticket, "EN ATTENTE", printersLabel, decreaser);
                } catch (Exception ex) {
                    LogToFile.log("sever", ex.getMessage(), ex);
                }
            }
        });
        exec.shutdown();
    }
    
    /**
     * Clears the lists, skips lines flagged diver and replaces next lines with blank markers. A
     * menu is queued once when it or any of its products has a printer, and a plain line when its
     * product has one. New printer ids go into printers once each.
     */
    private void prepareTicketCuisine(TicketInfo ticket){
        printers.clear();
        productToSend.clear();
        productLater.clear();
        
        for (TicketLineInfo line : ticket.getLines()) {
            if(!line.isDiver()){
                if(!line.isNext()){
                    if(line.isMenu()){
                        boolean sendProduct = false;
                        
                        try {
                            // Sub-product printers are registered even when the menu product
                            // itself has none.
                            for(ProductTicket product : line.getListProducts()){
                                if(product.getPrinterID() != -1 ){
                                    sendProduct = true;
                                    PrinterInfo printerTmp = this.dlSales.getPrinterByID(product.getPrinterID());
                                    int found = -1;
                                    for(PrinterInfo printer: printers){
                                        if(printer.getId() == printerTmp.getId() )found = 1;
                                    }
                                    if(found == -1) printers.add(printerTmp);
                                }
                            }
                            
                            // A missing product throws on the next line; the catch logs it and
                            // leaves this menu out of productToSend.
                            ProductInfoExt productTmp = this.dlSales.getProductInfoById(line.getProductID());
                            
                            if(productTmp.getPrinterID() != -1 ){
                                sendProduct = true;
                                line.setPrinterID(productTmp.getPrinterID());
                                
                                PrinterInfo printerTmp = this.dlSales.getPrinterByID(productTmp.getPrinterID());
                                
                                int found = -1;
                                for(PrinterInfo printer: printers){
                                    if(printer.getId() == printerTmp.getId() )found = 1;
                                }
                                if(found == -1) printers.add(printerTmp);
                            }
                            
                            if(sendProduct)
                                productToSend.add(line);
                            
                        } catch (Exception ex) {
                            LogToFile.log("sever", ex.getMessage(), ex);
                            
                        }
                    }else{
                        
                        try {
                            ProductInfoExt productTmp = this.dlSales.getProductInfoById(line.getProductID());
                            
                            // A plain product with printer -1 is neither queued nor routed.
                            if(productTmp.getPrinterID() != -1 ){
                                line.setPrinterID(productTmp.getPrinterID());
                                productToSend.add(line);
                                
                                PrinterInfo printerTmp = this.dlSales.getPrinterByID(productTmp.getPrinterID());
                                
                                int found = -1;
                                for(PrinterInfo printer: printers){
                                    if(printer.getId() == printerTmp.getId() )found = 1;
                                }
                                if(found == -1) printers.add(printerTmp);
                            }
                            
                        } catch (Exception ex) {
                            LogToFile.log("sever", ex.getMessage(), ex);
                            
                        }
                    }
                }else{
                    // Only the next flag is carried over, so the kitchen ticket shows a break at
                    // this position.
                    TicketLineInfo linePrevious = new TicketLineInfo();
                    linePrevious.setNext(true);
                    productToSend.add(linePrevious);
                }
            }
        }
    }
    
    /**
     * prepareTicketCuisine must run before sortLines on the same worker thread, since sortLines
     * regroups the freshly built productToSend.
     */
    private void printKitchen(TicketInfo ticket){
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                prepareTicketCuisine(ticket);
                PrinterHelper printer  = new PrinterHelper();
                
                Decreaser decreaser = new Decreaser(dlSales, ticket.getId(), "Ticket cuisine", null, ticket.getNumero_order());
                sortLines(ticket);
                // Same arguments as a paid order, but the status text marks the order as not yet
                // paid.
                printer.printKitchenTickets(ticket, ticket.getType(), printers, productToSend, null, productLater, null,!AppLocal.DEACTIVE_QUANTITY, AppLocal.PRINT_FOND, AppLocal.SEPARATE_OPTION, AppLocal.DISPLAY_NUM_ORDER, AppLocal.DISPLAY_NAME_SERVER, "Commande no payée", decreaser, null);
            }
        });
        exec.shutdown();
    }
    
    /**
     * On a worker thread, chooses the code printed on the customer ticket, builds the receipt
     * header from stored brand details and the ticket, then prints one customer ticket; any
     * exception is logged.
     */
    private void printTicketCaisse(TicketInfo ticket){
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    
                    BufferedImage result = null;
                    String barCode = null;
                    
                    // With both flags set, the order is converted and sent to the kitchen service,
                    // and the returned id drives the code; an id of -1 leaves both result and
                    // barCode null, so the ticket is printed without a code.
                    if(AppLocal.SAVE_ORDER_SLAVE && AppLocal.KITCHEN_COMPOSITE){
                        Tickets order = OrderBorneBuilder.create(ticket, "borne");
                        TicketBorneService ticketService = TicketBorneService.getInstance();
                        
                        int id_order = ticketService.sendOrder(order, 2);
                        if(id_order != -1){
                            // A null PRINTED_CODE counts as "QRCode"; any other value prints the
                            // order's barcode string instead of an image.
                            if(AppLocal.PRINTED_CODE == null || AppLocal.PRINTED_CODE.equals("QRCode"))
                                result = QrCodeHelper.orderToImageQrCode(null, null, id_order);
                            else
                                barCode = order.getBarcode();
                        }
                    }else
                        result =QrCodeHelper.orderToImageQrCode(ticket, "borne", -1);
                    
                    
                    MarqueNFC marqueNF = MarqueNFC.fetchOrStore(dlSales);
                    EnteteInfo  entetTicket = new EnteteInfo("", "0", "5.0.26", 0, marqueNF.getCompany(), marqueNF.getAdresse1(), marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(), ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), AppLocal.header, AppLocal.footer, "pending", "");
                    
                    PrinterHelper printer  = new PrinterHelper();
                    Decreaser decreaser = new Decreaser(dlSales, ticket.getId(), "Commande", null, ticket.getNumero_order());
                    
                    // result and barCode are never both set: exactly one is chosen when the order
                    // was sent with a valid id, and neither when the id is -1.
                    printer.printTicketBorneCustomer(ticket, entetTicket, 1, result, decreaser, barCode);
                } catch (Exception ex) {
                    LogToFile.log("sever", ex.getMessage(), ex);
                }
            }
        });
        exec.shutdown();
    }
    
    /**
     * Acts only on "Sur Place" tickets holding at least one "A Emporter" line. Every line is
     * copied: take-away copies go to productLater and the rest replace productToSend. With A (no
     * place), B ("A Emporter") and a marker, the result is [A', marker'] and [B'].
     */
    private void sortLines(TicketInfo ticket){
        List<TicketLineInfo> linesSP = new ArrayList<>();
        
        boolean printLater = ticket.getType().equals("Sur Place");
        if(printLater){
            int found_take_away = -1;
            
            for(TicketLineInfo line : this.productToSend){
                if(line.getPlace_served() != null && line.getPlace_served().equals("A Emporter")){
                    found_take_away = 1;
                    break;
                }
            }
            if(found_take_away == -1) printLater = false;
        }
        
        if(printLater){
            for(TicketLineInfo line: this.productToSend){
                
                // The copy takes its printer id from the source line, so routing is unchanged
                // after the split.
                TicketLineInfo newLine = new TicketLineInfo(line);
                newLine.setPrinterID(line.getPrinterID());
                
                if(line.getPlace_served() != null && line.getPlace_served().equals("A Emporter")) this.productLater.add(newLine);
                else linesSP.add(newLine);
            }
            // The contents are replaced in place, so printKitchen's later reference to
            // productToSend sees the dine-in lines.
            this.productToSend.clear();
            this.productToSend.addAll(linesSP);
        }
    }
    
}

/*
 * Holds one mutable order line: product, unit price, quantity and discount, flags that mark
 * separator, free-amount, menu, label and paid lines, amounts set by callers, and serving and
 * printer details. Three lists carry menu products, options and ingredients. The copy constructor
 * lets TicketInfo.clone duplicate a line with separate lists, and getValue gives the amount that
 * TicketInfo.getTotal adds up.
 */
package com.telvozo.pos.ticket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A line of a ticket: a product (or a menu of products, or a free "divers" amount) with its options.
 * A "next" line is the separator between two sendings to the kitchen.
 */
public class TicketLineInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String productID;
    private String productName;
    private double price;
    /**
     * Starts at 1, so a line made with the no-argument constructor counts once in getValue.
     */
    private double multiply = 1;
    private double discount;
    /**
     * May be null; getTaxRate then reports 0.
     */
    private TaxInfo tax;
    private boolean next;
    private boolean diver;
    private boolean menu;
    private boolean label;
    private boolean paid;
    private double htAmount;
    private double taxAmount;
    private int numero_line;
    private int numLine;
    private String place_served;
    private String time_served;
    /**
     * -1 means no printer, the same marker that products and options use; both printer fields
     * start there.
     */
    private int printerID = -1;
    private int printerLabel = -1;
    private String typeUpdate;
    private List<ProductTicket> listProducts = new ArrayList<>();
    private List<OptionItemOrder> listSupplements = new ArrayList<>();
    private List<SupplementItemInfo> listIngredientsIN = new ArrayList<>();

    /**
     * Leaves the product id, name and price unset, the quantity at 1, no printers and empty lists;
     * afterwards only the flags, amounts and other settable fields can be filled.
     */
    public TicketLineInfo() {
    }

    public TicketLineInfo(String productID, String productName, double price, double multiply) {
        this.productID = productID;
        this.productName = productName;
        this.price = price;
        this.multiply = multiply;
    }

    /** A copy of the line with copies of its lists. */
    public TicketLineInfo(TicketLineInfo l) {
        productID = l.productID;
        productName = l.productName;
        price = l.price;
        multiply = l.multiply;
        discount = l.discount;
        // The tax object is shared with the source line; its fields are final, so neither line can
        // change it for the other.
        tax = l.tax;
        next = l.next;
        diver = l.diver;
        menu = l.menu;
        label = l.label;
        paid = l.paid;
        htAmount = l.htAmount;
        taxAmount = l.taxAmount;
        numero_line = l.numero_line;
        numLine = l.numLine;
        place_served = l.place_served;
        time_served = l.time_served;
        printerID = l.printerID;
        printerLabel = l.printerLabel;
        typeUpdate = l.typeUpdate;
        // New lists holding the same product, option and ingredient objects; adding to or removing
        // from one line's list does not affect the other.
        listProducts = new ArrayList<>(l.listProducts);
        listSupplements = new ArrayList<>(l.listSupplements);
        listIngredientsIN = new ArrayList<>(l.listIngredientsIN);
    }

    public String getProductID() {
        return productID;
    }

    public String getProductName() {
        return productName;
    }

    public double getPrice() {
        return price;
    }

    public double getMultiply() {
        return multiply;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    /** The amount of the line, taxes included. */
    public double getValue() {
        // The discount is an amount taken off the whole line, not a rate: quantity 3 at 2.50 with
        // discount 0.50 gives 7.00.
        return price * multiply - discount;
    }

    public TaxInfo getTaxInfo() {
        return tax;
    }

    public void setTaxInfo(TaxInfo tax) {
        this.tax = tax;
    }

    public double getTaxRate() {
        // A line without a tax reports a rate of 0 instead of failing.
        return tax == null ? 0 : tax.getRate();
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public boolean isDiver() {
        return diver;
    }

    public void setDiver(boolean diver) {
        this.diver = diver;
    }

    public boolean isMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public boolean isLabel() {
        return label;
    }

    public void setLabel(boolean label) {
        this.label = label;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public double getHtAmount() {
        return htAmount;
    }

    public void setHtAmount(double htAmount) {
        this.htAmount = htAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public int getNumero_line() {
        return numero_line;
    }

    public void setNumero_line(int numero_line) {
        this.numero_line = numero_line;
    }

    public int getNumLine() {
        return numLine;
    }

    public void setNumLine(int numLine) {
        this.numLine = numLine;
    }

    public String getPlace_served() {
        return place_served;
    }

    public void setPlace_served(String place_served) {
        this.place_served = place_served;
    }

    public String getTime_served() {
        return time_served;
    }

    public void setTime_served(String time_served) {
        this.time_served = time_served;
    }

    public int getPrinterID() {
        return printerID;
    }

    public void setPrinterID(int printerID) {
        this.printerID = printerID;
    }

    public int getPrinterLabel() {
        return printerLabel;
    }

    public void setPrinterLabel(int printerLabel) {
        this.printerLabel = printerLabel;
    }

    public String getTypeUpdate() {
        return typeUpdate;
    }

    public void setTypeUpdate(String typeUpdate) {
        this.typeUpdate = typeUpdate;
    }

    /**
     * Returns the live list, and there is no setter, so products are added to the line through it.
     */
    public List<ProductTicket> getListProducts() {
        return listProducts;
    }

    /**
     * Also the live list; options are added through what it returns.
     */
    public List<OptionItemOrder> getListSupplements() {
        return listSupplements;
    }

    public void setListIngredientsIN(List<SupplementItemInfo> ingredients) {
        // Null becomes an empty list; a non-null list is kept as given, so later changes through
        // the caller's reference show in the line.
        this.listIngredientsIN = ingredients == null ? new ArrayList<>() : ingredients;
    }

    /** The names of the ingredients the product is served with, comma separated. */
    public String getIngredientsInclus() {
        // Keeps only the included ingredients, in list order, and joins their names with ", ";
        // e.g. cheese (included), onion (not), tomato (included) gives "cheese, tomato", and none
        // included gives an empty string.
        return listIngredientsIN.stream().filter(SupplementItemInfo::isIncluded)
                .map(SupplementItemInfo::getName).collect(Collectors.joining(", "));
    }
}

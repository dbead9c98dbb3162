package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * A product of the catalogue: its taxes per order type and the printers it goes to (-1: none).
 */
public class ProductInfoExt implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String taxOnSite;
    private final String taxTakeAway;
    private final int printerID;
    private final int printerLabel;
    private final int displayKitchen;

    public ProductInfoExt(String taxOnSite, String taxTakeAway, int printerID, int printerLabel, int displayKitchen) {
        this.taxOnSite = taxOnSite;
        this.taxTakeAway = taxTakeAway;
        this.printerID = printerID;
        this.printerLabel = printerLabel;
        this.displayKitchen = displayKitchen;
    }

    /** The tax of a take-away order ("A Emporter") or of an on-site one. */
    public String getTaxCategoryIDByOrderType(String orderType) {
        return "A Emporter".equals(orderType) && taxTakeAway != null ? taxTakeAway : taxOnSite;
    }

    public int getPrinterID() {
        return printerID;
    }

    public int getPrinterLabel() {
        return printerLabel;
    }

    public int getDisplayKitchen() {
        return displayKitchen;
    }
}

package com.valvidex.fcc.service;

import java.text.DecimalFormat;
import java.util.List;

import org.jdom.Element;

/**
 * The screen that shows what the Glory cash recycler does and receives its events.
 */
public interface IUserInterface {

    /** Formats an amount in euros like the denomination labels of the screen ("0.05", "0.5", "2", "20" once "," is turned into "."). */
    DecimalFormat decimalFormat = new DecimalFormat("0.##");

    void setGuidance(String msg, int status);

    void setDeposit(String amount);

    void setStatus(int devid, String msg);

    String getStatusString(int statusCode);

    void showRecoveryScreen(String errCode, String text);

    void setWarningLabel(int proc, String devid, String fv);

    void startRepFC();

    boolean getRepFCState();

    /** The inventory event: children Id, SeqNo, User, Cash[@type]/Denomination and CashUnits[@devid]/CashUnit/Denomination. */
    void setEventInventory(Element node);

    /** The replenishment counting event: the Denomination elements counted so far. */
    void setReplenishCounting(List<Element> denomination);
}

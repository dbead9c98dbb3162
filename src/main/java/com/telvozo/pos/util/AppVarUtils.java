package com.telvozo.pos.util;

import com.telvozo.pos.ticket.TicketInfo;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.Map;

/**
 * Values shared by the screens and services.
 */
public class AppVarUtils {
    /** Tickets that could not reach their kitchen display, by ticket id. */
    public static Map<String, TicketInfo> ERRONEOUS_TICKETS_DK;

    public static Dimension getScreenDimension() {
        return Toolkit.getDefaultToolkit().getScreenSize();
    }
}

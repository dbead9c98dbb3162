/*
 * Static fields shared across the program. load() fills them from the settings and is called once
 * in the JRootApp constructor; the other fields are set elsewhere at run time, such as the user at
 * login and the kiosk ticket.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.TicketInfo;

import java.util.Properties;

/**
 * The program's global values, loaded from the settings by JRootApp.
 */
public class AppLocal {
    public static LicenseText licenseText;
    public static AppUser user;
    public static String host_name;
    public static String token;
    public static String modeCaisse;
    public static String phoneRestaurant;
    /**
     * JRootApp.showBorne sets this back to false each time the kiosk home is shown.
     */
    public static boolean START_PAYMENT_BORNE = false;
    public static boolean LOAD_ESPACE_MANAGER = false;
    public static boolean IS_STATS_ONLINE_ENABLED;
    public static PrinterInfo printerCaisse;
    public static boolean PRINT_FOND;
    public static boolean print_avoir;
    public static Integer dateEnd;
    public static int dateStart;
    public static String color_borne;
    public static String type_borne;
    public static String name_borne;
    public static String header;
    public static String footer;
    public static String PRINTED_CODE;
    /**
     * The kiosk order in progress: it is null at the kiosk home, and the inactivity timer sends
     * the kiosk home only while it is set.
     */
    public static TicketInfo ticketBorne;
    public static boolean DEACTIVE_QUANTITY;
    public static boolean SEPARATE_OPTION;
    public static boolean DISPLAY_NUM_ORDER;
    public static boolean DISPLAY_NAME_SERVER;
    public static boolean SAVE_ORDER_SLAVE;
    public static boolean KITCHEN_COMPOSITE;

    static void load(Properties props) {
        token = props.getProperty("token");
        modeCaisse = props.getProperty("mode.caisse");
        phoneRestaurant = props.getProperty("phone.restaurant");
        // These switches are true only for the exact value yes, so Yes, YES or an absent key all
        // mean false.
        IS_STATS_ONLINE_ENABLED = "yes".equals(props.getProperty("stats.online"));
        PRINT_FOND = "yes".equals(props.getProperty("print.fond"));
        print_avoir = "yes".equals(props.getProperty("print.avoir"));
        // Both default to 0. A value that is not a whole number throws NumberFormatException out
        // of load, and so out of the JRootApp constructor.
        dateStart = Integer.parseInt(props.getProperty("date.start", "0"));
        dateEnd = Integer.valueOf(props.getProperty("date.end", "0"));
        color_borne = props.getProperty("color.borne");
        type_borne = props.getProperty("type.borne");
        name_borne = props.getProperty("name.borne");
        header = props.getProperty("ticket.header");
        footer = props.getProperty("ticket.footer");
        PRINTED_CODE = props.getProperty("printed.code");
        SAVE_ORDER_SLAVE = "yes".equals(props.getProperty("save.order.slave"));
        DEACTIVE_QUANTITY = "yes".equals(props.getProperty("deactive.quantity"));
        KITCHEN_COMPOSITE = "yes".equals(props.getProperty("kitchen.composite"));
        SEPARATE_OPTION = "yes".equals(props.getProperty("separate.option"));
        // Unlike the other switches, this one is on unless it is set to exactly no.
        DISPLAY_NUM_ORDER = !"no".equals(props.getProperty("display.numberOrder"));
        DISPLAY_NAME_SERVER = "yes".equals(props.getProperty("display.nameServeur"));
    }
}

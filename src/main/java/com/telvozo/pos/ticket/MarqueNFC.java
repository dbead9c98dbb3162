package com.telvozo.pos.ticket;

import com.telvozo.basic.BasicException;
import com.telvozo.basic.BasicStorage;
import com.telvozo.dao.DataLogicSales;

/**
 * The company of the restaurant, as printed in the fiscal header of the tickets.
 */
public class MarqueNFC {
    private static final String KEY = "MARQUE_NF_INSTANCE";
    private final String[] fields;

    private MarqueNFC(String[] fields) {
        this.fields = fields;
    }

    /** The company kept in BasicStorage, read from the till's database the first time (empty when it is unset). */
    public static synchronized MarqueNFC fetchOrStore(DataLogicSales dlSales) throws BasicException {
        if (BasicStorage.contains(KEY)) {
            return (MarqueNFC) BasicStorage.getObject(KEY);
        }
        String[] fields = dlSales.getMarqueNF();
        if (fields == null) {
            return new MarqueNFC(new String[] {"", "", "", "", "", "", "", ""});
        }
        MarqueNFC marque = new MarqueNFC(fields);
        BasicStorage.putObject(KEY, marque);
        return marque;
    }

    public String getCompany() {
        return fields[0];
    }

    public String getAdresse1() {
        return fields[1];
    }

    public String getZipCode() {
        return fields[2];
    }

    public String getCity() {
        return fields[3];
    }

    public String getCountry() {
        return fields[4];
    }

    public String getSiret() {
        return fields[5];
    }

    public String getCodeNAF() {
        return fields[6];
    }

    public String getIntraTVA() {
        return fields[7];
    }
}

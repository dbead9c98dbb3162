package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 * A printer or a kitchen display: its address is "host[:port]"; number is the count of copies to print.
 */
public class PrinterInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int id;
    private final String name;
    private final String ip;
    private final int number;

    public PrinterInfo(int id, String name, String ip, int number) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public int getNumber() {
        return number;
    }
}

package com.telvozo.pos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A technical event of the technical-events journal (JET).
 */
public class Event {
    private final int code;
    private final String label;
    private final String operator;
    private final String infoFormat;
    private final long timestamp;
    private final String info;

    /**
     * @param code the event code (150: printer unavailable)
     * @param label what happened
     * @param operator who was logged in, "" when nobody
     * @param infoFormat how {@code info} is made up
     * @param timestamp when it happened, in milliseconds
     * @param info the event's details
     */
    public Event(int code, String label, String operator, String infoFormat, long timestamp, String info) {
        this.code = code;
        this.label = label;
        this.operator = operator;
        this.infoFormat = infoFormat;
        this.timestamp = timestamp;
        this.info = info;
    }

    /** The journal line: date;code;label;operator;info format;info. */
    public String toLine() {
        return String.join(";", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp)),
                String.valueOf(code), label.trim(), operator, infoFormat, info);
    }
}

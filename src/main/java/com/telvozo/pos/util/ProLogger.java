package com.telvozo.pos.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Traces of the program's steps on the console.
 */
public class ProLogger {

    public static void log(String label, Object value) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + label + " " + value);
    }
}

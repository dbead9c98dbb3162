package com.telvozo.pos.util;

import com.telvozo.basic.BasicStorage;
import com.telvozo.pos.forms.JRootApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * The technical-events journal (JET): one line per event, appended to the file named by the
 * setting {@code journal.jet} ("jet.log" in the working directory by default).
 */
public class Journal {

    public static synchronized void writeToJET(Event event) throws IOException {
        JRootApp root = (JRootApp) BasicStorage.getObject("APP_ROOT_INSTANCE");
        String file = root == null ? "jet.log" : root.getProperties().getProperty("journal.jet", "jet.log");
        Files.write(Paths.get(file), (event.toLine() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}

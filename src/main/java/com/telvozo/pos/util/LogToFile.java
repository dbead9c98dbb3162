package com.telvozo.pos.util;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the program's errors to its log file.
 */
public class LogToFile {
    private static final String LOG_FILE = "procaisse.log";
    private static final Path[] TEAMVIEWER_CONFIGS = {
        Paths.get("/etc/teamviewer/global.conf"),
        Paths.get("/opt/teamviewer/config/global.conf"),
        Paths.get("C:\\Program Files (x86)\\TeamViewer\\TeamViewer.ini"),
        Paths.get("C:\\Program Files\\TeamViewer\\TeamViewer.ini")};

    public static synchronized void log(String level, String message, Throwable t) {
        try (PrintWriter out = new PrintWriter(new FileWriter(LOG_FILE, true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The TeamViewer id of this machine, read from TeamViewer's configuration where it is installed.
     *
     * @return the id, or "" when TeamViewer is not installed
     */
    public static String getTeamViewerId() {
        for (Path config : TEAMVIEWER_CONFIGS) {
            try {
                for (String line : Files.readAllLines(config)) {
                    if (line.contains("ClientID")) {
                        return line.replaceAll("[^0-9]", "");
                    }
                }
            } catch (Exception ex) {
                // not installed there
            }
        }
        return "";
    }
}

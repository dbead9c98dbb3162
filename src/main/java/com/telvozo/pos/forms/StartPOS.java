package com.telvozo.pos.forms;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts ProCaisse: reads the settings file and opens the window with the program's root.
 */
public class StartPOS {

    public static void main(String[] args) throws Exception {
        start(load(args.length > 0 ? args[0] : "procaisse.properties"));
    }

    /**
     * Reads a settings file (UTF-8).
     *
     * @param file its path
     * @return the settings
     */
    public static Properties load(String file) throws IOException {
        Properties props = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        return props;
    }

    /**
     * Opens the window and creates the root in it.
     *
     * @param props the settings
     * @return the root
     */
    public static JRootApp start(Properties props) throws Exception {
        JRootApp[] root = new JRootApp[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                root[0] = new JRootApp(props);
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
            JFrame frame = new JFrame("ProCaisse");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.add(root[0]);
            frame.setSize(1024, 768);
            frame.setVisible(true);
        });
        return root[0];
    }
}

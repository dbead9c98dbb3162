package com.telvozo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.forms.StartPOS;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

/**
 * Starts the program on fresh test databases (each test class runs in its own JVM).
 */
public final class TestSupport {
    /**
     * No database name in this URL, so createDatabase can drop and create databases; settings adds
     * the test database name to it.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    private TestSupport() {
    }

    /** The repository's settings, on a re-created procaisse_test database and a re-created kitchen database. */
    public static Properties settings() throws Exception {
        // The repository's settings are loaded first and db.URL is then overwritten, so the
        // program only ever opens procaisse_test.
        Properties props = StartPOS.load("procaisse.properties");
        createDatabase("procaisse_test", "procaisse.sql");
        // The kitchen database is re-created as well, although db.URL names only procaisse_test.
        createDatabase("kitchen", "kitchen.sql");
        props.setProperty("db.URL", SERVER + "procaisse_test");
        return props;
    }

    private static void createDatabase(String name, String script) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER, "root", ""); Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS " + name);
            st.execute("CREATE DATABASE " + name);
            st.execute("USE " + name);
            // A statement ends at a semicolon followed by a line break. A semicolon inside a line
            // stays part of its statement. Blank chunks, such as the one after the last separator,
            // are skipped.
            for (String sql : Files.readString(Paths.get("src/main/resources/sql", script)).split(";\\s*\\n")) {
                if (!sql.isBlank()) {
                    st.execute(sql);
                }
            }
        }
    }

    /** The program started as StartPOS starts it, once its first view is shown. */
    public static JRootApp app(Properties props) throws Exception {
        JRootApp app = StartPOS.start(props);
        // Polls at most 100 times 100 ms, about 10 s. It returns even if the scene is still null.
        for (int i = 0; i < 100 && fx(() -> app.getScene() == null); i++) {
            Thread.sleep(100);
        }
        return app;
    }

    /** Logs that user in as the login view does: by the button bearing his name. */
    public static void login(JRootApp app, String name) throws Exception {
        fx(() -> {
            // Only the root's direct children are searched. The " (" after the name keeps a name
            // from matching a longer one it starts with. Every matching button is fired.
            for (Node node : app.getScene().getRoot().getChildrenUnmodifiable()) {
                if (node instanceof Button && ((Labeled) node).getText().startsWith(name + " (")) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    /** Runs that on the JavaFX thread and waits for its result. */
    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Must not be called on the JavaFX thread: the task would wait behind the blocked caller
        // until the 30 s limit.
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                // Exceptions and failed assertions raised on the JavaFX thread reach the caller,
                // wrapped by get.
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Runs those statements on that database. */
    public static void sql(Connection con, String... statements) throws Exception {
        // The statements run in order on one Statement. The first failure stops the rest.
        try (Statement st = con.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /** The rows of that query, each a list of its columns. */
    public static List<List<Object>> rows(Connection con, String query) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                // JDBC columns count from 1.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** Waits until the condition holds, at most that long, and fails if it does not. */
    public static void await(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition runs on the calling thread, not the JavaFX thread.
        while (!condition.call() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        // Checked once more after the deadline, so a condition that turns true at the last moment
        // still passes.
        assertTrue(condition.call());
    }
}

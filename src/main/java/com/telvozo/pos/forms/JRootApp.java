/*
 * A Swing panel that hosts the till's JavaFX views. The constructor opens the JDBC connection,
 * registers the app in BasicStorage, loads AppLocal and starts the inactivity timer, then shows
 * the home view. Home is the kiosk welcome in Borne mode and the login list otherwise; logging in
 * sets the user both here and in AppLocal, and openGlory reads its permissions. Data-layer beans
 * are created by reflection on the one connection and cached by class name, and the open cash
 * session is looked up or created once, then cached.
 */
package com.telvozo.pos.forms;

import com.telvozo.basic.BasicStorage;
import com.telvozo.controllers.GloryController;
import com.telvozo.controllers.borne.MessageCBController;
import com.telvozo.controllers.borne.MessageComptoirController;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import com.valvidex.fcc.service.FCCClient;

import fr.brivevio.procaisse.tasks.AppTimerRunnable;
import fr.brivevio.procaisse.tasks.AppTimerTask;

import java.awt.Dimension;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The root of the program: its database, its beans, its settings and the view shown in the window.
 */
public class JRootApp extends JFXPanel implements AppView, AppUserView {
    private static final String STYLESHEET = "/com/telvozo/views/procaisse.css";

    private final Properties props;
    /**
     * The one connection shared by every bean and by the queries in this class.
     */
    private final Connection connection;
    private final Map<String, Object> beans = new HashMap<>();
    private AppUser user;
    private String activeCash;
    private AppTimerTask timer;

    public JRootApp(Properties props) throws SQLException {
        this.props = props;
        connection = DriverManager.getConnection(props.getProperty("db.URL"), props.getProperty("db.user"),
                props.getProperty("db.password", ""));
        // Registered before the beans and the timer are created, so code they run can find the app
        // through BasicStorage.
        BasicStorage.putObject("APP_ROOT_INSTANCE", this);
        // Must run before the timer starts, because the timer's executor reads
        // AppLocal.modeCaisse.
        AppLocal.load(props);
        // The host name and the till printer are optional: a failure is logged and the app starts
        // with them unset. The printer id defaults to 0.
        try {
            AppLocal.host_name = InetAddress.getLocalHost().getHostName();
            AppLocal.printerCaisse = ((DataLogicSales) getBean("com.telvozo.dao.DataLogicSales"))
                    .getPrinterByID(Integer.parseInt(props.getProperty("printer.caisse", "0")));
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
        timer = AppTimerTask.getInstance(new AppTimerRunnable() {
            @Override
            public void executor() {
                // Copied into a local because doFinalize may set timer to null between the check
                // and the use.
                AppTimerTask task = timer;
                // In Borne mode, home is shown only when shouldCloseBorne() is true and a kiosk
                // order is in progress; in any other mode, when shouldCloseAppView() is true.
                if (task != null && ("Borne".equals(AppLocal.modeCaisse)
                        ? task.shouldCloseBorne() && AppLocal.ticketBorne != null : task.shouldCloseAppView())) {
                    // Posted with runLater so the view change runs on the JavaFX application
                    // thread, whatever thread the timer uses.
                    Platform.runLater(JRootApp.this::showHome);
                }
            }

            @Override
            public void doFinalize() {
                timer = null;
            }
        });
        timer.setModeUnlockEnabled("yes".equals(props.getProperty("mode.unlock")));
        // The setting is in seconds and is converted to milliseconds, e.g. 90 becomes 90000; it
        // defaults to 0.
        timer.setTimeoutInactivity(Long.parseLong(props.getProperty("timeout.inactivity", "0")) * 1000);
        timer.attachListenerActivity();
        // Posted rather than called directly, because scenes must be set on the JavaFX application
        // thread.
        Platform.runLater(this::showHome);
    }

    private void showHome() {
        if ("Borne".equals(AppLocal.modeCaisse)) {
            showBorne();
        } else {
            showLogin();
        }
    }

    private void show(Parent view) {
        Scene scene = new Scene(view);
        scene.getStylesheets().add(getClass().getResource(STYLESHEET).toExternalForm());
        setScene(scene);
    }

    /**
     * The login view: one button per user of the database, with his role.
     */
    public void showLogin() {
        // Clears the user here and in AppLocal, so nothing done from the login view acts as the
        // previous user.
        user = null;
        AppLocal.user = null;
        VBox view = new VBox(10, new Label("Connexion"));
        try (PreparedStatement st = connection.prepareStatement(
                "SELECT p.id, p.name, r.name, r.permissions FROM people p JOIN roles r ON r.id = p.role ORDER BY p.name");
                ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                AppUser person = new AppUser(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4));
                Button button = new Button(person.getName() + " (" + person.getRole() + ")");
                button.setOnAction(e -> login(person));
                view.getChildren().add(button);
            }
        } catch (SQLException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
        show(view);
    }

    private void login(AppUser person) {
        user = person;
        AppLocal.user = person;
        Button glory = new Button("Glory");
        glory.setOnAction(e -> openGlory());
        show(new VBox(10, new Label(person.getName()), glory));
    }

    /**
     * Opens the Glory cash-recycler screen as a popup.
     *
     * @return its controller
     */
    public GloryController openGlory() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telvozo/views/glory.fxml"));
            Stage popup = new Stage();
            // the size GloryController lays its views out for: 70 % of the screen
            Dimension screen = AppVarUtils.getScreenDimension();
            // The popup is sized to 70% of the screen, e.g. 1344 by 756 on a 1920 by 1080 screen.
            popup.setScene(new Scene(loader.load(), screen.getWidth() * 0.7, screen.getHeight() * 0.7));
            GloryController controller = loader.getController();
            // Reads the logged-in user's permissions, so this needs login to have set user.
            controller.init(popup, FCCClient.getFccInstance(), user.hasPermission("glory.functions"),
                    user.hasPermission("glory.advanced"), this);
            popup.show();
            return controller;
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The kiosk home view.
     */
    public void showBorne() {
        // Clears the kiosk payment flag and the order; with ticketBorne null, the inactivity timer
        // no longer sends the kiosk home.
        AppLocal.START_PAYMENT_BORNE = false;
        AppLocal.ticketBorne = null;
        show(new VBox(10, new Label("Bienvenue"), new Label("Touchez l'écran pour commander")));
    }

    /**
     * The kiosk's "pay at the counter" message for AppLocal.ticketBorne.
     */
    public void showMessageComptoir() {
        try {
            ((MessageComptoirController) showView("MessageComptoir")).initialize(this);
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }

    /**
     * The kiosk's "paid by card" message for AppLocal.ticketBorne.
     */
    public void showMessageCB() {
        try {
            ((MessageCBController) showView("MessageCB")).initialize(this);
        } catch (Exception ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }

    /** Shows a kiosk view and gives its controller. */
    private Object showView(String name) throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/telvozo/views/borne/" + name + ".fxml"));
        show(loader.load());
        return loader.getController();
    }

    /**
     * Gives the data-layer bean of that class, created once on the till's database.
     *
     * @param className the bean's class
     * @return the bean
     */
    public synchronized Object getBean(String className) {
        // Keeps one instance per class name, built through the class's public constructor that
        // takes a Connection; the method's lock stops two threads from building the same bean. A
        // class that cannot be found or lacks that constructor throws IllegalStateException.
        return beans.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getConstructor(Connection.class).newInstance(connection);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("No bean " + name, ex);
            }
        });
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public Properties getProperties() {
        return props;
    }

    @Override
    public AppUserView getAppUserView() {
        return this;
    }

    @Override
    public AppUser getUser() {
        return user;
    }

    /**
     * The open cash session of this till, opened when there is none.
     *
     * @return its id
     * @throws SQLException on a database error
     */
    public synchronized String getActiveCashIndex() throws SQLException {
        // The session id is cached after the first successful call, so later calls skip the
        // database.
        if (activeCash == null) {
            try (PreparedStatement st = connection.prepareStatement(
                    "SELECT money FROM closedcash WHERE host = ? AND dateend IS NULL")) {
                st.setString(1, AppLocal.host_name);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        activeCash = rs.getString(1);
                    }
                }
            }
            // When this host has no open session, a new one is inserted under a random UUID,
            // started now and with no end date, so the next lookup finds it.
            if (activeCash == null) {
                String money = UUID.randomUUID().toString();
                try (PreparedStatement st = connection.prepareStatement(
                        "INSERT INTO closedcash (money, host, datestart) VALUES (?, ?, NOW())")) {
                    st.setString(1, money);
                    st.setString(2, AppLocal.host_name);
                    st.executeUpdate();
                }
                activeCash = money;
            }
        }
        return activeCash;
    }

    public String getInventoryLocation() {
        return props.getProperty("inventory.location", "0");
    }
}

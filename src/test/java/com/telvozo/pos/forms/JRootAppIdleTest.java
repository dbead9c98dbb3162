/*
 * Checks the inactivity timeout in both modes against one app built with a one-second timeout. A
 * kiosk left idle in the middle of an order drops its pending ticket and returns to its Bienvenue
 * home. A till left idle logs its user out and returns to the Connexion login. Both tests share
 * the static app and the static AppLocal fields, so each test sets AppLocal.modeCaisse itself
 * before acting.
 */
package com.telvozo.pos.forms;

import static com.telvozo.TestSupport.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.telvozo.TestSupport;
import com.telvozo.pos.ticket.TicketInfo;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inactivity: with the unlock mode on and a one-second timeout.
 */
class JRootAppIdleTest {
    static JRootApp app;

    @BeforeAll
    static void start() throws Exception {
        Properties props = TestSupport.settings();
        props.setProperty("mode.caisse", "Borne");
        // Set to "1", so the 2500 ms sleeps below run well past the timeout before anything is
        // checked.
        props.setProperty("timeout.inactivity", "1");
        app = TestSupport.app(props);
    }

    @Test
    void kioskShowsItsHomeAndGoesBackToItWhenAnOrderIsLeftIdle() throws Exception {
        AppLocal.modeCaisse = "Borne";
        fx(() -> {
            app.showBorne();
            return null;
        });
        assertEquals("Bienvenue", JRootAppTest.texts(app).get(0));
        fx(() -> {
            app.showLogin();
            AppLocal.ticketBorne = new TicketInfo();
            return null;
        });
        // No activity reaches the window during this sleep, so the timeout must fire: the ticket
        // set above is expected to be null and the first label to be Bienvenue again.
        Thread.sleep(2500);
        assertNull(AppLocal.ticketBorne);
        assertEquals("Bienvenue", JRootAppTest.texts(app).get(0));
    }

    @Test
    void tillLogsAnIdleUserOut() throws Exception {
        AppLocal.modeCaisse = "Caisse";
        fx(() -> {
            app.showLogin();
            return null;
        });
        // the user's activity in the window, as AppTimerTask listens to it
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
                new MouseEvent(app, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(), 0, 1, 1, 0, false));
        // Running an empty task and waiting for it makes sure the mouse event posted above has
        // been dispatched before the login.
        EventQueue.invokeAndWait(() -> { });
        TestSupport.login(app, "Employe");
        assertEquals(List.of("Employe", "Glory"), JRootAppTest.texts(app));
        Thread.sleep(2500);
        assertNull(AppLocal.user);
        assertEquals("Connexion", JRootAppTest.texts(app).get(0));
    }
}

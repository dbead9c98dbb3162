package com.valvidex.fcc.service;

import com.telvozo.pos.util.LogToFile;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Receives the events of the Glory cash recycler: on each connection to the registered port it reads one XML document
 * (root BbxEventRequest) and hands its event to the current screen.
 */
public class EventHandleClass implements Runnable {

    /** The port FCCClient registers with the recycler. */
    static final int PORT = 55561;

    /**
     * Static and volatile: setpFrm, called from any thread, redirects the events of every
     * listener, and the listener thread sees the change.
     */
    private static volatile IUserInterface pFrm;
    private volatile ServerSocket server;
    private volatile boolean stopped;

    public EventHandleClass(IUserInterface iu) {
        setpFrm(iu);
    }

    /** Sends the next events to another screen. */
    public static void setpFrm(IUserInterface iu) {
        pFrm = iu;
    }

    @Override
    public void run() {
        try (ServerSocket ss = new ServerSocket()) {
            server = ss;
            // Set before bind so that a restarted listener can take the port again while the old
            // socket is still closing.
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(PORT));
            SAXBuilder parser = new SAXBuilder();
            // the device's events carry no DTD: refuse any, and with it every external entity
            parser.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // One XML document per connection; the socket closes once its children are dispatched.
            while (!stopped && !ss.isClosed()) {
                try (Socket s = ss.accept()) {
                    Element root = parser.build(s.getInputStream()).getRootElement();
                    for (Object child : root.getChildren()) {
                        dispatch((Element) child);
                    }
                } catch (IOException | JDOMException | RuntimeException ex) {
                    // A bad event is logged and the loop waits for the next connection. After
                    // stop, the exception raised by close is expected and is not logged.
                    if (!stopped) {
                        LogToFile.log("sever", "Evènement du monnayeur : " + ex.getMessage(), ex);
                    }
                }
            }
        } catch (IOException ex) {
            if (!stopped) {
                LogToFile.log("sever", "Ecoute des évènements du monnayeur : " + ex.getMessage(), ex);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatch(Element event) {
        // Read once, so a screen switch between the check and the calls cannot leave a null.
        IUserInterface ui = pFrm;
        if (ui == null) {
            return;
        }
        switch (event.getName()) {
            case "StatusChangeEvent":
                // A missing or non-numeric Status throws, and the rest of that document's events
                // are dropped.
                int code = Integer.parseInt(event.getChildTextTrim("Status"));
                ui.setGuidance(ui.getStatusString(code), code);
                break;
            case "InventoryResponse":
                ui.setEventInventory(event);
                break;
            case "ReplenishCountChangeEvent":
                ui.setReplenishCounting(event.getChildren("Denomination"));
                break;
            default:
                break;
        }
    }

    /** Stops listening. */
    public void stop() {
        // Set before closing, so the exception that close raises in accept goes unlogged.
        stopped = true;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ex) {
            LogToFile.log("sever", ex.getMessage(), ex);
        }
    }
}

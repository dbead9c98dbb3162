/*
 * Starts an RMI registry on the port, binds itself as "TestRMI", and only keeps and prints each
 * order it receives; stop() unexports both itself and the registry.
 */
package com.telvozo.stubs;

import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.pos.ticket.TicketInfo;

import java.rmi.NoSuchObjectException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the kitchen display screen: an RMI registry with an {@link AddOrderInterface} bound
 * under "TestRMI" that records each order it receives. Run: {@code KitchenDisplayStandIn [port]} (1099).
 */
public class KitchenDisplayStandIn implements AddOrderInterface {
    private final List<TicketInfo> orders = new CopyOnWriteArrayList<>();
    private Registry registry;

    public static KitchenDisplayStandIn start(int port) throws Exception {
        KitchenDisplayStandIn display = new KitchenDisplayStandIn();
        display.registry = LocateRegistry.createRegistry(port);
        display.registry.rebind("TestRMI", UnicastRemoteObject.exportObject(display, 0));
        return display;
    }

    @Override
    public void addOrderKitchen(TicketInfo ticket) {
        orders.add(ticket);
        System.out.println("order " + ticket.getId() + " (" + ticket.getType() + "): " + ticket.getLines().size() + " lines");
    }

    /** The orders received so far, oldest first. */
    public List<TicketInfo> orders() {
        return orders;
    }

    public void stop() throws NoSuchObjectException {
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1099;
        start(port);
        System.out.println("kitchen display on rmi://localhost:" + port + "/TestRMI");
    }
}

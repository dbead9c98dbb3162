package com.telvozo.controllers.displayKitchen;

import com.telvozo.pos.ticket.TicketInfo;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The kitchen display screen, reached over RMI under the name "TestRMI".
 */
public interface AddOrderInterface extends Remote {

    /** Shows the order on the screen. */
    void addOrderKitchen(TicketInfo ticket) throws RemoteException;
}

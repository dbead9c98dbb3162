package com.valvidex.fcc.service;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.pos.forms.StartPOS;

import fr.brivevio.glory.POSSimple.Collect;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.jdom.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * FCCClient against the Glory stand-in on 127.0.0.3: sessions, extraction and the events passed to the screen.
 */
class FCCClientDeviceTest {
    private Properties settings;
    private FCCClient fcc;

    @BeforeEach
    void connect() throws Exception {
        settings = StartPOS.load("procaisse.properties");
        FCCClient.setLogin(settings.getProperty("module.glory.login"));
        FCCClient.setPassword(settings.getProperty("module.glory.password"));
        fcc = new FCCClient("127.0.0.3");
        // Set on the static field, so code that reaches the client through INSTANCE uses this one.
        FCCClient.INSTANCE = fcc;
        // whatever session an earlier test left occupying the device, this one takes it over and frees it
        assertTrue(fcc.takeControl());
        fcc.releaseControl();
    }

    @Test
    void takesControlWithTheSettingsUserAndKeepsItWhenTheSameUserOccupiesAgain() throws Exception {
        FCCClient.setPassword("wrong");
        // With the wrong password, open is expected to return 15; with the right one it returns 0.
        // A first occupy gives 0 and a second gives 17, yet takeControl still succeeds. After
        // release, close gives 21.
        assertEquals(15, fcc.openRequest());
        FCCClient.setPassword(settings.getProperty("module.glory.password"));
        assertEquals(0, fcc.openRequest());
        assertEquals(0, fcc.occupyRequest());
        assertEquals(0, fcc.openRequest());
        assertEquals(17, fcc.occupyRequest());
        assertTrue(fcc.takeControl());
        fcc.releaseControl();
        assertEquals(21, fcc.closeRequest());
        assertEquals(0, fcc.openRequest());
        assertEquals(0, fcc.occupyRequest());
        assertEquals(0, fcc.releaseRequest());
        fcc.getStatus();
        String first = fcc.getLastId();
        Thread.sleep(5);
        fcc.getStatus();
        assertNotEquals(first, fcc.getLastId()); // two requests in the same second
    }

    @Test
    void aRegistrationThatCannotReachTheDeviceLeavesItFree() throws Exception {
        FCCClient unreachable;
        try (ServerSocket web = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.6"))) {
            unreachable = new FCCClient("127.0.0.6"); // its web port taken here, then closed
        }
        FCCClient.INSTANCE = unreachable;
        unreachable.registerEventHadler(null);
        assertFalse(unreachable.isRegistred());
        assertEquals(0, unreachable.openRequest());
        assertEquals(0, unreachable.occupyRequest());
        unreachable.releaseControl();
    }

    @Test
    void extractsTheNotesListedAndAnswersShortageWhenTheRecyclerLacksThem() throws Exception {
        int before = pieces(2000);
        // Worked case: if before is 5, taking 2 gives result 0 and leaves 3. Asking for 5 then
        // gives 10 and leaves the 3 untouched.
        assertEquals(0, extract(2000, 2));
        assertEquals(before - 2, pieces(2000));
        assertEquals(10, extract(2000, before));
        assertEquals(before - 2, pieces(2000));
    }

    @Test
    void aChangeInCentsTakesTheCashAndGivesBackTheRest() throws Exception {
        int before = pieces(50);
        assertTrue(fcc.takeControl());
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // A change of 0.29 is started with control held. After the pause, inserting one piece of
        // 50 must give result 0 and raise the count of 50 by one.
        fcc.startChangeAsync(0.29, answerTo(result));
        Thread.sleep(500); // the device waits for the cash
        BrueBoxServiceStub.insertCash(50, 1);
        assertEquals(0, result.get(5, SECONDS));
        fcc.releaseControl();
        assertEquals(before + 1, pieces(50));
    }

    @Test
    void passesTheStatusEventsOfTheDeviceToTheScreen() throws Exception {
        BlockingQueue<String> guidance = new LinkedBlockingQueue<>();
        IUserInterface screen = new IUserInterface() {
            @Override
            public void setGuidance(String msg, int status) {
                guidance.add(status + " " + msg);
            }

            @Override
            public String getStatusString(int statusCode) {
                return FCCConst.STATUS_STRING[statusCode];
            }

            @Override public void setDeposit(String amount) { }
            @Override public void setStatus(int devid, String msg) { }
            @Override public void showRecoveryScreen(String errCode, String text) { }
            @Override public void setWarningLabel(int proc, String devid, String fv) { }
            @Override public void startRepFC() { }
            @Override public boolean getRepFCState() { return false; }
            @Override public void setEventInventory(Element node) { }
            @Override public void setReplenishCounting(List<Element> denomination) { }
        };
        fcc.registerEventHadler(screen);
        TestSupport.await(fcc::isRegistred, 5000);
        Thread.sleep(500); // the listener thread binds its port
        try {
            // Registering a second time must not leave a session occupying the device: open and
            // occupy both return 0 right after.
            fcc.registerEventHadler(screen);
            assertEquals(0, fcc.openRequest());
            assertEquals(0, fcc.occupyRequest()); // registering left no session occupying the device
            fcc.releaseControl();
            assertTrue(fcc.takeControl());
            fcc.beginDeposit();
            // Beginning a deposit and cancelling it must produce guidance statuses 3, then 11,
            // then 1, in that order, each within 5 s.
            assertEquals("3 En attente de dépôt", guidance.poll(5, SECONDS));
            assertEquals(0, fcc.cancelCashIn().getResult().intValue());
            assertEquals("11 Annulation du dépôt", guidance.poll(5, SECONDS));
            assertEquals("1 " + FCCConst.STATUS_STRING[1], guidance.poll(5, SECONDS));
        } finally {
            // In finally, so the listener stops even when an assertion fails.
            fcc.stopLestening();
        }
    }

    private int extract(int fv, int pieces) throws Exception {
        Collect collect = new Collect();
        collect.setFv(String.valueOf(fv));
        collect.setPiece(pieces);
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // The amount is fv × pieces / 100.0, so 2000 and 2 ask for 40.0.
        fcc.extractMoney(fv * pieces / 100.0, List.of(collect), answerTo(result));
        return result.get(5, SECONDS);
    }

    /** A handler that completes {@code result} with the device's answer to a change. */
    private static BrueBoxServiceCallbackHandler answerTo(CompletableFuture<Integer> result) {
        return new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveResultchangeOperation(BrueBoxServiceStub.ChangeResponse res) {
                // Completes with the response's result code. An error completes the future
                // exceptionally instead, so the caller's get throws ExecutionException.
                result.complete(res.getChangeResponse().getResult().intValue());
            }

            @Override
            public void receiveErrorchangeOperation(Exception e) {
                result.completeExceptionally(e);
            }
        };
    }

    private int pieces(int fv) throws Exception {
        CompletableFuture<Integer> pieces = new CompletableFuture<>();
        fcc.updateInventory(new BrueBoxServiceCallbackHandler() {
            @Override
            public void receiveResultinventoryOperation(BrueBoxServiceStub.InventoryResponse res) {
                for (BrueBoxServiceStub.CashType cash : res.getInventoryResponse().getCash()) {
                    for (BrueBoxServiceStub.DenominationType d : cash.getDenomination()) {
                        // Only the count for cash type 4 at that face value is taken. If none
                        // matches, the future never completes, and get throws TimeoutException
                        // after 5 s.
                        if (cash.getType().intValue() == 4 && d.getFv().intValue() == fv) {
                            pieces.complete(d.getPiece().intValue());
                        }
                    }
                }
            }
        });
        return pieces.get(5, SECONDS);
    }
}

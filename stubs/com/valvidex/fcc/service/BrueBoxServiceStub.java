// Stand-in for the Glory cash recycler: plays both the "BrueBox" web-service client generated from the device's WSDL and the device itself, in this process.
package com.valvidex.fcc.service;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.axis2.client.ServiceClient;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * One device per host of the URL: cash and amounts in whole cents (coins 1..200 devid 2, notes 500..2000 devid 1) in recyclers and cassettes,
 * sessions and the current operation. Cash enters through insertCash or "FV PIECES" lines on standard input; each event goes as
 * one XML document per connection to the registered addresses. Results: 0 done, 1 cancelled, 10 shortage, 11 not now,
 * 15 bad user or password, 17 occupied again by the same user, 21 unknown session.
 */
public class BrueBoxServiceStub {
    private static final int[] FV = {1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000};
    private static final int IDLE = 0, CASHIN = 1, CHANGE = 2, REPLENISH = 3, CASSETTE = 4;
    /**
     * Devices are kept per host for the whole process, so every stub built on a URL with the same
     * host shares one simulated device, with its sessions, occupant, cash and listeners; a
     * generated Axis2 stub holds no device state and sends each call to its endpoint.
     */
    private static final Map<String, Device> DEVICES = new LinkedHashMap<>();
    private static boolean entranceRead;

    private final Device dev;
    /**
     * A default ServiceClient that is never given the endpoint and never sends anything, unlike
     * the client a generated stub builds and makes its calls through; of its options, only the
     * timeout is read, and only by startchangeOperation.
     */
    private final ServiceClient client = new ServiceClient();

    public BrueBoxServiceStub(String endpointUrl) throws IOException {
        // Only the host of the URL is used, so scheme, port and path are ignored, whereas a
        // generated stub sends every call to the full endpoint address.
        String host = URI.create(endpointUrl).getHost();
        synchronized (DEVICES) {
            Device d = DEVICES.get(host);
            if (d == null) {
                d = new Device(host);
                DEVICES.put(host, d);
            }
            dev = d;
            // the person at the device types on the console; a program without one takes no such input
            if (!entranceRead && System.console() != null) {
                entranceRead = true;
                daemon(BrueBoxServiceStub::readEntrance, "glory-entrance").start();
            }
        }
    }

    /** The person at the device puts {@code pieces} pieces of {@code fv} cents into the entrance of the device waiting for cash. */
    public static void insertCash(int fv, int pieces) {
        // A generated client has no such method: it stands for cash put in by hand. The cash goes
        // to the first device, in creation order, whose mode waits for cash, so when several
        // devices wait only one of them receives it.
        List<Device> all;
        synchronized (DEVICES) {
            all = new ArrayList<>(DEVICES.values());
        }
        int i = Arrays.binarySearch(FV, fv);
        for (Device d : all) {
            synchronized (d) {
                if (d.mode == CASHIN || d.mode == CHANGE || d.mode == REPLENISH) {
                    if (i < 0 || pieces <= 0) {
                        System.out.println("Glory stand-in: rejected " + pieces + " x " + fv);
                    } else {
                        d.insert(i, pieces);
                    }
                    return;
                }
            }
        }
        System.out.println("Glory stand-in: no operation waits for cash, returned " + pieces + " x " + fv);
    }

    private static void readEntrance() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] p = line.trim().split("\\s+");
                try {
                    insertCash(Integer.parseInt(p[0]), Integer.parseInt(p[1]));
                } catch (RuntimeException e) {
                    System.out.println("Glory stand-in: type FV PIECES, e.g. \"500 2\" for two 5 EUR notes");
                }
            }
        } catch (IOException e) {
            System.err.println("Glory stand-in: standard input closed: " + e.getMessage());
        }
    }

    public ServiceClient _getServiceClient() {
        return client;
    }

    // ---- operations ----

    public StatusResponse getStatus(StatusRequest q) {
        synchronized (dev) {
            // Answered from the shared device state under its lock, with no request sent, so none
            // of the network failures of a SOAP call can happen here. The same holds for every
            // operation except a change that waits for cash.
            StatusResponseType t = r(new StatusResponseType(), 0);
            t.status = new StatusType(dev.status);
            return w(new StatusResponse(), t);
        }
    }

    public void startgetStatus(StatusRequest q, BrueBoxServiceCallbackHandler h) throws RemoteException {
        async(() -> getStatus(q), h::receiveResultgetStatus, h::receiveErrorgetStatus);
    }

    public void startinventoryOperation(InventoryRequest q, BrueBoxServiceCallbackHandler h) {
        async(() -> w(new InventoryResponse(), dev.inventory(q.v.id, q.v.seqNo)), h::receiveResultinventoryOperation, h::receiveErrorinventoryOperation);
    }

    public void startregisterEventOperation(RegisterEventRequest q, BrueBoxServiceCallbackHandler h) {
        async(() -> w(new RegisterEventResponse(), r(new RegisterEventResponseType(), dev.register(q.v, true))),
                h::receiveResultregisterEventOperation, h::receiveErrorregisterEventOperation);
    }

    public void unRegisterEventOperation(UnRegisterEventRequest q) {
        dev.register(q.v, false);
    }

    public StartCashinResponse startCashinOperation(StartCashinRequest q) {
        dev.startCashin(q.v.sessionID);
        return w(new StartCashinResponse(), new StartCashinResponseType());
    }

    public void startstartCashinOperation(StartCashinRequest q, BrueBoxServiceCallbackHandler h) throws RemoteException {
        async(() -> startCashinOperation(q), h::receiveResultstartCashinOperation, h::receiveErrorstartCashinOperation);
    }

    public EndCashinResponse endCashinOperation(EndCashinRequest q) {
        dev.endCashin();
        return w(new EndCashinResponse(), new EndCashinResponseType());
    }

    public void startchangeOperation(ChangeRequest q, BrueBoxServiceCallbackHandler h) {
        // The change waits for cash for at most this many milliseconds. The value is read once,
        // when the request starts, so it must be set on the client from _getServiceClient() before
        // the call.
        long timeout = client.getOptions().getTimeOutInMilliSeconds();
        async(() -> w(new ChangeResponse(), r(new ChangeResponseType(),
                dev.change(q.v.sessionID, Long.parseLong(q.v.amount), pieces(q.v.cash), timeout))),
                h::receiveResultchangeOperation, h::receiveErrorchangeOperation);
    }

    public ChangeCancelResponse changeCancelOperation(ChangeCancelRequest q) {
        return w(new ChangeCancelResponse(), r(new ChangeCancelResponseType(), dev.cancel(q.v.sessionID, true, new String[1])));
    }

    public CashinCancelResponse cashinCancelOperation(CashinCancelRequest q) {
        String[] manual = {"0"};
        CashinCancelResponseType t = r(new CashinCancelResponseType(), dev.cancel(q.v.sessionID, false, manual));
        t.manualDeposit = manual[0];
        return w(new CashinCancelResponse(), t);
    }

    public void startcashinCancelOperation(CashinCancelRequest q, BrueBoxServiceCallbackHandler h) {
        async(() -> cashinCancelOperation(q), h::receiveResultcashinCancelOperation, h::receiveErrorcashinCancelOperation);
    }

    public void startcollectOperation(CollectRequest q, BrueBoxServiceCallbackHandler h) {
        async(() -> w(new CollectResponse(), r(new CollectResponseType(), dev.collect(q.v))), h::receiveResultcollectOperation, h::receiveErrorcollectOperation);
    }

    public ResetResponse resetOperation(ResetRequest q) {
        ResetResponseType t = new ResetResponseType();
        t.status = new StatusType(dev.reset());
        return w(new ResetResponse(), t);
    }

    public void startresetOperation(ResetRequest q, BrueBoxServiceCallbackHandler h) {
        async(() -> resetOperation(q), h::receiveResultresetOperation, h::receiveErrorresetOperation);
    }

    public PowerControlResponse powerControlOperation(PowerControlRequest q) {
        return w(new PowerControlResponse(), r(new PowerControlResponseType(), dev.restart(q.v.sessionID)));
    }

    public UnLockUnitResponse unLockUnitOperation(UnLockUnitRequest q) {
        return w(new UnLockUnitResponse(), r(new UnLockUnitResponseType(), dev.lock(q.v.sessionID, q.v.option, false)));
    }

    public void startunLockUnitOperation(UnLockUnitRequest q, BrueBoxServiceCallbackHandler h) throws RemoteException {
        async(() -> unLockUnitOperation(q), h::receiveResultunLockUnitOperation, h::receiveErrorunLockUnitOperation);
    }

    public LockUnitResponse lockUnitOperation(LockUnitRequest q) {
        return w(new LockUnitResponse(), r(new LockUnitResponseType(), dev.lock(q.v.sessionID, q.v.option, true)));
    }

    public void startlockUnitOperation(LockUnitRequest q, BrueBoxServiceCallbackHandler h) throws RemoteException {
        async(() -> lockUnitOperation(q), h::receiveResultlockUnitOperation, h::receiveErrorlockUnitOperation);
    }

    public OpenExitCoverResponse openExitCoverOperation(OpenExitCoverRequest q) {
        return w(new OpenExitCoverResponse(), r(new OpenExitCoverResponseType(), dev.idleCheck(q.v.sessionID)));
    }

    public CloseExitCoverResponse closeExitCoverOperation(CloseExitCoverRequest q) {
        return w(new CloseExitCoverResponse(), r(new CloseExitCoverResponseType(), dev.idleCheck(q.v.sessionID)));
    }

    public ReturnCashResponse returnCashOperation(ReturnCashRequest q) {
        return w(new ReturnCashResponse(), r(new ReturnCashResponseType(), dev.returnCash(q.v.sessionID)));
    }

    public RefreshSalesTotalResponse refreshSalesTotalOperation(RefreshSalesTotalRequest q) {
        dev.salesTotal(q.v.sessionID, q.v.amount);
        return w(new RefreshSalesTotalResponse(), new RefreshSalesTotalResponseType());
    }

    public StartReplenishmentFromEntranceResponse startReplenishmentFromEntranceOperation(StartReplenishmentFromEntranceRequest q) {
        return w(new StartReplenishmentFromEntranceResponse(), r(new StartReplenishmentFromEntranceResponseType(), dev.startReplenish(q.v.sessionID, REPLENISH)));
    }

    public EndReplenishmentFromEntranceResponse endReplenishmentFromEntranceOperation(EndReplenishmentFromEntranceRequest q) {
        CashType[] counted = new CashType[1];
        EndReplenishmentFromEntranceResponseType t = r(new EndReplenishmentFromEntranceResponseType(), dev.endReplenish(q.v.sessionID, counted));
        t.cash = counted[0];
        return w(new EndReplenishmentFromEntranceResponse(), t);
    }

    public ReplenishmentFromEntranceCancelResponse replenishmentFromEntranceCancelOperation(ReplenishmentFromEntranceCancelRequest q) {
        return w(new ReplenishmentFromEntranceCancelResponse(), r(new ReplenishmentFromEntranceCancelResponseType(), dev.cancelReplenish(q.v.sessionID)));
    }

    public StartReplenishmentFromCassetteResponse startReplenishmentFromCassetteOperation(StartReplenishmentFromCassetteRequest q) {
        dev.startReplenish(q.v.sessionID, CASSETTE);
        return w(new StartReplenishmentFromCassetteResponse(), new StartReplenishmentFromCassetteResponseType());
    }

    public EndReplenishmentFromCassetteResponse endReplenishmentFromCassetteOperation(EndReplenishmentFromCassetteRequest q) {
        dev.endCassette(q.v.sessionID);
        return w(new EndReplenishmentFromCassetteResponse(), new EndReplenishmentFromCassetteResponseType());
    }

    public void startupdateManualDepositTotalOperation(UpdateManualDepositTotalRequest q, BrueBoxServiceCallbackHandler h) throws RemoteException {
        async(() -> w(new UpdateManualDepositTotalResponse(), r(new UpdateManualDepositTotalResponseType(),
                dev.manualDeposit(q.v.sessionID, Math.round(Double.parseDouble(q.v.amount))))),
                h::receiveResultupdateManualDepositTotalOperation, h::receiveErrorupdateManualDepositTotalOperation);
    }

    public OpenResponse openOperation(OpenRequest q) {
        OpenResponseType t = new OpenResponseType();
        synchronized (dev) {
            boolean known = dev.user.equals(q.v.user) && dev.pwd.equals(q.v.userPwd);
            if (known) {
                t.sessionID = dev.host + "-" + ++dev.lastSession;
                dev.sessions.put(t.sessionID, q.v.user);
            }
            return w(new OpenResponse(), r(t, known ? 0 : 15));
        }
    }

    public OccupyResponse occupyOperation(OccupyRequest q) {
        synchronized (dev) {
            int code = dev.session(q.v.sessionID);
            if (code == 0) {
                code = dev.occupant == null ? 0 : 17;
                dev.occupant = q.v.sessionID;
            }
            return w(new OccupyResponse(), r(new OccupyResponseType(), code));
        }
    }

    public ReleaseResponse releaseOperation(ReleaseRequest q) {
        synchronized (dev) {
            int code = dev.session(q.v.sessionID);
            if (code == 0 && q.v.sessionID.equals(dev.occupant)) {
                dev.occupant = null;
            }
            return w(new ReleaseResponse(), r(new ReleaseResponseType(), code));
        }
    }

    public CloseResponse closeOperation(CloseRequest q) {
        synchronized (dev) {
            int code = dev.session(q.v.sessionID);
            if (code == 0) {
                dev.sessions.remove(q.v.sessionID);
                if (q.v.sessionID.equals(dev.occupant)) {
                    dev.occupant = null;
                }
            }
            return w(new CloseResponse(), r(new CloseResponseType(), code));
        }
    }

    // ---- the device ----

    private static final class Device {
        final String host, user, pwd;
        final int[] rec = new int[11], cst = new int[11], esc = new int[11];
        final Map<String, String> sessions = new HashMap<>();
        final Set<String> listeners = new LinkedHashSet<>();
        final boolean[] unlocked = new boolean[3];
        final ExecutorService events = Executors.newSingleThreadExecutor(r -> daemon(r, "glory-events"));
        String occupant, salesTotal = "0";
        int mode = IDLE, status = 1, lastSession, eventNo;
        long due, manual;
        int[] pending;

        Device(String host) throws IOException {
            this.host = host;
            Properties p = new Properties();
            // The path is resolved against the working directory, so the constructor throws
            // IOException when the program runs from elsewhere; a generated stub reads no such
            // file.
            try (Reader in = new InputStreamReader(new FileInputStream("stubs/glory-device.properties"), StandardCharsets.UTF_8)) {
                p.load(in);
            }
            user = p.getProperty("user");
            pwd = p.getProperty("password");
            for (int i = 0; i < FV.length; i++) {
                rec[i] = Integer.parseInt(p.getProperty("recycler." + FV[i], "0"));
                cst[i] = Integer.parseInt(p.getProperty("cassette." + FV[i], "0"));
            }
            // Binds host:80 only so that connections to the device's address succeed. Each
            // connection is closed at once, and no request is read or answered. If the bind fails,
            // the device still works and only a message is printed.
            try {
                ServerSocket web = new ServerSocket();
                web.setReuseAddress(true);
                web.bind(new InetSocketAddress(host, 80));
                daemon(() -> {
                    while (true) {
                        try {
                            web.accept().close();
                        } catch (IOException e) {
                            return;
                        }
                    }
                }, "glory-web").start();
            } catch (IOException e) {
                System.err.println("Glory stand-in: cannot listen on " + host + ":80: " + e.getMessage());
            }
        }

        int session(String sid) {
            return sid != null && sessions.containsKey(sid) ? 0 : 21;
        }

        synchronized int idleCheck(String sid) {
            return session(sid) != 0 ? 21 : mode != IDLE ? 11 : 0;
        }

        synchronized int register(Ev e, boolean on) {
            if (session(e.sessionID) != 0) {
                return 21;
            }
            String to = e.url + ":" + e.port.intValue();
            if (on) {
                listeners.add(to);
            } else {
                listeners.remove(to);
            }
            return 0;
        }

        synchronized void insert(int i, int pieces) {
            esc[i] += pieces;
            System.out.println("Glory stand-in: counted " + pieces + " x " + FV[i] + ", in the entrance: " + text(esc));
            if (mode == REPLENISH) {
                status(17);
                Element counting = new Element("ReplenishCountChangeEvent");
                for (int k = 0; k < FV.length; k++) {
                    if (esc[k] > 0) {
                        counting.addContent(xml(den(k, esc[k], st(rec[k] + esc[k], max(k)))));
                    }
                }
                send(counting);
                status(16);
            } else {
                settle();
            }
        }

        synchronized void startCashin(String sid) {
            if (idleCheck(sid) == 0) {
                mode = CASHIN;
                status(3);
            }
        }

        synchronized void endCashin() {
            if (mode == CASHIN) {
                store(esc);
                idle(0);
                inventoryEvent();
            }
        }

        synchronized int change(String sid, long amount, int[] want, long timeout) throws RemoteException {
            int code = idleCheck(sid);
            if (code != 0) {
                return code;
            }
            if (want != null || amount < 0) {
                int[] out = want != null ? want : pay(-amount, rec);
                for (int i = 0; out != null && i < FV.length; i++) {
                    out[i] = Math.max(0, out[i]);
                    if (out[i] > rec[i]) {
                        out = null;
                    }
                }
                if (out == null) {
                    return 10;
                }
                status(5);
                for (int i = 0; i < FV.length; i++) {
                    rec[i] -= out[i];
                }
                System.out.println("Glory stand-in: paid out " + text(out));
                status(1);
                inventoryEvent();
                return 0;
            }
            int[] box = {-1};
            pending = box;
            mode = CHANGE;
            due = amount;
            status(3);
            settle();
            long end = System.currentTimeMillis() + timeout;
            try {
                while (box[0] < 0) {
                    long wait = end - System.currentTimeMillis();
                    if (wait <= 0) {
                        // Mimics a read timeout with a plain RemoteException, where an Axis2 call
                        // that times out raises AxisFault, a RemoteException subclass. After this
                        // throws, the device stays in change mode with the request still pending.
                        throw new RemoteException("Read timed out");
                    }
                    wait(wait);
                }
            } catch (InterruptedException e) {
                throw new RemoteException("Interrupted", e);
            }
            return box[0];
        }

        /** Ends a sale once the cash in the entrance (and the manual deposit) covers the amount due: keeps it and gives the change. */
        void settle() {
            long paid = total(esc) + manual;
            if (mode != CHANGE || paid < due) {
                return;
            }
            int[] pool = new int[FV.length];
            for (int i = 0; i < FV.length; i++) {
                pool[i] = rec[i] + esc[i];
            }
            int[] out = pay(paid - due, pool);
            if (out == null) {
                giveBack(esc);
                idle(10);
                return;
            }
            status(5);
            for (int i = 0; i < FV.length; i++) {
                rec[i] = pool[i] - out[i];
            }
            store(new int[FV.length]);
            System.out.println("Glory stand-in: change " + text(out));
            idle(0);
            inventoryEvent();
        }

        synchronized int cancel(String sid, boolean changeOnly, String[] manualDeposit) {
            if (session(sid) != 0) {
                return 21;
            }
            if (mode != CHANGE && (changeOnly || mode != CASHIN)) {
                return 11;
            }
            manualDeposit[0] = String.valueOf(manual);
            status(11);
            giveBack(esc);
            idle(1);
            return 0;
        }

        synchronized int manualDeposit(String sid, long amount) {
            if (session(sid) != 0) {
                return 21;
            }
            if (mode != CHANGE && mode != CASHIN) {
                return 11;
            }
            manual = amount;
            settle();
            return 0;
        }

        synchronized void salesTotal(String sid, String amount) {
            if (session(sid) == 0) {
                salesTotal = amount;
                System.out.println("Glory stand-in: sales total " + salesTotal);
            }
        }

        synchronized int startReplenish(String sid, int kind) {
            int code = idleCheck(sid);
            if (code == 0) {
                mode = kind;
                status(16);
            }
            return code;
        }

        synchronized int endReplenish(String sid, CashType[] counted) {
            counted[0] = cash(1, new int[FV.length], false);
            if (session(sid) != 0) {
                return 21;
            }
            if (mode != REPLENISH) {
                return 11;
            }
            counted[0] = cash(1, esc, false);
            store(esc);
            idle(0);
            inventoryEvent();
            return 0;
        }

        synchronized int cancelReplenish(String sid) {
            if (session(sid) != 0) {
                return 21;
            }
            if (mode != REPLENISH) {
                return 11;
            }
            giveBack(esc);
            idle(0);
            return 0;
        }

        synchronized void endCassette(String sid) {
            if (session(sid) == 0 && mode == CASSETTE) {
                for (int i = 0; i < FV.length; i++) {
                    int n = Math.max(0, Math.min(cst[i], max(i) - rec[i]));
                    cst[i] -= n;
                    rec[i] += n;
                }
                idle(0);
                inventoryEvent();
            }
        }

        /** Moves cash from the recyclers to the cassettes: all of it, the pieces listed, or (partial) all but the pieces listed. */
        synchronized int collect(CollectRequestType q) {
            int code = idleCheck(q.sessionID);
            if (code != 0) {
                return code;
            }
            int[] list = pieces(q.cash);
            boolean leave = q.partial != null && BigInteger.ONE.equals(q.partial.type);
            int[] out = new int[FV.length];
            for (int i = 0; i < FV.length; i++) {
                out[i] = list == null ? rec[i] : leave ? (list[i] < 0 ? 0 : Math.max(0, rec[i] - list[i])) : Math.min(rec[i], Math.max(0, list[i]));
                if (out[i] > 0 && unlocked[devid(i)]) {
                    return 11;
                }
            }
            status(12);
            for (int i = 0; i < FV.length; i++) {
                rec[i] -= out[i];
                cst[i] += out[i];
            }
            status(1);
            inventoryEvent();
            return 0;
        }

        /** Unlocks a unit (1 notes, 2 coins) so that its cassette can be taken out; locking it back counts the cassette emptied. */
        synchronized int lock(String sid, Opt unit, boolean lock) {
            int code = idleCheck(sid);
            int u = unit == null || unit.type == null ? 0 : unit.type.intValue();
            if (code != 0 || u < 1 || u > 2) {
                return code != 0 ? code : 11;
            }
            if (lock && unlocked[u]) {
                for (int i = 0; i < FV.length; i++) {
                    if (devid(i) == u) {
                        cst[i] = 0;
                    }
                }
                inventoryEvent();
            }
            unlocked[u] = !lock;
            return 0;
        }

        synchronized int returnCash(String sid) {
            int code = idleCheck(sid);
            if (code == 0) {
                System.out.println("Glory stand-in: reject box emptied");
            }
            return code;
        }

        synchronized int reset() {
            status(8);
            giveBack(esc);
            idle(1);
            return status;
        }

        synchronized int restart(String sid) {
            if (session(sid) != 0) {
                return 21;
            }
            giveBack(esc);
            idle(1);
            sessions.clear();
            occupant = null;
            status(0);
            daemon(() -> {
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (this) {
                    if (status == 0) {
                        status(1);
                    }
                }
            }, "glory-boot").start();
            return 0;
        }

        synchronized InventoryResponseType inventory(String id, String seqNo) {
            InventoryResponseType t = r(new InventoryResponseType(), 0);
            t.id = id;
            t.seqNo = seqNo;
            t.user = user;
            t.cash = new CashType[]{cash(4, rec, true)};
            t.cashUnits = new CashUnitsType[]{units(1), units(2)};
            return t;
        }

        CashUnitsType units(int devid) {
            List<CashUnitType> units = new ArrayList<>();
            List<DenominationType> box = new ArrayList<>();
            int inBox = 0, boxMax = devid == 1 ? 500 : 1000;
            for (int i = 0; i < FV.length; i++) {
                if (devid(i) == devid) {
                    units.add(unit(4041 + i + (devid == 1 ? 2 : 0), max(i), rec[i], new DenominationType[]{den(i, rec[i], st(rec[i], max(i)))}));
                    inBox += cst[i];
                }
            }
            for (int i = 0; i < FV.length; i++) {
                if (devid(i) == devid && cst[i] > 0) {
                    box.add(den(i, cst[i], st(inBox, boxMax)));
                }
            }
            units.add(unit(devid == 1 ? 4056 : 4084, boxMax, inBox, box.toArray(new DenominationType[0])));
            CashUnitsType t = new CashUnitsType();
            t.devid = bi(devid);
            t.cashUnit = units.toArray(new CashUnitType[0]);
            return t;
        }

        void store(int[] cash) {
            for (int i = 0; i < FV.length; i++) {
                rec[i] += cash[i];
                if (rec[i] > max(i)) {
                    cst[i] += rec[i] - max(i);
                    rec[i] = max(i);
                }
            }
        }

        void giveBack(int[] cash) {
            if (total(cash) > 0) {
                System.out.println("Glory stand-in: returned " + text(cash));
            }
            Arrays.fill(cash, 0);
        }

        void idle(int result) {
            if (pending != null) {
                pending[0] = result;
                pending = null;
            }
            Arrays.fill(esc, 0);
            manual = 0;
            mode = IDLE;
            status(1);
            notifyAll();
        }

        void status(int code) {
            if (status != code) {
                status = code;
                send(new Element("StatusChangeEvent").addContent(new Element("Status").setText(String.valueOf(code))));
            }
        }

        void inventoryEvent() {
            send(xml(inventory("BBX" + host, String.valueOf(++eventNo))));
        }

        void send(Element event) {
            String doc = new XMLOutputter().outputString(new Document(new Element("BbxEventRequest").addContent(event)));
            for (String to : listeners) {
                events.execute(() -> post(to, doc));
            }
        }
    }

    // ---- helpers ----

    private static void post(String to, String doc) {
        int k = to.lastIndexOf(':');
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(to.substring(0, k), Integer.parseInt(to.substring(k + 1))), 2000);
            s.getOutputStream().write(doc.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("Glory stand-in: event not delivered to " + to + ": " + e.getMessage());
        }
    }

    /**
     * Each start method runs its blocking counterpart on a new daemon thread and passes the
     * handler either the result or the exception thrown. A generated stub instead sends the
     * request without blocking, and Axis2 calls the handler when the reply arrives.
     */
    private static <T> void async(Callable<T> op, Consumer<T> result, Consumer<Exception> error) {
        daemon(() -> {
            T answer;
            try {
                answer = op.call();
            } catch (Exception e) {
                error.accept(e);
                return;
            }
            result.accept(answer);
        }, "glory-answer").start();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The fewest pieces of {@code stock} that make {@code amount}, or null. */
    private static int[] pay(long amount, int[] stock) {
        int[] out = new int[FV.length];
        return fill(amount, FV.length - 1, stock, out, new java.util.HashSet<>()) ? out : null;
    }

    private static boolean fill(long rest, int i, int[] stock, int[] out, Set<Long> tried) {
        if (rest == 0) {
            return true;
        }
        if (i < 0 || !tried.add(rest * FV.length + i)) {
            return false;
        }
        for (int n = (int) Math.min(stock[i], rest / FV[i]); n >= 0; n--) {
            out[i] = n;
            if (fill(rest - (long) n * FV[i], i - 1, stock, out, tried)) {
                return true;
            }
        }
        out[i] = 0;
        return false;
    }

    /** Pieces per denomination of a request's cash, -1 where the cash does not name it; null without denominations. */
    private static int[] pieces(CashType cash) {
        if (cash == null || cash.denomination == null) {
            return null;
        }
        int[] p = new int[FV.length];
        Arrays.fill(p, -1);
        for (DenominationType d : cash.denomination) {
            int i = Arrays.binarySearch(FV, d.fv.intValue());
            if (i >= 0) {
                p[i] = Math.max(p[i], 0) + d.piece.intValue();
            }
        }
        return p;
    }

    private static long total(int[] cash) {
        long t = 0;
        for (int i = 0; i < FV.length; i++) {
            t += (long) cash[i] * FV[i];
        }
        return t;
    }

    private static String text(int[] cash) {
        StringBuilder s = new StringBuilder();
        for (int i = FV.length - 1; i >= 0; i--) {
            if (cash[i] > 0) {
                s.append(cash[i]).append(" x ").append(FV[i]).append(' ');
            }
        }
        return s.append("(").append(total(cash) / 100.0).append(" EUR)").toString();
    }

    private static int devid(int i) {
        return FV[i] >= 500 ? 1 : 2;
    }

    private static int max(int i) {
        return FV[i] >= 500 ? 100 : 200;
    }

    /** 0 empty, 1 near empty, 2 exists, 3 near full, 4 full. */
    private static int st(int pieces, int max) {
        return pieces <= 0 ? 0 : pieces <= max / 10 ? 1 : pieces >= max ? 4 : pieces >= max * 9 / 10 ? 3 : 2;
    }

    private static BigInteger bi(long v) {
        return BigInteger.valueOf(v);
    }

    private static <W extends Wrap<T>, T> W w(W wrap, T v) {
        wrap.v = v;
        return wrap;
    }

    private static <T extends R> T r(T t, int code) {
        t.result = bi(code);
        return t;
    }

    private static DenominationType den(int i, int pieces, int status) {
        DenominationType d = new DenominationType();
        d.cc = "EUR";
        d.fv = bi(FV[i]);
        d.rev = BigInteger.ZERO;
        d.devid = bi(devid(i));
        d.piece = bi(pieces);
        d.status = bi(status);
        return d;
    }

    private static CashType cash(int type, int[] pieces, boolean all) {
        List<DenominationType> l = new ArrayList<>();
        for (int i = 0; i < FV.length; i++) {
            if (all || pieces[i] > 0) {
                l.add(den(i, pieces[i], st(pieces[i], max(i))));
            }
        }
        CashType c = new CashType();
        c.type = bi(type);
        c.denomination = l.toArray(new DenominationType[0]);
        return c;
    }

    private static CashUnitType unit(int no, int max, int pieces, DenominationType[] d) {
        CashUnitType u = new CashUnitType();
        u.unitno = bi(no);
        u.max = bi(max);
        u.nf = bi(max * 9 / 10);
        u.ne = bi(max / 10);
        u.st = bi(st(pieces, max));
        u.denomination = d;
        return u;
    }

    private static Element xml(DenominationType d) {
        return new Element("Denomination").setAttribute("cc", d.cc).setAttribute("fv", d.fv.toString()).setAttribute("rev", d.rev.toString())
                .setAttribute("devid", d.devid.toString()).addContent(new Element("Piece").setText(d.piece.toString()))
                .addContent(new Element("Status").setText(d.status.toString()));
    }

    /** The inventory event, shaped as GloryController.setEventInventory reads it. */
    private static Element xml(InventoryResponseType t) {
        Element e = new Element("InventoryResponse").addContent(new Element("Id").setText(t.id))
                .addContent(new Element("SeqNo").setText(t.seqNo)).addContent(new Element("User").setText(t.user));
        for (CashType c : t.cash) {
            Element ce = new Element("Cash").setAttribute("type", c.type.toString());
            for (DenominationType d : c.denomination) {
                ce.addContent(xml(d));
            }
            e.addContent(ce);
        }
        for (CashUnitsType us : t.cashUnits) {
            Element ue = new Element("CashUnits").setAttribute("devid", us.devid.toString());
            for (CashUnitType u : us.cashUnit) {
                Element x = new Element("CashUnit").setAttribute("unitno", u.unitno.toString()).setAttribute("st", u.st.toString())
                        .setAttribute("nf", u.nf.toString()).setAttribute("ne", u.ne.toString()).setAttribute("max", u.max.toString());
                for (DenominationType d : u.denomination) {
                    x.addContent(xml(d));
                }
                ue.addContent(x);
            }
            e.addContent(ue);
        }
        return e;
    }

    // ---- the WSDL's message types ----

    static class Opt { BigInteger type; public void setType(BigInteger v) { type = v; } }
    public static class StatusOptionType extends Opt { }
    public static class RequireVerificationType extends Opt { }
    public static class InventoryOptionType extends Opt { }
    public static class CollectOptionType extends Opt { }
    public static class CollectPartialType extends Opt { }
    public static class PowerControlOptionType extends Opt { }
    public static class UnLockUnitOptionType extends Opt { }
    public static class LockUnitOptionType extends Opt { }
    public static class ReturnCashOptionType extends Opt { }

    static class Q0 { String id, seqNo; public void setId(String v) { id = v; } public void setSeqNo(String v) { seqNo = v; } }
    static class Q extends Q0 { String sessionID; public void setSessionID(String v) { sessionID = v; } }
    static class Ev extends Q { String url; BigInteger port; public void setUrl(String v) { url = v; } public void setPort(BigInteger v) { port = v; } }
    public static class StatusRequestType extends Q {
        StatusOptionType option; RequireVerificationType requireVerification;
        public void setOption(StatusOptionType v) { option = v; } public StatusOptionType getOption() { return option; }
        public void setRequireVerification(RequireVerificationType v) { requireVerification = v; } public RequireVerificationType getRequireVerification() { return requireVerification; }
    }
    public static class InventoryRequestType extends Q {
        InventoryOptionType option; public void setOption(InventoryOptionType v) { option = v; } public InventoryOptionType getOption() { return option; }
    }
    public static class RegisterEventRequestType extends Ev { }
    public static class UnRegisterEventRequestType extends Ev { }
    public static class StartCashinRequestType extends Q { }
    public static class EndCashinRequestType extends Q0 { }
    public static class ChangeCancelRequestType extends Q { }
    public static class CashinCancelRequestType extends Q { }
    public static class OpenExitCoverRequestType extends Q { }
    public static class CloseExitCoverRequestType extends Q { }
    public static class StartReplenishmentFromEntranceRequestType extends Q { }
    public static class EndReplenishmentFromEntranceRequestType extends Q { }
    public static class ReplenishmentFromEntranceCancelRequestType extends Q { }
    public static class StartReplenishmentFromCassetteRequestType extends Q { }
    public static class EndReplenishmentFromCassetteRequestType extends Q { }
    public static class OccupyRequestType extends Q { }
    public static class ReleaseRequestType extends Q { }
    public static class CloseRequestType extends Q { }
    public static class ResetRequestType extends Q { }
    public static class ChangeRequestType extends Q {
        String amount; CashType cash;
        public void setAmount(String v) { amount = v; } public void setCash(CashType v) { cash = v; } public CashType getCash() { return cash; }
    }
    public static class CollectRequestType extends Q {
        CollectOptionType option, mix; CollectPartialType partial; RequireVerificationType requireVerification; CashType cash;
        public void setOption(CollectOptionType v) { option = v; } public CollectOptionType getOption() { return option; }
        public void setMix(CollectOptionType v) { mix = v; } public CollectOptionType getMix() { return mix; }
        public void setPartial(CollectPartialType v) { partial = v; } public CollectPartialType getPartial() { return partial; }
        public void setRequireVerification(RequireVerificationType v) { requireVerification = v; } public RequireVerificationType getRequireVerification() { return requireVerification; }
        public void setCash(CashType v) { cash = v; } public CashType getCash() { return cash; }
    }
    public static class PowerControlRequestType extends Q {
        PowerControlOptionType option; public void setOption(PowerControlOptionType v) { option = v; } public PowerControlOptionType getOption() { return option; }
    }
    public static class UnLockUnitRequestType extends Q {
        UnLockUnitOptionType option; public void setOption(UnLockUnitOptionType v) { option = v; } public UnLockUnitOptionType getOption() { return option; }
    }
    public static class LockUnitRequestType extends Q {
        LockUnitOptionType option; public void setOption(LockUnitOptionType v) { option = v; } public LockUnitOptionType getOption() { return option; }
    }
    public static class ReturnCashRequestType extends Q {
        ReturnCashOptionType option; public void setOption(ReturnCashOptionType v) { option = v; } public ReturnCashOptionType getOption() { return option; }
    }
    public static class RefreshSalesTotalRequestType extends Q { String amount; public void setAmount(String v) { amount = v; } }
    public static class UpdateManualDepositTotalRequestType extends Q {
        String amount; DepositCurrencyType depositCurrency; public void setAmount(String v) { amount = v; }
        public void setDepositCurrency(DepositCurrencyType v) { depositCurrency = v; } public DepositCurrencyType getDepositCurrency() { return depositCurrency; }
    }
    public static class OpenRequestType extends Q0 {
        String deviceName, user, userPwd;
        public void setDeviceName(String v) { deviceName = v; } public void setUser(String v) { user = v; } public void setUserPwd(String v) { userPwd = v; }
    }

    public static class StatusRequest { StatusRequestType v; public void setStatusRequest(StatusRequestType x) { v = x; } }
    public static class InventoryRequest { InventoryRequestType v; public void setInventoryRequest(InventoryRequestType x) { v = x; } }
    public static class RegisterEventRequest { RegisterEventRequestType v; public void setRegisterEventRequest(RegisterEventRequestType x) { v = x; } }
    public static class UnRegisterEventRequest { UnRegisterEventRequestType v; public void setUnRegisterEventRequest(UnRegisterEventRequestType x) { v = x; } }
    public static class StartCashinRequest { StartCashinRequestType v; public void setStartCashinRequest(StartCashinRequestType x) { v = x; } }
    public static class EndCashinRequest { EndCashinRequestType v; public void setEndCashinRequest(EndCashinRequestType x) { v = x; } }
    public static class ChangeRequest { ChangeRequestType v; public void setChangeRequest(ChangeRequestType x) { v = x; } }
    public static class ChangeCancelRequest { ChangeCancelRequestType v; public void setChangeCancelRequest(ChangeCancelRequestType x) { v = x; } }
    public static class CashinCancelRequest { CashinCancelRequestType v; public void setCashinCancelRequest(CashinCancelRequestType x) { v = x; } }
    public static class CollectRequest { CollectRequestType v; public void setCollectRequest(CollectRequestType x) { v = x; } }
    public static class ResetRequest { ResetRequestType v; public void setResetRequest(ResetRequestType x) { v = x; } }
    public static class PowerControlRequest { PowerControlRequestType v; public void setPowerControlRequest(PowerControlRequestType x) { v = x; } }
    public static class UnLockUnitRequest { UnLockUnitRequestType v; public void setUnLockUnitRequest(UnLockUnitRequestType x) { v = x; } }
    public static class LockUnitRequest { LockUnitRequestType v; public void setLockUnitRequest(LockUnitRequestType x) { v = x; } }
    public static class OpenExitCoverRequest { OpenExitCoverRequestType v; public void setOpenExitCoverRequest(OpenExitCoverRequestType x) { v = x; } }
    public static class CloseExitCoverRequest { CloseExitCoverRequestType v; public void setCloseExitCoverRequest(CloseExitCoverRequestType x) { v = x; } }
    public static class ReturnCashRequest { ReturnCashRequestType v; public void setReturnCashRequest(ReturnCashRequestType x) { v = x; } }
    public static class RefreshSalesTotalRequest { RefreshSalesTotalRequestType v; public void setRefreshSalesTotalRequest(RefreshSalesTotalRequestType x) { v = x; } }
    public static class StartReplenishmentFromEntranceRequest {
        StartReplenishmentFromEntranceRequestType v; public void setStartReplenishmentFromEntranceRequest(StartReplenishmentFromEntranceRequestType x) { v = x; }
    }
    public static class EndReplenishmentFromEntranceRequest {
        EndReplenishmentFromEntranceRequestType v; public void setEndReplenishmentFromEntranceRequest(EndReplenishmentFromEntranceRequestType x) { v = x; }
    }
    public static class ReplenishmentFromEntranceCancelRequest {
        ReplenishmentFromEntranceCancelRequestType v; public void setReplenishmentFromEntranceCancelRequest(ReplenishmentFromEntranceCancelRequestType x) { v = x; }
    }
    public static class StartReplenishmentFromCassetteRequest {
        StartReplenishmentFromCassetteRequestType v; public void setStartReplenishmentFromCassetteRequest(StartReplenishmentFromCassetteRequestType x) { v = x; }
    }
    public static class EndReplenishmentFromCassetteRequest {
        EndReplenishmentFromCassetteRequestType v; public void setEndReplenishmentFromCassetteRequest(EndReplenishmentFromCassetteRequestType x) { v = x; }
    }
    public static class UpdateManualDepositTotalRequest {
        UpdateManualDepositTotalRequestType v; public void setUpdateManualDepositTotalRequest(UpdateManualDepositTotalRequestType x) { v = x; }
    }
    public static class OpenRequest { OpenRequestType v; public void setOpenRequest(OpenRequestType x) { v = x; } }
    public static class OccupyRequest { OccupyRequestType v; public void setOccupyRequest(OccupyRequestType x) { v = x; } }
    public static class ReleaseRequest { ReleaseRequestType v; public void setReleaseRequest(ReleaseRequestType x) { v = x; } }
    public static class CloseRequest { CloseRequestType v; public void setCloseRequest(CloseRequestType x) { v = x; } }

    public static class StatusResponse extends Wrap<StatusResponseType> { public StatusResponseType getStatusResponse() { return v; } }
    public static class InventoryResponse extends Wrap<InventoryResponseType> { public InventoryResponseType getInventoryResponse() { return v; } }
    public static class RegisterEventResponse extends Wrap<RegisterEventResponseType> {
        public RegisterEventResponseType getRegisterEventResponse() { return v; }
    }
    public static class StartCashinResponse extends Wrap<StartCashinResponseType> {
        public StartCashinResponseType getStartCashinResponse() { return v; }
    }
    public static class EndCashinResponse extends Wrap<EndCashinResponseType> { public EndCashinResponseType getEndCashinResponse() { return v; } }
    public static class ChangeResponse extends Wrap<ChangeResponseType> { public ChangeResponseType getChangeResponse() { return v; } }
    public static class ChangeCancelResponse extends Wrap<ChangeCancelResponseType> {
        public ChangeCancelResponseType getChangeCancelResponse() { return v; }
    }
    public static class CashinCancelResponse extends Wrap<CashinCancelResponseType> {
        public CashinCancelResponseType getCashinCancelResponse() { return v; }
    }
    public static class CollectResponse extends Wrap<CollectResponseType> { public CollectResponseType getCollectResponse() { return v; } }
    public static class ResetResponse extends Wrap<ResetResponseType> { public ResetResponseType getResetResponse() { return v; } }
    public static class PowerControlResponse extends Wrap<PowerControlResponseType> {
        public PowerControlResponseType getPowerControlResponse() { return v; }
    }
    public static class UnLockUnitResponse extends Wrap<UnLockUnitResponseType> {
        public UnLockUnitResponseType getUnLockUnitResponse() { return v; }
    }
    public static class LockUnitResponse extends Wrap<LockUnitResponseType> { public LockUnitResponseType getLockUnitResponse() { return v; } }
    public static class OpenExitCoverResponse extends Wrap<OpenExitCoverResponseType> {
        public OpenExitCoverResponseType getOpenExitCoverResponse() { return v; }
    }
    public static class CloseExitCoverResponse extends Wrap<CloseExitCoverResponseType> {
        public CloseExitCoverResponseType getCloseExitCoverResponse() { return v; }
    }
    public static class ReturnCashResponse extends Wrap<ReturnCashResponseType> {
        public ReturnCashResponseType getReturnCashResponse() { return v; }
    }
    public static class RefreshSalesTotalResponse extends Wrap<RefreshSalesTotalResponseType> {
        public RefreshSalesTotalResponseType getRefreshSalesTotalResponse() { return v; }
    }
    public static class StartReplenishmentFromEntranceResponse extends Wrap<StartReplenishmentFromEntranceResponseType> {
        public StartReplenishmentFromEntranceResponseType getStartReplenishmentFromEntranceResponse() { return v; }
    }
    public static class EndReplenishmentFromEntranceResponse extends Wrap<EndReplenishmentFromEntranceResponseType> {
        public EndReplenishmentFromEntranceResponseType getEndReplenishmentFromEntranceResponse() { return v; }
    }
    public static class ReplenishmentFromEntranceCancelResponse extends Wrap<ReplenishmentFromEntranceCancelResponseType> {
        public ReplenishmentFromEntranceCancelResponseType getReplenishmentFromEntranceCancelResponse() { return v; }
    }
    public static class StartReplenishmentFromCassetteResponse extends Wrap<StartReplenishmentFromCassetteResponseType> {
        public StartReplenishmentFromCassetteResponseType getStartReplenishmentFromCassetteResponse() { return v; }
    }
    public static class EndReplenishmentFromCassetteResponse extends Wrap<EndReplenishmentFromCassetteResponseType> {
        public EndReplenishmentFromCassetteResponseType getEndReplenishmentFromCassetteResponse() { return v; }
    }
    public static class UpdateManualDepositTotalResponse extends Wrap<UpdateManualDepositTotalResponseType> {
        public UpdateManualDepositTotalResponseType getUpdateManualDepositTotalResponse() { return v; }
    }
    public static class OpenResponse extends Wrap<OpenResponseType> { public OpenResponseType getOpenResponse() { return v; } }
    public static class OccupyResponse extends Wrap<OccupyResponseType> { public OccupyResponseType getOccupyResponse() { return v; } }
    public static class ReleaseResponse extends Wrap<ReleaseResponseType> { public ReleaseResponseType getReleaseResponse() { return v; } }
    public static class CloseResponse extends Wrap<CloseResponseType> { public CloseResponseType getCloseResponse() { return v; } }

    static class Wrap<T> { T v; }
    static class R { BigInteger result; public BigInteger getResult() { return result; } }
    public static class StatusType { private final BigInteger code; private StatusType(int code) { this.code = bi(code); } public BigInteger getCode() { return code; } }
    public static class StatusResponseType extends R { StatusType status; public StatusType getStatus() { return status; } }
    public static class ResetResponseType { StatusType status; public StatusType getStatus() { return status; } }
    public static class InventoryResponseType extends R {
        String id, seqNo, user; CashType[] cash; CashUnitsType[] cashUnits;
        public void setId(String v) { id = v; } public void setSeqNo(String v) { seqNo = v; } public void setUser(String v) { user = v; }
        public void setCash(CashType[] v) { cash = v; } public CashType[] getCash() { return cash; }
        public void setCashUnits(CashUnitsType[] v) { cashUnits = v; } public CashUnitsType[] getCashUnits() { return cashUnits; }
    }
    public static class RegisterEventResponseType extends R { }
    public static class ChangeCancelResponseType extends R { }
    public static class PowerControlResponseType extends R { }
    public static class UnLockUnitResponseType extends R { }
    public static class LockUnitResponseType extends R { }
    public static class StartReplenishmentFromEntranceResponseType extends R { }
    public static class ReplenishmentFromEntranceCancelResponseType extends R { }
    public static class CashinCancelResponseType extends R { String manualDeposit; public String getManualDeposit() { return manualDeposit; } }
    public static class EndReplenishmentFromEntranceResponseType extends R { CashType cash; public CashType getCash() { return cash; } }
    public static class ChangeResponseType extends R { }
    public static class CollectResponseType extends R { }
    public static class OpenExitCoverResponseType extends R { }
    public static class CloseExitCoverResponseType extends R { }
    public static class ReturnCashResponseType extends R { }
    public static class OccupyResponseType extends R { }
    public static class ReleaseResponseType extends R { }
    public static class CloseResponseType extends R { }
    public static class OpenResponseType extends R { String sessionID; public String getSessionID() { return sessionID; } }
    public static class UpdateManualDepositTotalResponseType extends R { }
    public static class StartCashinResponseType { }
    public static class EndCashinResponseType { }
    public static class RefreshSalesTotalResponseType { }
    public static class StartReplenishmentFromCassetteResponseType { }
    public static class EndReplenishmentFromCassetteResponseType { }

    public static class CashType {
        BigInteger type; DenominationType[] denomination;
        public void setType(BigInteger v) { type = v; } public BigInteger getType() { return type; }
        public void setDenomination(DenominationType[] v) { denomination = v; } public DenominationType[] getDenomination() { return denomination; }
        public void addDenomination(DenominationType d) {
            denomination = denomination == null ? new DenominationType[]{d} : Arrays.copyOf(denomination, denomination.length + 1);
            denomination[denomination.length - 1] = d;
        }
    }
    public static class DenominationType {
        String cc; BigInteger fv, rev, devid, status, piece;
        public void setCc(String v) { cc = v; } public void setFv(BigInteger v) { fv = v; } public BigInteger getFv() { return fv; } public void setRev(BigInteger v) { rev = v; }
        public void setDevid(BigInteger v) { devid = v; } public BigInteger getDevid() { return devid; }
        public void setStatus(BigInteger v) { status = v; } public BigInteger getStatus() { return status; }
        public void setPiece(BigInteger v) { piece = v; } public BigInteger getPiece() { return piece; }
    }
    public static class CashUnitsType {
        BigInteger devid; CashUnitType[] cashUnit;
        public void setDevid(BigInteger v) { devid = v; } public BigInteger getDevid() { return devid; }
        public void setCashUnit(CashUnitType[] v) { cashUnit = v; } public CashUnitType[] getCashUnit() { return cashUnit; }
    }
    public static class CashUnitType {
        BigInteger unitno, st, nf, ne, max; DenominationType[] denomination;
        public void setUnitno(BigInteger v) { unitno = v; } public BigInteger getUnitno() { return unitno; }
        public void setSt(BigInteger v) { st = v; } public void setNf(BigInteger v) { nf = v; } public void setNe(BigInteger v) { ne = v; } public void setMax(BigInteger v) { max = v; }
        public void setDenomination(DenominationType[] v) { denomination = v; } public DenominationType[] getDenomination() { return denomination; }
    }
    public static class DepositCurrencyType { CurrencyType[] currency; public void setCurrency(CurrencyType[] v) { currency = v; } }
    public static class CurrencyType { }
    public static class RequireVerifyInfosType {
        RequireVerifyDenominationInfosType denominations; RequireVerifyCollectionContainerInfosType containers; RequireVerifyMixStackerInfosType mixStackers;
        public RequireVerifyDenominationInfosType getRequireVerifyDenominationInfos() { return denominations; }
        public RequireVerifyCollectionContainerInfosType getRequireVerifyCollectionContainerInfos() { return containers; }
        public RequireVerifyMixStackerInfosType getRequireVerifyMixStackerInfos() { return mixStackers; }
    }
    public static class RequireVerifyDenominationInfosType {
        RequireVerifyDenominationType[] v; public RequireVerifyDenominationType[] getRequireVerifyDenomination() { return v; }
    }
    public static class RequireVerifyCollectionContainerInfosType {
        RequireVerifyCollectionContainerType[] v; public RequireVerifyCollectionContainerType[] getRequireVerifyCollectionContainer() { return v; }
    }
    public static class RequireVerifyMixStackerInfosType { RequireVerifyMixStackerType[] v; public RequireVerifyMixStackerType[] getRequireVerifyMixStacker() { return v; } }
    static class Verify { BigInteger devid, val; public BigInteger getDevid() { return devid; } public BigInteger getVal() { return val; } }
    public static class RequireVerifyDenominationType extends Verify { CashType cash; public CashType getCash() { return cash; } }
    public static class RequireVerifyCollectionContainerType extends Verify { }
    public static class RequireVerifyMixStackerType extends Verify { }
}

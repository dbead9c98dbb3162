/*
 * Drives a cash-handling device through a generated web-service stub. Each public method builds
 * one request object, stamps it with a generated id, the current session id and a
 * date-plus-counter sequence string, and sends it. Blocking methods return the response body or
 * its result code; async methods hand the result to a caller-supplied callback handler.
 * takeControl opens a session and occupies the device, storing the session id that later requests
 * read; releaseControl releases and closes it. Event push works by registering this machine's
 * local address and the listener port with the device, after which a background listener thread
 * handles events until stopLestening unregisters. A lazily created shared instance reads the
 * device address and credentials from the application properties.
 */
package com.valvidex.fcc.service;

import com.valvidex.fcc.service.BrueBoxServiceStub.*;
import com.telvozo.basic.BasicStorage;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.util.LogToFile;

import fr.brivevio.glory.POSSimple.Collect;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import org.jdom.Element;

/**
 * Classe reprenant les différentes fonctions possibles sur le monnayeur.
 */
public class FCCClient implements FCCConst {

    /**
     * Single stub shared by every request. Its client options, including the timeout, persist
     * across calls, so a timeout set by one method stays in force for all later ones.
     */
    BrueBoxServiceStub fcc = null;

    /**
     * Counter formatted into the last four digits of each sequence string. Only addSequenceNumber
     * changes it and nothing shown resets it, so it keeps growing for the life of the instance.
     */
    private int seqNumber;
    /**
     * Maps numeric device state codes to their names. Only the constructor taking an address fills
     * it, so it stays null after the no-argument constructor, or when building the stub throws
     * first.
     */
    public HashMap<Integer, String> DEVICES_STATUS;

    /**
     * Thread running the event listener; assigned only inside the callback of a successful event
     * registration.
     */
    Thread eventListenerGlory;
    /**
     * Shared instance created lazily by getFccInstance and reused by every later call to it.
     */
    static FCCClient INSTANCE;
    /**
     * dayFormat gives the date prefix of sequence strings and timeFormat the time suffix of
     * request ids.
     */
    SimpleDateFormat dayFormat, timeFormat;

    /**
     * Listener started when registration succeeds; stopLestening stops it and sets it back to
     * null.
     */
    private EventHandleClass eventHandleClass;

    /**
     * Held for callers only; nothing in this class reads or writes it except its accessors.
     */
    private String lastStatus;

    public String getLastId() {
	return lastId;
    }

    public void setLastId(String lastId) {
	this.lastId = lastId;
    }

    public boolean isRegistred() {
	return registred;
    }

    public void setRegistred(boolean registred) {
	this.registred = registred;
    }

    public String getGloryIp() {
	return gloryIp;
    }

    public void setGloryIp(String gloryIp) {
	this.gloryIp = gloryIp;
    }

    public static String getLogin() {
	return login;
    }

    public static void setLogin(String login) {
	FCCClient.login = login;
    }

    public static String getPassword() {
	return password;
    }

    public static void setPassword(String password) {
	FCCClient.password = password;
    }

    public String getLastStatus() {
	return lastStatus;
    }

    public void setLastStatus(String lastStatus) {
	this.lastStatus = lastStatus;
    }

    /**
     * openRequest sets sessionId and closeRequest clears it; every request built between them
     * carries it. gloryIp is the device host used both for the service endpoint and for the socket
     * probe in registerEvent.
     */
    private String sessionId, gloryIp;

    /**
     * Credentials sent by openRequest. They are static and are loaded from properties by
     * getFccInstance or set through the static setters.
     */
    private static String login;
    private static String password;

    /**
     * Builds a client against a fixed endpoint. Unlike the other constructor it leaves gloryIp and
     * DEVICES_STATUS unset, and a failure to build the stub is only printed, leaving fcc null.
     */
    public FCCClient() {
	dayFormat = new SimpleDateFormat("yyMMdd");
	timeFormat = new SimpleDateFormat("HHmmssSSS");

	try {
	    fcc = new BrueBoxServiceStub(
		    "http://192.168.0.25/axis2/services/BrueBoxService");
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Builds the endpoint from the given host as an HTTP service path, then fills the state-name
     * table. If building the stub throws, the error is logged and a notification shown. The table
     * is then left null, because it is filled only after the stub succeeds.
     */
    public FCCClient(String ip) {

	dayFormat = new SimpleDateFormat("yyMMdd");
	timeFormat = new SimpleDateFormat("HHmmssSSS");

	try {
	    gloryIp = ip;
	    fcc = new BrueBoxServiceStub(
		    "http://" + ip + "/axis2/services/BrueBoxService");

	    DEVICES_STATUS = new HashMap<>();
	    DEVICES_STATUS.put(0, "STATE_INITIALIZE");
	    DEVICES_STATUS.put(1000, "STATE_IDLE");
	    DEVICES_STATUS.put(1500, "STATE_IDLE_OCCUPY");
	    DEVICES_STATUS.put(2000, "STATE_DEPOSIT_BUSY");
	    DEVICES_STATUS.put(2050, "STATE_DEPOSIT_COUNTING");
	    DEVICES_STATUS.put(2055, "STATE_DEPOSIT_END");
	    DEVICES_STATUS.put(2100, "STATE_WAIT_STORE");
	    DEVICES_STATUS.put(2200, "STATE_STORE_BUSY");
	    DEVICES_STATUS.put(2300, "STATE_STORE_END");
	    DEVICES_STATUS.put(2500, "STATE_WAIT_RETURN");
	    DEVICES_STATUS.put(2600, "STATE_COUNT_BUSY");
	    DEVICES_STATUS.put(2610, "STATE_COUNT_COUNTING");
	    DEVICES_STATUS.put(2700, "STATE_REPLENISH_BUSY");
	    DEVICES_STATUS.put(3000, "STATE_DISPENSE_BUSY");
	    DEVICES_STATUS.put(3100, "STATE_WAIT_DISPENSE");
	    DEVICES_STATUS.put(4000, "STATE_REFILL");
	    DEVICES_STATUS.put(4050, "STATE_REFILL_COUNTING");
	    DEVICES_STATUS.put(4055, "STATE_REFILL_END");
	    DEVICES_STATUS.put(5000, "STATE_RESET");
	    DEVICES_STATUS.put(6000, "STATE_COLLECT_BUSY");
	    DEVICES_STATUS.put(6500, "STATE_VERIFY_BUSY");
	    DEVICES_STATUS.put(6600, "STATE_VERIFYCOLLECT_BUSY");
	    DEVICES_STATUS.put(7100, "STATE_INVENTORY_ADJUST");
	    DEVICES_STATUS.put(8000, "STATE_DOWNLOAD_BUSY");
	    DEVICES_STATUS.put(8100, "STATE_LOG_READ_BUSY");
	    DEVICES_STATUS.put(9100, "STATE_BUSY");
	    DEVICES_STATUS.put(9200, "STATE_ERROR");
	    DEVICES_STATUS.put(9300, "STATE_COM_ERROR");
	    DEVICES_STATUS.put(9400, "STATE_WAIT_FOR_RESET");
	    DEVICES_STATUS.put(9500, "STATE_CONFIG_ERROR");
	    DEVICES_STATUS.put(50000, "STATE_CONFIG_ERROR");

	} catch (Exception ex) {
	    LogToFile.log("sever", ex.getMessage(), ex);
	    new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
		    "Connexion au Monnayeur a \u00e9chou\u00e9.", 4000,
		    NPosition.BOTTOM_RIGHT);
	}
    }
    /**
     * Set by cancelChangeOperation when the device answers 0, or through setCancelled; nothing
     * else here clears it.
     */
    private boolean cancelled = false;

    /**
     * True once event registration succeeded. registerEventHadler checks it to avoid registering
     * twice, and unRegisterEvent checks it before sending anything.
     */
    private boolean registred = false;
    /**
     * Local address sent at registration, kept so unRegisterEvent removes the same endpoint.
     */
    private String eventUrl;
    /**
     * Id of the most recent request, overwritten by every getId call; endDeposit sends it instead
     * of a fresh id.
     */
    String lastId;

    public boolean isCancelled() {
	return cancelled;
    }

    public void setCancelled(boolean c) {
	this.cancelled = c;
    }

    /**
     * Joins namePos with the current time to the millisecond, e.g. a three-character prefix
     * followed by nine digits for hours, minutes, seconds and milliseconds. It records the result
     * in lastId as a side effect. Two calls within the same millisecond give the same id.
     */
    private String getId() {
	return this.lastId = namePos + timeFormat.format(new Date());
    }

    /**
     * Incrementer le numérateur de sequence
     */
    public void addSequenceNumber() {
	// No request method calls this. Consecutive requests on the same day therefore share one
	// sequence string until a caller advances the counter.
	seqNumber++;
    }

    /**
     * Appends the counter, padded to four digits, to the six-digit yyMMdd date. A counter of 7
     * gives the suffix 0007. A counter above 9999 gives five or more digits rather than wrapping,
     * so the string grows longer.
     */
    private String getSequenceNumber() {
	String seqnum = dayFormat.format(new Date());
	DecimalFormat dFormat = new DecimalFormat("0000");
	seqnum += dFormat.format(seqNumber);
	return seqnum;
    }

    /**
     * Blocking status query with option type 0. The response body is returned unchecked, and a
     * transport failure propagates as RemoteException.
     */
    public StatusResponseType getStatus() throws RemoteException {

	StatusRequestType objStatusRequestType = new StatusRequestType();
	objStatusRequestType.setId(getId());
	objStatusRequestType.setSessionID(sessionId);
	objStatusRequestType.setSeqNo(getSequenceNumber());
	objStatusRequestType.setOption(new StatusOptionType());
	objStatusRequestType.getOption().setType(BigInteger.valueOf(0));
	StatusRequest req = new StatusRequest();
	req.setStatusRequest(objStatusRequestType);
	StatusResponse res = fcc.getStatus(req);

	return res.getStatusResponse();
    }

    /**
     * Lancer l'evenement pour obtenir le status du monnayeur
     * 
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void getStatusAsync(BrueBoxServiceCallbackHandler callback) {
	StatusRequestType objStatusRequestType;
	try {
	    objStatusRequestType = new StatusRequestType();

	    objStatusRequestType.setId(getId());
	    objStatusRequestType.setSessionID(sessionId);
	    objStatusRequestType.setSeqNo(getSequenceNumber());
	    objStatusRequestType.setOption(new StatusOptionType());
	    // Unlike getStatus, this sets option type 1 and asks for verification type 1. The result
	    // reaches only the callback, and a RemoteException while sending is printed without being
	    // passed to it.
	    objStatusRequestType.getOption().setType(BigInteger.valueOf(1));
	    objStatusRequestType.setRequireVerification(
		    new RequireVerificationType());
	    objStatusRequestType.getRequireVerification()
		    .setType(BigInteger.valueOf(1));
	    StatusRequest req = new StatusRequest();
	    req.setStatusRequest(objStatusRequestType);

	    fcc.startgetStatus(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Starts an inventory query with option type 0. Any exception while sending is only printed,
     * and the callback then receives nothing.
     */
    public void updateInventory(BrueBoxServiceCallbackHandler callback) {
	InventoryRequestType objInventoryRequestType = new InventoryRequestType();

	objInventoryRequestType.setId(getId());
	objInventoryRequestType.setSessionID(sessionId);
	objInventoryRequestType.setSeqNo(getSequenceNumber());
	objInventoryRequestType.setOption(new InventoryOptionType());
	objInventoryRequestType.getOption().setType(BigInteger.valueOf(0));

	InventoryRequest req = new InventoryRequest();
	req.setInventoryRequest(objInventoryRequestType);

	try {
	    fcc.startinventoryOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Takes a session, finds which local address reaches the device, and asks the device to push
     * events to that address on the listener port. The request is sent whatever takeControl
     * returns. Any exception, from the socket probe or the send, goes to the callback's error
     * method, so the caller can release control there.
     */
    public void registerEvent(int jikkiMode,
	    BrueBoxServiceCallbackHandler callback) {
	String ipaddr = "192.168.1.1";
	try {
	    takeControl();
	    InetAddress.getLocalHost();
	    // Connexion au monnayeur pour connaitre l'adresse locale utilisee
	    Socket socket = new Socket();
	    socket.connect(new InetSocketAddress(gloryIp, 80));
	    System.out.println(socket.getLocalAddress());
	    ipaddr = socket.getLocalAddress().getHostAddress();
	    socket.close();
	    System.out.println("ipaddr :" + ipaddr);
	    // Saved so unRegisterEvent later removes exactly the address registered here.
	    eventUrl = ipaddr;
	    RegisterEventRequestType objRegisterRequest = new RegisterEventRequestType();

	    objRegisterRequest.setId(getId());
	    objRegisterRequest.setSessionID(sessionId);
	    objRegisterRequest.setSeqNo(getSequenceNumber());

	    objRegisterRequest.setUrl(ipaddr);
	    // Uses the listener's own port constant, so the device connects where EventHandleClass
	    // listens.
	    objRegisterRequest.setPort(BigInteger.valueOf(EventHandleClass.PORT));

	    RegisterEventRequest req = new RegisterEventRequest();
	    req.setRegisterEventRequest(objRegisterRequest);

	    fcc.startregisterEventOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	    callback.receiveErrorregisterEventOperation(ex);
	}

    }

    /**
     * Blocking start of cash-in; the response body is returned and its result code is left for the
     * caller to check.
     */
    public StartCashinResponseType beginDeposit() throws RemoteException {

	StartCashinRequestType objDepositRequest = new StartCashinRequestType();

	objDepositRequest.setId(getId());
	objDepositRequest.setSessionID(sessionId);
	objDepositRequest.setSeqNo(getSequenceNumber());

	StartCashinRequest req = new StartCashinRequest();
	req.setStartCashinRequest(objDepositRequest);

	StartCashinResponse res = fcc.startCashinOperation(req);
	return res.getStartCashinResponse();
    }

    /**
     * Lancer l'évènement pour commencer le dépôt en entrée
     * 
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void beginDepositAsync(BrueBoxServiceCallbackHandler callback) {
	StartCashinRequestType objDepositRequest = new StartCashinRequestType();

	objDepositRequest.setId(getId());
	objDepositRequest.setSessionID(sessionId);
	objDepositRequest.setSeqNo(getSequenceNumber());

	StartCashinRequest req = new StartCashinRequest();
	req.setStartCashinRequest(objDepositRequest);

	// Same request as beginDeposit, but the result goes to the callback and a RemoteException at
	// send time is only printed.
	try {
	    fcc.startstartCashinOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Sends lastId, the id of whichever request was built last, rather than generating a new one,
     * and sets no session id. Any request built between the deposit start and this call changes
     * which id is sent.
     */
    public EndCashinResponseType endDeposit() throws RemoteException {

	EndCashinRequestType objEndCashinRequest = new EndCashinRequestType();

	objEndCashinRequest.setId(lastId);
	objEndCashinRequest.setSeqNo(getSequenceNumber());

	EndCashinRequest req = new EndCashinRequest();
	req.setEndCashinRequest(objEndCashinRequest);

	EndCashinResponse objEndCashinResponse = fcc
		.endCashinOperation(req);
	return objEndCashinResponse.getEndCashinResponse();
    }

    /**
     * Lancer l'évènement pour rendre la monnaie
     * 
     * @param amount
     *            : montant à rendre
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void startChangeAsync(double amount,
	    BrueBoxServiceCallbackHandler callback) {
	ChangeRequestType objChangeRequestType = new ChangeRequestType();

	objChangeRequestType.setId(getId());
	objChangeRequestType.setSessionID(sessionId);
	objChangeRequestType.setSeqNo(getSequenceNumber());
	// The amount travels as whole hundredths. 12.34 becomes 1234, and rounding absorbs binary
	// error such as 0.29 * 100 evaluating just under 29.
	objChangeRequestType.setAmount(Long.toString(Math.round(amount * 100)));
	ChangeRequest req = new ChangeRequest();
	req.setChangeRequest(objChangeRequestType);

	try {
	    // Sets the shared stub timeout to 600000 * 10 = 6,000,000 ms, i.e. 100 minutes. The
	    // setting stays on the stub for every later call until something changes it.
	    fcc._getServiceClient().getOptions()
		    .setTimeOutInMilliSeconds(600000 *10);
	    fcc.startchangeOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public ChangeCancelResponseType cancelChangeOperation()
	    throws RemoteException {

	ChangeCancelRequestType objChangeCancelRequest = new ChangeCancelRequestType();

	objChangeCancelRequest.setId(getId());
	objChangeCancelRequest.setSessionID(sessionId);
	objChangeCancelRequest.setSeqNo(getSequenceNumber());
	ChangeCancelRequest req = new ChangeCancelRequest();
	req.setChangeCancelRequest(objChangeCancelRequest);
	ChangeCancelResponse objChangeCancelResponse = fcc
		.changeCancelOperation(req);
	// Only a result of 0 sets the cancelled flag; any other result leaves the flag unchanged and
	// is returned to the caller.
	if (objChangeCancelResponse.getChangeCancelResponse().getResult()
		.intValue() == 0)
	    setCancelled(true);
	return objChangeCancelResponse.getChangeCancelResponse();
    }

    /**
     * Async form of cancelCashIn; send failures are printed and do not reach the callback.
     */
    public void cancelCashInAsync(BrueBoxServiceCallbackHandler callback) {
	CashinCancelRequestType objCashinCancelRequest = new CashinCancelRequestType();

	objCashinCancelRequest.setId(getId());
	objCashinCancelRequest.setSessionID(sessionId);
	objCashinCancelRequest.setSeqNo(getSequenceNumber());
	CashinCancelRequest req = new CashinCancelRequest();
	req.setCashinCancelRequest(objCashinCancelRequest);

	try {
	    fcc.startcashinCancelOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public CashinCancelResponseType cancelCashIn() throws RemoteException {

	CashinCancelRequestType objCashinCancelRequest = new CashinCancelRequestType();

	objCashinCancelRequest.setId(getId());
	objCashinCancelRequest.setSessionID(sessionId);
	objCashinCancelRequest.setSeqNo(getSequenceNumber());
	CashinCancelRequest req = new CashinCancelRequest();
	req.setCashinCancelRequest(objCashinCancelRequest);

	CashinCancelResponse res = fcc.cashinCancelOperation(req);
	return res.getCashinCancelResponse();
    }

    /**
     * Lancer l'évènement pour collecter la monnaie sur les recycleurs
     * 
     * @param option
     *            : option de collecte
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void collectAll(int option, BrueBoxServiceCallbackHandler callback) {
	// Requests a collection over a fixed list of euro denominations, with mix type 1, cash type 5
	// and the caller's option type.
	CollectRequestType objCollectRequest = new CollectRequestType();

	objCollectRequest.setId(getId());
	objCollectRequest.setSessionID(sessionId);
	objCollectRequest.setSeqNo(getSequenceNumber());

	objCollectRequest.setOption(new CollectOptionType());
	objCollectRequest.getOption().setType(BigInteger.valueOf(option));

	objCollectRequest.setMix(new CollectOptionType());
	objCollectRequest.getMix().setType(BigInteger.valueOf(1));

	objCollectRequest.setCash(new CashType());
	objCollectRequest.getCash().setType(BigInteger.valueOf(5));

	// The array size matches fv.length. Indexes 0 to 7 (face values 1 to 200) get device id 2 and
	// indexes 8 to 10 (500, 1000, 2000) get device id 1. This is the same split collectSurplus and
	// extractMoney make at face value 500.
	DenominationType dnm[] = new DenominationType[11];
	int fv[] = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000 };
	for (int i = 0; i < fv.length; i++) {
	    dnm[i] = new DenominationType();
	    dnm[i].setCc("EUR");
	    dnm[i].setFv(BigInteger.valueOf(fv[i]));

	    dnm[i].setDevid(BigInteger.valueOf(i < 8 ? 2 : 1));
	    dnm[i].setStatus(BigInteger.valueOf(0));
	    // Every entry asks for 65535 pieces with status 0, not a counted quantity.
	    dnm[i].setPiece(BigInteger.valueOf(65535));
	}

	objCollectRequest.getCash().setDenomination(dnm);

	try {
	    CollectRequest req = new CollectRequest();
	    req.setCollectRequest(objCollectRequest);

	    fcc.startcollectOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * 
     * @param collectList
     *            : Liste de collect servant d'Input pour le collect.
     * @param option
     *            : option de collecte
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void collectSurplus(List<Collect> collectList, int option,
	    BrueBoxServiceCallbackHandler callback) {
	// Builds a partial collection (partial type 1) from the caller's list, one denomination per
	// Collect entry, in list order.
	CollectRequestType objCollectRequest = new CollectRequestType();
	List<DenominationType> denomiList = new ArrayList<>();
	objCollectRequest.setId(getId());
	objCollectRequest.setSessionID(sessionId);
	objCollectRequest.setSeqNo(getSequenceNumber());

	objCollectRequest.setOption(new CollectOptionType());
	objCollectRequest.getOption().setType(BigInteger.valueOf(option));

	objCollectRequest.setPartial(new CollectPartialType());
	objCollectRequest.getPartial().setType(BigInteger.valueOf(1));

	objCollectRequest.setCash(new CashType());
	objCollectRequest.getCash().setType(BigInteger.valueOf(5));
	collectList.stream().map(c -> {
	    DenominationType objD = new DenominationType();
	    objD.setCc("EUR");
	    // The face value goes through Long.valueOf, and the piece count through its string form
	    // into BigInteger. A piece value whose text isn't a whole number throws
	    // NumberFormatException before anything is sent. The device id follows the collectAll
	    // split, e.g. fv 200 goes to device 2 and fv 500 to device 1.
	    BigInteger fvBI = BigInteger.valueOf(Long.valueOf(c.getFv()));
	    objD.setFv(fvBI);
	    objD.setDevid(BigInteger.valueOf(fvBI.intValue() < 500 ? 2 : 1));
	    objD.setStatus(BigInteger.valueOf(0));
	    objD.setPiece(new BigInteger(c.getPiece() + ""));
	    return objD;
	}).map(objD -> {
	    System.out.println("___  objDenomi.getDevid" + objD.getDevid()
		    + "_____objDenomi.getPiece() : "
		    + objD.getPiece() + " bjDenomi.getFv()  " + objD.getFv());
	    return objD;
	}).forEachOrdered(objD -> {
	    denomiList.add(objD);
	});

	// denomiList is never null here. An empty collectList leaves the cash part without any
	// denomination array.
	if (denomiList != null && !denomiList.isEmpty())
	    objCollectRequest.getCash().setDenomination(
		    denomiList.toArray(new DenominationType[denomiList.size()]));

	try {
	    CollectRequest req = new CollectRequest();
	    req.setCollectRequest(objCollectRequest);

	    // Send failures are printed only; the callback gets nothing from this method in that case.
	    fcc.startcollectOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public void collectVerification(BrueBoxServiceCallbackHandler callback) {
	// Collection with option 0, verification type 1 and cash type 5, but no denominations listed.
	CollectRequestType objCollectRequest = new CollectRequestType();

	objCollectRequest.setId(getId());
	objCollectRequest.setSessionID(sessionId);
	objCollectRequest.setSeqNo(getSequenceNumber());

	objCollectRequest.setOption(new CollectOptionType());
	objCollectRequest.getOption().setType(BigInteger.valueOf(0));

	objCollectRequest
		.setRequireVerification(new RequireVerificationType());
	objCollectRequest.getRequireVerification().setType(BigInteger.ONE);

	objCollectRequest.setCash(new CashType());
	objCollectRequest.getCash().setType(BigInteger.valueOf(5));

	try {
	    CollectRequest req = new CollectRequest();
	    req.setCollectRequest(objCollectRequest);

	    fcc.startcollectOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public void resetOperationAsync(BrueBoxServiceCallbackHandler callback) {
	// Unlike resetOperation, this sends a fixed id and a fixed sequence string, sets no session id
	// and leaves lastId untouched.
	ResetRequestType objResetRequestType = new ResetRequestType();

	objResetRequestType.setId("Error Recovery");

	objResetRequestType.setSeqNo("00000000");

	ResetRequest req = new ResetRequest();
	req.setResetRequest(objResetRequestType);

	try {
	    fcc.startresetOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Réinitialiser le monnayeur.
     */
    public ResetResponseType resetOperation() throws RemoteException {

	// Blocking reset carrying the usual generated id, session id and sequence string.
	ResetRequestType objResetRequestType = new ResetRequestType();

	objResetRequestType.setId(getId());
	objResetRequestType.setSessionID(sessionId);
	objResetRequestType.setSeqNo(getSequenceNumber());

	ResetRequest req = new ResetRequest();
	req.setResetRequest(objResetRequestType);

	ResetResponse res = fcc.resetOperation(req);
	return res.getResetResponse();
    }

    /**
     * Contrôler les états Up et Down du monnayeur
     * @param type
     *            : type d'opération d'alimentation
     */
    public PowerControlResponseType powerControlOperation(int type)
	    throws RemoteException {
	PowerControlRequestType objPowerControlRequestType = new PowerControlRequestType();

	objPowerControlRequestType.setId(getId());
	objPowerControlRequestType.setSessionID(sessionId);
	objPowerControlRequestType.setSeqNo(getSequenceNumber());

	objPowerControlRequestType.setOption(new PowerControlOptionType());

	// type is sent unchanged as the option type.
	objPowerControlRequestType.getOption().setType(BigInteger.valueOf(type));

	PowerControlRequest req = new PowerControlRequest();
	req.setPowerControlRequest(objPowerControlRequestType);

	PowerControlResponse res = fcc.powerControlOperation(req);
	return res.getPowerControlResponse();
    }

    /**
     * @param device
     *            : unité à déverrouiller
     */
    public UnLockUnitResponseType unLockUnitOperation(int device)
	    throws RemoteException {

	UnLockUnitRequestType objUnLockUnitRequestType = new UnLockUnitRequestType();

	objUnLockUnitRequestType.setId(getId());
	objUnLockUnitRequestType.setSessionID(sessionId);
	objUnLockUnitRequestType.setSeqNo(getSequenceNumber());

	objUnLockUnitRequestType.setOption(new UnLockUnitOptionType());
	// device is passed straight through as the option type, so one method serves any unit number
	// the caller chooses.
	objUnLockUnitRequestType.getOption().setType(BigInteger.valueOf(device));

	UnLockUnitRequest req = new UnLockUnitRequest();
	req.setUnLockUnitRequest(objUnLockUnitRequestType);

	UnLockUnitResponse res = fcc.unLockUnitOperation(req);
	return res.getUnLockUnitResponse();
    }

    /**
     * Ouvrir le volet de sortie (Coin Rejector)
     */
    public int openExitCover() throws RemoteException {
	// Returns only the numeric result code and drops the rest of the response.
	OpenExitCoverRequestType objectRequest = new OpenExitCoverRequestType();
	objectRequest.setId(getId());
	objectRequest.setSessionID(sessionId);
	objectRequest.setSeqNo(getSequenceNumber());
	OpenExitCoverRequest req = new OpenExitCoverRequest();
	req.setOpenExitCoverRequest(objectRequest);
	OpenExitCoverResponse res = fcc.openExitCoverOperation(req);
	return res.getOpenExitCoverResponse().getResult().intValue();

    }

    /**
     * Fermer le volet de sortie (Coin Rejector)
     */
    public int closeExitCover() throws RemoteException {
	CloseExitCoverRequestType objectRequest = new CloseExitCoverRequestType();
	objectRequest.setId(getId());
	objectRequest.setSessionID(sessionId);
	objectRequest.setSeqNo(getSequenceNumber());
	CloseExitCoverRequest req = new CloseExitCoverRequest();
	req.setCloseExitCoverRequest(objectRequest);
	CloseExitCoverResponse res = fcc.closeExitCoverOperation(req);
	return res.getCloseExitCoverResponse().getResult().intValue();

    }

    public int rejectCoin() throws RemoteException {
	ReturnCashRequestType objectRequest = new ReturnCashRequestType();
	objectRequest.setId(getId());
	objectRequest.setSessionID(sessionId);
	objectRequest.setSeqNo(getSequenceNumber());
	objectRequest.setOption(new ReturnCashOptionType());

	// Sends a return-cash request with option type 2 and returns only its result code.
	objectRequest.getOption().setType(BigInteger.valueOf(2));
	ReturnCashRequest req = new ReturnCashRequest();
	req.setReturnCashRequest(objectRequest);
	ReturnCashResponse res = fcc.returnCashOperation(req);
	return res.getReturnCashResponse().getResult().intValue();

    }

    public void unlockUnitOperationAsync(BrueBoxServiceCallbackHandler callback) {

	UnLockUnitRequestType objUnLockUnitRequestType = new UnLockUnitRequestType();

	objUnLockUnitRequestType.setId(getId());
	objUnLockUnitRequestType.setSessionID(sessionId);
	objUnLockUnitRequestType.setSeqNo(getSequenceNumber());

	objUnLockUnitRequestType.setOption(new UnLockUnitOptionType());
	// Fixed to option type 1; unlockUnitOperationAsyncRC is identical except that it sends 2.
	objUnLockUnitRequestType.getOption().setType(BigInteger.valueOf(1));

	UnLockUnitRequest req = new UnLockUnitRequest();
	req.setUnLockUnitRequest(objUnLockUnitRequestType);

	try {
	    fcc.startunLockUnitOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    public void unlockUnitOperationAsyncRC(
	    BrueBoxServiceCallbackHandler callback) {

	UnLockUnitRequestType objUnLockUnitRequestType = new UnLockUnitRequestType();

	objUnLockUnitRequestType.setId(getId());
	objUnLockUnitRequestType.setSessionID(sessionId);
	objUnLockUnitRequestType.setSeqNo(getSequenceNumber());

	objUnLockUnitRequestType.setOption(new UnLockUnitOptionType());
	// Option type 2; otherwise the same as unlockUnitOperationAsync, including printing send
	// failures.
	objUnLockUnitRequestType.getOption().setType(BigInteger.valueOf(2));

	UnLockUnitRequest req = new UnLockUnitRequest();
	req.setUnLockUnitRequest(objUnLockUnitRequestType);

	try {
	    fcc.startunLockUnitOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * @param device
     *            : unité à verrouiller
     */
    public LockUnitResponseType lockUnitOperation(int device)
	    throws RemoteException {
	// Prints the stub's current timeout, which reflects any earlier change by startChangeAsync,
	// extractMoney or setTimeOutInMilliSeconds.
	System.out.println("__ time out:"
		+ fcc._getServiceClient().getOptions().getTimeOutInMilliSeconds());
	LockUnitRequestType objLockUnitRequestType = new LockUnitRequestType();

	objLockUnitRequestType.setId(getId());
	objLockUnitRequestType.setSessionID(sessionId);
	objLockUnitRequestType.setSeqNo(getSequenceNumber());

	objLockUnitRequestType.setOption(new LockUnitOptionType());
	objLockUnitRequestType.getOption().setType(BigInteger.valueOf(device));

	LockUnitRequest req = new LockUnitRequest();
	req.setLockUnitRequest(objLockUnitRequestType);

	LockUnitResponse res = fcc.lockUnitOperation(req);
	return res.getLockUnitResponse();
    }

    /**
     * Lancer l'évènement de verrouillage de l'unité 1
     * 
     * @param callback
     *            : callback que l'on veut lancer apres reception du resultat
     */
    public void lockUnitOperationAsync(BrueBoxServiceCallbackHandler callback) {
	LockUnitRequestType objLockUnitRequestType = new LockUnitRequestType();

	objLockUnitRequestType.setId(getId());
	objLockUnitRequestType.setSessionID(sessionId);
	objLockUnitRequestType.setSeqNo(getSequenceNumber());

	objLockUnitRequestType.setOption(new LockUnitOptionType());
	// Option type 1; lockUnitOperationAsyncRC sends 2. In both, a RemoteException at send time is
	// only printed.
	objLockUnitRequestType.getOption().setType(BigInteger.valueOf(1));

	LockUnitRequest req = new LockUnitRequest();
	req.setLockUnitRequest(objLockUnitRequestType);

	try {
	    fcc.startlockUnitOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}

    }

    /**
     * Lancer l'évènement de verrouillage de l'unité 2
     * 
     * @param callback
     *            : callback à lancer apres reception du resultat
     */
    public void lockUnitOperationAsyncRC(BrueBoxServiceCallbackHandler callback) {
	LockUnitRequestType objLockUnitRequestType = new LockUnitRequestType();

	objLockUnitRequestType.setId(getId());
	objLockUnitRequestType.setSessionID(sessionId);
	objLockUnitRequestType.setSeqNo(getSequenceNumber());

	objLockUnitRequestType.setOption(new LockUnitOptionType());
	objLockUnitRequestType.getOption().setType(BigInteger.valueOf(2));

	LockUnitRequest req = new LockUnitRequest();
	req.setLockUnitRequest(objLockUnitRequestType);

	try {
	    fcc.startlockUnitOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Changer le montant total des ventes
     * 
     * @param amount
     *            : le nouveau montant total.
     */
    public RefreshSalesTotalResponseType refreshSalesTotalOperation(
	    String amount) throws RemoteException {

	RefreshSalesTotalRequestType objRefreshSalesTotalRequestType = new RefreshSalesTotalRequestType();

	objRefreshSalesTotalRequestType.setId(getId());
	objRefreshSalesTotalRequestType.setSessionID(sessionId);
	objRefreshSalesTotalRequestType.setSeqNo(getSequenceNumber());
	// amount is sent as given, with no scaling to hundredths, so the caller supplies it in the
	// device's own form.
	objRefreshSalesTotalRequestType.setAmount(amount);
	RefreshSalesTotalRequest req = new RefreshSalesTotalRequest();
	req.setRefreshSalesTotalRequest(objRefreshSalesTotalRequestType);

	RefreshSalesTotalResponse res = fcc.refreshSalesTotalOperation(req);
	return res.getRefreshSalesTotalResponse();
    }

    /**
     * Each replenishment method sends a bare request with only id, session and sequence, and
     * returns the response body. Pairing start with end or cancel is left to the caller.
     */
    public StartReplenishmentFromEntranceResponseType startRepFEOperation()
	    throws RemoteException {

	StartReplenishmentFromEntranceRequestType objStartRepFERequest = new StartReplenishmentFromEntranceRequestType();

	objStartRepFERequest.setId(getId());
	objStartRepFERequest.setSessionID(sessionId);
	objStartRepFERequest.setSeqNo(getSequenceNumber());

	StartReplenishmentFromEntranceRequest req = new StartReplenishmentFromEntranceRequest();
	req.setStartReplenishmentFromEntranceRequest(objStartRepFERequest);

	StartReplenishmentFromEntranceResponse res = fcc
		.startReplenishmentFromEntranceOperation(req);
	return res.getStartReplenishmentFromEntranceResponse();
    }

    public EndReplenishmentFromEntranceResponseType endRepFEOperation()
	    throws RemoteException {

	EndReplenishmentFromEntranceRequestType objEndRepFERequest = new EndReplenishmentFromEntranceRequestType();

	objEndRepFERequest.setId(getId());
	objEndRepFERequest.setSessionID(sessionId);
	objEndRepFERequest.setSeqNo(getSequenceNumber());

	EndReplenishmentFromEntranceRequest req = new EndReplenishmentFromEntranceRequest();
	req.setEndReplenishmentFromEntranceRequest(objEndRepFERequest);

	EndReplenishmentFromEntranceResponse res = fcc
		.endReplenishmentFromEntranceOperation(req);
	return res.getEndReplenishmentFromEntranceResponse();
    }

    public ReplenishmentFromEntranceCancelResponseType cancelRepFEOperation()
	    throws RemoteException {
	ReplenishmentFromEntranceCancelRequestType objCancelRepFERequest = new ReplenishmentFromEntranceCancelRequestType();

	objCancelRepFERequest.setId(getId());
	objCancelRepFERequest.setSessionID(sessionId);
	objCancelRepFERequest.setSeqNo(getSequenceNumber());

	ReplenishmentFromEntranceCancelRequest req = new ReplenishmentFromEntranceCancelRequest();
	req.setReplenishmentFromEntranceCancelRequest(
		objCancelRepFERequest);

	ReplenishmentFromEntranceCancelResponse res = fcc
		.replenishmentFromEntranceCancelOperation(req);
	return res.getReplenishmentFromEntranceCancelResponse();
    }

    /**
     * Cassette variants mirror the entrance ones: a bare request, with the response body returned
     * unchecked.
     */
    public StartReplenishmentFromCassetteResponseType startRepFCOperation()
	    throws RemoteException {

	StartReplenishmentFromCassetteRequestType objStartRepFCRequestType = new StartReplenishmentFromCassetteRequestType();

	objStartRepFCRequestType.setId(getId());
	objStartRepFCRequestType.setSessionID(sessionId);
	objStartRepFCRequestType.setSeqNo(getSequenceNumber());

	StartReplenishmentFromCassetteRequest req = new StartReplenishmentFromCassetteRequest();
	req.setStartReplenishmentFromCassetteRequest(
		objStartRepFCRequestType);

	StartReplenishmentFromCassetteResponse res = fcc
		.startReplenishmentFromCassetteOperation(req);
	return res.getStartReplenishmentFromCassetteResponse();
    }

    public EndReplenishmentFromCassetteResponseType endRepFCOperation()
	    throws RemoteException {

	EndReplenishmentFromCassetteRequestType objEndRepFCRequestType = new EndReplenishmentFromCassetteRequestType();

	objEndRepFCRequestType.setId(getId());
	objEndRepFCRequestType.setSessionID(sessionId);
	objEndRepFCRequestType.setSeqNo(getSequenceNumber());

	EndReplenishmentFromCassetteRequest req = new EndReplenishmentFromCassetteRequest();
	req.setEndReplenishmentFromCassetteRequest(objEndRepFCRequestType);

	EndReplenishmentFromCassetteResponse res = fcc
		.endReplenishmentFromCassetteOperation(req);
	return res.getEndReplenishmentFromCassetteResponse();
    }

    public void updateManualDepositTotalOperationAsync(long amount,
	    CurrencyType[] currencyArray,
	    BrueBoxServiceCallbackHandler callback) {
	UpdateManualDepositTotalRequestType objUpdateManualDepositTotalRequestType = new UpdateManualDepositTotalRequestType();

	objUpdateManualDepositTotalRequestType.setId(getId());
	objUpdateManualDepositTotalRequestType.setSessionID(sessionId);
	objUpdateManualDepositTotalRequestType.setSeqNo(getSequenceNumber());

	// amount is sent as its decimal string with no multiplication, unlike the change methods,
	// which turn a double into hundredths. currencyArray is attached as given.
	objUpdateManualDepositTotalRequestType.setAmount(String.valueOf(amount));

	objUpdateManualDepositTotalRequestType
		.setDepositCurrency(new DepositCurrencyType());

	objUpdateManualDepositTotalRequestType.getDepositCurrency()
		.setCurrency(currencyArray);

	UpdateManualDepositTotalRequest req = new UpdateManualDepositTotalRequest();
	req.setUpdateManualDepositTotalRequest(
		objUpdateManualDepositTotalRequestType);
	try {
	    fcc.startupdateManualDepositTotalOperation(req, callback);
	} catch (RemoteException ex) {
	    ex.printStackTrace();
	}
    }

    public void setTimeOutInMilliSeconds(int i) {
	// Changes the timeout on the shared stub, so it applies to every later call, blocking or
	// async.
	fcc._getServiceClient().getOptions().setTimeOutInMilliSeconds(i);
    }

    /**
     * On first use, registers for device events and starts the listener thread when the device
     * answers 0. Once registered, it only points the existing listener at the new interface. The
     * returned field is assigned inside the async callback, so right after a first registration it
     * may not yet hold the new thread.
     */
    public Thread registerEventHadler(IUserInterface iu) {
	System.out.println("__________________________________________registred "
		+ registred);
	if (!registred)
	    registerEvent(1, new BrueBoxServiceCallbackHandler() {
		@Override
		public void receiveErrorregisterEventOperation(Exception e) {
		    // Control is released on both error and success, so the session opened by
		    // registerEvent never stays held after the answer arrives.
		    releaseControl();
		}

		@Override
		public void receiveResultregisterEventOperation(
			RegisterEventResponse result) {
		    releaseControl();
		    RegisterEventResponseType response = result
			    .getRegisterEventResponse();
		    // Only result 0 counts as registered. Any other code is printed and registred stays
		    // false, so the next call tries again.
		    if (response.getResult().intValue() == 0) {
			System.out.println(
				"response.getResult().intValue()"
					+ response.getResult().intValue());
			registred = true;
			eventHandleClass = new EventHandleClass(iu);
			eventListenerGlory = new Thread(eventHandleClass);
			eventListenerGlory.start();
		    } else {
			System.out.println(
				" response.getResult().intValue() : "
					+ response.getResult().intValue());
		    }
		}
	    });
	else
	    EventHandleClass.setpFrm(iu);
	return eventListenerGlory;
    }

    public void stopLestening() {

	// Unregisters first, then stops and drops the listener. If unregistering cannot take control,
	// the listener is still stopped but registred stays true.
	unRegisterEvent();
	if (eventHandleClass != null) {
	    eventHandleClass.stop();
	    eventHandleClass = null;
	}
    }

    public static FCCClient getFccInstance() {
	// Builds the instance on first call from the properties of the application object stored under
	// the root key; later calls skip all of this. login and password are set here, before the
	// constructor runs, so openRequest can use them.
	if (INSTANCE == null) {
	    AppView m_App = (AppView) BasicStorage
		    .getObject("APP_ROOT_INSTANCE");
	    String gloryIp = m_App.getProperties()
		    .getProperty("module.glory.ip");
	    login = m_App.getProperties()
		    .getProperty("module.glory.login");
	    password = m_App.getProperties()
		    .getProperty("module.glory.password");
	    // Host names of four or more characters are cut to their first three, e.g. "POS12" gives
	    // "POS". Shorter names, or null, are kept as they are, so a three-character name is used
	    // whole.
	    if (AppLocal.host_name != null && AppLocal.host_name.length() >= 4)
		namePos = AppLocal.host_name.substring(0, 3);
	    else
		namePos = AppLocal.host_name;
	    INSTANCE = new FCCClient(gloryIp);
	}
	return INSTANCE;
    }
    /**
     * Prefix at the start of every request id; static, and set only by getFccInstance.
     */
    private static String namePos;

    public boolean isMyTransaction(String id) {
	// True when id starts with namePos, which is how ids from getId begin. An id shorter than
	// namePos throws StringIndexOutOfBoundsException, and a null namePos throws
	// NullPointerException.
	return id.substring(0, namePos.length())
		.equals(namePos.substring(0, namePos.length()));
    }

    public void unRegisterEvent() {

	// Does nothing unless registered and a session can be taken. On success the request is sent
	// synchronously, registred is cleared and control released.
	if (registred && takeControl())
	    try {
		String ipaddr = "192.168.1.1";
		// The address sent is the one saved by registerEvent, so the device removes the same
		// endpoint it was given.
		ipaddr = eventUrl;
		System.out.println("ipaddr :" + ipaddr);
		UnRegisterEventRequestType objRegisterRequest = new UnRegisterEventRequestType();

		objRegisterRequest.setId(getId());
		objRegisterRequest.setSessionID(sessionId);
		objRegisterRequest.setSeqNo(getSequenceNumber());

		objRegisterRequest.setUrl(ipaddr);
		objRegisterRequest.setPort(BigInteger.valueOf(EventHandleClass.PORT));

		UnRegisterEventRequest req = new UnRegisterEventRequest();
		req.setUnRegisterEventRequest(objRegisterRequest);

		fcc.unRegisterEventOperation(req);
		registred = false;
		releaseControl();
	    } catch (Exception ex) {
		// Control is released on failure too; registred stays true, so a later call can retry.
		ex.printStackTrace();
		releaseControl();
	    }
    }

    /**
     * Turns denomination XML elements into request denominations in the same order. cc, fv, rev
     * and devid come from attributes; the piece count and status come from the texts of the Piece
     * and Status children. A missing or non-numeric number throws NumberFormatException, and a
     * missing child makes getChild return null so the text lookup throws NullPointerException. An
     * empty list gives an empty array.
     */
    public DenominationType[] getCashDenomiArrayFromNodeListDenomi(
	    List<Element> nodeListDenomi) throws NumberFormatException {

	int nodeDenomiCnt = 0;
	DenominationType[] cashDenomiArray = new DenominationType[nodeListDenomi
		.size()];

	for (Element nodeDenomi : nodeListDenomi) {
	    DenominationType cashDenomi = new DenominationType();
	    cashDenomi.setCc(nodeDenomi.getAttributeValue("cc"));
	    cashDenomi.setFv(BigInteger
		    .valueOf(Long.parseLong(nodeDenomi.getAttributeValue("fv"))));
	    cashDenomi.setRev(BigInteger
		    .valueOf(Long.parseLong(nodeDenomi.getAttributeValue("rev"))));
	    cashDenomi.setDevid(BigInteger.valueOf(
		    Long.parseLong(nodeDenomi.getAttributeValue("devid"))));
	    cashDenomi.setPiece(BigInteger.valueOf(Long
		    .parseLong(nodeDenomi.getChild("Piece").getText())));
	    cashDenomi.setStatus(BigInteger.valueOf(Long
		    .parseLong(nodeDenomi.getChild("Status").getText())));

	    cashDenomiArray[nodeDenomiCnt] = cashDenomi;
	    nodeDenomiCnt++;
	}

	return cashDenomiArray;
    }

    public void extractMoney(double amount, List<Collect> collectList,
	    BrueBoxServiceCallbackHandler callback) {
	System.out.println("extractMoney :: amount = " + amount);
	// Takes control through the shared instance rather than this object directly, and ignores the
	// result, so the change request is sent either way.
	getFccInstance().takeControl();
	ChangeRequestType objChangeRequestType = new ChangeRequestType();

	objChangeRequestType.setId(getId());
	objChangeRequestType.setSessionID(sessionId);
	objChangeRequestType.setSeqNo(getSequenceNumber());

	objChangeRequestType.setCash(new CashType());
	// Denomination entries are built as in collectSurplus and appended to the cash part in list
	// order, after being logged by the second map.
	collectList.stream().map(c -> {
	    DenominationType objD = new DenominationType();
	    objD.setCc("EUR");
	    BigInteger fvBI = BigInteger.valueOf(Long.valueOf(c.getFv()));
	    objD.setFv(fvBI);
	    objD.setDevid(BigInteger.valueOf(fvBI.intValue() < 500 ? 2 : 1));
	    objD.setStatus(BigInteger.ZERO);
	    objD.setPiece(new BigInteger(c.getPiece() + ""));
	    return objD;
	}).map(objD -> {
	    System.out.println("___  objDenomi.getDevid" + objD.getDevid()
		    + "_____objDenomi.getPiece() : "
		    + objD.getPiece() + " bjDenomi.getFv()  " + objD.getFv());
	    return objD;
	}).forEachOrdered(objD -> {
	    objChangeRequestType.getCash().addDenomination(objD);
	});
	// The amount is always sent as a non-positive count of hundredths: 12.34 and -12.34 both
	// become -1234, and 0 becomes 0.
	objChangeRequestType.setAmount(Long.toString(-Math.round(Math.abs(amount * 100))));

	ChangeRequest req = new ChangeRequest();
	req.setChangeRequest(objChangeRequestType);

	try {
	    // Same 100-minute timeout as startChangeAsync; it stays on the shared stub for later
	    // calls.
	    fcc._getServiceClient().getOptions()
		    .setTimeOutInMilliSeconds(600000 * 10);
	    fcc.startchangeOperation(req, callback);
	} catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    /**
     * Opens a session with the stored login, password and the device name from AppLocal.token. The
     * returned session id is stored whatever the result code, and every later request sends it.
     * Only the result code is returned.
     */
    public int openRequest() throws RemoteException {
	OpenRequestType objectRequest = new OpenRequestType();
	objectRequest.setId(getId());
	objectRequest.setDeviceName(AppLocal.token);
	objectRequest.setUser(login);
	objectRequest.setUserPwd(password);
	objectRequest.setSeqNo(getSequenceNumber());
	OpenRequest req = new OpenRequest();
	req.setOpenRequest(objectRequest);
	OpenResponse res = fcc.openOperation(req);

	sessionId = res.getOpenResponse().getSessionID();
	System.out.println("session ID " + sessionId);
	System.out.println("res.getOpenResponse().getResult().intValue() ID "
		+ res.getOpenResponse().getResult().intValue());
	return res.getOpenResponse().getResult().intValue();
    }

    /**
     * Claims the device for the open session; takeControl treats results 0 and 17 as success.
     */
    public int occupyRequest() throws RemoteException {
	OccupyRequestType objectRequest = new OccupyRequestType();
	objectRequest.setId(getId());
	objectRequest.setSeqNo(getSequenceNumber());
	objectRequest.setSessionID(sessionId);
	OccupyRequest req = new OccupyRequest();
	req.setOccupyRequest(objectRequest);
	OccupyResponse res = fcc.occupyOperation(req);
	System.out.println("res.getOccupyResponse().getResult().intValue() ID "
		+ res.getOccupyResponse().getResult().intValue());
	return res.getOccupyResponse().getResult().intValue();
    }

    /**
     * Gives up the occupation but keeps the session open; closeRequest ends it.
     */
    public int releaseRequest() throws RemoteException {
	ReleaseRequestType objectRequest = new ReleaseRequestType();
	objectRequest.setId(getId());
	objectRequest.setSeqNo(getSequenceNumber());
	objectRequest.setSessionID(sessionId);
	ReleaseRequest req = new ReleaseRequest();
	req.setReleaseRequest(objectRequest);
	ReleaseResponse res = fcc.releaseOperation(req);
	System.out.println("res.getReleaseResponse().getResult().intValue() ID "
		+ res.getReleaseResponse().getResult().intValue());
	return res.getReleaseResponse().getResult().intValue();
    }

    public int closeRequest() throws RemoteException {
	CloseRequestType objectRequest = new CloseRequestType();
	objectRequest.setId(getId());
	objectRequest.setSeqNo(getSequenceNumber());
	objectRequest.setSessionID(sessionId);
	CloseRequest req = new CloseRequest();
	req.setCloseRequest(objectRequest);
	CloseResponse res = fcc.closeOperation(req);
	// Cleared once the call returns, whatever the result. If the call throws, the old session id
	// stays in place.
	sessionId = "";
	System.out.println("session ID " + sessionId);
	System.out.println("res.getCloseResponse().getResult().intValue() ID "
		+ res.getCloseResponse().getResult().intValue());
	return res.getCloseResponse().getResult().intValue();
    }

    /**
     * Opens a session, then occupies the device, and returns true only when the open gives 0 and
     * the occupy gives 0 or 17. Open results 15, 16, 20 and 99 each show an error notification
     * before returning false. Any other non-zero open result, or a RemoteException, returns false
     * with no notification.
     */
    public boolean takeControl() {

	try {
	    int result = openRequest();
	    switch (result) {
	    case 0:
		int re = occupyRequest();
		if (re == 0 || re == 17)
		    return true;
		// Releases and closes, so a session that opened but could not occupy is not left open.
		releaseControl();
		return false;
	    case 15:
		new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
			"Authentification de L'utilisateur a \u00e9chou\u00e9.", 4000,
			NPosition.BOTTOM_RIGHT);
		return false;
	    case 16:
		new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
			"Sessions non valid.", 4000,
			NPosition.BOTTOM_RIGHT);
		return false;
	    case 99:
		new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
			"Essayer de R\u00e9nitialiser le Monnayeur.", 4000,
			NPosition.BOTTOM_RIGHT);
		return false;
	    case 20:
		new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
			"Session non valid.", 4000, NPosition.BOTTOM_RIGHT);
		return false;
	    }

	} catch (RemoteException ex) {
	    Logger.getLogger(FCCClient.class.getName()).log(Level.SEVERE, null,
		    ex);
	}
	return false;
    }

    /**
     * Releases the occupation, then closes the session. If the release throws, the close is
     * skipped and the error only logged, so sessionId keeps its value.
     */
    public void releaseControl() {
	try {
	    releaseRequest();
	    closeRequest();
	} catch (RemoteException ex) {
	    Logger.getLogger(FCCClient.class.getName()).log(Level.SEVERE, null,
		    ex);
	}
    }
}

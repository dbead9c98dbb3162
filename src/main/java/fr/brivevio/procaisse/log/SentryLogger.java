/*
 * Reports throwables to a Sentry server through one shared client built from a fixed DSN. log
 * first probes the server's host with a short TCP connect, and only if that succeeds does it
 * refresh the client context, set release and server name, and send the exception. The context
 * extras come from a cached InfoUserLog that each call refills with the NFC brand object from
 * BasicStorage, version strings, license details and the restaurant phone.
 */
package fr.brivevio.procaisse.log;

import com.telvozo.basic.BasicStorage;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.util.LogToFile;

import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.context.Context;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

public class SentryLogger {
    /**
     * Host probed by isNetworkConnected before each send; the DSN below points at the same host.
     */
    private final String domain = "sentry.vendor.example";
    private final String dsn = "http://SENTRY_PUBLIC_KEY_PLACEHOLDER@sentry.vendor.example/2";
    private SentryClient sentry = null;

    //mutualized infos
    private InfoUserLog mInfoUserLog = null;
    /**
     * Stays null while BasicStorage lacks the key, so the lookup is retried on every log call
     * until it is found.
     */
    private MarqueNFC marqueNFCDB = null;

    /**
     * Created on the first getInstance call and returned unchanged afterwards.
     */
    private static SentryLogger mInstance = null;


    private SentryLogger() {
        sentry = SentryClientFactory.sentryClient(dsn);
    }

    public static SentryLogger getInstance() {
        if (mInstance == null) {
            mInstance = new SentryLogger();
        }
        return mInstance;
    }

    private boolean isNetworkConnected() {

        try {
            int port = 80;
            int timeOutInMilliSec = 5000; // 5sec
            // Opens and immediately closes a connection to port 80, waiting up to 5 s; any
            // exception (unresolved host, refusal, timeout) makes the method return false, so log
            // can hold its caller for about that long.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(domain, port), timeOutInMilliSec);
            }
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    private Map<String, Object> fillInfosExtra() {
        if (marqueNFCDB == null && BasicStorage.contains("MARQUE_NF_INSTANCE")) {
            marqueNFCDB = (MarqueNFC) BasicStorage.getObject("MARQUE_NF_INSTANCE");
        }

        if (mInfoUserLog == null) {
            mInfoUserLog = new InfoUserLog();
        }

        // The brand is written only while the info has none, so once stored it is not replaced.
        if (mInfoUserLog.getMarqueNFC() == null) {
            mInfoUserLog.setMarqueNFC(marqueNFCDB);
        }

        mInfoUserLog.setDatabaseVersion("3.92.56");
        mInfoUserLog.setSoftwareVersion("5.0.26");

        // Without license text these fields keep whatever an earlier call stored in the cached
        // info.
        if (AppLocal.licenseText != null) {
            mInfoUserLog.setLicenseEmail(AppLocal.licenseText.getUserEMail());
            mInfoUserLog.setLicenseCompany(AppLocal.licenseText.getUserCompany());
            mInfoUserLog.setLicenseFullName(AppLocal.licenseText.getUserFullName());
            mInfoUserLog.setLicenseId(AppLocal.licenseText.getLicenseID());
            mInfoUserLog.setLicenseActivationId(AppLocal.licenseText.getActivationID());
        }

        mInfoUserLog.setPhoneTicket(AppLocal.phoneRestaurant);

        return mInfoUserLog.asMap();
    }

    private Context getContextAndFillExtra() {
        Context context = sentry.getContext();
        Map<String, Object> data = fillInfosExtra();

        // With no license text the tag becomes the string "null", because null + "" yields "null".
        context.addTag("id", (AppLocal.licenseText != null ? AppLocal.licenseText.getActivationID() : null) + "");
        context.addTag("Teamviwer_id", LogToFile.getTeamViewerId());

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            context.addExtra(key, value);
        }


        return context;
    }

    public void log(Throwable e) {

        // Offline, the exception is not sent and not kept for later.
        if (isNetworkConnected()) {
            // Return value unused; called for its side effect of writing tags and extras into the
            // client's context before sending.
            getContextAndFillExtra();
            sentry.setRelease("5.0.26");
            sentry.setServerName(AppLocal.licenseText != null ? AppLocal.licenseText.getUserCompany() : null);
            sentry.sendException(e);
        }
    }

}

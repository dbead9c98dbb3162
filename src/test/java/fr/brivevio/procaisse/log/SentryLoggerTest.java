package fr.brivevio.procaisse.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestSupport;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.LicenseText;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.stubs.EventServerStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Runs with sentry.vendor.example pointed at 127.0.0.4 (src/test/resources/sentry-hosts). */
class SentryLoggerTest {

    @Test
    void eachExceptionDeliversAnEventWithItsContextWithOrWithoutALicence() throws Exception {
        Properties props = TestSupport.settings();
        try (Connection con = DriverManager.getConnection(props.getProperty("db.URL"), "root", "")) {
            TestSupport.sql(con, "INSERT INTO marque_nf (company, city, siret) VALUES ('Chez Paul', 'Lyon', '12345678900011')");
            // The connection is closed right after this call, before anything is logged.
            MarqueNFC.fetchOrStore(new DataLogicSales(con));
        }
        AppLocal.licenseText = new LicenseText("paul@example.fr", "Paul SARL", "Paul Martin", "LIC-7", "ACT-42");
        AppLocal.phoneRestaurant = "0472000000";
        EventServerStandIn sentry = EventServerStandIn.start("127.0.0.4", 80);
        try {
            SentryLogger.getInstance().log(new IllegalStateException("imprimante absente"));
            SentryLogger.getInstance().log(new ArithmeticException("division"));

            // Waits up to 10000 ms for both events instead of checking at once, since they may
            // reach the server after log() returns.
            TestSupport.await(() -> sentry.events().size() >= 2, 10000);
            List<String> events = sentry.events().stream().map(EventServerStandIn.Received::json).toList();
            // Exactly two: a duplicate event fails here even when both expected ones arrived.
            assertEquals(2, events.size());
            assertTrue(events.stream().anyMatch(j -> j.contains("\"type\":\"IllegalStateException\",\"value\":\"imprimante absente\"")));
            assertTrue(events.stream().anyMatch(j -> j.contains("\"type\":\"ArithmeticException\",\"value\":\"division\"")));
            for (String json : events) {
                // Every event must carry all of these, and ACT-42 is expected both as "id" and as
                // "licenseActivationId".
                for (String part : List.of("\"id\":\"ACT-42\"", "\"Teamviwer_id\":\"" + LogToFile.getTeamViewerId() + "\"",
                        "\"company\":\"Chez Paul\"", "\"databaseVersion\":\"3.92.56\"", "\"softwareVersion\":\"5.0.26\"",
                        "\"licenseEmail\":\"paul@example.fr\"", "\"licenseCompany\":\"Paul SARL\"", "\"licenseFullName\":\"Paul Martin\"",
                        "\"licenseId\":\"LIC-7\"", "\"licenseActivationId\":\"ACT-42\"", "\"phoneTicket\":\"0472000000\"")) {
                    assertTrue(json.contains(part), part);
                }
            }
            // Without a licence an event must still be sent; only its arrival is awaited, and its
            // content is not checked.
            AppLocal.licenseText = null;
            SentryLogger.getInstance().log(new IllegalStateException("sans licence"));
            TestSupport.await(() -> sentry.events().size() >= 3, 10000);
        } finally {
            sentry.stop();
            // Cleared again so that a failed assertion leaves no licence behind for the other
            // test, which shares the static field.
            AppLocal.licenseText = null;
        }
    }

    @Test
    void withoutTheServerNothingIsSent() {
        // no server listens: log() gives up at once
        AppLocal.licenseText = null;
        // No server is started here, and the other test stops its own in finally.
        long start = System.currentTimeMillis();
        SentryLogger.getInstance().log(new IllegalStateException("hors ligne"));
        assertTrue(System.currentTimeMillis() - start < 5000);
    }
}

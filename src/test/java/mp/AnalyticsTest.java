/*
 * Drives Analytics sessions in two ways: through a full SMS payment in MpActivity, and directly
 * through startSession, logEvent and endSession. Each upload is read back from the server's
 * statistics list as a JSON array of sessions. Each session holds an event log under "l", with
 * each name under "e", and its info under "i". A session that cannot be sent is kept in
 * session-data.file in the cache directory. The file's length shows sessions piling up until an
 * upload succeeds and the file is removed.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mp.stub.BillingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The statistics session: started and ended by the activity, uploaded as gzip JSON, kept on disk
 * while it cannot be sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private BillingServer server;
    private Application app;
    private File kept;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        app = RuntimeEnvironment.getApplication();
        kept = new File(app.getCacheDir(), "session-data.file");
        // Removes a file left by an earlier test, so the kept sessions start empty.
        kept.delete();
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
    }

    @Test
    public void paymentRunUploadsItsSessionWhenTheActivityFinishes() throws Exception {
        // Granted because this payment runs the SMS flow.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        MpActivity activity = Screens.launch("sms-sample", "sms-secret", "coins10", 0);
        Screens.awaitDialog(d -> d.findViewById(8) != null).findViewById(4).performClick();
        Screens.await(() -> !server.received("/payment_status.xml").isEmpty());
        // The payment code the client sent to /payment_status.xml is marked paid, so a later
        // status check can report it as paid.
        server.markPaid(server.received("/payment_status.xml").get(0).get("payment_code"));
        // Advances the main looper in 5-second steps, at most 100 times, with short real sleeps
        // for background threads, until the activity sets a result.
        for (int i = 0; i < 100 && shadowOf(activity).getResultIntent() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(25);
        }
        assertEquals(2, Screens.awaitResult(activity).getBillingStatus());
        // Nothing is uploaded yet: the session is sent only once the activity finishes.
        assertTrue(server.statistics().isEmpty());

        // Clicking view 6 on the success dialog finishes the activity, which ends the session and
        // uploads it.
        Screens.awaitText(String.format(Screens.text("payment_success_product"), "1.00 EUR", "coins10"))
                .findViewById(6).performClick();
        Screens.await(() -> !server.statistics().isEmpty());
        JSONArray sessions = new JSONArray(server.statistics().get(0));
        assertEquals(1, sessions.length());
        assertTrue(events(sessions, 0).containsAll(List.of("Fetching started", "Fetching finished", "Payment accepted")));
        // The session info carries the service id, the billing type and the sandbox flag.
        JSONObject info = sessions.getJSONObject(0).getJSONObject("i");
        assertEquals("sms-sample", info.getString("service id"));
        assertEquals("MT", info.getString("billing type"));
        assertTrue(info.getBoolean("sandbox"));
    }

    @Test
    public void sessionsKeptWithoutNetworkOrAfterAFailedUploadGoWithTheNextOne() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, ending the session writes it to the kept file instead of sending
        // it.
        shadowOf(cm).setActiveNetworkInfo(null);
        session("offline");
        Screens.await(kept::exists);

        shadowOf(cm).setActiveNetworkInfo(network);
        // The network is back but the server is stopped, so the upload fails. The session is added
        // to the file, which then grows beyond its earlier length.
        server.stop();
        long size = kept.length();
        session("upload failed");
        Screens.await(() -> kept.length() > size);
        assertTrue(server.statistics().isEmpty());

        // With a fresh server the next upload carries both kept sessions first, in the order they
        // were recorded, and the kept file is deleted afterwards.
        server = Screens.startServer();
        session("online");
        Screens.await(() -> !server.statistics().isEmpty());
        JSONArray sessions = new JSONArray(server.statistics().get(0));
        assertEquals(3, sessions.length());
        assertEquals(List.of("offline"), events(sessions, 0));
        assertEquals(List.of("upload failed"), events(sessions, 1));
        assertEquals(List.of("online"), events(sessions, 2));
        Screens.await(() -> !kept.exists());
    }

    private void session(String event) {
        Analytics.startSession(app);
        Analytics.logEvent(event);
        Analytics.endSession(app);
    }

    /**
     * Collects one session's event names in log order.
     */
    private static List<String> events(JSONArray sessions, int index) throws Exception {
        JSONArray log = sessions.getJSONObject(index).getJSONArray("l");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < log.length(); i++) {
            names.add(log.getJSONObject(i).getString("e"));
        }
        return names;
    }
}

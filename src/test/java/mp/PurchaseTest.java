/*
 * Runs MpActivity under Robolectric against a BillingServer started for each test, whose base URL
 * Screens publishes in a system property before any launch. Each test launches a purchase with
 * intent extras and waits on the main looper for a dialog or a result. It then checks the
 * activity's result code, the PaymentResponse read from its result intent and the requests the
 * server logged. The SMS test also checks the sent text, the stored PaymentMessage row and the
 * scheduled alarm. The XML refusal test skips the activity and feeds SmallServiceXmlParser
 * directly.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import mobilepay.lib.BillingException;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.SmallServiceXmlParser;
import mp.stub.BillingServer;
import payment.lib.model.PaymentMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The start of a purchase: the purchase check, the fetch and its failures, and the SMS payment.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private BillingServer server;

    @Before
    public void setUp() throws Exception {
        // startServer must run before any launch, since it sets the mp.server.url property;
        // tearDown clears it again.
        server = Screens.startServer();
        // Granted on the Robolectric application before any launch, so the permission is already
        // held when the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
    }

    @Test
    public void smsPaymentIsSentStoredPendingScheduledAndEndsPending() throws Exception {
        MpActivity activity = Screens.launch("sms-sample", "sms-secret", "coins40", 0);
        // Waits for the shown dialog that has a view with id 8, whose text is the price question
        // checked next.
        Dialog payment = Screens.awaitDialog(d -> d.findViewById(8) != null);
        assertEquals("Pay 3.00 EUR +VAT (20%)?", ((TextView) payment.findViewById(8)).getText().toString());
        assertTrue(Screens.hasText(payment.getWindow().getDecorView(), "You will receive a confirmation message. Continue?"));

        // Clicking view 4 goes on with the payment; the result comes through other threads, hence
        // the loop below.
        payment.findViewById(4).performClick();
        // Each round moves the main looper's clock 5 seconds, so posted and delayed work runs, for
        // up to 100 rounds or 500 simulated seconds. The 25 ms sleep gives other threads real time
        // to post. The loop stops as soon as a result intent exists.
        for (int i = 0; i < 100 && shadowOf(activity).getResultIntent() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(25);
        }
        PaymentResponse response = Screens.awaitResult(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(1, response.getBillingStatus());
        // Joined so amount, currency and credit are checked in one assert: "3.00", "EUR" and 40
        // give "3.00 EUR 40".
        assertEquals("3.00 EUR 40", response.getPriceAmount() + " " + response.getPriceCurrency() + " " + response.getCreditAmount());
        assertTrue(Screens.hasText(Screens.awaitText("Your payment is being processed.").getWindow().getDecorView(),
                "Your payment is being processed."));
        // The dialog text alone does not show the status was asked; the server's log of
        // payment_status.xml requests does.
        assertFalse(server.received("/payment_status.xml").isEmpty());

        // The shadow SmsManager keeps the last sent text, which is compared with the stored row
        // below.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("13013", sms.getDestinationAddress());
        DatabaseHelper helper = DatabaseHelper.getInstance(activity);
        // The row is looked up by the message id that the response carries, and the helper is
        // closed right after.
        PaymentMessage stored = PaymentMessage.findById(helper.getDatabase(), response.getMessageId());
        helper.close();
        assertEquals(1, stored.getBillingStatus());
        // The SMS body equals the stored message's summary, and its fixed start and end are
        // asserted next.
        assertEquals(stored.getSummary(), sms.getText());
        assertTrue(sms.getText().startsWith("TXT GOLD sms-sample ") && sms.getText().endsWith(" sms-300"));
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // A non-null next alarm is the only check made that later work was scheduled.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void cancellingThePaymentDialogEndsCanceled() throws Exception {
        MpActivity activity = Screens.launch("sms-sample", "sms-secret", null, 0);
        // Cancelling the dialog, not clicking a button, makes the activity finish with
        // RESULT_CANCELED.
        Screens.awaitDialog(d -> d.findViewById(8) != null).cancel();
        Screens.await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void missingServiceIdOrWrongServiceEndsInTheGenericMessage() throws Exception {
        // A null service id and an id the server does not know both end in the same generic
        // failure text.
        for (String serviceId : new String[] {null, "no-such-service"}) {
            MpActivity activity = Screens.launch(serviceId, "sms-secret", null, 0);
            // Clicking view 6 of that message dialog is what finishes the activity.
            Screens.awaitText(Screens.text("fetching_fail_generic")).findViewById(6).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void noNetworkEndsInTheNoDataMessage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the launch must fail before any request, which the empty
        // service.xml log shows.
        shadowOf(cm).setActiveNetworkInfo(null);
        Screens.launch("sms-sample", "sms-secret", null, 0);
        Screens.awaitText(Screens.text("fetching_fail_no_data"));
        assertTrue(server.received("/service.xml").isEmpty());
    }

    @Test
    public void serviceXmlOfAnotherServiceOrVersionIsRefused() throws Exception {
        // The template takes the version and the service id; the parser below is built for service
        // "a".
        String xml = "<mobile_inapp_response version=\"%s\"><status code=\"0\"/><service id=\"%s\"/></mobile_inapp_response>";
        // Version 5.0 with the matching id "a" is refused with -6, version 9.0 with id "b" with
        // -3, and version 9.0 with id "a" still with -4.
        assertEquals(-6, parseFailure(String.format(xml, "5.0", "a")));
        assertEquals(-3, parseFailure(String.format(xml, "9.0", "b")));
        assertEquals(-4, parseFailure(String.format(xml, "9.0", "a")));
    }

    /**
     * Returns the code of the BillingException that parse throws; a parse that returns normally
     * fails the test.
     */
    private static int parseFailure(String xml) throws Exception {
        try {
            new SmallServiceXmlParser(RuntimeEnvironment.getApplication(), "a", "secret")
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (BillingException e) {
            return e.getCode();
        }
        fail("parsed");
        // Never reached, because fail throws; it only satisfies the compiler.
        return 0;
    }

    @Test
    public void nonConsumableIsFetchedWhileUnpaidAndStopsAtTheCheckOncePaid() throws Exception {
        // Product type 1, still unpaid: the purchase goes on to the payment dialog, which costs
        // one service.xml request.
        Screens.launch("sms-sample", "sms-secret", "coins10", 1);
        Screens.awaitDialog(d -> d.findViewById(8) != null);

        // Marks the product paid on the server, so the next launch finds it at the purchase check.
        server.markProductPaid("sms-sample", "coins10");
        MpActivity activity = Screens.launch("sms-sample", "sms-secret", "coins10", 1);
        Screens.awaitText(Screens.text("nonconsumable_already_purchased")).findViewById(6).performClick();
        assertTrue(activity.isFinishing());
        PaymentResponse response = Screens.awaitResult(activity);
        assertEquals(2, response.getBillingStatus());
        assertEquals("coins10", response.getProductName());
        // Still one request across both launches, so the paid launch stopped before fetching
        // service.xml.
        assertEquals(1, server.received("/service.xml").size());
    }
}

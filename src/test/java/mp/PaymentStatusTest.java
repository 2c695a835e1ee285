/*
 * StatusUpdateService runs from alarms whose PendingIntent carries a counter. It asks the server
 * for a payment's status, writes settled payments to the messages table and broadcasts them with
 * the status action. PendingPaymentQueue matches SMS confirmation, error and opt-in codes, and
 * PaymentHistoryPoller adds payments from the server's history. setUp declares a manifest
 * receiver, registers a runtime one that collects broadcasts, and empties the table. The helpers
 * open and close the shared DatabaseHelper around each save or read. run() executes the service on
 * an intent and then idles the main looper.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.telephony.SmsManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.PaymentHistoryPoller;
import mobilepay.lib.SmallServiceXmlParser;
import mp.stub.BillingServer;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PendingPaymentQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * After the payment: the status service, the status broadcast, SMS confirmations and the history.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentStatusTest {

    /**
     * Action of the status broadcasts, used by both receivers below.
     */
    private static final String ACTION = "mp.info.PAYMENT_STATUS_CHANGED";

    private BillingServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Declares a receiver named app.StatusReceiver in the package manager, with the status
        // action as its filter.
        ComponentName receiver = new ComponentName(app.getPackageName(), "app.StatusReceiver");
        ActivityInfo info = new ActivityInfo();
        info.packageName = receiver.getPackageName();
        info.name = receiver.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(ACTION));
        // The runtime receiver records each status intent in broadcasts in arrival order, and the
        // tests read them by index.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
        // The database helper outlives a test's application: start from an empty table.
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        helper.getDatabase().delete("messages", null, null);
        // Each open of the shared helper is matched by a close here and in the helpers below.
        helper.close();
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
    }

    @Test
    public void pendingSmsPaymentStaysPendingUntilPaidThenIsSavedAndBroadcast() throws Exception {
        MpActivity activity = Screens.launch("sms-sample", "sms-secret", "coins10", 0);
        Screens.awaitDialog(d -> d.findViewById(8) != null).findViewById(4).performClick();
        // The SMS payment is not marked paid, so the result arrives with status 1.
        for (int i = 0; i < 100 && shadowOf(activity).getResultIntent() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(25);
        }
        PaymentResponse response = Screens.awaitResult(activity);
        assertEquals(1, response.getBillingStatus());
        // Broadcast count before the checks, so the test can show the first check sends nothing
        // new.
        int sent = broadcasts.size();

        // The first scheduled check carries counter 0. The payment is still pending, so nothing
        // changes and another alarm is set, which the next call reads with counter 1.
        runScheduledCheck(0);
        assertEquals(1, stored(response.getMessageId()).getBillingStatus());
        assertEquals(sent, broadcasts.size());

        server.markPaid(response.getPaymentCode());
        runScheduledCheck(1);
        assertEquals(2, stored(response.getMessageId()).getBillingStatus());
        Intent broadcast = broadcasts.get(broadcasts.size() - 1);
        assertEquals(2, broadcast.getIntExtra("billing_status", -1));
        assertEquals(response.getPaymentCode(), broadcast.getStringExtra("payment_code"));
        // Once the payment is paid, no further alarm is scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void paymentOlderThan36HoursFailsWithoutACheck() throws Exception {
        // Created 37 × 60 × 60 × 1000 ms ago, past the 36 hours of the test name. The check must
        // fail the payment with status 3 without asking the server.
        PaymentMessage message = savePending(System.currentTimeMillis() - 37L * 60 * 60 * 1000);
        // scheduleCheck sets the alarm that runScheduledCheck reads.
        StatusUpdateService.scheduleCheck(app);
        runScheduledCheck(0);
        assertEquals(3, stored(message.getId()).getBillingStatus());
        assertEquals(3, broadcasts.get(0).getIntExtra("billing_status", -1));
        assertTrue(server.received("/payment_status.xml").isEmpty());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void lastCheckFailsAPaymentStillPendingWithoutBroadcast() throws Exception {
        PaymentMessage message = savePending(System.currentTimeMillis());
        // Counter 23 is run as the last check. The server is asked once, the still-pending payment
        // becomes status 3, and no broadcast or alarm follows.
        run(new Intent(app, StatusUpdateService.class).putExtra("counter", 23));
        assertEquals(1, server.received("/payment_status.xml").size());
        assertEquals(3, stored(message.getId()).getBillingStatus());
        assertTrue(broadcasts.isEmpty());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void confirmationAndErrorCodesSettleTheirPayments() throws Exception {
        PaymentMessage confirmed = saveSmsPayment();
        PaymentMessage failed = saveSmsPayment();
        PendingPaymentQueue queue = new PendingPaymentQueue(app);
        queue.rebuild();
        // rebuild collects the codes of pending payments, so each saved payment's confirm and
        // error codes are listed.
        assertTrue(Arrays.asList(queue.getConfirmCodes()).contains(confirmed.getConfirmCode()));
        assertTrue(Arrays.asList(queue.getErrorCodes()).contains(failed.getErrorCode()));

        queue.markConfirmed(confirmed.getConfirmCode());
        // Idling after each mark delivers that broadcast before the next one, so they arrive as 2
        // then 3.
        shadowOf(Looper.getMainLooper()).idle();
        queue.markFailed(failed.getErrorCode());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, stored(confirmed.getId()).getBillingStatus());
        assertEquals(3, stored(failed.getId()).getBillingStatus());
        assertEquals(2, broadcasts.get(0).getIntExtra("billing_status", -1));
        assertEquals(3, broadcasts.get(1).getIntExtra("billing_status", -1));
    }

    @Test
    public void optinCodeRepliesToTheOptinShortcode() throws Exception {
        PaymentMessage message = saveSmsPayment();
        PendingPaymentQueue queue = new PendingPaymentQueue(app);
        queue.rebuild();
        String optin = queue.getOptinCodes()[0];
        // The service's opt-in pattern is a case-insensitive regular expression that matches any
        // text containing "reply yes".
        assertEquals("(?i).*reply yes.*", optin);

        queue.queueOptin("no such pattern", "Reply YES to get 40 coins");
        // Only the last SMS sent is checked: the known pattern's reply of YES to the asserted
        // address, and the message's opt-in status of 2.
        queue.queueOptin(optin, "Reply YES to get 40 coins");
        assertEquals("13014", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("YES", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals(2, stored(message.getId()).getOptinStatus());
    }

    @Test
    public void pollStoresTheHistoryPaymentsTheTableLacks() throws Exception {
        // Marked before the poll, so the history the server returns shows this code as paid.
        server.markPaid("1386100000000a2");
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        SQLiteDatabase db = helper.getDatabase();
        PaymentMessage known = new PaymentMessage.Builder("sms-sample", "sms-secret", 1L)
                .setPrice("1.00", "EUR").setUserId("user-1").build();
        // The history also holds this payment's code. The poll must keep the stored row and add
        // only the other one, which gives two billable rows.
        known.setRequestId("1386000000000a1");
        known.setBillingStatus(1);
        known.save(db);

        assertTrue(new PaymentHistoryPoller(app, "sms-sample", "sms-secret", "user-1", "android-1", db).poll(5000));
        List<PaymentMessage> billable = PaymentMessage.findBillable(db);
        // Closed after findBillable has returned its list.
        helper.close();
        assertEquals(2, billable.size());
        // The added payment comes first in findBillable's order.
        PaymentMessage added = billable.get(0);
        assertEquals("1386100000000a2", added.getRequestId());
        assertEquals(2, added.getBillingStatus());
        assertEquals("3.00", added.getPriceAmount());
        assertEquals("coins40", added.getProduct());
        // The android id given to the poller reaches the server as android_id.
        assertEquals("android-1", server.received("/history.xml").get(0).get("android_id"));
    }

    private void runScheduledCheck(int counter) {
        // Reads the next alarm the service set. If no alarm is set, this line fails the test with
        // a NullPointerException.
        ShadowPendingIntent operation = shadowOf(alarms.getNextScheduledAlarm().operation);
        // Android 12 and later refuse a PendingIntent that names neither mutability flag.
        assertTrue(operation.isImmutable());
        Intent intent = operation.getSavedIntent();
        // The counter extra tells the check which run it is, and it is asserted before running.
        assertEquals(counter, intent.getIntExtra("counter", -1));
        run(intent);
    }

    private static void run(Intent intent) {
        // onHandleIntent is called directly, so the work finishes on the test thread. Idling then
        // runs what it posted to the main looper, such as delivering broadcasts.
        Robolectric.buildIntentService(StatusUpdateService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PaymentMessage savePending(long createdAt) {
        PaymentMessage message = new PaymentMessage.Builder("sms-sample", "sms-secret", createdAt)
                .setUserId(DeviceUtils.getUserId(app)).build();
        // Status 1 is set before saving, and rebuild runs after the save so the queue sees the
        // row.
        message.setBillingStatus(1);
        save(message);
        new PendingPaymentQueue(app).rebuild();
        return message;
    }

    private PaymentMessage saveSmsPayment() throws Exception {
        // The service XML is read from stubs/data/services, with {base} replaced by the server's
        // URL so the URLs in it point at this server.
        String xml = new String(Files.readAllBytes(Paths.get("stubs/data/services/sms-sample.xml")), StandardCharsets.UTF_8)
                .replace("{base}", server.baseUrl());
        PaymentMessage message = new PaymentMessage.Builder(new SmallServiceXmlParser(app, "sms-sample", "sms-secret")
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))
                .setUserId(DeviceUtils.getUserId(app)).applyProductCode(1).setProduct("coins40", 0).build();
        message.setBillingStatus(1);
        save(message);
        return message;
    }

    private void save(PaymentMessage message) {
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        message.save(helper.getDatabase());
        helper.close();
    }

    private PaymentMessage stored(long id) {
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        // findById reads by the id the save gave the message.
        PaymentMessage message = PaymentMessage.findById(helper.getDatabase(), id);
        helper.close();
        return message;
    }
}

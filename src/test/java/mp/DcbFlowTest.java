package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.Predicate;

import mp.stub.BillingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DcbFlowTest {

    private BillingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = BillingServer.start();
        System.setProperty("mp.server.url", server.baseUrl());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, "dcb-sample")
                .putExtra(MpActivity.EXTRA_APP_SECRET, "dcb-secret");
        activity = Robolectric.buildActivity(MpActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("mp.server.url");
    }

    @Test
    public void thePaymentStaysUnpaidByDefault() throws Exception {
        assertEquals(1, pay(false));
    }

    @Test
    public void thePaymentIsPaidWhenTheServerMarkedIt() throws Exception {
        assertEquals(2, pay(true));
    }

    private int pay(boolean markPaid) throws Exception {
        waitFor(d -> d.findViewById(8) != null).findViewById(4).performClick();

        Dialog phoneDialog = waitFor(d -> hasText(d.getWindow().getDecorView(), "Phone number"));
        EditText phone = find(phoneDialog.getWindow().getDecorView());
        phone.setText("12");
        phoneDialog.findViewById(4).performClick();
        idle(20);
        assertTrue(phoneDialog.isShowing());
        assertTrue(server.received("/step/dcb_msisdn").isEmpty());
        phone.setText("+3725551234");
        phoneDialog.findViewById(4).performClick();

        Dialog pinDialog = waitFor(d -> hasText(d.getWindow().getDecorView(), "Enter the PIN sent to your phone"));
        String code = server.received("/step/dcb_msisdn").get(0).get("payment_code");
        assertEquals("+3725551234", server.received("/step/dcb_msisdn").get(0).get("msisdn"));
        if (markPaid) {
            server.markPaid(code);
        }
        find(pinDialog.getWindow().getDecorView()).setText("1234");
        pinDialog.findViewById(4).performClick();

        for (int i = 0; i < 400 && shadowOf(activity).getResultIntent() == null; i++) {
            idle(1);
        }
        assertEquals("1234", server.received("/step/dcb_pin").get(0).get("pin"));
        Intent result = shadowOf(activity).getResultIntent();
        assertNotNull(result);
        PaymentResponse response = new PaymentResponse(result);
        assertEquals(code, response.getPaymentCode());
        return response.getBillingStatus();
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Dialog waitFor(Predicate<Dialog> wanted) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            idle(1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && wanted.test(dialog)) {
                return dialog;
            }
        }
        throw new AssertionError("dialog not shown");
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static EditText find(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

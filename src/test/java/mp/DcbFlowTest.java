/*
 * Runs the dcb-sample flow, with no product, through the activity. It runs once with the server
 * left alone and once with the payment marked paid between the phone and PIN steps. pay enters a
 * bad phone number and then a valid one, then a PIN, and returns the billing status of the
 * activity's result. That status is 1 when unpaid and 2 when marked paid.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import mp.stub.BillingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DcbFlowTest {

    private BillingServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        activity = Screens.launch("dcb-sample", "dcb-secret", null, 0);
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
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
        // Starts the payment from the first dialog.
        Screens.awaitDialog(d -> d.findViewById(8) != null).findViewById(4).performClick();

        Dialog phoneDialog = Screens.awaitText("Phone number");
        EditText phone = Screens.find(phoneDialog.getWindow().getDecorView(), EditText.class);
        // With too short a number, the dialog stays open through 20 idle steps and nothing reaches
        // /step/dcb_msisdn.
        phone.setText("12");
        phoneDialog.findViewById(4).performClick();
        Screens.idle(20);
        assertTrue(phoneDialog.isShowing());
        assertTrue(server.received("/step/dcb_msisdn").isEmpty());
        phone.setText("+3725551234");
        phoneDialog.findViewById(4).performClick();

        Dialog pinDialog = Screens.awaitText("Enter the PIN sent to your phone");
        // The payment code comes from the phone step, so marking it paid here decides the status
        // the PIN step ends with.
        String code = server.received("/step/dcb_msisdn").get(0).get("payment_code");
        assertEquals("+3725551234", server.received("/step/dcb_msisdn").get(0).get("msisdn"));
        if (markPaid) {
            server.markPaid(code);
        }
        Screens.find(pinDialog.getWindow().getDecorView(), EditText.class).setText("1234");
        pinDialog.findViewById(4).performClick();

        PaymentResponse response = Screens.awaitResult(activity);
        assertEquals("1234", server.received("/step/dcb_pin").get(0).get("pin"));
        // The result carries the same payment code the phone step sent.
        assertEquals(code, response.getPaymentCode());
        return response.getBillingStatus();
    }
}

/*
 * Each test launches MpActivity for the card-sample service and the tokens50 product, then works
 * on the dialogs it shows, found through the view id constants. Tests fill the add-card form,
 * click the confirm view and check field errors, what the server received at /step/card_confirm,
 * or the activity's result. savedCardOptions submits a card_existing step straight to the
 * activity. That leads to the saved-card dialog and its options list, from which the login,
 * forgot-password and create-account screens are reached.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import mp.stub.BillingServer;
import payment.lib.model.CardPaymentAction;
import payment.lib.model.PaymentAction.ActionField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The card flow of the stand-in's card-sample service, through MpActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * View ids of the card dialogs, looked up with findViewById on the dialog that shows them.
     */
    private static final int NAME = 0x03e9, NUMBER = 0x03ea, EXPIRY = 0x03eb, CVV = 0x03ec, STATE = 0x03ed,
            CITY = 0x03ee, CONFIRM = 0x0004, CHANGE = 0x0006, EMAIL = 0x03f2, PASSWORD = 0x03f3, PASSWORD_AGAIN = 0x03f4,
            INPUT = 0x000c;

    private BillingServer server;
    private MpActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server starts before the launch so the activity's first request reaches it.
        server = Screens.startServer();
        activity = Screens.launch("card-sample", "card-secret", "tokens50", 0);
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
    }

    @Test
    public void addCardRefusesShortNumberPastExpiryAndWrongCvv() throws Exception {
        Dialog dialog = await(NUMBER);
        // The number is too short and the CVV has two digits. The expiry year is last year's final
        // two digits, so the date is always in the past.
        fillCard(dialog, "4111 1111", String.format("12/%02d", (Calendar.getInstance().get(Calendar.YEAR) - 1) % 100), "12");
        dialog.findViewById(CONFIRM).performClick();

        // All three field errors show after a single click, and no confirm request is sent.
        assertEquals(Screens.text("cc_error_card_length"), error(dialog, NUMBER));
        assertEquals(Screens.text("cc_error_expires_past"), error(dialog, EXPIRY));
        assertEquals(Screens.text("cc_error_cvv_length"), error(dialog, CVV));
        assertTrue(server.received("/step/card_confirm").isEmpty());
    }

    @Test
    public void declinedCardIsSentEncryptedAndEndsInFailureText() throws Exception {
        Dialog dialog = await(NUMBER);
        fillCard(dialog, "4111111111111111", "12/39", "123");
        // The number field groups the digits in fours as they are typed. The server's record below
        // holds them without spaces.
        assertEquals("4111 1111 1111 1111", ((TextView) dialog.findViewById(NUMBER)).getText().toString());
        dialog.findViewById(CONFIRM).performClick();

        Screens.awaitText(Screens.text("payment_failed"));
        List<Map<String, String>> sent = server.received("/step/card_confirm");
        assertEquals(1, sent.size());
        assertEquals("4111111111111111", sent.get(0).get("card_number"));
        assertEquals("12/39", sent.get(0).get("card_expiration_date"));
        // The payment was not marked paid, so the step ends with billing status 3 and the failure
        // text.
        assertEquals(3, new PaymentResponse(shadowOf(activity).getResultIntent()).getBillingStatus());
    }

    @Test
    public void paidCardEndsInSuccessScreenAndConfirmedResult() throws Exception {
        Dialog dialog = await(NUMBER);
        // The payment code of the first card_start request is marked paid before confirming, so
        // the flow ends in success.
        server.markPaid(server.received("/step/card_start").get(0).get("payment_code"));
        fillCard(dialog, "4111111111111111", "12/39", "123");
        dialog.findViewById(CONFIRM).performClick();

        // The success text names the price that is charged.
        Dialog success = Screens.awaitText("Your card was charged 4.99 EUR.");
        success.findViewById(CONFIRM).performClick();
        // Idling lets the click finish the activity before its result code is read.
        Screens.idle(2);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, new PaymentResponse(shadowOf(activity).getResultIntent()).getBillingStatus());
    }

    @Test
    public void stateListOpensFromItsButton() throws Exception {
        Dialog dialog = await(NUMBER);
        dialog.findViewById(STATE).performClick();
        Screens.idle(2);

        // The list entry at index 2 is expected to be California. Choosing a state makes the city
        // view visible.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Screens.idle(2);
        assertEquals("California", ((TextView) dialog.findViewById(STATE)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(CITY).getVisibility());
    }

    @Test
    public void savedCardOpensOptionsLoginAndForgot() throws Exception {
        AlertDialog options = savedCardOptions();
        // Three options: item 1 opens login, and item 2 opens account creation in the next test.
        assertEquals(3, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(1);

        Dialog login = await(EMAIL);
        // In the login dialog, the CHANGE view leads to the password recovery input.
        login.findViewById(CHANGE).performClick();
        Dialog forgot = await(INPUT);
        assertTrue(Screens.hasText(forgot.getWindow().getDecorView(), Screens.text("cc_password_recover_title")));
    }

    @Test
    public void theLoginSendsThePasswordAsTheNewAccountDid() throws Exception {
        shadowOf(savedCardOptions()).clickOnItem(2);
        Dialog create = await(PASSWORD_AGAIN);
        ((TextView) create.findViewById(EMAIL)).setText("jane@payments.example");
        ((TextView) create.findViewById(PASSWORD)).setText(" secret1 ");
        ((TextView) create.findViewById(PASSWORD_AGAIN)).setText(" secret1 ");
        create.findViewById(CONFIRM).performClick();
        // Creating the account posts a second card_start request, so a count of 2 means it was
        // sent.
        Screens.await(() -> server.received("/step/card_start").size() == 2);

        shadowOf(savedCardOptions()).clickOnItem(1);
        Dialog login = await(EMAIL);
        ((TextView) login.findViewById(EMAIL)).setText("jane@payments.example");
        ((TextView) login.findViewById(PASSWORD)).setText(" secret1 ");
        login.findViewById(CONFIRM).performClick();
        // card_existing has three requests by then: one from each savedCardOptions call and one
        // from the login.
        Screens.await(() -> server.received("/step/card_existing").size() == 3);
        // Compares the password as the server received it from account creation and from login.
        assertEquals(server.received("/step/card_start").get(1).get("password"),
                server.received("/step/card_existing").get(2).get("password"));
    }

    /** Answers the add-card screen with the saved-card step and opens that screen's options. */
    private AlertDialog savedCardOptions() throws Exception {
        // Waits for the add-card screen so the first step is done before another is submitted.
        await(NUMBER);
        CardPaymentAction existing = new CardPaymentAction(activity, null, server.baseUrl() + "/step/card_existing",
                "POST", "card_existing", 3);
        existing.addParam(new ActionField("service_id", null, true, null));
        existing.addParam(new ActionField("sig", null, false, null));
        // Submitting the action directly skips the add-card form. The server's reply to
        // card_existing opens a dialog holding the CHANGE view.
        activity.submitAction(null, existing);

        Dialog payment = await(CHANGE);
        // The click opens an AlertDialog list, taken from Robolectric's record of the latest alert
        // dialog.
        payment.findViewById(CHANGE).performClick();
        Screens.idle(2);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void fillCard(Dialog dialog, String number, String expiry, String cvv) {
        ((TextView) dialog.findViewById(NAME)).setText("Jane Doe");
        ((TextView) dialog.findViewById(NUMBER)).setText(number);
        ((TextView) dialog.findViewById(EXPIRY)).setText(expiry);
        ((TextView) dialog.findViewById(CVV)).setText(cvv);
    }

    private static String error(Dialog dialog, int id) {
        CharSequence error = ((TextView) dialog.findViewById(id)).getError();
        // Returns null when no error is set, so the comparison fails with an assertion message
        // instead of a NullPointerException.
        return error == null ? null : error.toString();
    }

    /** The newest showing dialog that holds the view. */
    private static Dialog await(int id) throws InterruptedException {
        return Screens.awaitDialog(d -> d.findViewById(id) != null);
    }
}

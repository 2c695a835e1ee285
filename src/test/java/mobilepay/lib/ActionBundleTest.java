/*
 * Robolectric tests covering how actions are stored and shown. A PaymentRequest holding one action
 * of each type goes through a Parcel and comes back with the same classes and bundles, in order. A
 * UiDialogAction parsed from XML shows a dialog that submits only input passing its checks. A
 * builder bound to a dialog other than the one it created still finds its views and submits from
 * that dialog.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import payment.lib.model.CardPaymentAction;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The Robolectric runner provides Android classes such as Bundle, Parcel, Activity and views on
 * the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBundleTest {

    /**
     * One action with one pane of each kind. The input needs 7 to 15 digits, the check must end up
     * ticked, the radio preselects index 1 (value b) and the dropdown preselects index 0 (value
     * s), as the submit assertion below shows.
     */
    private static final String DIALOG = "<action type=\"ui_dialog\" name=\"form\" header=\"Pay\" submit=\"Go\""
            + " cancel=\"Stop\" icon=\"true\"><text value=\"Hello\"/>"
            + "<input label=\"Phone\" param=\"msisdn\" pattern=\"^[0-9]{7,15}$\" error_label=\"Bad\" input_type=\"3\"/>"
            + "<check label=\"Agree\" param=\"agree\" value=\"false\" expected=\"1\" error_label=\"Must agree\"/>"
            + "<radio param=\"plan\" selected=\"1\"><option label=\"A\" value=\"a\"/><option label=\"B\" value=\"b\"/></radio>"
            + "<dropdown param=\"size\" selected=\"0\"><option label=\"S\" value=\"s\"/><option label=\"L\" value=\"l\"/></dropdown>"
            + "<link value=\"https://example.test/terms\"/></action>";

    /**
     * Parses DIALOG with the parser placed on its start tag. The END_TAG assertion shows the
     * constructor reads up to and including the action's own closing tag.
     */
    private static UiDialogAction dialogAction() throws Exception {
        XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
        xpp.setInput(new StringReader(DIALOG));
        xpp.nextTag();
        UiDialogAction action = new UiDialogAction(xpp);
        assertEquals(XmlPullParser.END_TAG, xpp.getEventType());
        return action;
    }

    @Test
    public void aRequestKeepsEveryActionTypeThroughItsBundle() throws Exception {
        PaymentRequest request = new PaymentRequest("dcb-sample", "dcb-secret");
        CardPaymentAction card = new CardPaymentAction(RuntimeEnvironment.getApplication(), request,
                "http://127.0.0.1/step/x", "POST", "x", 1);
        // A field with a null value, so the card's bundle must also carry an empty parameter.
        card.addParam(new PaymentAction.ActionField("msisdn", null, true, null));
        List<PaymentAction> set = new ArrayList<PaymentAction>();
        set.add(card);
        // The trigger holds a nested action, so actions inside a trigger are bundled too.
        OfferTrigger trigger = new OfferTrigger("sms", "PIN [0-9]+");
        trigger.addAction(new MoAction("mo", "13013", "STOP"));
        // The same card object appears twice, once inside the ActionSet and once on its own, so it
        // is bundled in two places.
        PaymentAction[] actions = {new MoAction("mo", "13013", "TXT GEMS"), new PaymentStatusAction("status", "ok"),
                new UiPromptAction("pin", "pin", "^[0-9]{4}$", "PIN", "Bad PIN", "true", false, 2),
                dialogAction(), trigger, new ActionSet("card", set), card};
        List<Bundle> expected = new ArrayList<Bundle>();
        // The expected bundles are captured before parcelling, so the comparison is against
        // exactly what was queued.
        for (PaymentAction action : actions) {
            request.addDcbAction(action);
            expected.add(action.getBundle());
        }
        // The cancel action is kept outside the queue; it is checked separately rather than
        // polled.
        request.setDcbCancel(new PaymentStatusAction("cancel", "failed"));

        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(request.toBundle());
        // The Parcel is rewound to position 0 so that readBundle starts at the bundle just
        // written.
        parcel.setDataPosition(0);
        // The test class loader is passed so nested bundle contents can be loaded while reading.
        PaymentRequest back = new PaymentRequest(RuntimeEnvironment.getApplication(),
                parcel.readBundle(getClass().getClassLoader()));

        // pollDcbAction hands back the actions in the order they were added, and each must keep
        // its class and its bundle.
        for (int i = 0; i < actions.length; i++) {
            PaymentAction action = back.pollDcbAction();
            assertEquals(actions[i].getClass(), action.getClass());
            assertSameBundle(expected.get(i), action.getBundle());
            if (action instanceof ActionSet) {
                // The parameter is added only after the set's own bundle has been checked. The
                // next check, on the standalone card, then shows that changing the restored set
                // leaves the restored card's bundle as it was queued.
                action.addParam(new PaymentAction.ActionField("email", "buyer@payments.example", true, null));
            }
        }
        // Once all seven actions have been polled, the queue yields null.
        assertNull(back.pollDcbAction());
        assertEquals("cancel", back.getDcbCancel().getType());

        // A bundle with its PRICES key removed still builds a request, which reports zero prices.
        Bundle withoutPrices = request.toBundle();
        withoutPrices.remove("PRICES");
        assertEquals(0, new PaymentRequest(RuntimeEnvironment.getApplication(), withoutPrices).getPriceCount());
    }

    /**
     * Compares bundles recursively. Key sets must match exactly, nested bundles are compared the
     * same way, maps are compared only by their key sets, and any other value is compared with
     * equals, using the key as the failure message.
     */
    private static void assertSameBundle(Bundle expected, Bundle actual) {
        assertEquals(expected.keySet(), actual.keySet());
        for (String key : expected.keySet()) {
            Object value = expected.get(key);
            if (value instanceof Bundle) {
                assertSameBundle((Bundle) value, actual.getBundle(key));
            } else if (value instanceof Map) {
                assertEquals(((Map) value).keySet(), ((Map) actual.get(key)).keySet());
            } else {
                assertEquals(key, value, actual.get(key));
            }
        }
    }

    @Test
    public void aDialogShowsEveryPaneAndSubmitsOnlyValidInput() throws Exception {
        final List<DcbActionDialogBuilder> shown = new ArrayList<DcbActionDialogBuilder>();
        // Null request, message and values are enough for this action; it reports its builder only
        // through onShowBuilder, where the builder is captured.
        dialogAction().execute(null, null, null, new PaymentListener.Callback() {
            public void onMessage(PaymentMessage m) {}
            public void onWarning(BillingException e) {}
            public void onStatusChange(CardPaymentAction a, PaymentMessage m, int s) {}
            public void onShowBuilder(BaseBuilder b) { shown.add((DcbActionDialogBuilder) b); }
        });
        DcbActionDialogBuilder builder = shown.get(0);
        final List<Map> submitted = new ArrayList<Map>();
        // The submit listener records the builder's params each time a submit gets through
        // validation.
        builder.setSubmitListener((d, which) -> submitted.add(builder.getParams()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogFactory factory = new DefaultDialogFactory(activity);
        Dialog dialog = builder.createDialog(activity, factory);
        builder.bindDialog(activity, dialog, factory);
        dialog.show();
        View root = dialog.getWindow().getDecorView();
        EditText phone = find(root, EditText.class);

        phone.setText("12");
        // The view with id 4 is clicked as the submit button. "12" fails the digit pattern, and
        // "5551234" passes it but the box is still unticked, so neither click submits.
        dialog.findViewById(4).performClick();
        phone.setText("5551234");
        dialog.findViewById(4).performClick();
        assertTrue(submitted.isEmpty());

        find(root, CheckBox.class).setChecked(true);
        dialog.findViewById(4).performClick();
        // The ticked check reads as "true", the radio's preselected index 1 gives "b" and the
        // dropdown's index 0 gives "s".
        assertEquals(Map.of("msisdn", "5551234", "agree", "true", "plan", "b", "size", "s"), submitted.get(0));
        // The text and link panes show their values in TextViews inside the dialog.
        assertTrue(texts(root, new ArrayList<String>()).containsAll(List.of("Hello", "https://example.test/terms")));
    }

    @Test
    public void aDialogBoundInPlaceOfItsOwnFindsSubmitByItsTextAndReadsFromIt() {
        DcbActionDialogBuilder builder = new DcbActionDialogBuilder.Builder()
                .addInputPane("Phone", "msisdn", null, "^[0-9]{7,15}$", "Bad", 3, false, false).setSubmitText("Go").build();
        final List<Object> submitted = new ArrayList<Object>();
        builder.setSubmitListener((d, which) -> submitted.addAll(List.of(d, builder.getParams())));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This factory changes the submit view's id from 4 to 40, so the builder cannot find the
        // button by that id and, as the test name says, has to find it by its text.
        DialogFactory factory = new DefaultDialogFactory(activity) {
            @Override
            public Dialog createCustomDialog(String title, String[] buttonText, View body, OnClickListener handler) {
                Dialog dialog = super.createCustomDialog(title, buttonText, body, handler);
                dialog.findViewById(4).setId(40);
                return dialog;
            }
        };
        builder.createDialog(activity, factory);
        Dialog other = new Dialog(activity);
        // A plain Dialog, not the one createDialog returned, is bound here. The input and the
        // renumbered button are then found in this dialog's own window.
        builder.bindDialog(activity, other, factory);

        find(other.getWindow().getDecorView(), EditText.class).setText("5551234");
        other.findViewById(40).performClick();
        // The listener receives the bound dialog, together with params read from its input.
        assertEquals(List.of(other, Map.of("msisdn", "5551234")), submitted);
    }

    /**
     * Searches depth-first, checking each view before its children, and returns the first view of
     * the type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Collects the text of every TextView in the tree, checking each view before its children.
     * EditText and CheckBox are TextViews, so their text is collected too.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
        return texts;
    }
}

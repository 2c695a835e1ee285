/*
 * Exercises the web widget dialog of MpActivity. Each test starts a BillingServer, launches the
 * web-sample purchase and waits for the dialog whose view with id 1 is a WebView. A test may read
 * the URL the shadow WebView loaded, call the JavaScript bridge objects by reflection as the page
 * would, or cancel the dialog. It then checks the activity's result, the server's request log,
 * broadcasts and the stored payment row. After a relaunch the tests wait for a WebView other than
 * the previous one, so the fields follow the current dialog.
 */
package mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mobilepay.lib.DatabaseHelper;
import mp.stub.BillingServer;
import payment.lib.model.PaymentMessage;
import payment.lib.model.Widget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web widget path: the signed page, the page's bridge and cancelling while it loads.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPaymentTest {

    private BillingServer server;
    private MpActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = Screens.startServer();
        activity = Screens.launch("web-sample", "web-secret", "stars15", 0);
        // call() finds the bridge through this field, so it must hold the current dialog's
        // WebView.
        webView = (WebView) Screens.awaitDialog(d -> d.findViewById(1) instanceof WebView).findViewById(1);
    }

    @After
    public void tearDown() {
        Screens.stopServer(server);
    }

    @Test
    public void loadsTheSignedWidgetPageAndItsCloseOrFailCancels() throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(url.startsWith(server.baseUrl() + "/mobile_widget?"));
        assertEquals("web-sample", Uri.parse(url).getQueryParameter("service_id"));
        // The loaded URL itself is served with 200.
        assertEquals(200, ((HttpURLConnection) new URL(url).openConnection()).getResponseCode());
        // Inserting a 0 after "sig=" changes the signature, and the server answers 403.
        assertEquals(403, ((HttpURLConnection) new URL(url.replace("sig=", "sig=0")).openConnection()).getResponseCode());

        // onClose from the page finishes the activity with RESULT_CANCELED.
        call("onClose");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = Screens.launch("web-sample", "web-secret", "stars15", 0);
        // Kept because the old dialog may still be in the shown list; the new WebView must be a
        // different object.
        WebView first = webView;
        webView = (WebView) Screens.awaitDialog(d -> d.findViewById(1) instanceof WebView && d.findViewById(1) != first)
                .findViewById(1);
        // onFailed ends the relaunched activity the same way.
        call("onFailed");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void successStoresConfirmedPaymentBroadcastsAndReturnsIt() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Registers a receiver component named mp.StatusReceiver with the shadow package manager
        // for the status-changed action, so the package manager lists a receiver for it.
        ComponentName receiver = new ComponentName(app, "mp.StatusReceiver");
        ActivityInfo info = new ActivityInfo();
        info.name = receiver.getClassName();
        info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(info);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver,
                new IntentFilter("mp.info.PAYMENT_STATUS_CHANGED"));
        List<Intent> broadcasts = new ArrayList<Intent>();
        // A runtime receiver that records every status-changed broadcast sent in the application.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("mp.info.PAYMENT_STATUS_CHANGED"));

        // All arguments are strings; Method.invoke needs them to fit the bridge method's parameter
        // types.
        call("onSuccess", "id", "15", "1.50", "EUR", "stars");
        PaymentResponse response = Screens.awaitResult(activity);
        assertEquals(2, response.getBillingStatus());
        assertEquals("1.50", response.getPriceAmount());
        // Two idle rounds let a broadcast still queued on the main looper reach the receiver.
        Screens.idle(2);
        // Only the first broadcast is checked; it carries status 2, the same as the result and the
        // stored row.
        assertEquals(2, broadcasts.get(0).getIntExtra("billing_status", 0));
        DatabaseHelper helper = DatabaseHelper.getInstance(app);
        assertEquals(2, PaymentMessage.findById(helper.getDatabase(), response.getMessageId()).getBillingStatus());
        helper.close();
    }

    @Test
    public void cancelWhileLoadingAsksTheStatusAndEndsByIt() throws Exception {
        Dialog widget = Screens.awaitDialog(d -> d.findViewById(1) == webView);
        // Cancelling while the page loads makes the activity ask payment_status.xml before
        // finishing with RESULT_CANCELED.
        widget.cancel();
        Screens.await(activity::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(server.received("/payment_status.xml").isEmpty());

        activity = Screens.launch("web-sample", "web-secret", "stars15", 0);
        Dialog second = Screens.awaitDialog(d -> d.findViewById(1) instanceof WebView && d.findViewById(1) != webView);
        // Marks paid the payment code taken from the second page's URL, so the status asked on
        // cancel reports it paid.
        server.markPaid(Uri.parse(shadowOf((WebView) second.findViewById(1)).getLastLoadedUrl())
                .getQueryParameter("payment_code"));
        second.cancel();
        // Same cancel path as above, but now the result carries billing status 2.
        assertEquals(2, Screens.awaitResult(activity).getBillingStatus());
    }

    @Test
    public void pagesOfOtherHostsOpenInTheBrowserAwayFromTheBridge() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false means the WebView loads the page itself, as it is on the server's host.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.baseUrl() + "/mobile_widget/next"));
        // true for another host, and the activity starts an ACTION_VIEW intent for it, checked
        // next.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/page", opened.getDataString());
    }

    /**
     * Calls the bridge that bindDialog registered with the WebView, as the page's script would.
     */
    private void call(String name, Object... args) throws Exception {
        // Each nested class of Widget is a candidate bridge, looked up under its simple name.
        for (Class<?> type : Widget.class.getDeclaredClasses()) {
            Object bridge = shadowOf(webView).getJavascriptInterface(type.getSimpleName());
            // Classes with no registered object are skipped; the first method with the name is
            // invoked, so overloads are not told apart.
            for (Method method : bridge == null ? new Method[0] : type.getMethods()) {
                if (method.getName().equals(name)) {
                    method.invoke(bridge, args);
                    return;
                }
            }
        }
        // Reached only if no registered bridge has a method of that name.
        throw new AssertionError("no bridge method " + name);
    }
}

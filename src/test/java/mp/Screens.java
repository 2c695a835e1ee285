/*
 * Helpers shared by the activity tests. startServer and stopServer pair a BillingServer with the
 * mp.server.url property. launch builds MpActivity through Robolectric with the purchase extras.
 * The await methods poll, sleeping and idling the main looper, until a condition holds or about 30
 * seconds pass. hasText and find walk a view tree depth-first.
 */
package mp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mobilepay.lib.Localizer;
import mp.stub.BillingServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives MpActivity in tests: starts the stand-in server, launches purchases and waits for the
 * dialogs and results that the activity's threads bring to the main looper.
 */
final class Screens {

    static BillingServer startServer() throws Exception {
        BillingServer server = BillingServer.start();
        // Tests launched after this see the server's base URL; stopServer clears it, so no later
        // test points at a stopped server.
        System.setProperty("mp.server.url", server.baseUrl());
        return server;
    }

    static void stopServer(BillingServer server) {
        server.stop();
        System.clearProperty("mp.server.url");
    }

    /**
     * A null serviceId or productName is put as a null extra; setup() drives the activity through
     * its startup lifecycle before it is returned.
     */
    static MpActivity launch(String serviceId, String secret, String productName, int productType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, serviceId)
                .putExtra(MpActivity.EXTRA_APP_SECRET, secret)
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, productName)
                .putExtra(MpActivity.EXTRA_PRODUCT_TYPE, productType);
        return Robolectric.buildActivity(MpActivity.class, intent).setup().get();
    }

    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // The sleep lets other threads post their work before idle runs everything queued on
            // the main looper.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1200 rounds of about 25 ms, roughly 30 seconds; then the condition is checked
        // once more and an AssertionError is thrown.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            idle(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    static Dialog awaitDialog(Predicate<Dialog> wanted) throws InterruptedException {
        // A one-element array, because the lambda can change a captured holder but not a local
        // variable.
        Dialog[] found = new Dialog[1];
        await(() -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Scans from the most recently shown dialog backwards and stops at the first that is
            // still showing and matches, so an older dismissed dialog with the same views is
            // skipped.
            for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
                Dialog dialog = shown.get(i);
                found[0] = dialog.isShowing() && wanted.test(dialog) ? dialog : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Dialog awaitText(String text) throws InterruptedException {
        return awaitDialog(d -> hasText(d.getWindow().getDecorView(), text));
    }

    static PaymentResponse awaitResult(Activity activity) throws InterruptedException {
        // The result intent exists once the activity has set its result; PaymentResponse is read
        // from it.
        await(() -> shadowOf(activity).getResultIntent() != null);
        return new PaymentResponse(shadowOf(activity).getResultIntent());
    }

    static String text(String key, String... params) {
        return Localizer.getString(RuntimeEnvironment.getApplication(), key, params);
    }

    static boolean hasText(View view, String text) {
        // contentEquals because getText returns a CharSequence that need not be a String; only an
        // exact full-text match counts.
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

    static <T extends View> T find(View view, Class<T> type) {
        // Returns the view itself if it fits, else the first match in depth-first child order, or
        // null.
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
}

// The start command's runner: hosts MpActivity under Robolectric against the stand-in billing server.
package mp.stub;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mp.MpActivity;
import mp.PaymentResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts a purchase of the sample service named by -Dservice, prints each dialog's texts, writes
 * target/dialog-N.png of the Nth, accepts the payment dialog and confirms the closing message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPurchase {

    @Test
    public void start() throws Exception {
        String service = System.getProperty("service", "sms-sample");
        Properties secrets = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/data/secrets.properties")) {
            secrets.load(in);
        }
        BillingServer server = BillingServer.start();
        System.setProperty("mp.server.url", server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);

        Intent intent = new Intent(app, MpActivity.class)
                .putExtra(MpActivity.EXTRA_SERVICE_ID, service)
                .putExtra(MpActivity.EXTRA_APP_SECRET, secrets.getProperty(service))
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, System.getProperty("product", "sample product"));
        Activity activity = Robolectric.buildActivity(MpActivity.class, intent).setup().get();

        for (File old : new File("target").listFiles()) {
            if (old.getName().matches("dialog-\\d+\\.png")) {
                old.delete();
            }
        }
        List<Dialog> seen = new ArrayList<Dialog>();
        for (int i = 0; i < 400 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
            for (Dialog dialog : new ArrayList<Dialog>(ShadowDialog.getShownDialogs())) {
                if (seen.contains(dialog) || !dialog.isShowing()) {
                    continue;
                }
                seen.add(dialog);
                View root = dialog.getWindow().getDecorView();
                System.out.println("Dialog: " + texts(root));
                writePng(root, "target/dialog-" + seen.size() + ".png");
                if (dialog.findViewById(8) != null) {
                    dialog.findViewById(4).performClick();
                } else if (dialog.findViewById(6) != null && dialog.findViewById(4) == null) {
                    dialog.findViewById(6).performClick();
                }
            }
        }
        Intent result = shadowOf(activity).getResultIntent();
        System.out.println("Result code: " + shadowOf(activity).getResultCode());
        if (result != null) {
            PaymentResponse response = new PaymentResponse(result);
            System.out.println("Result: status " + response.getBillingStatus() + ", payment code "
                    + response.getPaymentCode() + ", price " + response.getPriceAmount() + " "
                    + response.getPriceCurrency() + ", product " + response.getProductName());
        }
        server.stop();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void writePng(View root, String file) throws Exception {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}

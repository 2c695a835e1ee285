package mp;

import android.content.Context;
import android.content.Intent;

/**
 * Facts about the app that embeds the library.
 */
public class MpUtils {

    /**
     * True when the app declares a receiver for the payment status broadcast.
     */
    public static boolean isPaymentBroadcastEnabled(Context context) {
        Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
        // Limits the query to this app's own receivers, so receivers in other apps do not count.
        intent.setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }
}

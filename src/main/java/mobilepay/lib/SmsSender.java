/*
 * Sends a text SMS through SmsManager. On one device model running API level 15, it first tries a
 * reflective multipart send and calls sendTextMessage only when that attempt returns false. Every
 * other device goes straight to sendTextMessage.
 */
package mobilepay.lib;

import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

import mp.Analytics;

public class SmsSender {
    public static void sendSms(String destination, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        if (Build.VERSION.SDK_INT == 15 && "GT-I9100".equals(Build.MODEL)) {
            Logger.debug("Using Galaxy SII workaroung");
            Analytics.logEvent("Galaxy S2 workaround");
            if (sendSmsWorkaround(destination, text, sentIntent, deliveryIntent)) {
                return;
            }
        }

        SmsManager.getDefault().sendTextMessage(destination, null, text, sentIntent, deliveryIntent);
    }

    private static boolean sendSmsWorkaround(String destination, String text, PendingIntent sentIntent, PendingIntent deliveryIntent) {
        // hack for samsung GT-I9100 on android 4.0.3
        try {
            final SmsManager smsMgr = SmsManager.getDefault();

            // Null intents become empty lists rather than null lists.
            ArrayList<PendingIntent> si = new ArrayList<>();

            if (sentIntent != null) {
                si.add(sentIntent);
            }

            ArrayList<PendingIntent> di = new ArrayList<>();

            if (deliveryIntent != null) {
                di.add(deliveryIntent);
            }

            // If the runtime class of SmsManager has no public method with this exact
            // nine-parameter signature, getMethod throws and the method returns false.
            Method m = smsMgr.getClass().getMethod(
                    "sendMultipartTextMessage",
                    String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class, boolean.class, int.class, int.class, int.class);

            // divideMessage splits the text into parts. The single sent and delivery intents, if
            // given, are passed in one-element lists whatever the number of parts.
            m.invoke(smsMgr, destination, null, smsMgr.divideMessage(text), si, di, false, 0, 0, 0);
            return true; //sending sms successful

        } catch (Exception e) {
        }

        // fallback: use default way
        return false;
    }
}

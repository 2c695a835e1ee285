/*
 * Static helpers that read identity, SIM, operator and network facts from platform services. A
 * missing service is tolerated by falling back to null or placeholder values. The device id falls
 * back to a random id saved in the mp.device preferences, and the user id is that same id.
 */
package mobilepay.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Device, SIM and network facts, read from the platform's own services.
 */
public class DeviceUtils {

    /**
     * Mobile country and network code of an operator; "0" and "0" when none is known.
     */
    public static class OperatorInfo {
        private final String mcc;
        private final String mnc;

        OperatorInfo(String operator) {
            // Operator codes are the MCC followed by the MNC, so "310260" splits into "310" and
            // "260". A null code, or one of three characters or fewer, counts as unknown.
            boolean known = operator != null && operator.length() > 3;
            mcc = known ? operator.substring(0, 3) : "0";
            mnc = known ? operator.substring(3) : "0";
        }

        public String getMcc() {
            return mcc;
        }

        public String getMnc() {
            return mnc;
        }

        @Override
        public String toString() {
            // Joins the two parts back together, so an unknown operator prints "00".
            return mcc + mnc;
        }
    }

    public static class SimInfo extends OperatorInfo {
        SimInfo(String operator) {
            super(operator);
        }
    }

    /**
     * The platform's device id; where it has none, an id made once and kept in preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            SharedPreferences prefs = context.getSharedPreferences("mp.device", Context.MODE_PRIVATE);
            id = prefs.getString("device_id", null);
            if (id == null) {
                // Produces 32 hex characters, saved so that later calls return the same id.
                id = UUID.randomUUID().toString().replace("-", "");
                EditorCompat.applyEditor(prefs.edit().putString("device_id", id));
            }
        }
        return id;
    }

    public static String getUserId(Context context) {
        return getDeviceId(context);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network gives "none", and any non-Wi-Fi type counts as
        // "mobile".
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info == null) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static SimInfo getSimInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // SIM codes come from the card, while getOperatorInfo takes its codes from the network the
        // phone is registered on.
        return new SimInfo(tm != null ? tm.getSimOperator() : null);
    }

    public static OperatorInfo getOperatorInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return new OperatorInfo(tm != null ? tm.getNetworkOperator() : null);
    }

    /**
     * The line number the SIM reports, or null where it is unknown or not permitted.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            return tm != null ? tm.getLine1Number() : null;
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * The number the user last entered, else the line number.
     */
    public static String getMsisdn(Context context) {
        return DcbActionDialogBuilder.getPrefValue(context, "msisdn");
    }

    public static boolean isTablet(Context context) {
        // Large and extra-large screen sizes both count as a tablet, since the size constants rise
        // with screen size.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}

/*
 * Thin static wrapper over android.util.Log, so every library message shares the MobilePay tag and
 * callers choose only the level.
 */
package mobilepay.lib;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag.
 */
public class Logger {

    private static final String TAG = "MobilePay";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    public static void error(Throwable t) {
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still logs.
        error(String.valueOf(t.getMessage()), t);
    }
}

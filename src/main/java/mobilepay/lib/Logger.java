package mobilepay.lib;

import android.util.Log;

/**
 * The library's log, written to android.util.Log under one tag. Every named instance is the same
 * logger, so the static methods serve calls made through any of them.
 */
public class Logger {

    private static final String TAG = "MobilePay";

    public static final Logger instance = new Logger();
    public static final Logger log = instance;
    public static final Logger LOG = instance;
    public static final Logger defaultLogger = instance;
    public static final Logger Sdk = instance;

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

    public static void logError(String msg) {
        error(msg);
    }

    public static void logError(String msg, Throwable t) {
        error(msg, t);
    }

    public static void logError(Throwable t) {
        error(String.valueOf(t.getMessage()), t);
    }

    public static void logException(Throwable t) {
        error("Exception", t);
    }

    public static void logWarn(String msg) {
        warn(msg);
    }

    public static void logWarning(String msg) {
        warn(msg);
    }

    public static void logInfo(String msg) {
        info(msg);
    }

    public static void report(String msg) {
        error(msg);
    }
}

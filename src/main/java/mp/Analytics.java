/*
 * Keeps one in-memory analytics session at a time and sends it, gzip-compressed, to a statistics
 * endpoint. startSession must run first: it builds a JSON object with an event list under "l" and
 * a device and app info object under "i". logEvent appends to the list and addParameter adds keys
 * to the info object. endSession detaches the session and, on a new thread, merges it with the
 * sessions saved in the cache directory. It then posts the merged array, and either deletes the
 * saved file on a 200 response or rewrites the file with the merged data for a later attempt.
 */
package mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import mobilepay.lib.BaseHttpRequest;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {
    /**
     * Shared by all static methods, and null means no open session. endSession sets it back to
     * null before its worker thread starts, so later events are ignored until startSession runs
     * again.
     */
    private static JSONObject sessionData;

    /**
     * Checked first by startSession, the two-argument logEvent, addParameter and endSession.
     * getApkSource and isNetworkAvailable do not check it.
     */
    private static boolean enabled = true;
    /**
     * Cache for getApkSource. A null here makes the next call read the package archive again.
     */
    private static String apkSource = null;
    /**
     * The single gzip file in the app cache directory that holds unsent sessions as one JSON
     * array.
     */
    private static String sessionFileName = "session-data.file";

    /**
     * Replaces any open session with a fresh one, and its events are dropped unsent. If building
     * the info object throws JSONException, sessionData stays null, so later logEvent and
     * endSession calls are ignored.
     */
    public static void startSession(Context context) {
        if (!enabled) return;

        sessionData = new JSONObject();
        try {
            sessionData.put("l", new JSONArray());
            sessionData.put("i", buildSessionInfo(context));
        } catch (JSONException e) {
            Logger.error("Statistics: Error while starting session", e);
            sessionData = null;
        }
    }

    public static void logEvent(String name) {
        logEvent(name, new Hashtable<String, String>());
    }

    /**
     * Appends {"p": params, "ts": current millis, "e": name} to the "l" array in call order. A
     * JSON error loses only this event, and the session stays usable.
     */
    public static void logEvent(String name, Map<String, String> params) {
        if (!enabled) return;

        if (sessionData == null) {
            Logger.info("Statistics: Event " + name + " was ignored, session isn't started.");
            return;
        }

        try {
            JSONObject event = new JSONObject();
            event.put("p", new JSONObject(params));
            event.put("ts", System.currentTimeMillis());
            event.put("e", name);

            sessionData.getJSONArray("l").put(event);
        } catch (JSONException e) {
            Logger.warn("Statistics: Error while adding event " + name + ", " + e);
        }
    }

    /**
     * Adds or overwrites a key in the "i" object. There is no up-front null check: with no session
     * the NullPointerException is caught and logged. putOpt does nothing when name or value is
     * null.
     */
    public static void addParameter(String name, Object value) {
        if (!enabled) return;

        try {
            sessionData.getJSONObject("i").putOpt(name, value);
        } catch (JSONException e) {
            Logger.warn("Statistics: Error while adding param " + name + "=" + value);
        } catch (NullPointerException e) {
            Logger.info("Statistics: Can't add parameter " + name + ", session isn't started.");
        }
    }

    /**
     * Returns at once, and the send runs on its own thread. That thread still uses the context for
     * the network check.
     */
    public static void endSession(final Context context) {
        if (!enabled) return;

        if (sessionData == null) {
            Logger.info("Statistics: session isn't started, endSession was ignored.");
            return;
        }
        // Snapshot taken before the field is cleared, so events logged after this point cannot
        // reach the session being sent.
        final JSONObject session = sessionData;
        final File cacheDir = context.getCacheDir();

        sessionData = null;

        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data;
                // Whether a saved file existed before the merge. Only then is the file loaded, and
                // only then does a successful send delete it.
                boolean canDeleteFile = new File(cacheDir, sessionFileName).exists();

                try {
                    JSONArray sessions;

                    if (canDeleteFile) {
                        sessions = loadSavedStatistics(new File(cacheDir, sessionFileName));
                    } else {
                        sessions = new JSONArray();
                    }

                    // Appends the new session after the saved ones. For example, 3 saved sessions
                    // become an array of 4 with this one last.
                    sessions.put(sessions.length(), session);

                    // On a JSON or compression error nothing is written, so any saved file stays
                    // as it was and this session is lost.
                    data = compress(sessions.toString());
                } catch (JSONException e) {
                    Logger.warn("Statistics: Exception while creating final JSON");
                    return;
                } catch (IOException e) {
                    Logger.warn("Statistics: Exception while compressing final JSON");
                    return;
                }

                // send data to the statistics server, or keep it on disk for a later attempt
                if (isNetworkAvailable(context)) {
                    Logger.debug("network available, prepare sending");

                    // Prepare HTTP request
                    final BasicHttpParams httpParams = new BasicHttpParams();
                    HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

                    HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
                    HttpConnectionParams.setSocketBufferSize(httpParams, 8 * 1024);
                    HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
                    HttpConnectionParams.setSoTimeout(httpParams, 5 * 1000);

                    HttpClientParams.setRedirecting(httpParams, true);

                    final HttpClient client = new DefaultHttpClient();
                    final Uri.Builder ub = BaseHttpRequest.parseUri("https://stats.example/");
                    ub.appendPath("api");
                    ub.appendPath("v1");
                    ub.appendPath("in-app");
                    ub.appendPath("android.json");

                    final String strUrl = ub.build().toString();
                    Logger.debug("sending wutlar session to " + strUrl);

                    final HttpPost request = new HttpPost(strUrl);

                    // The body is the output of compress, so the headers declare JSON with gzip
                    // content encoding.
                    request.addHeader("Content-Type", "application/json");
                    request.addHeader("Content-Encoding", "gzip");

                    final ByteArrayEntity entity = new ByteArrayEntity(data);
                    request.setEntity(entity);

                    try {
                        final HttpResponse response = client.execute(request);
                        int responseCode = response.getStatusLine().getStatusCode();

                        // Only a 200 response deletes the saved file. Any other status stores the
                        // merged array, like a network error below.
                        if (responseCode == HttpStatus.SC_OK) {
                            Logger.debug("Data sent");
                            if (canDeleteFile) {
                                if (!new File(cacheDir, sessionFileName).delete())
                                    Logger.warn("Statistics: could not delete data on disk");
                            }
                        } else {
                            saveToDisk(data, cacheDir);
                        }
                    } catch (IOException e) {
                        saveToDisk(data, cacheDir);
                    }
                } else {
                    // With no connected network nothing is sent, and the merged array, this
                    // session included, replaces the saved file.
                    saveToDisk(data, cacheDir);
                }
            }
        }).start();
    }

    /**
     * Reads the whole file, gunzips it and parses it as a JSON array. An IO or parse failure
     * (including a file that is not gzip data) and an empty decompressed string all yield a new
     * empty array, so a damaged file is replaced on the next save.
     */
    private static JSONArray loadSavedStatistics(File savedFile) {
        FileInputStream stream = null;
        ByteArrayOutputStream memstream = null;

        try {
            stream = new FileInputStream(savedFile);
            memstream = new ByteArrayOutputStream();

            byte buffer[] = new byte[1024 * 4];
            int bytesRead;

            while ((bytesRead = stream.read(buffer)) != -1)
                memstream.write(buffer, 0, bytesRead);

            String rawData = decompress(memstream.toByteArray());

            if (rawData.length() > 0) {
                JSONArray result, sessions = new JSONArray(rawData);
                // Only one entry is dropped per call. A file holding 101 sessions loads as 100,
                // and with the new one appended 101 are written back.
                if (sessions.length() > 100) {
                    // drop the oldest saved session
                    result = new JSONArray();

                    for (int i = 1; i < sessions.length(); i++) {
                        result.put(result.length(), sessions.get(i));
                    }
                } else
                    result = sessions;
                return result;
            }
        } catch (IOException e) {
            Logger.error("IO exception while loading saved statistics.", e);
        } catch (JSONException e) {
            Logger.error("Can't parse saved statistics.", e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Logger.error("Statistics: Error closing a stream.", e);
                }
            }
            if (memstream != null) {
                try {
                    memstream.close();
                } catch (IOException e) {
                    Logger.error("Statistics: Error closing a stream.", e);
                }
            }
        }
        return new JSONArray();
    }

    /**
     * True only when an active network exists and reports itself connected. This does not show
     * that the server is reachable; a failed request falls to the IOException path in endSession.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Truncates and rewrites the saved file with the merged compressed array. Write failures are
     * only logged, and that data is dropped.
     */
    private static void saveToDisk(byte[] rawData, File cacheDir) {
        Logger.debug("writing statistics data to disk");

        try {
            File saveFile = new File(cacheDir, sessionFileName);
            FileOutputStream stream = new FileOutputStream(saveFile);
            try {
                stream.write(rawData);
            } finally {
                stream.close();
            }
        } catch (FileNotFoundException e) {
            Logger.warn("Statistics: FileNotFoundException while writing JSON to disk");
        } catch (IOException e) {
            Logger.warn("Statistics: IOException while writing JSON to disk");
        }
    }

    /**
     * Encodes the string as UTF-8 and gzips it in memory. The GZIP stream must be closed before
     * the buffer is read, because close writes the last compressed block and the trailer.
     */
    private static byte[] compress(String input) throws IOException {
        ByteArrayOutputStream memstream = new ByteArrayOutputStream(input.length());
        GZIPOutputStream gzipstream = new GZIPOutputStream(memstream);

        gzipstream.write(input.getBytes("UTF8"));
        gzipstream.close();

        byte[] result = memstream.toByteArray();
        memstream.close();

        return result;
    }

    /**
     * Reverses compress: gunzips the bytes and decodes them as UTF-8. Input that is not gzip data
     * throws IOException.
     */
    private static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream memstream = new ByteArrayInputStream(compressed);
        GZIPInputStream gzipstream = new GZIPInputStream(memstream);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[64];
        int bytesRead;

        while ((bytesRead = gzipstream.read(buffer)) != -1)
            output.write(buffer, 0, bytesRead);

        gzipstream.close();
        memstream.close();

        return output.toString("UTF8");
    }

    /**
     * Derives a three-character code from the timestamp of the AndroidManifest.xml entry in the
     * installed package archive. The code is built only when that timestamp has year 2002 and
     * Calendar.MONTH 1. Otherwise, or on any exception (including a missing entry, for which
     * getEntry returns null), null is returned and not cached.
     */
    public static String getApkSource(Context context) {
        if (apkSource == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                GregorianCalendar gc = new GregorianCalendar();

                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("AndroidManifest.xml");
                long time = ze.getTime();
                zf.close();

                gc.setTime(new Date(time));
                // Example: second 4, day of month 5 and minute 7 give indices 2, 4 and 7, so the
                // result is "CEH". Minutes above 35 fall outside the alphabet and become '_'.
                if (gc.get(Calendar.YEAR) == 2002 && gc.get(Calendar.MONTH) == 1) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(encodeSourceDigit(gc.get(Calendar.SECOND) / 2));
                    sb.append(encodeSourceDigit(gc.get(Calendar.DAY_OF_MONTH) - 1));
                    sb.append(encodeSourceDigit(gc.get(Calendar.MINUTE)));
                    apkSource = sb.toString();
                } else
                    apkSource = null;
            } catch (Exception e) {
                Logger.error("getApkSource", e);
                apkSource = null;
            }
        }
        return apkSource;
    }

    private static char[] sourceAlphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
            'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V',
            'W', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9'};

    /**
     * Indices 0 to 25 give letters and 26 to 35 give digits. Any index outside 0 to 35 gives '_';
     * for example, 26 gives '0' and 40 gives '_'.
     */
    private static char encodeSourceDigit(int x) {
        return x >= 0 && x < sourceAlphabet.length ? sourceAlphabet[x] : '_';
    }

    /**
     * Any JSONException from a put propagates to startSession, which then leaves no session open.
     */
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private static JSONObject buildSessionInfo(Context context) throws JSONException {
        JSONObject result = new JSONObject();
        // getApkSource may return null, and put with a null value leaves no "src" key. The
        // installer entry below uses JSONObject.NULL so that its key is kept.
        result.put("src", getApkSource(context));
        result.put("v", "9.1");

        String buildNumber = "1";
        // A build number of one to three digits is stored unchanged under "b", with "plugin" set
        // to JSON null.
        if (buildNumber.matches("[0-9]{1,3}")) {
            result.put("b", buildNumber);
            result.put("plugin", JSONObject.NULL);
        } else {
            result.put("b", buildNumber.substring(0, buildNumber.length() - 2));

            if (buildNumber.matches("[0-9]{1,3}-c"))
                result.put("plugin", "corona");
            if (buildNumber.matches("[0-9]{1,3}-m"))
                result.put("plugin", "marmalade");
            if (buildNumber.matches("[0-9]{1,3}-u"))
                result.put("plugin", "unity");
        }

        result.put("ts", System.currentTimeMillis());
        result.put("d", false);
        result.put("brand", android.os.Build.BRAND);
        result.put("model", android.os.Build.MODEL);
        result.put("android", android.os.Build.VERSION.RELEASE);
        result.put("android id", android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
        result.put("package", context.getPackageName());

        String installer = getInstallerPackage(context);
        result.put("installer", installer != null ? installer : JSONObject.NULL);

        Locale locale = context.getResources().getConfiguration().locale;
        result.put("locale", locale.toString());

        int width, height;

        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Point size = new Point();

        // getSize is available from API level 13. Older releases use the Display width and height
        // getters.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Display dsp = wm.getDefaultDisplay();
            dsp.getSize(size);

            width = size.x;
            height = size.y;
        } else {
            Display dsp = wm.getDefaultDisplay();

            width = dsp.getWidth();
            height = dsp.getHeight();
        }

        result.put("scw", width);
        result.put("sch", height);

        DeviceUtils.OperatorInfo oi = DeviceUtils.getOperatorInfo(context);
        result.put("mcc", oi.getMcc());
        result.put("mnc", oi.getMnc());
        result.put("sim", DeviceUtils.getSimInfo(context));
        result.put("tablet", DeviceUtils.isTablet(context));

        // The phone number is read once for the flag and again for the value. The value becomes
        // JSON null when the number is empty or null.
        boolean msisdn_present = !TextUtils.isEmpty(DeviceUtils.getPhoneNumber(context));
        result.put("msisdn", msisdn_present);
        result.put("phone number", msisdn_present ? DeviceUtils.getPhoneNumber(context) : JSONObject.NULL);
        result.put("user id", DeviceUtils.getUserId(context));
        result.put("network", DeviceUtils.getNetworkType(context));


        result.put("nfc", hasSystemFeature(context, "android.hardware.nfc"));
        result.put("telephony", hasSystemFeature(context, "android.hardware.telephony"));

        // The same broadcast flag that StatusUpdateService checks before it polls payments.
        result.put("brc", MpUtils.isPaymentBroadcastEnabled(context));

        return result;
    }

    private static boolean hasSystemFeature(Context context, String feature) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(feature);
    }

    /**
     * Null when no installer is recorded for the package, which buildSessionInfo maps to JSON
     * null.
     */
    private static String getInstallerPackage(Context context) {
        String packageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        return pm.getInstallerPackageName(packageName);
    }

}

/*
 * Sends HTTP GET or POST requests through one Apache HttpClient per instance, with retries, gzip
 * decoding and a network check, and passes the outcome to subclasses. A subclass builds an
 * HttpRequestConfig and calls execute, which blocks. Each response first goes to onResponse on the
 * calling thread, where throwing an IOException counts that attempt as failed, and is then
 * returned. executeAsync runs the same path on a new thread and delivers the result to onFinished
 * on the main thread. cancel aborts the request held by the current attempt.
 */
package mobilepay.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public abstract class BaseHttpRequest {

    /**
     * Result of one execute call. It holds either a response, with its stream, status code and
     * copies of its headers, or an error, with a null stream and status code -1.
     */
    public static final class HttpResponseData {

        public InputStream stream;
        public IOException error;
        public int statusCode;
        public String headerNames[];
        public String headerValues[];

        public String getHeader(final String name) {
            return getHeader(name, false);
        }

        /**
         * Checks headers in order, trying an exact match first and, when ignoreCase is set, a
         * case-insensitive one; the first match wins. Returns null for an empty name, for missing
         * headers, or for name and value arrays of different lengths.
         */
        public String getHeader(final String name, final boolean ignoreCase) {
            if (TextUtils.isEmpty(name) || headerNames == null
                    || headerValues == null
                    || headerNames.length != headerValues.length) {
                return null;
            }
            for (int i = 0; i < headerNames.length; i++) {
                if (name.equals(headerNames[i])
                        || (ignoreCase && name.equalsIgnoreCase(headerNames[i]))) {
                    return headerValues[i];
                }
            }

            return null;
        }

        public HttpResponseData(InputStream stream, int statusCode,
                Header[] headers) {
            this(stream, statusCode, null, headers);
        }

        public HttpResponseData(IOException error) {
            this(null, -1, error, null);
        }

        private HttpResponseData(InputStream stream, int statusCode,
                IOException error, Header[] headers) {
            this.stream = stream;
            this.statusCode = statusCode;
            this.error = error;
            // Headers are copied into parallel arrays. With no headers both arrays stay null, so
            // getHeader returns null.
            if (headers != null) {
                headerNames = new String[headers.length];
                headerValues = new String[headers.length];
                for (int i = 0; i < headers.length; i++) {
                    headerNames[i] = headers[i].getName();
                    headerValues[i] = headers[i].getValue();
                }
            }
        }
    }

    /**
     * Volatile so that cancel, called from another thread, sees the request of the attempt in
     * progress. A new request is built on each retry.
     */
    private volatile HttpRequestBase request;
    private HttpClient client;

    protected Context context;

    /**
     * Static, so once set it is sent as the User-Agent header on the requests of every instance.
     */
    public static String userAgent;

    /**
     * When the system property mp.server.url is set, its scheme and authority replace those of
     * the given address; path and query are kept.
     */
    public static Uri.Builder parseUri(String uriString) {
        Uri.Builder builder = Uri.parse(uriString).buildUpon();
        String server = System.getProperty("mp.server.url");
        if (!TextUtils.isEmpty(server)) {
            Uri base = Uri.parse(server);
            builder.scheme(base.getScheme()).encodedAuthority(base.getEncodedAuthority());
        }
        return builder;
    }

    /**
     * Joins the arguments with no separator before hashing, so ("ab","c") and ("a","bc") both hash
     * the input "abc". Argument order changes the result.
     */
    protected final String sign(String... args) {
        StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            sb.append(arg);
        }
        return Hasher.hash(sb.toString());
    }

    /**
     * Runs on the thread executing execute, once per response received. Throwing IOException here
     * makes execute retry, or return an error result if no attempts remain.
     */
    protected void onResponse(HttpResponseData data) throws IOException {

    }

    /**
     * Called only from executeAsync, and on the main thread.
     */
    protected void onFinished(HttpResponseData data) {

    }

    /**
     * Redirects are followed. Connection and socket timeouts are set on this client's shared
     * params in each execute call, so they stay in force until the next call.
     */
    public BaseHttpRequest(Context context) {
        HttpParams httpParams = new BasicHttpParams();
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        HttpClientParams.setRedirecting(httpParams, true);
        client = new DefaultHttpClient(httpParams);
        this.context = context;
    }
    
    /**
     * @param config configuration container (url, params, retry count, ..)
     * @return response, in case of error {@link InputStream} will be null.
     */
    protected HttpResponseData execute(HttpRequestConfig config) {
        // Any method other than exactly "POST", including null, is sent as GET.
        boolean isPost = config.method != null
                && config.method.equals("POST");
        HttpConnectionParams.setConnectionTimeout(client.getParams(),
                config.timeout);
        HttpConnectionParams.setSoTimeout(client.getParams(), config.timeout);
        // Connectivity is read once, before the loop, so every retry checks this same snapshot.
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo infos = connectivityManager.getActiveNetworkInfo();

        // The loop ends only through a return: a response, a fatal error, or a failure on the last
        // allowed attempt. With the defaults of 3 retries and a 2000 ms delay, failures at i=0 and
        // i=1 sleep and retry, and a failure at i=2 returns the error. A maxRetries of 1 or less
        // allows a single attempt.
        for (int i = 0; ; i++) {
            if (isPost) {
                // POST uses config.url as given, and the parameters go in a UTF-8 form-encoded
                // body.
                HttpPost postRequest = new HttpPost(config.url);
                if (config.params != null && config.params.size() > 0) {
                    List<NameValuePair> postParams = new ArrayList<NameValuePair>(
                            config.params.size());
                    @SuppressWarnings("unchecked")
                    Set<Entry<String, String>> entries = config.params
                            .entrySet();
                    for (Entry<String, String> entry : entries) {
                        postParams.add(new BasicNameValuePair(entry.getKey(),
                                entry.getValue()));
                    }
                    try {
                        UrlEncodedFormEntity paramEntity;

                        paramEntity = new UrlEncodedFormEntity(postParams,
                                HTTP.UTF_8);
                        // Builds a name=value&name=value string of the form fields, used only for
                        // logging.
                        StringBuilder sb = new StringBuilder();
                        String ampersand = "";
                        postRequest.setEntity(paramEntity);
                        for (NameValuePair nameValuePair : postParams) {
                            sb.append(ampersand);
                            ampersand = "&";
                            sb.append(nameValuePair.toString());
                        }

                        Logger.info(sb.toString());

                    } catch (UnsupportedEncodingException e) {
                        Logger
                                .error("UTF8 is not supported for some reason.");
                    }

                }
                request = postRequest;
            } else {
                URI uri;
                if (config.params != null && config.params.size() > 0) {
                    // Only a GET with parameters goes through parseUri here, so the mp.server.url
                    // override applies to it alone. The other branches use config.url unchanged.
                    Uri.Builder builder = parseUri(config.url);
                    @SuppressWarnings("unchecked")
                    Set<Entry<String, String>> entries = config.params
                    .entrySet();
                    for (Entry<String, String> entry : entries) {
                        builder.appendQueryParameter(entry.getKey(),
                                entry.getValue());
                    }
                    uri = URI.create(builder.build().toString());
                } else {
                    uri = URI.create(config.url);
                }
                request = new HttpGet(uri);
            }

            if (userAgent != null) {
                request.setHeader(HTTP.USER_AGENT, userAgent);
            }

            // Asks for gzip. The branch below unwraps the body only when the entity's
            // Content-Encoding is exactly "gzip".
            request.setHeader("Accept-Encoding", "gzip");

            HttpResponse response = null;
            try {
            	// With no active network, or a disconnected one, the attempt fails without sending
            	// anything. The catch below stops retrying when the thrown exception reports
            	// isFatal().
            	if(infos == null || infos.getState() == NetworkInfo.State.DISCONNECTED)
            	{
            		//we are not currently connected, skip the request
            		Logger.warn("Request aborted, not connected to a network.");
            		throw new BillingException(true, -2, "current data connectivity is in disconnected state");
            	}
            	Logger.info("Firing " + (isPost ? "POST" : "GET") + " request to " + config.url);
                response = client.execute(request);
                
                InputStream stream = null;
                Header contentEncoding = null;
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    contentEncoding = entity.getContentEncoding();
                }
                if (contentEncoding != null
                        && "gzip".equals(contentEncoding
                                .getValue())) {
                    // The stream is left open for onResponse or the caller to read and close.
                    stream = new GZIPInputStream(entity.getContent());
                    HttpResponseData wrapper = new HttpResponseData(stream,
                            response.getStatusLine().getStatusCode(),
                            response.getAllHeaders());
                    onResponse(wrapper);
                    return wrapper;
                } else {
                    // A response with no entity gives a null stream together with a real status
                    // code.
                    HttpResponseData wrapper = new HttpResponseData(
                            entity == null ? null : entity.getContent(),
                            response.getStatusLine().getStatusCode(),
                            response.getAllHeaders());
                    onResponse(wrapper);
                    return wrapper;
                }

            } catch (IOException e) {
                // Because i counts from 0, the attempt at i equal to maxRetries - 1 is the last
                // one.
                if (i >= (config.maxRetries - 1)
                        || (e instanceof BillingException && ((BillingException)e).isFatal())) {
                    return new HttpResponseData(e);
                } else {
                    // Releases the failed attempt's connection before retrying. Any failure here
                    // is ignored, including the case where no response was received.
                    try {
                        response.getEntity().consumeContent();
                        response.getEntity().getContent().close();
                    } catch (Exception ignore) {
                    }
                    request.abort();
                    try {
                        // An interrupt only cuts the delay short; the retry still happens.
                        Thread.sleep(config.retryDelay);
                    } catch (InterruptedException ignored) {
                    }
                    continue;
                }
            }
        }
    }

    /**
     * Only onFinished is posted to the main thread. onResponse still runs on the worker thread
     * inside execute.
     */
    public void executeAsync(final HttpRequestConfig config) {
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                final HttpResponseData data = execute(config);
                h.post(new Runnable() {

                    @Override
                    public void run() {
                        onFinished(data);
                    }
                });
            }
        }.start();
    }

    /**
     * Copies in 4096-byte chunks until end of stream and closes neither stream.
     */
    protected static void copyStream(InputStream in, OutputStream out)
            throws IOException {
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Aborts the latest request built by execute. Before the first execute it does nothing.
     */
    public void cancel() {
        if (request != null) {
            request.abort();
        }
    }

    /**
     * Settings for one execute call. timeout and retryDelay are in milliseconds, and params is
     * read as a map of String to String.
     */
    public static class HttpRequestConfig {
        protected String url;
        protected int maxRetries;
        protected int timeout;
        protected int retryDelay;
        protected String method;
		protected Map params;

        /**
         * Defaults are no params, 3 attempts, a 5000 ms timeout, 2000 ms between attempts, and
         * GET.
         */
        public HttpRequestConfig(String url) {
            this(url, null, 3, 5000, 2000, "GET");
        }

        public HttpRequestConfig(String url, int maxRetries, int timeout) {
            this(url, null, maxRetries, timeout, 2000, "GET");
        }

        public HttpRequestConfig(String url, Map params, int maxRetries,
                int timeout, int retryDelay) {
            this(url, params, maxRetries, timeout, retryDelay, "GET");
        }

        public HttpRequestConfig(String url, Map params, int maxRetries,
                int timeout, int retryDelay, String method) {
            this.url = url;
            this.params = params;
            this.maxRetries = maxRetries;
            this.timeout = timeout;
            this.retryDelay = retryDelay;
            this.method = method;
        }
    }
}

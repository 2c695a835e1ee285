/*
 * Builds a signed address for one service's description, downloads it on a new background thread
 * and parses the body into a PaymentRequest. The outcome goes back to the activity on its UI
 * thread, as onFetched with the request or onFetchFailed with the error. An error recorded in the
 * response, a status other than 200, a missing body, a parse error or an IOException all end up on
 * the failure path as a BillingException.
 */
package payment.lib.model;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;

import mobilepay.lib.BaseHttpRequest;
import mobilepay.lib.BillingException;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.SignedUriBuilder;
import mobilepay.lib.SmallServiceXmlParser;
import mp.MpActivity;

/**
 * Fetches and parses a service description off the UI thread, then hands the request, or the
 * failure, to the activity on its UI thread.
 */
public class ServiceFetcher extends BaseHttpRequest {

    /**
     * Implemented by the activity given to fetch, which is passed in directly as the listener.
     */
    public interface FetchListener {
        void onFetched(PaymentRequest request);

        void onFetchFailed(BillingException exception);
    }

    public ServiceFetcher(Context context) {
        super(context);
    }

    /**
     * The address is built on the caller's thread. The app secret both signs the query and goes to
     * the parser.
     */
    public void fetch(final MpActivity activity, final String serviceId, final String appSecret) {
        SignedUriBuilder builder = new SignedUriBuilder(parseUri("https://api.payments.example/"));
        builder.appendPath("api/in-app/service.xml");
        builder.setSignKey(appSecret);
        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", DeviceUtils.getUserId(context));
        final String url = builder.build().toString();
        // This assignment compiles only because MpActivity implements FetchListener.
        final FetchListener listener = activity;

        new Thread(() -> {
            PaymentRequest request = null;
            BillingException failure = null;
            try {
                HttpResponseData response = execute(new HttpRequestConfig(url));
                if (response.error != null) {
                    // Rethrows the error the request recorded, so it takes the same failure path
                    // as the checks below.
                    throw response.error;
                }
                // Any status other than 200, or a response with no body, fails with code -1. A
                // 404, for example, gives the message "Server returned 404".
                if (response.statusCode != HttpURLConnection.HTTP_OK || response.stream == null) {
                    throw new BillingException(false, -1, "Server returned " + response.statusCode);
                }
                request = new SmallServiceXmlParser(context, serviceId, appSecret).parse(response.stream);
            } catch (BillingException e) {
                failure = e;
            } catch (IOException e) {
                // An IOException is turned into a BillingException with the same -1 code and the
                // exception's message.
                failure = new BillingException(false, -1, e.getMessage());
            }
            // Final copies are needed because the UI-thread lambda can only capture effectively
            // final locals, and request and failure are reassigned above.
            final PaymentRequest fetched = request;
            final BillingException error = failure;
            activity.runOnUiThread(() -> {
                if (fetched != null) {
                    listener.onFetched(fetched);
                } else {
                    listener.onFetchFailed(error);
                }
            });
        }).start();
    }
}

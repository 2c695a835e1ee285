package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.net.HttpURLConnection;

import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

/**
 * Asks the billing server for the status of one payment. A final status in the answer is applied
 * to the message by PaymentResponseParser.
 */
public class PaymentLoader extends BaseHttpRequest {

    public interface LoadCallback {
        void onLoaded(PaymentMessage message);
    }

    private final SQLiteDatabase database;
    /**
     * checkStatus overwrites the message, callback and save fields. A loader therefore serves one
     * check at a time.
     */
    private PaymentMessage message;
    private LoadCallback callback;
    private boolean save;
    private boolean pollingMode;

    public PaymentLoader(Context context, SQLiteDatabase database) {
        super(context);
        this.database = database;
    }

    /**
     * Marks the requests as background polls rather than checks the user waits for.
     */
    public void setPollingMode(boolean pollingMode) {
        this.pollingMode = pollingMode;
    }

    /**
     * Blocking runs on the calling thread and calls back before returning; otherwise the request
     * runs on its own thread and the callback comes on the UI thread. With save, the checked
     * message is written to the database.
     */
    public void checkStatus(PaymentMessage message, LoadCallback callback, boolean blocking, int maxRetries, boolean save) {
        this.message = message;
        this.callback = callback;
        this.save = save;

        // The request is signed with the app id. The payment code sent is the message's request
        // id.
        SignedUriBuilder builder = new SignedUriBuilder(parseUri("https://api.payments.example/"));
        builder.appendPath("api/in-app/payment_status.xml");
        builder.setSignKey(message.getAppId());
        builder.addParam("service_id", message.getServiceId());
        builder.addParam("payment_code", message.getRequestId());
        builder.addParam("user_id", message.getUserId());
        if (pollingMode) {
            builder.addParam("polling", "true");
        }
        HttpRequestConfig config = new HttpRequestConfig(builder.build().toString(), null, maxRetries, 10000, 2000);
        if (blocking) {
            // Blocking: the response goes straight to onFinished here, before checkStatus returns.
            onFinished(execute(config));
        } else {
            executeAsync(config);
        }
    }

    @Override
    protected void onResponse(HttpResponseData data) throws IOException {
        // A non-200 answer, or one without a body, leaves the message unchanged and unsaved.
        if (data.statusCode != HttpURLConnection.HTTP_OK || data.stream == null) {
            throw new IOException("Payment status request failed: " + data.statusCode);
        }
        PaymentRequest request = new PaymentRequest(message.getServiceId(), message.getAppId());
        new PaymentResponseParser(context, request, message).parse(data.stream);
        // The message is saved only after parsing has applied the answer.
        if (save) {
            message.save(database);
        }
    }

    @Override
    protected void onFinished(HttpResponseData data) {
        if (data.error != null) {
            Logger.error("Payment status check failed", data.error);
        }
        // The callback gets the message even when the check failed, so callers must read the
        // status from it.
        if (callback != null) {
            callback.onLoaded(message);
        }
    }
}

/*
 * Fetches a user's payment history from the server and stores each message whose request id is not
 * already among the billable messages in the local database. poll builds a signed URL carrying the
 * service, user and Android ids as query parameters and makes a single blocking attempt.
 * onResponse does the parsing and saving on that same thread.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import payment.lib.model.PaymentMessage;

public class PaymentHistoryPoller extends BaseHttpRequest {

    private String serviceId;
    private String userId;
    private String secret;
    private String androidId;

    private SQLiteDatabase database;

    public PaymentHistoryPoller(Context context, String serviceId,
            String secret, String userId, String androidId, SQLiteDatabase db) {
        super(context);

        this.serviceId = serviceId;
        this.secret = secret;
        this.userId = userId;
        this.androidId = androidId;

        this.database = db;
    }

    public boolean poll(int timeout) {

        SignedUriBuilder builder = new SignedUriBuilder(parseUri("https://api.payments.example/"));

        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("history.xml");

        builder.addParam("service_id", serviceId);
        builder.addParam("user_id", userId);
        builder.addParam("android_id", androidId);

        builder.setSignKey(secret);

        // One attempt with no retry delay. The caller's timeout applies to both connecting and
        // reading.
        HttpResponseData response = execute(new HttpRequestConfig(builder
                .build().toString(), null, 1, timeout, 0));

        // Only an error result, with status -1, gives false. A non-200 reply still returns true,
        // because onResponse only logs it.
        if (response == null || response.statusCode == -1) {
            // failed to send request
            return false;
        }

        return true;
    }

    @Override
    protected void onResponse(HttpResponseData data) throws IOException {

        super.onResponse(data);

        if (data.statusCode == HttpURLConnection.HTTP_OK) {
            //HTTP response 200

            List<PaymentMessage> currentMessagesList = PaymentMessage.findBillable(database);

            PaymentsParser parser = new PaymentsParser();
            List<PaymentMessage> history = parser.parse(data.stream);

            for (PaymentMessage message : history) {
                if (!containsMessage(currentMessagesList, message)) {
                    Logger.info("Added: " + message.getRequestId());
                    message.save(database);
                }
            }

        } else {
            //HTTP response not equal to 200

            Logger.error("Can't poll payment history", data.error);
        }
    }

    /**
     * Linear scan by request id. TextUtils.equals treats two null ids as a match.
     */
    private boolean containsMessage(List<PaymentMessage> currentMessagesList, PaymentMessage messageToCheck) {
        for (PaymentMessage messageInList : currentMessagesList) {
            if (TextUtils.equals(messageInList.getRequestId(), messageToCheck.getRequestId())) {
                // matching request id found
                return true;
            }
        }
        return false;
    }
}

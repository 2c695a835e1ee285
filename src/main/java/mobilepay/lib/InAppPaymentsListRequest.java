/*
 * Asks the server for a payment recorded for one product on this device and saves any message
 * found to the local database. requestList checks its arguments, keeps them in fields, builds a
 * signed path-style URL and runs a blocking execute. onResponse then reads those same fields to
 * parse the reply, so requestList must set them before the response arrives.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import payment.lib.model.PaymentMessage;

public class InAppPaymentsListRequest extends BaseHttpRequest {

    private SQLiteDatabase database;

    private String secretKey;
    private String serviceId;
    private String productName;
    private String deviceId;
    private Context appContext;

    public InAppPaymentsListRequest(Context context, SQLiteDatabase db) {
        super(context);

        database = db;
        appContext = context;
    }

    public void requestList(String serviceId, String secretKey, String productName) {

        // If any argument is empty, no request is made and the fields keep their earlier values.
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(productName)
                || TextUtils.isEmpty(secretKey)) {
            // invalid arguments
            return;
        }

        this.serviceId = serviceId;
        this.secretKey = secretKey;
        this.productName = productName;

        deviceId = DeviceUtils.getDeviceId(appContext);

        // The signature covers serviceId, deviceId, productName and secretKey in that order;
        // secretKey never goes into the path itself.
        String sign = sign(serviceId, deviceId,
                productName, secretKey);
        // The resulting path is
        // /api/in-app-payments/list-by-product/serviceId/deviceId/productName/signature.
        Uri.Builder builder = parseUri("https://a.payments.example/");
        builder.appendPath("api");
        builder.appendPath("in-app-payments");
        builder.appendPath("list-by-product");
        builder.appendPath(serviceId);
        builder.appendPath(deviceId);
        builder.appendPath(productName);
        builder.appendPath(sign);

        // Uses the default config of up to 3 attempts, 2000 ms apart. The returned data is not
        // inspected; the outcome is handled only in onResponse.
        execute(new HttpRequestConfig(builder.build().toString()));
    }

    @Override
    protected void onResponse(HttpResponseData data) throws IOException {

        super.onResponse(data);

        // Throwing here makes BaseHttpRequest count the attempt as failed and retry it.
        if (data == null || data.statusCode != HttpURLConnection.HTTP_OK
                || data.stream == null) {
            // request failed or returned no content
            throw new IOException();
        }

        try {
            PaymentListParser parser = new PaymentListParser(serviceId,
                    secretKey, productName, deviceId);

            PaymentMessage message = parser.parse(data.stream);
            data.stream.close();

            if (message != null) {
                Logger.info("Message found in MpUtils server database");
                message.save(database);
            } else {
                Logger.info("No message found in MpUtils server database");
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            Logger.error(e);
            throw new IOException();
        } finally {
            if (data.stream != null) {
                data.stream.close();
            }
        }
    }
}

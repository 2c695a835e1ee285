/*
 * Converts a payments XML list into a List of PaymentMessage, one per payment element anywhere in
 * the document. Each message copies cost, currency, credits, sku, product, user and payment code
 * from the element's attributes. A status of CONFIRMED (any case) maps to billing status 2 and
 * anything else to 1. Failures other than IO become BillingException code -5.
 */
package mobilepay.lib;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import payment.lib.model.PaymentMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML parser for the payments list downloaded from the server
 */
public class PaymentsParser {
    public List parse(InputStream stream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            return readPayments(parser);
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }

            throw new BillingException(false, -5,
                    "reason: " + ex.getMessage());
        }
    }


    private List readPayments(XmlPullParser parser) throws XmlPullParserException, IOException {
        Logger.debug("readDocument");
        List payments = new ArrayList();
        // Timestamps carry minute precision and are read in the device's default time zone; a text
        // that does not parse leaves the time as the current moment.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

        int evt = parser.getEventType();

        while (evt != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    String cost = parser.getAttributeValue(null, "cost");
                    String currency = parser.getAttributeValue(null, "currency");
                    String credit_name = parser.getAttributeValue(null, "credit_name");
                    String credit_amount = parser.getAttributeValue(null, "credit_amount");
                    String service_id = parser.getAttributeValue(null, "service_id");
                    String timestamp = parser.getAttributeValue(null, "timestamp");
                    String status = parser.getAttributeValue(null, "status");
                    int billingStatus = 1;
                    if ("CONFIRMED".equalsIgnoreCase(status)) {
                        billingStatus = 2;
                    }
                    String payment_code = parser.getAttributeValue(null, "payment_code");
                    String user_id = parser.getAttributeValue(null, "user_id");
                    String sku = parser.getAttributeValue(null, "sku");
                    String product_name = parser.getAttributeValue(null, "product_name");

                    Date time = new Date();
                    try {
                       time = dateFormat.parse(timestamp);
                    } catch (ParseException e) {
                        Logger.warn("Can't parse date: " + timestamp);
                    }

                    // The time passed is the parsed timestamp in milliseconds, and the product
                    // quantity is set to 0.
                    PaymentMessage.Builder builder = new PaymentMessage.Builder(service_id, "unknown", time.getTime());
                    builder.setPurchaseDetails(cost, currency, credit_amount, credit_name, sku);
                    builder.setProduct(product_name, 0);
                    builder.setUserId(user_id);
                    PaymentMessage pmntMsg = builder.build();
                    // The server's payment code is stored as the message's request id.
                    pmntMsg.setRequestId(payment_code);
                    pmntMsg.setBillingStatus(billingStatus);

                    // Order follows the order of elements in the document.
                    payments.add(pmntMsg);
                }
            }

            evt = parser.next();
        }

        return payments;
    }

}

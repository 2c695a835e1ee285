/*
 * Reads a payments list response and returns a PaymentMessage only for a CONFIRMED payment of the
 * configured product, built from the constructor's service id, secret and user id. parse drives
 * readDocument, which hands the response element to readPaymentListResponse; that method
 * dispatches status and payments children. Each loop consumes events up to its own element's end
 * tag, and unknown elements are logged and skipped whole. If several entries match, the last one
 * wins; null means none matched.
 */
package mobilepay.lib;

import java.io.IOException;
import java.io.InputStream;

import payment.lib.model.PaymentMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses payment list response from billing server.
 */
public class PaymentListParser {
    private String serviceId;
    private String appSecret;
    private String productName;
    private PaymentMessage result;
    private String userId;
    
    public PaymentListParser(String serviceId, String appSecret, String productName, String userId) {
        this.serviceId = serviceId;
        this.appSecret = appSecret;
        this.productName = productName;
        this.userId = userId;
    }

    /**
     * Other parse failures are turned into BillingException code -5; a BillingException or
     * IOException is rethrown as is.
     */
    public PaymentMessage parse(InputStream stream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            readDocument(parser);

            return result;
        }    	
        catch (BillingException be) {
			throw be;
		}        
        catch (Exception ex) {
            Logger.warn("Exception while parsing PaymentListResponseXML", ex);
            if (ex instanceof IOException) {
            	Logger.warn("IO exception:", ex);
            	throw (IOException)ex;
            }

            // Covers XML errors and also bad payment_code values, such as a missing attribute or a
            // non-numeric leading part.
            throw new BillingException(false, -5, "reason: " + ex.getMessage());
        }
    }

    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        int evt = parser.getEventType();

        while (evt != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase(
                        "payments_list_response")) {
                    readPaymentListResponse(parser);
                } else {
                    logUnexpectedTag(parser, "readDocument");
                }
            }

            evt = parser.next();
        }
    }

    private void readPaymentListResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts after the response start tag. Children are consumed up to their own end tags, so
        // the first END_TAG seen here is the response's.
        int evt = parser.next();

        while (evt != XmlPullParser.END_DOCUMENT 
        		&& evt != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    readStatus(parser);
                } else if (parser.getName().equalsIgnoreCase("payments")) {
                    readPayments(parser);
                } else {
                    logUnexpectedTag(parser, "readPaymentListResponse");
                }
            }

            evt = parser.next();
        }
    }

    private void readStatus(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A status other than OK is only logged; the payments are still read.
        String status = parser.nextText();

        if (!status.equals("OK")) {
            Logger.debug("Unexpected payment list response status: " + status);
        }
    }
    
    private void readPayments(XmlPullParser parser) throws XmlPullParserException, IOException {
    	readPaymentEntries(parser);
    }

    private void readPaymentEntries(XmlPullParser parser) throws XmlPullParserException, IOException {

       int evt = parser.next();
       
       while (evt != XmlPullParser.END_DOCUMENT 
               && evt != XmlPullParser.END_TAG) {
           if (parser.getEventType() == XmlPullParser.START_TAG) {
               if (parser.getName().equalsIgnoreCase("payment")) {
            	   	String prodName = parser.getAttributeValue(null, "product_name");
            	   	String prodStatus = parser.getAttributeValue(null, "status");

            	   	if ((productName.equals(prodName)) && ("CONFIRMED".equals(prodStatus))) {
	            		// The part of payment_code before the first 'a' is parsed as a long and
	            		// used as the message time; e.g. "12345a9" gives 12345.
	            		long time = Long.valueOf(parser.getAttributeValue(null, "payment_code").split("a")[0]);
	    		    	PaymentMessage.Builder builder = new PaymentMessage.Builder(serviceId, appSecret, time);
	    		    	builder.setProduct(productName, 1);
	    		    	builder.setUserId(userId);
	                    // A later matching entry overwrites an earlier one.
	                    result = builder.build();
	                    result.applyStatusText(prodStatus);
            	   	}
            	   	// Consumes the rest of the payment element up to its END_TAG.
            	   	skipElement(parser);
               } else {
            	   logUnexpectedTag(parser, "readPayment");
               }
           }

           evt = parser.next();
       }
    }

    /**
     * Advances to this element's END_TAG or END_DOCUMENT, counting nested elements.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Example: entered on <payment> with body <x></x>, START x raises depth to 2, END x drops
        // it to 1 and the loop continues, and END payment drops it to 0 and stops there. --depth
        // runs only on END_TAG because of short-circuit evaluation.
        int depth = 1;
        int evt = parser.next();

        while (evt != XmlPullParser.END_DOCUMENT
                && (evt != XmlPullParser.END_TAG || --depth > 0)) {
            depth += evt == XmlPullParser.START_TAG ? 1 : 0;
            evt = parser.next();
        }
    }

    private static void logUnexpectedTag(XmlPullParser parser, String at) throws XmlPullParserException, IOException {
        Logger.warn("Unexpected tag " + parser.getName() + " at " + at);
        Logger.warn(parser.getPositionDescription());
        // Skipping the whole element stops its children from being read as siblings of it.
        skipElement(parser);
    }
}

/*
 * Parses a payment response into fields read through the getters (code, text, error, credit card
 * action) and into changes on the given PaymentRequest and PaymentMessage. A final response sets
 * the payment's status. Actions are attached to the request as the cancel action or as DCB
 * actions, and each event becomes an OfferTrigger added to the request. readDocument passes the
 * payment element to readPayment, whose loop runs to the end of the document rather than the
 * element's end. Failures other than IO become BillingException code -5.
 */
package mobilepay.lib;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parses the payment response from billing server.
 */
public class PaymentResponseParser {
    private String code = null;
    private PaymentAction creditCardAction = null;
    private String text = null;
    private String error = null;
    private Context context;
    private PaymentRequest request;
    private PaymentMessage payment;

    public PaymentResponseParser(Context context, PaymentRequest request,
            PaymentMessage payment) {
        this.context = context;
        this.request = request;
        this.payment = payment;
    }

    public String getCode() {
        return code;
    }

    public PaymentAction getCreditCardAction() {
        return creditCardAction;
    }

    public String getText() {
        return text;
    }

    public String getError() {
        return error;
    }

    public void parse(InputStream stream) throws IOException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance()
                    .newPullParser();
            parser.setInput(stream, null);
            readDocument(parser);
        } catch (Exception ex) {
            if (ex instanceof IOException) {
                throw (IOException)ex;
            }
            throw new BillingException(false, -5,
                    "reason: " + ex.getMessage());
        }
    }

    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException {
        int evt = parser.getEventType();

        while (evt != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("payment")) {
                    readPayment(parser);
                }
            }

            evt = parser.next();
        }
    }

    private void readPayment(XmlPullParser parser) throws XmlPullParserException, IOException {
    	String status = parser.getAttributeValue(null, "status");
    	// The final attribute defaults to false when absent; only a final response updates the
    	// payment's status.
    	boolean finalResponse = XmlAttributes.getAttribute(parser, "final", false);
    	
        this.code = parser.getAttributeValue(null, "code");
        
        if (finalResponse) {
            // E.g. status "ok" becomes CONFIRMED and "failed" becomes BILLFAIL.
            this.payment.applyStatusText(toPaymentStatus(status));
        }
        
        int evt = parser.getEventType();

        while (evt != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
            	if (parser.getName().equalsIgnoreCase("action")) {
            		PaymentAction action = readAction(parser);
            		if (action != null) {
	            		//flow: credit card
	            		if (action instanceof ActionSource) {
	            			Logger.debug("Added credit card action");
	            			// An ActionSource action is kept as the credit card action rather than
	            			// being added to the request; a later one replaces an earlier one.
	            			creditCardAction = action;
	            		} else {
	            			//flow: DCB cancel
	            			if ("cancel".equalsIgnoreCase(action.getType())) {	            			
	    	                    Logger.debug("Added cancel action");
	    	                    request.setDcbCancel(action);
	                        } else {
	                            //flow: DCB, other actions go to the request
	                            Logger.debug("Adding to service");
	                            request.addDcbAction(action);
	                        }	    	                
	            		}
            		}
            	} else if (parser.getName().equalsIgnoreCase("text")) {
            		// The last text element seen sets the value.
            		this.text = parser.nextText();
            	} else if (parser.getName().equalsIgnoreCase("error")) {
            		this.error = parser.getAttributeValue(null, "text");
                } else if (parser.getName().equalsIgnoreCase("events")) {
                    readEvents(parser);
                }
            }
            
            evt = parser.next();            
        }
    }
    
    private PaymentAction readAction(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// ActionFactory receives the parser positioned on the action start tag and reads the
    	// element from there.
    	PaymentAction action = ActionFactory.parseAction(context, request, parser);
		Logger.debug("Action: " + action.getType());	            			
		return action;
    }
    
    private void readEvents(XmlPullParser parser) throws XmlPullParserException, IOException {
    	// Stops at the first END_TAG it meets at its own level; each event element is handed to
    	// readEvent.
    	int evt = parser.getEventType();
    	
        while (evt != XmlPullParser.END_DOCUMENT 
        		&& evt != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
            	if (parser.getName().equalsIgnoreCase("event")) {
            		readEvent(parser);            		
            	}
            }

            evt = parser.next();            	
        }
    }
    
    private void readEvent(XmlPullParser parser) throws XmlPullParserException, IOException {
    	int evt = parser.getEventType();    	
    	// Each event element yields one trigger. Action children found before the loop meets an
    	// END_TAG are added to it, and the trigger is added to the request even if it has no
    	// actions.
    	OfferTrigger trigger = ActionFactory.parseTrigger(parser);
    	
        while (evt != XmlPullParser.END_DOCUMENT
        		&& evt != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
            	if (parser.getName().equalsIgnoreCase("action")) {
            		PaymentAction action = readAction(parser);
            		if (action != null) {
            			trigger.addAction(action);
            		}
            	}
            }

            evt = parser.next();            	
        }
        
        request.addDcbAction(trigger);
    	
    }
    

    /**
     * Translates status text from billing server to client side status code.
     */
    public static String toPaymentStatus(String statusText) {
        // Matching is case-insensitive; null and any text other than ok or failed map to
        // NOTCONFIRMED.
        if (statusText == null) {
            return "NOTCONFIRMED";
        }
        if (statusText.equalsIgnoreCase("ok")) {
            return "CONFIRMED";
        }
        
        if (statusText.equalsIgnoreCase("failed")) {
            return "BILLFAIL";
        }
        
        return "NOTCONFIRMED";
    }
    
 }

/*
 * Reads a pull-parsed XML response into one PaymentRequest, created in the constructor from the
 * expected service id and secret. parse() starts a descent in which each reader handles one
 * element. readDocument finds mobile_inapp_response, readResponse checks its version and
 * dispatches status, service and widget, and readService fans out to the country, prices,
 * operator, text and billing readers, which fill the shared service object. Each reader loops
 * until its own END_TAG and hands unknown children to reportUnexpectedTag, which logs them and
 * skips their whole subtree. Errors leave parse() as BillingException or IOException.
 */
package mobilepay.lib;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentRequest;
import payment.lib.model.Price;
import payment.lib.model.Widget;

import mp.Analytics;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SmallServiceXmlParser {

    /**
     * Compared case-insensitively with the version attribute. A missing attribute matches no entry
     * and fails the check.
     */
    private static final String[] supportedVersions = {"6.0", "7.0", "8.0", "9.0"};
    /**
     * The single result object. The readers write into it, so values from every parse() call on
     * this instance accumulate here.
     */
    private PaymentRequest service;
    private Context context;

    public SmallServiceXmlParser(Context context, String serviceId, String secret) {
        this.service = new PaymentRequest(serviceId, secret);
        this.context = context;
    }

    public PaymentRequest parse(InputStream stream) throws IOException, BillingException {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the pull parser detect the encoding from the stream.
            parser.setInput(stream, null);

            readDocument(parser);
            // validate() runs only after the whole document has been read without error.
            service.validate();

            return service;

        } catch (BillingException be) {
            // Rethrown unchanged so that codes from the document, such as a non-zero status, reach
            // the caller instead of being wrapped as -5.
            throw be;
        } catch (Exception e) {
            Logger.error("Exception while parsing SmallServiceXML", e);

            // IOException keeps its own type for the caller. It is logged both here and in the
            // general message above.
            if (e instanceof IOException) {
                Logger.error("IO exception:", e);
                throw (IOException) e;
            }

            // Every other exception becomes code -5 with its message appended. Examples are a
            // NumberFormatException from a non-numeric status code or an XmlPullParserException on
            // malformed XML.
            throw new BillingException(false, -5, "reason: " + e.getMessage());
        }
    }

    private void readDocument(XmlPullParser parser) throws XmlPullParserException, IOException, BillingException {
        // Starts at the current event, which is START_DOCUMENT right after setInput. Readers
        // return on their element's END_TAG, so the next() below steps past it.
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
                    readResponse(parser);
                } else {
                    reportUnexpectedTag(parser, "readDocument");
                }
            }

            parser.next();
        }
    }

    private void readResponse(XmlPullParser parser) throws XmlPullParserException, IOException, BillingException {
        String version = parser.getAttributeValue(null, "version");
        boolean versionSupported = false;

        // Example: version="5.0" matches no entry and throws -6 with the message "small XML has
        // version=5.0, supported=6.0,7.0,8.0,9.0".
        for (String v : SmallServiceXmlParser.supportedVersions) {
            if (v.equalsIgnoreCase(version)) { versionSupported = true; break; }
        }

        if (!versionSupported) {
            throw new BillingException(true, -6,
                "small XML has version=" + version + ", supported=" + TextUtils.join(",", supportedVersions));
        }

        // The readers below share this loop shape. next() moves off the start tag, and text events
        // are ignored. Each child handler consumes its element through its own END_TAG, so the
        // first END_TAG this loop sees is the closing tag of this element. END_DOCUMENT stops the
        // loop on truncated input.
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                    readStatus(parser);
                } else if (parser.getName().equalsIgnoreCase("service")) {
                    readService(parser);
                } else if (parser.getName().equalsIgnoreCase("widget")) {
                    readWidget(parser);
                } else {
                    reportUnexpectedTag(parser, "readMobileInappResponse");
                }
            }

            event = parser.next();
        }
    }

    private void readWidget(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Writes a static field, so the flag is global and not stored on the PaymentRequest. true
        // is passed as the fallback argument.
        Widget.enabled = XmlAttributes.getAttribute(parser, "enabled", true);
        skipElement(parser);
    }

    private void readStatus(XmlPullParser parser) throws XmlPullParserException, IOException, BillingException {
        // A missing or non-numeric code makes parseInt throw NumberFormatException, which parse()
        // turns into code -5.
        Integer code = Integer.parseInt(parser.getAttributeValue(null, "code"));

        // Any non-zero code aborts parsing with that code and the message attribute: code="12"
        // throws BillingException with code 12. The skipElement below runs only for code 0.
        if (code != 0) {
            throw new BillingException(true, code, parser.getAttributeValue(null, "message"));
        }

        skipElement(parser);
    }

    private void readService(XmlPullParser parser) throws XmlPullParserException, IOException, BillingException {
        String serviceId = parser.getAttributeValue(null, "id");
        // The pending-text flag and the translations are applied before the id check below, so
        // they take effect even when that check throws.
        service.setEnablePendingText(!XmlAttributes.getAttribute(parser, "pending_text_disabled", false));

        // -1 is the fallback when the attribute is absent. Only a value of 0 or higher triggers a
        // translation update.
        int translationCode = XmlAttributes.getAttribute(parser, "translation", -1);

        if (translationCode > -1) {
            Localizer.updateTranslations(context, translationCode);
        }

        // A missing id attribute yields null, which fails equals and also throws -3.
        if (!service.getServiceId().equals(serviceId)) {
            throw new BillingException(true, -3,
                "Service ID does not match the one received from server. discarding.");
        }

        service.setSandbox(XmlAttributes.getAttribute(parser, "isSandbox", false));
        Analytics.addParameter("sandbox", service.isSandbox());

        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();

                // Repeated singular children such as country, support or footer_link overwrite
                // earlier values through their setters, while price and action elements append.
                if (name.equalsIgnoreCase("country")) {
                    // parseBoolean gives true only for "true" in any letter case. An absent or any
                    // other value gives false.
                    service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
                    service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
                    service.setVat(parser.getAttributeValue(null, "vat"));
                    // 60 is the fallback when no timeout attribute is given.
                    service.setTimeout(XmlAttributes.getAttribute(parser, "timeout", 60L));
                    skipElement(parser);
                } else if (name.equalsIgnoreCase("prices")) {
                    readPrices(parser);
                } else if (name.equalsIgnoreCase("operator")) {
                    readOperator(parser);
                } else if (name.equalsIgnoreCase("support")) {
                    service.setSupportWebsite(parser.getAttributeValue(null, "website"));
                    service.setSupportPhone(parser.getAttributeValue(null, "phone"));
                    service.setSupportEmail(parser.getAttributeValue(null, "email"));
                    skipElement(parser);
                } else if (name.equalsIgnoreCase("info_text")) {
                    readInfoText(parser);
                } else if (name.equalsIgnoreCase("legal_text")) {
                    readLegalText(parser);
                } else if (name.equalsIgnoreCase("pending_text")) {
                    readPendingText(parser);
                } else if (name.equalsIgnoreCase("footer_text")) {
                    // nextText() leaves the parser on this element's END_TAG, so no skipElement is
                    // needed. The same holds for every nextText() call in this class.
                    service.setFooter(parser.nextText());

                } else if (name.equalsIgnoreCase("footer_link")) {
                    service.setFooterLinkText(parser.getAttributeValue(null, "title"));
                    service.setFooterLinkUrl(parser.getAttributeValue(null, "url"));
                    skipElement(parser);

                } else if (name.equalsIgnoreCase("direct_carrier_billing")) {
                    readDirectCarrierBilling(parser);
                } else if (name.equalsIgnoreCase("cc_billing")) {
                    readCreditCardBilling(parser);
                } else {
                    reportUnexpectedTag(parser, "readService");
                }
            }

            event = parser.next();
        }
    }

    private void readCreditCardBilling(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("encryption")) {
                    String enabled = parser.getAttributeValue(null, "enabled");
                    // A missing enabled attribute counts as false. The flag is set before
                    // readEncryption reads the key.
                    service.setCcbEncEnabled(enabled != null && Boolean.parseBoolean(enabled));
                    readEncryption(parser);
                } else if (parser.getName().equalsIgnoreCase("action")) {
                    readCreditCardAction(parser);
                } else {
                    reportUnexpectedTag(parser, "readCreditCardBilling");
                }
            }

            event = parser.next();
        }
    }

    private void readCreditCardAction(XmlPullParser parser) {
        // The loop in readCreditCardBilling takes the next END_TAG as the close of cc_billing, so
        // this call has to leave the parser on the action's own END_TAG. Unlike the direct carrier
        // path, the result is stored even when null, and a later action replaces an earlier one.
        PaymentAction action = ActionFactory.parseAction(context, service, parser, 3);
        service.setCcbAction(action);
    }

    private void readEncryption(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("key")) {
                    service.setCcbEncKey(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readCreditCardBillingEncryption");
                }

            }

            event = parser.next();
        }
    }

    private void readDirectCarrierBilling(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("action")) {
                    readDirectCarrierAction(parser);
                } else {
                    reportUnexpectedTag(parser, "readDirectCarrierBilling");
                }
            }

            event = parser.next();
        }
    }

    private void readDirectCarrierAction(XmlPullParser parser) {
        PaymentAction action = ActionFactory.parseAction(context, service, parser);

        // Null results are dropped. Non-null actions accumulate in document order.
        if (action != null) {
            service.addDcbAction(action);
        }
    }

    private void readOperator(XmlPullParser parser) throws XmlPullParserException, IOException {
        boolean reverseButtons = false;
        String billingType = parser.getAttributeValue(null, "billing_type");

        // billing_type maps to a mode: "dcb" to 1, "web" to 3, and anything else, including a
        // missing attribute, to 0. In mode 0 the analytics label is "MO" only for "mo", so "sms"
        // or a missing attribute is labelled "MT".
        if ("dcb".equalsIgnoreCase(billingType)) {
            service.setDcbMode(1);
            Analytics.addParameter("billing type", "dcb");
        } else if ("web".equalsIgnoreCase(billingType)) {
            service.setDcbMode(3);
            Analytics.addParameter("billing type", "web");
        } else {
            service.setDcbMode(0);
            if ("mo".equalsIgnoreCase(billingType)) {
                Analytics.addParameter("billing type", "MO");
            } else {
                Analytics.addParameter("billing type", "MT");
            }
        }

        service.setSkipPaymentDialog(XmlAttributes.getAttribute(parser, "skip_payment_dialog", false));
        service.setShowHistory(XmlAttributes.getAttribute(parser, "show_history", false));
        service.setAlternativeFlow(parser.getAttributeValue(null, "alt_payment_method"));

        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                    // When both confirmation elements occur, the later element's reverse_buttons
                    // value wins.
                    reverseButtons = XmlAttributes.getAttribute(parser, "reverse_buttons", false);
                    service.setConfirmationHtml(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                    reverseButtons = XmlAttributes.getAttribute(parser, "reverse_buttons", false);
                    service.setConfirmationText(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readOperator");
                }
            }
            event = parser.next();
        }

        // Written once after the loop, so the flag is set to false when the operator has no
        // confirmation element.
        service.setReverseButtons(reverseButtons);
    }

    private void readPrices(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("price")) {
                    readPrice(parser);
                } else {
                    reportUnexpectedTag(parser, "readPrices");
                }
            }

            event = parser.next();
        }
    }

    private void readPrice(XmlPullParser parser) throws XmlPullParserException, IOException {
        // A fresh Price for each element. It is added to the service only after all its children
        // are read, so prices keep document order.
        Price price = new Price();
        price.setPriceAmount(parser.getAttributeValue(null, "amount"));
        price.setPriceCurrency(parser.getAttributeValue(null, "currency"));
        price.setPriceCode(parser.getAttributeValue(null, "code"));
        // vat_included is true only for the text "true" in any letter case.
        price.setVatIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
        price.setDisplay(parser.getAttributeValue(null, "display"));

        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("message_profile")) {
                    readMessageProfile(parser, price);
                } else if (parser.getName().equalsIgnoreCase("credits")) {
                    price.setCreditAmountRaw(parser.getAttributeValue(null, "amount"));
                    price.setCreditName(parser.getAttributeValue(null, "name"));
                    price.setMessageTemplate(parser.getAttributeValue(null, "display"));
                    price.setCreditsDescription(parser.getAttributeValue(null, "description"));
                    // The multiplier attribute, with fallback true, feeds setCreditEnabled.
                    price.setCreditEnabled(XmlAttributes.getAttribute(parser, "multiplier", true));
                    skipElement(parser);
                } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                    price.setOptinShortcode(parser.getAttributeValue(null, "shortcode"));
                    price.setOptinKeyword(parser.getAttributeValue(null, "keyword"));
                    price.setOptinMtPattern(parser.getAttributeValue(null, "mt_pattern"));
                    price.setOptinMoPattern(parser.getAttributeValue(null, "mo_pattern"));
                    // Opt-in is required unless optional="true". A missing attribute leaves it
                    // required.
                    price.setOptinRequired(!Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                    skipElement(parser);
                } else if (parser.getName().equalsIgnoreCase("product")) {
                    price.setProductName(parser.getAttributeValue(null, "name"));
                    skipElement(parser);
                } else {
                    reportUnexpectedTag(parser, "readPrice");
                }
            }

            event = parser.next();
        }

        service.addPrice(price);
    }

    private void readMessageProfile(XmlPullParser parser, Price price) throws XmlPullParserException, IOException {
        // Shortcode and keyword come from the message_profile tag itself. The confirmation
        // patterns come from its confirmation_profile child.
        price.setShortcode(parser.getAttributeValue(null, "shortcode"));
        price.setKeyword(parser.getAttributeValue(null, "keyword"));

        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                    price.setFailedPattern(parser.getAttributeValue(null, "failed_pattern"));
                    price.setConfirmPattern(parser.getAttributeValue(null, "confirmation_pattern"));
                    skipElement(parser);
                } else {
                    reportUnexpectedTag(parser, "readMessageProfile");
                }
            }

            event = parser.next();
        }
    }

    private void readInfoText(XmlPullParser parser) throws XmlPullParserException, IOException {
        // The info, legal and pending readers share one shape: a local and an english child, each
        // read with nextText(). A repeated child overwrites the earlier value.
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalInfo(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishInfo(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readInfoText");
                }
            }

            event = parser.next();
        }
    }

    private void readLegalText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalLegal(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishLegal(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readLegalText");
                }
            }

            event = parser.next();
        }
    }

    private void readPendingText(XmlPullParser parser) throws XmlPullParserException, IOException {
        int event = parser.next();

        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("local")) {
                    service.setLocalPending(parser.nextText());
                } else if (parser.getName().equalsIgnoreCase("english")) {
                    service.setEnglishPending(parser.nextText());
                } else {
                    reportUnexpectedTag(parser, "readPendingText");
                }
            }

            event = parser.next();
        }
    }

    /**
     * Assumes the parser is on a START_TAG. Nested elements are counted, so the skip ends at this
     * element's own END_TAG.
     */
    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        int event = parser.next();

        // Trace for <a><b/></a> starting on <a>: START b raises depth to 2, END b drops it to 1
        // and the loop continues, and END a drops it to 0 and stops with the parser on </a>.
        // Because of the ||, depth is decremented only on END_TAG events.
        while (event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || --depth > 0)) {
            depth += event == XmlPullParser.START_TAG ? 1 : 0;
            event = parser.next();
        }
    }

    private static void reportUnexpectedTag(XmlPullParser parser, String where) throws XmlPullParserException, IOException {
        // Only logs the tag. The subtree is then skipped, so the calling loop resumes at the next
        // sibling.
        Logger.warn("Unexpected tag " + parser.getName() + " at " + where);
        Logger.warn(parser.getPositionDescription());
        skipElement(parser);
    }

}

/*
 * Supplies built-in English text for UI string identifiers. Each call logs a debug message, then
 * checks the id against a fixed chain of exact, case-sensitive equals comparisons and returns the
 * first matching literal. An id with no entry yields null. Several entries are printf-style
 * templates whose %s slots the caller fills in.
 */
package mobilepay.lib;

public class BundledText {
    /**
     * stringId must not be null, since the first comparison calls equals on it. Matching is exact:
     * "OK" or " ok" find nothing, only "ok" does.
     */
    public static String getText(String stringId) {
        Logger.debug("no bundled text found, using fallback");
        if (stringId.equals("yes")) {
            return "Yes";
        }

        if (stringId.equals("info")) {
            return "Info";
        }

        if (stringId.equals("no")) {
            return "No";
        }

        if (stringId.equals("ok")) {
            return "OK";
        }

        if (stringId.equals("pay")) {
            // One-argument template: formatting it with "1.99 EUR" gives "Pay 1.99 EUR?".
            return "Pay %s?";
        }

        if (stringId.equals("pay_vat")) {
            // Takes two arguments, the amount and then the VAT rate. When formatted, %% becomes a
            // literal percent sign, so "1.00 EUR" and "20" give "Pay 1.00 EUR +VAT (20%)?".
            return "Pay %s +VAT (%s%%)?";
        }

        if (stringId.equals("phone_bill")) {
            return "The cost will be charged to your mobile phone bill.";
        }

        if (stringId.equals("loading")) {
            return "Please wait...";
        }

        if (stringId.equals("terms_and_conditions")) {
            // Holds the HTML entity &amp;, which shows as a single ampersand only where the text
            // is rendered as HTML. The accept_and_buy entry uses a bare & instead.
            return "Terms &amp; Conditions";
        }

        if (stringId.equals("processing1")) {
            return "Initiating purchase.";
        }

        if (stringId.equals("processing2")) {
            return "Connecting to mobile operator.";
        }

        if (stringId.equals("processing3")) {
            return "Processing payment.";
        }

        if (stringId.equals("accept_and_buy")) {
            return "Accept & Buy";
        }

        if (stringId.equals("buy")) {
            return "Buy";
        }

        if (stringId.equals("cancel")) {
            return "Cancel";
        }

        if (stringId.equals("accept")) {
            return "Accept";
        }

        if (stringId.equals("fetching_fail_generic")) {
            // The trailing space is part of the returned value.
            return "Sorry. Could not load payment details. Please check your wifi or mobile data connection and try again. ";
        }

        if (stringId.equals("fetching_fail_no_data")) {
            return "To load the payment information, wifi or mobile data connection is needed.";
        }

        if (stringId.equals("fetching_fail_unsupported_country")) {
            return "Your country is currently unsupported.";
        }

        if (stringId.equals("fetching_fail_unknown_simop")) {
            return "Sorry, could not detect your mobile operator.";
        }

        if (stringId.equals("fetching_fail_unsupported_network")) {
            return "Your network is currently unsupported.";
        }

        if (stringId.equals("fetching_fail_no_sim")) {
            return "Mobile payments can not be made without a SIM card.";
        }

        if (stringId.equals("fetching_fail_airplane_mode_enabled")) {
            return "Mobile payments are unavailable in Airplane mode.";
        }

        if (stringId.equals("fetching_fail_no_network")) {
            return "Mobile network is unavailable, device probably out of operator coverage area.";
        }

        if (stringId.equals("payment_success")) {
            return "You have been charged %s";
        }

        if (stringId.equals("nonconsumable_already_purchased")) {
            return "You have already purchased this product";
        }

        if (stringId.equals("payment_success_product")) {
            // The two %s slots are filled in order, amount first and product second: "1.00 EUR"
            // and "Gems" give "You have been charged 1.00 EUR for Gems".
            return "You have been charged %s for %s";
        }

        if (stringId.equals("payment_failed")) {
            return "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Also, you may have exceeded your spend limit.  Please check if you have active wifi or mobile data connection and try again later.";
        }

        if (stringId.equals("payment_pending")) {
            return "We were unable to complete the purchase. This may be caused by failed connectivity to operator's billing system. Please check if you have active wifi or mobile data connection and try again later. If you receive a \"purchase complete\" SMS later but do not see purchased items in the application, contact us at support.example";
        }

        if (stringId.equals("confirm")) {
            return "Confirm";
        }

        if (stringId.equals("back")) {
            return "Back";
        }

        if (stringId.equals("powered_by")) {
            return "Powered by";
        }

        // Any id not listed above reaches this point, so callers have to handle a null result
        // rather than a placeholder string.
        return null;
    }

}

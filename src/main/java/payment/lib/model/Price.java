/*
 * Serializable description of one price point: SMS routing keywords and shortcodes, price, a
 * credit amount with an optional multiplier, confirmation and failure patterns, and opt-in
 * settings. PaymentMessage.Builder.applyProductInfo copies these onto a payment record, and
 * getMessage and computeCreditAmount derive the scaled credit amount that is shown and stored.
 */
package payment.lib.model;

import java.io.Serializable;

import mobilepay.lib.Logger;

public class Price implements Serializable {

    private String moKeyword;
    private String moShortcode;
    private String keyword;
    private String shortcode;
    private String messageTemplate;
    private String confirmPattern;
    private String failedPattern;
    private String priceCurrency;
    private String priceAmount;
    /**
     * Scales the raw credit amount in computeCreditAmount; 1.0 leaves it as is.
     */
    private double creditMultiplier = 1.0d;
    /**
     * Kept as text; computeCreditAmount parses it as an integer, and getMessage searches for it in
     * the template.
     */
    private String creditAmountRaw;
    private String creditName;
    /**
     * True by default; when false the raw amount is used unscaled and getMessage returns the
     * template untouched.
     */
    private boolean creditEnabled = true;
    private String priceCode;
    /**
     * Only stored and read back through isOptinRequired; PaymentMessage.Builder decides opt-in
     * from keyword, MT pattern and shortcode instead.
     */
    private boolean optinRequired;
    private String optinShortcode;
    private String optinKeyword;
    private String optinMtPattern;
    private String optinMoPattern;
    /**
     * Selects opt-in status 3 rather than 1 in PaymentMessage.Builder.applyProductInfo.
     */
    private boolean mtPatternRequired;
    private String serviceId;
    private String optinText;
    private boolean vatIncluded;
    private String display;
    private String creditsDescription;
    private String productName;

    public void setVatIncluded(boolean vatIncluded) {
        this.vatIncluded = vatIncluded;
    }

    public void setDisplay(String display) {
        this.display = display;
    }

    public void setCreditsDescription(String creditsDescription) {
        this.creditsDescription = creditsDescription;
    }

    public String getProductName() {
        return this.productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPriceAmount() {
        return this.priceAmount;
    }

    public void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    public void setOptinRequired(boolean optinRequired) {
        this.optinRequired = optinRequired;
    }

    public void setCreditMultiplier(double creditMultiplier) {
        this.creditMultiplier = creditMultiplier;
    }

    public String getPriceCurrency() {
        return this.priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public void setMtPatternRequired(boolean val) {
        this.mtPatternRequired = val;
    }

    public String getPriceCode() {
        return this.priceCode;
    }

    public void setPriceCode(String priceCode) {
        this.priceCode = priceCode;
    }

    public void setCreditEnabled(boolean credits) {
        this.creditEnabled = credits;
    }

    public boolean isOptinRequired() {
        return this.optinRequired;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public void setMoKeyword(String moKeyword) {
        this.moKeyword = moKeyword;
    }

    public String getMoKeyword() {
        return this.moKeyword;
    }

    public void setMoShortcode(String moShortcode) {
        this.moShortcode = moShortcode;
    }

    public void setShortcode(String shortcode) {
        this.shortcode = shortcode;
    }

    public String getShortcode() {
        return this.shortcode;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyword() {
        return this.keyword;
    }

    public void setCreditAmountRaw(String creditAmountRaw) {
        this.creditAmountRaw = creditAmountRaw;
    }

    public String getCreditName() {
        return this.creditName;
    }

    public void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public void setMessageTemplate(String messageTemplate) {
        this.messageTemplate = messageTemplate;
    }

    public String getOptinShortcode() {
        return this.optinShortcode;
    }

    public void setOptinShortcode(String optinShortcode) {
        this.optinShortcode = optinShortcode;
    }

    public String getOptinKeyword() {
        return this.optinKeyword;
    }

    public void setOptinKeyword(String optinKeyword) {
        this.optinKeyword = optinKeyword;
    }

    public String getOptinMtPattern() {
        return this.optinMtPattern;
    }

    public boolean isMtPatternRequired() {
        return this.mtPatternRequired;
    }

    public void setOptinMtPattern(String optinMtPattern) {
        this.optinMtPattern = optinMtPattern;
    }

    public void setOptinMoPattern(String optinMoPattern) {
        this.optinMoPattern = optinMoPattern;
    }

    public String getOptinMoPattern() {
        return this.optinMoPattern;
    }

    public String getFailedPattern() {
        return this.failedPattern;
    }

    public void setFailedPattern(String failedPattern) {
        this.failedPattern = failedPattern;
    }

    public String getConfirmPattern() {
        return this.confirmPattern;
    }

    public void setConfirmPattern(String confirmPattern) {
        this.confirmPattern = confirmPattern;
    }

    public void setOptinText(String optinText) {
        this.optinText = optinText;
    }

    public String getOptinText() {
        return this.optinText;
    }

    public double getCreditMultiplier() {
        return this.creditMultiplier;
    }


    public boolean isCreditEnabled() {
        return this.creditEnabled;
    }

    /**
     * Replaces the first occurrence of the raw credit amount in the template with the scaled one,
     * e.g. template "Get 10 coins", raw "10" and multiplier 2 give "Get 20 coins". replaceFirst
     * treats the raw text as a regular expression.
     */
    public String getMessage() {
        if (this.creditEnabled && this.creditAmountRaw != null) {
            String creditAmount = computeCreditAmount();
            if (creditAmount != null) {
                return this.messageTemplate.replaceFirst(this.creditAmountRaw, creditAmount);
            }
        }
        return this.messageTemplate;
    }

    /**
     * Multiplies the parsed amount and rounds down, e.g. "10" with 1.25 gives 12.5 and then "12".
     * A raw value that isn't an integer, null included, is logged and returned unchanged, as it
     * also is when credits are disabled.
     */
    public String computeCreditAmount() {
        if (this.creditEnabled) {
            try {
                return Integer.toString((int) Math.floor(Integer.parseInt(this.creditAmountRaw) * this.creditMultiplier));
            } catch (NumberFormatException e) {
                Logger.error("Failed to parse credit amount.");
            }
        }
        return this.creditAmountRaw;
    }


    @Override
    public String toString() {
        return null;
    }
}

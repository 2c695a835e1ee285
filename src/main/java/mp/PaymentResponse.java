/*
 * Holds one payment result's fields. A constructor fills them once and getters expose them; a
 * PaymentMessage supplies every field, while an Intent supplies all of them except the date.
 */
package mp;

import android.content.Intent;

import java.util.Date;

import payment.lib.model.PaymentMessage;

/**
 * Provides access to payment response data, built either from a stored payment message or from
 * a result intent. When built from an intent without a message id, {@link #getMessageId()} returns -1
 * and the date is not available.
 */
public class PaymentResponse {

    private long messageId;
    /**
     * StatusUpdateService treats stored messages with status 1 as pending, 2 as delivered and 3 as
     * failed.
     */
    private int billingStatus;
    private String productName;
    /**
     * Filled from the payment's request id.
     */
    private String paymentCode;
    private String userId;
    private String serviceId;
    private String creditName;
    private String creditAmount;
    private String priceCurrency;
    private String priceAmount;
    private Date date;
    private String sku;

    /**
     * Leaves every field at its default: messageId and billingStatus 0, date and all strings null.
     * Only subclasses and classes in this package can call it.
     */
    protected PaymentResponse() {

    }

    /**
     * Copies each value from the message. The date is built from getCreatedAt, read as epoch
     * milliseconds.
     */
    public PaymentResponse(PaymentMessage message) {
        messageId = message.getId();
        billingStatus = message.getBillingStatus();
        productName = message.getProduct();
        sku = message.getSku();
        paymentCode = message.getRequestId();
        userId = message.getUserId();
        serviceId = message.getServiceId();
        creditAmount = message.getCreditAmount();
        creditName = message.getCreditName();
        priceCurrency = message.getPriceCurrency();
        priceAmount = message.getPriceAmount();
        date = new Date(message.getCreatedAt());
    }

    /**
     * Reads each field from a result extra. A missing billing status reads as 0 and a missing
     * string as null. The date is never set, so getDate returns null.
     */
    public PaymentResponse(Intent data) {
        messageId = data.getLongExtra("com.fortumo.android.result.MESSAGEID", -1);
        billingStatus = data.getIntExtra("com.fortumo.android.result.BILLINGSTATUS", 0);
        productName = data.getStringExtra("com.fortumo.android.result.PRODUCT_NAME");
        sku = data.getStringExtra("com.fortumo.android.result.SKU");
        paymentCode = data.getStringExtra("com.fortumo.android.result.PAYMENT_CODE");
        userId = data.getStringExtra("com.fortumo.android.result.USER_ID");
        serviceId = data.getStringExtra("com.fortumo.android.result.SERVICE_ID");
        creditAmount = data.getStringExtra("com.fortumo.android.result.CREDIT_AMOUNT");
        creditName = data.getStringExtra("com.fortumo.android.result.CREDIT_NAME");
        priceCurrency = data.getStringExtra("com.fortumo.android.result.PRICE_CURRENCY");
        priceAmount = data.getStringExtra("com.fortumo.android.result.PRICE_AMOUNT");
    }

    public Date getDate() {
        return date;
    }

    public long getMessageId() {
        return messageId;
    }

    public int getBillingStatus() {
        return billingStatus;
    }

    public String getProductName() {
        return productName;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getCreditName() {
        return creditName;
    }

    public String getCreditAmount() {
        return creditAmount;
    }

    public String getPriceCurrency() {
        return priceCurrency;
    }

    public String getPriceAmount() {
        return priceAmount;
    }

    public String getSku() {
        return sku;
    }

}

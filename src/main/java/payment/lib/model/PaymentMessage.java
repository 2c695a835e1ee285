/*
 * Models one stored payment attempt as a row of the "messages" table and carries it through its
 * life. Builder assembles a new record from a PaymentRequest and a Price, save inserts it or, once
 * it has a row id, hands it to update, and the static finders rebuild records from cursors.
 * Billing status moves through applyStatusText (1 pending, 2 confirmed, 3 failed, with 2 and 3
 * final), opt-in replies go out through handleMoMessage, and broadcastStatus announces changes to
 * receivers. Short confirm and error codes are derived from hashes of the record's identifying
 * fields.
 */
package payment.lib.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mp.MpUtils;
import mp.PaymentResponse;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Hasher;
import mobilepay.lib.Logger;
import mobilepay.lib.ProductNames;
import mobilepay.lib.SmsSender;

public class PaymentMessage {

    /**
     * Confirm and error codes are hash values reduced modulo this, so after padding their five
     * digits fall in 00000 to 99999.
     */
    public static final BigInteger MODULUS = new BigInteger("100000");
    /**
     * -1 marks a record with no row yet; isPersisted and save rely on this, and save replaces it
     * with the id that insert returns.
     */
    private long messageId = -1;
    private String serviceId = null;
    private String appId = null;
    private String userId = null;
    private String shortcode = null;
    private String keyword = null;
    private String priceCode = null;
    private String product = null;
    private String serviceName = null;
    private int billingStatus = 0;
    private int optinStatus = 0;
    private String optinKeyword = null;
    private String optinShortcode = null;
    private long createdAt = 0;
    private long updatedAt = 0;
    private int productType = 0;
    private String creditName;
    private String creditAmount;
    private String priceCurrency;
    private String priceAmount;
    private String optinMtPattern = null;
    private String optinMoPattern = null;
    private String confirmPattern;
    private String failedPattern;
    private String sku = null;
    /**
     * Can stay empty for rows saved without one; readers then fall back to createdAt plus "a" plus
     * the row id, e.g. "1000a5" for createdAt 1000 and id 5.
     */
    private String requestId;
    /**
     * Not written to or read from the table, so every record loaded by queryMessages has 1.0;
     * within this class only applyProductInfo changes it.
     */
    private double priceMultiplier = 1.0d;


    /**
     * Requires non-empty serviceId, appId and userId, checked in that order; the first one missing
     * is logged and ends the check with false.
     */
    public boolean isValid() {
        if (TextUtils.isEmpty(this.serviceId)) {
            Logger.warn("serviceId missing from Message");
            return false;
        }
        if (TextUtils.isEmpty(this.appId)) {
            Logger.warn("inAppSecret missing from Message");
            return false;
        }
        if (TextUtils.isEmpty(this.userId)) {
            Logger.warn("userId missing from Message");
            return false;
        }
        return true;
    }

    public long getId() {
        return this.messageId;
    }

    public String getShortcode() {
        return this.shortcode;
    }

    public String getProduct() {
        return this.product;
    }

    public int getBillingStatus() {
        return this.billingStatus;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getPriceCode() {
        return this.priceCode;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getAppId() {
        return this.appId;
    }

    public int getOptinStatus() {
        return this.optinStatus;
    }

    public String getOptinMtPattern() {
        return this.optinMtPattern;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public String getCreditName() {
        return this.creditName;
    }

    protected void setCreditName(String creditName) {
        this.creditName = creditName;
    }

    public String getCreditAmount() {
        return this.creditAmount;
    }

    protected void setCreditAmount(String creditAmount) {
        this.creditAmount = creditAmount;
    }

    public String getPriceCurrency() {
        return this.priceCurrency;
    }

    public void setPriceCurrency(String priceCurrency) {
        this.priceCurrency = priceCurrency;
    }

    public String getPriceAmount() {
        return this.priceAmount;
    }

    public void setPriceAmount(String priceAmount) {
        this.priceAmount = priceAmount;
    }

    public void setBillingStatus(int status) {
        this.billingStatus = status;
    }

    public String getSummary() {
        return buildSummary(null);
    }

    /**
     * Joins the fields with single spaces, writing "null" for an empty sku or product. A
     * multiplier other than 1.0 adds " m" and the rounded percentage, and a non-null suffix adds
     * "C" and the suffix. Example: keyword KW, service s1, user u1, no sku, product gold, request
     * r1, price code p1, multiplier 1.5 and suffix 7 give "KW s1 u1 null gold r1 p1 m150C7"; with
     * multiplier 1.0 the end is "p1 C7".
     */
    public String buildSummary(String suffix) {
        StringBuilder result = new StringBuilder();
        result.append(keyword).append(" ").append(serviceId).append(" ").append(userId);
        result.append(" ").append(TextUtils.isEmpty(sku) ? "null" : sku);
        result.append(" ").append(TextUtils.isEmpty(product) ? "null" : product);
        result.append(" ").append(getRequestId());
        result.append(" ").append(getPriceCode());
        if (priceMultiplier != 1.0d) {
            result.append(" m").append(Math.round(priceMultiplier * 100));
        } else if (suffix != null) {
            result.append(" ");
        }
        if (suffix != null) result.append("C").append(suffix);
        return result.toString();
    }

    /**
     * Rows that have a price and are pending (1) or confirmed (2), newest first.
     */
    public static List findBillable(SQLiteDatabase db) {
        return queryMessages(db, "price_amount IS NOT NULL AND (billing_status = ? OR billing_status = ?)", new String[]{String.valueOf(2), String.valueOf(1)}, "created_at DESC");
    }

    /**
     * Only status 1 rows; PendingPaymentQueue.rebuild builds its lookup tables from this list.
     */
    public static List findPendingConfirmation(SQLiteDatabase db) {
        return queryMessages(db, "billing_status = ?", new String[]{String.valueOf(1)}, null);
    }

    /**
     * Only product_type 1 rows of the given service, matched on the same normalized name that
     * setProduct stores. Rows come oldest first, so the oldest confirmed row is returned, else the
     * oldest pending one; when only failed or status 0 rows exist the result is null.
     */
    public static PaymentMessage findByProduct(SQLiteDatabase db, String serviceId, String productName) {
        String normalizedName = ProductNames.normalize(productName);
        List<PaymentMessage> list = queryMessages(db, "product = ? AND product_type = ? AND service_id = ?", new String[]{normalizedName, String.valueOf(1), serviceId}, "created_at");
        if (list.size() > 0) {
            // a confirmed payment wins over a pending one
            for (PaymentMessage msg : list) {
                if (msg.getBillingStatus() == 2) {
                    return msg;
                }
            }
            for (PaymentMessage msg : list) {
                if (msg.getBillingStatus() == 1) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Null when no row has the id or the database is closed.
     */
    public static PaymentMessage findById(SQLiteDatabase database, long id) {
        List<PaymentMessage> list = queryMessages(database, "id = ?", new String[]{String.valueOf(id)}, null);
        if (list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * Reads every matching row into a new record. A closed database gives an empty list; a missing
     * column makes getColumnIndexOrThrow throw IllegalArgumentException, which is logged, and the
     * result then holds only the rows read before it.
     */
    private static List queryMessages(SQLiteDatabase database, String selection, String[] selectionArgs, String orderBy) {
        if (!database.isOpen()) {
            return Collections.emptyList();
        }
        List<PaymentMessage> list = new ArrayList<PaymentMessage>();
        String[] columns = new String[]{"id", "service_id", "app_id", "user_id", "shortcode", "keyword", "pricecode", "product", "service_name", "billing_status", "optin_status", "optin_keyword", "optin_mtpattern", "optin_mopattern", "optin_shortcode", "created_at", "updated_at", "product_type", "credit_name", "credit_amount", "price_currency", "price_amount", "confirm_pattern", "failed_pattern", "sku", "request_id"};
        try {
            Cursor cursor = database.query("messages", columns, selection, selectionArgs, null, null, orderBy);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PaymentMessage msg = new PaymentMessage();
                    msg.messageId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    msg.serviceId = cursor.getString(cursor.getColumnIndexOrThrow("service_id"));
                    msg.appId = cursor.getString(cursor.getColumnIndexOrThrow("app_id"));
                    msg.userId = cursor.getString(cursor.getColumnIndexOrThrow("user_id"));
                    msg.shortcode = cursor.getString(cursor.getColumnIndexOrThrow("shortcode"));
                    msg.keyword = cursor.getString(cursor.getColumnIndexOrThrow("keyword"));
                    msg.priceCode = cursor.getString(cursor.getColumnIndexOrThrow("pricecode"));
                    msg.product = cursor.getString(cursor.getColumnIndexOrThrow("product"));
                    msg.serviceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
                    msg.billingStatus = cursor.getInt(cursor.getColumnIndexOrThrow("billing_status"));
                    msg.optinStatus = cursor.getInt(cursor.getColumnIndexOrThrow("optin_status"));
                    msg.optinKeyword = cursor.getString(cursor.getColumnIndexOrThrow("optin_keyword"));
                    msg.optinMtPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mtpattern"));
                    msg.optinMoPattern = cursor.getString(cursor.getColumnIndexOrThrow("optin_mopattern"));
                    msg.optinShortcode = cursor.getString(cursor.getColumnIndexOrThrow("optin_shortcode"));
                    msg.createdAt = cursor.getLong(cursor.getColumnIndexOrThrow("created_at"));
                    msg.updatedAt = cursor.getLong(cursor.getColumnIndexOrThrow("updated_at"));
                    msg.productType = cursor.getInt(cursor.getColumnIndexOrThrow("product_type"));
                    msg.creditName = cursor.getString(cursor.getColumnIndexOrThrow("credit_name"));
                    msg.creditAmount = cursor.getString(cursor.getColumnIndexOrThrow("credit_amount"));
                    msg.priceCurrency = cursor.getString(cursor.getColumnIndexOrThrow("price_currency"));
                    msg.priceAmount = cursor.getString(cursor.getColumnIndexOrThrow("price_amount"));
                    msg.confirmPattern = cursor.getString(cursor.getColumnIndexOrThrow("confirm_pattern"));
                    msg.failedPattern = cursor.getString(cursor.getColumnIndexOrThrow("failed_pattern"));
                    msg.sku = cursor.getString(cursor.getColumnIndexOrThrow("sku"));
                    msg.requestId = cursor.getString(cursor.getColumnIndexOrThrow("request_id"));
                    // Same formula as save uses, so a record read back gets the request id it had
                    // in memory when it was saved without one.
                    if (TextUtils.isEmpty(msg.requestId)) msg.requestId = String.valueOf(msg.createdAt) + "a" + msg.messageId;
                    list.add(msg);
                }
                cursor.close();
            }
        } catch (IllegalArgumentException e) {
            Logger.error("Error when reading message data from local db. (IllegalArgumentException)");
        }
        return list;
    }

    public boolean isPersisted() {
        return this.messageId != -1;
    }

    /**
     * A persisted record goes to update. Otherwise every column is written and updatedAt is
     * stamped with the current time; insert gives -1 on failure, which leaves the record
     * unpersisted so the result is false.
     */
    public boolean save(SQLiteDatabase db) {
        if (!db.isOpen()) {
            Logger.error("db not open!");
            return false;
        } else if (isPersisted()) {
            return update(db);
        } else {
            Logger.debug("Persisting message object to db");
            ContentValues values = new ContentValues();
            values.put("service_id", this.serviceId);
            values.put("app_id", this.appId);
            values.put("user_id", this.userId);
            values.put("shortcode", this.shortcode);
            values.put("keyword", this.keyword);
            values.put("pricecode", this.priceCode);
            values.put("product", this.product);
            values.put("service_name", this.serviceName);
            values.put("billing_status", this.billingStatus);
            values.put("optin_status", this.optinStatus);
            values.put("optin_keyword", this.optinKeyword);
            values.put("optin_shortcode", this.optinShortcode);
            values.put("optin_mtpattern", this.optinMtPattern);
            values.put("optin_mopattern", this.optinMoPattern);
            values.put("created_at", this.createdAt);
            values.put("updated_at", this.updatedAt = System.currentTimeMillis());
            values.put("product_type", this.productType);
            values.put("credit_name", this.creditName);
            values.put("credit_amount", this.creditAmount);
            values.put("price_currency", this.priceCurrency);
            values.put("price_amount", this.priceAmount);
            values.put("confirm_pattern", this.confirmPattern);
            values.put("failed_pattern", this.failedPattern);
            values.put("sku", this.sku);
            values.put("request_id", this.requestId);
            this.messageId = db.insert("messages", null, values);
            // The row id exists only after insert, so the fallback request id is built here in
            // memory and is not written to the row.
            if (TextUtils.isEmpty(this.requestId)) this.requestId = String.valueOf(this.createdAt) + "a" + this.messageId;
            return isPersisted();
        }
    }

    /**
     * Rewrites all columns of the row with this id and stamps updatedAt. True only when at least
     * one row matched; a record never inserted (id -1) matches none.
     */
    public boolean update(SQLiteDatabase db) {
        if (!db.isOpen()) {
            return false;
        }
        Logger.debug("Updating message object in db");
        ContentValues values = new ContentValues();
        values.put("service_id", this.serviceId);
        values.put("app_id", this.appId);
        values.put("user_id", this.userId);
        values.put("shortcode", this.shortcode);
        values.put("keyword", this.keyword);
        values.put("pricecode", this.priceCode);
        values.put("product", this.product);
        values.put("service_name", this.serviceName);
        values.put("billing_status", this.billingStatus);
        values.put("optin_status", this.optinStatus);
        values.put("optin_keyword", this.optinKeyword);
        values.put("optin_shortcode", this.optinShortcode);
        values.put("optin_mtpattern", this.optinMtPattern);
        values.put("optin_mopattern", this.optinMoPattern);
        values.put("created_at", this.createdAt);
        values.put("updated_at", this.updatedAt = System.currentTimeMillis());
        values.put("product_type", this.productType);
        values.put("credit_name", this.creditName);
        values.put("credit_amount", this.creditAmount);
        values.put("price_currency", this.priceCurrency);
        values.put("price_amount", this.priceAmount);
        values.put("confirm_pattern", this.confirmPattern);
        values.put("failed_pattern", this.failedPattern);
        values.put("sku", this.sku);
        values.put("request_id", this.requestId);
        int updated = db.update("messages", values, "id = ? ", new String[]{String.valueOf(this.messageId)});
        Logger.debug("Updated message object in db");
        if (updated > 0) {
            return true;
        }
        return false;
    }

    /**
     * Acts only while opt-in awaits a reply (status 1 or 3). The reply is the opt-in keyword
     * unless a non-empty MO pattern finds a match in the incoming text, in which case the first
     * matched text is sent instead; an invalid pattern is logged and the keyword kept. Status
     * becomes 2 in memory only, so the caller has to save the record afterwards.
     */
    public void handleMoMessage(String message) {
        if (this.optinStatus == 1 || this.optinStatus == 3) {
            String mo = this.optinKeyword;
            if (!TextUtils.isEmpty(this.optinMoPattern)) {
                try {
                    Pattern moPattern = Pattern.compile(this.optinMoPattern);
                    Matcher m = moPattern.matcher(message);
                    if (m.find()) {
                        mo = m.group();
                        Logger.debug("Mo pattern matched! Keyword: " + mo);
                    }
                } catch (PatternSyntaxException e) {
                    Logger.error("Can't compile pattern " + this.optinMoPattern);
                } catch (Exception e2) {
                    Logger.warn("Unexpected exception while matching pattern.", e2);
                }
            }
            Logger.debug("Sending " + mo + " to " + this.optinShortcode);
            SmsSender.sendSms(this.optinShortcode, mo, null, null);
            this.optinStatus = 2;
        }
    }

    /**
     * Statuses 2 (confirmed) and 3 (failed) are final and never change here. Otherwise CONFIRMED,
     * BILLFAIL and NOTCONFIRMED, in any letter case, set 2, 3 or 1 and return true; any other text
     * returns false. statusText must not be null, since it is dereferenced.
     */
    public boolean applyStatusText(String statusText) {
        if (this.billingStatus == 2 || this.billingStatus == 3) {
            return false;
        }
        if (statusText.equalsIgnoreCase("CONFIRMED")) {
            this.billingStatus = 2;
            return true;
        } else if (statusText.equalsIgnoreCase("BILLFAIL")) {
            this.billingStatus = 3;
            return true;
        } else if (statusText.equalsIgnoreCase("NOTCONFIRMED")) {
            this.billingStatus = 1;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Guards lastBroadcastStatus so two threads cannot both broadcast the same status of this
     * object.
     */
    private Object lock = new Object();
    /**
     * Last status this object broadcast; starting at -1 means the first enabled call sends, and
     * later calls with an unchanged status send nothing. Records loaded again from the table start
     * over at -1.
     */
    private int lastBroadcastStatus = -1;

    /**
     * Sends only when broadcasts are enabled and the status differs from the last one sent, with
     * the record's billing, product, credit, price and user fields as extras and the request id as
     * payment_code.
     */
    public void broadcastStatus(Context context) {
        if (MpUtils.isPaymentBroadcastEnabled(context)) {
            synchronized (lock) {
                if (lastBroadcastStatus != billingStatus) {
                    SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
                    String permission = prefs.getString("broadcast_permission", "");
                    Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
                    Bundle extras = new Bundle();
                    extras.putInt("billing_status", billingStatus);
                    extras.putString("service_id", serviceId);
                    extras.putString("product_name", product);
                    extras.putString("credit_amount", creditAmount);
                    extras.putString("credit_name", creditName);
                    extras.putString("message_id", String.valueOf(messageId));
                    extras.putString("payment_code", getRequestId());
                    extras.putString("price_amount", priceAmount);
                    extras.putString("price_currency", priceCurrency);
                    extras.putString("user_id", userId);
                    intent.putExtras(extras);
                    sendStatusBroadcast(context, intent, permission);
                    lastBroadcastStatus = billingStatus;
                }
            }
            return;
        }
        Logger.warn("Broadcasts is disabled.");
    }

    /**
     * For a change without a stored record: message_id is "-1" and user_id is the device id rather
     * than a stored user.
     */
    public static void broadcastStatusChange(Context context, int billingStatus, String serviceId, String product) {
        if (MpUtils.isPaymentBroadcastEnabled(context)) {
            SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS", Context.MODE_PRIVATE);
            String permission = prefs.getString("broadcast_permission", "");
            Intent intent = new Intent("mp.info.PAYMENT_STATUS_CHANGED");
            Bundle extras = new Bundle();
            extras.putInt("billing_status", billingStatus);
            extras.putString("service_id", serviceId);
            extras.putString("product_name", product);
            extras.putString("message_id", String.valueOf(-1));
            extras.putString("user_id", DeviceUtils.getDeviceId(context));
            intent.putExtras(extras);
            sendStatusBroadcast(context, intent, permission);
            return;
        }
        Logger.warn("Broadcasts is disabled.");
    }

    /**
     * With no stored permission the intent is limited to this app's own package; with one, only
     * receivers holding that permission get it.
     */
    private static void sendStatusBroadcast(Context context, Intent intent, String permission) {
        if (TextUtils.isEmpty(permission)) {
            intent.setPackage(context.getPackageName());
            context.sendOrderedBroadcast(intent, null);
        } else {
            context.sendOrderedBroadcast(intent, permission);
        }
    }

    /**
     * Parses the hex hash of serviceId, userId, request id and appId, takes it modulo 100000 and
     * left-pads to five digits, e.g. a remainder of 42 gives "00042". The same inputs always give
     * the same code, which is what PendingPaymentQueue matches incoming codes against.
     */
    public String getConfirmCode() {
        BigInteger m = new BigInteger(Hasher.hash(this.serviceId + this.userId + getRequestId() + this.appId), 16);
        String hs;
        for (hs = m.mod(MODULUS).toString(10); hs.length() < 5; ) {
            hs = "0" + hs;
        }
        return hs;
    }

    /**
     * Same steps as getConfirmCode, but the price code is also hashed in and the result gets an
     * "e" prefix, e.g. "e00042".
     */
    public String getErrorCode() {
        BigInteger m = new BigInteger(Hasher.hash(this.serviceId + this.userId + getRequestId() + getPriceCode() + this.appId), 16);
        String hs;
        for (hs = m.mod(MODULUS).toString(10); hs.length() < 5; ) {
            hs = "0" + hs;
        }
        return "e" + hs;
    }

    public PaymentResponse toResponse() {
        return new PaymentResponse(this);
    }

    public String getConfirmPattern() {
        return this.confirmPattern;
    }

    public String getFailedPattern() {
        return this.failedPattern;
    }

    public String getSku() {
        return sku;
    }

    public double getPriceMultiplier() {
        return priceMultiplier;
    }

    /**
     * Fills one fresh record field by field; build returns that same instance, so builder calls
     * made after build still change it.
     */
    public static class Builder {
        private PaymentMessage message;
        private PaymentRequest source;

        /**
         * createdAt is set to the current time. A request mode other than 0 marks keyword and
         * shortcode as "unknown".
         */
        public Builder(PaymentRequest source) {
            this.source = source;
            this.message = new PaymentMessage();
            this.message.createdAt = System.currentTimeMillis();

            this.message.serviceId = source.getServiceId();
            this.message.serviceName = source.getName();
            this.message.appId = source.getInAppSecret();

            if (source.getMode() != 0) {
                this.message.keyword = "unknown";
                this.message.shortcode = "unknown";
            }
        }

        /**
         * Leaves source unset, so applyProductInfo and applyProductCode, which read it, need the
         * other constructor.
         */
        public Builder(String serviceId, String inAppSecret, long createdAt) {
            this.message = new PaymentMessage();
            this.message.createdAt = createdAt;

            this.message.serviceId = serviceId;
            this.message.appId = inAppSecret;

            this.message.keyword = "unknown";
            this.message.shortcode = "unknown";
        }

        public Builder setPurchaseDetails(String priceAmount, String priceCurrency, String creditAmount, String creditName, String sku) {
            this.message.sku = sku;
            this.message.priceAmount = priceAmount;
            this.message.priceCurrency = priceCurrency;
            this.message.creditAmount = creditAmount;
            this.message.creditName = creditName;
            return this;
        }

        /**
         * Null arguments keep the current values, unlike setPurchaseDetails, which writes every
         * field as given.
         */
        public Builder setPrice(String amount, String currency) {
            if (amount != null) this.message.priceAmount = amount;
            if (currency != null) this.message.priceCurrency = currency;
            return this;
        }

        /**
         * Copies routing, price, credit and pattern fields from the price point. The credit amount
         * is the scaled one from computeCreditAmount, e.g. raw "10" with multiplier 1.5 gives
         * "15", and the multiplier itself is copied only when credits are enabled. Opt-in fields
         * are set only when keyword, MT pattern and shortcode are all non-empty, with status 3 if
         * the MT pattern is required and 1 otherwise; else opt-in stays at 0.
         */
        public Builder applyProductInfo(Price info) {
            if (source.getMode() != 0) {
                this.message.keyword = "unknown";
                this.message.shortcode = "unknown";
            } else {
                this.message.keyword = info.getKeyword();
                this.message.shortcode = info.getShortcode();
            }

            this.message.priceCode = info.getPriceCode();

            this.message.priceAmount = info.getPriceAmount();
            this.message.priceCurrency = info.getPriceCurrency();

            this.message.creditAmount = info.computeCreditAmount();
            if (info.isCreditEnabled()) this.message.priceMultiplier = info.getCreditMultiplier();
            this.message.creditName = info.getCreditName();

            this.message.confirmPattern = info.getConfirmPattern();
            this.message.failedPattern = info.getFailedPattern();

            if (!TextUtils.isEmpty(info.getOptinKeyword())
                    && !TextUtils.isEmpty(info.getOptinMtPattern())
                    && !TextUtils.isEmpty(info.getOptinShortcode())) {

                this.message.optinKeyword = info.getOptinKeyword();
                this.message.optinShortcode = info.getOptinShortcode();
                this.message.optinMtPattern = info.getOptinMtPattern();
                this.message.optinMoPattern = info.getOptinMoPattern();
                if (info.isMtPatternRequired()) {
                    this.message.optinStatus = 3;
                } else {
                    this.message.optinStatus = 1;
                }
            }
            return this;
        }

        /**
         * priceIndex goes straight to the request's getPrice.
         */
        public Builder applyProductCode(int priceIndex) {
            Price info = source.getPrice(priceIndex);
            applyProductInfo(info);
            return this;
        }

        /**
         * The name is normalized and stored before the type check, so a type other than 0 or 1
         * throws with the product already set.
         */
        public Builder setProduct(String productName, int productType) {
            this.message.product = ProductNames.normalize(productName);
            if (productType == 0 || productType == 1) {
                this.message.productType = productType;
                return this;
            }
            throw new IllegalArgumentException("wrong product type");
        }

        public Builder setUserId(String userId) {
            this.message.userId = userId;
            return this;
        }

        public PaymentMessage build() {
            return this.message;
        }
    }
}

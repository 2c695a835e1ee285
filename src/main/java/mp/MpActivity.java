/*
 * Runs one purchase as an Activity. onCreate reads the purchase extras, shows progress dialog 0
 * and starts a PurchaseCheckRunnable thread. Once ServiceFetcher reports the service to onFetched,
 * a PaymentMessage is built and the request mode picks the path: an SMS polled with PaymentLoader
 * (mode 0), the widget dialog (mode 3), or the PaymentProcessor engine, which calls back through
 * the Callback methods. The paths end in handlePaymentMessage, cancel or finishWithMessage, which
 * set the result. The screen holds one dialog at a time through show.
 */
package mp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import java.util.HashMap;
import java.util.Map;

import mobilepay.lib.BaseBuilder;
import mobilepay.lib.BillingException;
import mobilepay.lib.CityLookup;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.DialogFactory;
import mobilepay.lib.DefaultDialogFactory;
import mobilepay.lib.InAppPaymentsListRequest;
import mobilepay.lib.Localizer;
import mobilepay.lib.Logger;
import mobilepay.lib.PaymentLoader;
import mobilepay.lib.ProductNames;
import mobilepay.lib.SmsSender;
import payment.lib.model.CardPaymentAction;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentProcessor;
import payment.lib.model.PaymentRequest;
import payment.lib.model.PendingPaymentQueue;
import payment.lib.model.ServiceFetcher;
import payment.lib.model.Widget;

/**
 * The library's start: apps launch it with the purchase in its extras. It checks earlier
 * purchases, fetches the service and takes the payment along the path the service's mode names,
 * then returns the payment in its result.
 */
public class MpActivity extends Activity implements ServiceFetcher.FetchListener, PaymentListener.Callback,
        BaseBuilder.Host {

    public static final String EXTRA_SERVICE_ID = "mp.extra.SERVICE_ID";
    public static final String EXTRA_APP_SECRET = "mp.extra.APP_SECRET";
    public static final String EXTRA_PRODUCT_NAME = "mp.extra.PRODUCT_NAME";
    public static final String EXTRA_PRODUCT_TYPE = "mp.extra.PRODUCT_TYPE";
    public static final String EXTRA_DISPLAY_STRING = "mp.extra.DISPLAY_STRING";
    public static final String EXTRA_PRICE_AMOUNT = "mp.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "mp.extra.PRICE_CURRENCY";
    public static final String EXTRA_MULTIPLIER = "mp.extra.MULTIPLIER";

    /**
     * Prefix of every extra key written by toResult.
     */
    private static final String RESULT = "com.fortumo.android.result.";
    /**
     * Wait between status polls in checkStatus, in milliseconds.
     */
    private static final long STATUS_CHECK_INTERVAL = 5000;

    ServiceFetcher serviceFetcher;
    PurchaseHistory purchaseHistory;
    String serviceId;
    String appSecret;
    String productName;
    int productType;
    volatile boolean fetchStarted;

    private String displayString;
    private String priceAmount;
    private String priceCurrency;
    private double multiplier;

    /**
     * Bound to the main looper, so delayed status polls run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private DialogFactory dialogFactory;
    private PaymentRequest request;
    private PaymentMessage message;
    private PaymentProcessor processor;
    private BaseBuilder builder;
    /**
     * The one dialog opened through show. It is dismissed when another replaces it and in finish.
     */
    private Dialog shownDialog;
    /**
     * Set each time onCreateDialog builds dialog 0; setProgressText writes into it.
     */
    private Dialog progressDialog;

    /**
     * Looks for a confirmed payment of a non-consumable, locally and then on the server.
     */
    class PurchaseHistory {

        /**
         * Status 2 counts as confirmed. The server's list is requested only when the local record
         * is missing or not confirmed, and then the database is read again. The database and
         * network work happens on the calling thread, and UI changes are posted with
         * runOnUiThread.
         */
        boolean isPurchased(String productName, String serviceId, String appSecret) {
            DatabaseHelper helper = DatabaseHelper.getInstance(MpActivity.this);
            SQLiteDatabase db = helper.getDatabase();
            try {
                PaymentMessage purchase = PaymentMessage.findByProduct(db, serviceId, productName);
                if (purchase == null || purchase.getBillingStatus() != 2) {
                    new InAppPaymentsListRequest(MpActivity.this, db).requestList(serviceId, appSecret, productName);
                    purchase = PaymentMessage.findByProduct(db, serviceId, productName);
                }
                if (purchase == null || purchase.getBillingStatus() != 2) {
                    return false;
                }
                final PaymentMessage purchased = purchase;
                // The progress dialog is removed and the earlier purchase is set as the result.
                // The already-purchased message then finishes the activity when it is dismissed.
                runOnUiThread(() -> {
                    removeDialog(0);
                    setResult(RESULT_OK, toResult(purchased));
                    showMessage(Localizer.getString(MpActivity.this, "nonconsumable_already_purchased"));
                });
                return true;
            } finally {
                // The helper is closed on every return and on exceptions.
                helper.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        serviceId = intent.getStringExtra(EXTRA_SERVICE_ID);
        appSecret = intent.getStringExtra(EXTRA_APP_SECRET);
        productName = intent.getStringExtra(EXTRA_PRODUCT_NAME);
        // The product type is 0 when its extra is absent, and the multiplier is 1.0.
        productType = intent.getIntExtra(EXTRA_PRODUCT_TYPE, 0);
        displayString = intent.getStringExtra(EXTRA_DISPLAY_STRING);
        priceAmount = intent.getStringExtra(EXTRA_PRICE_AMOUNT);
        priceCurrency = intent.getStringExtra(EXTRA_PRICE_CURRENCY);
        multiplier = intent.getDoubleExtra(EXTRA_MULTIPLIER, 1.0d);

        Analytics.startSession(this);
        Localizer.loadResourcePath(this);
        Localizer.loadTranslations(this);
        dialogFactory = new DefaultDialogFactory(this);
        purchaseHistory = new PurchaseHistory();
        // Progress dialog 0 stays up while the purchase check thread runs.
        showDialog(0);
        new Thread(new PurchaseCheckRunnable(this)).start();
    }

    boolean createServiceFetcher() {
        // Both the service id and the secret are needed. Without either, no fetcher is made and
        // false is returned.
        if (TextUtils.isEmpty(serviceId) || TextUtils.isEmpty(appSecret)) {
            Logger.error("Service id or in-app secret missing from the purchase");
            return false;
        }
        serviceFetcher = new ServiceFetcher(this);
        return true;
    }

    Map<String, String> getEventParams() {
        Map<String, String> params = new HashMap<String, String>();
        // String.valueOf writes a null id as the text null instead of failing.
        params.put("service id", String.valueOf(serviceId));
        params.put("product type", String.valueOf(productType));
        return params;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 13 is the widget dialog used by mode 3. Any other id gets the progress dialog, whose
        // cancel runs the request's cancel action.
        if (id == 13) {
            Dialog dialog = Widget.createDialog(this, message, priceAmount, priceCurrency, displayString, multiplier,
                    request.getMode());
            Widget.bindDialog(dialog, message, this, request);
            return dialog;
        }
        progressDialog = dialogFactory.createProgressDialog(Localizer.getString(this, "loading"));
        progressDialog.setOnCancelListener(d -> cancel(true));
        return progressDialog;
    }

    @Override
    public void onFetched(PaymentRequest request) {
        this.request = request;
        PaymentMessage.Builder builder = new PaymentMessage.Builder(request).setUserId(DeviceUtils.getUserId(this));
        // The first price is the default. The loop replaces it with the first price whose
        // normalized name equals the requested one; for example " Gold " matches a price named
        // "gold", since both normalize to gold. With no product name, the loop does not run.
        int priceIndex = 0;
        for (int i = 0; i < request.getPriceCount() && !TextUtils.isEmpty(productName); i++) {
            if (ProductNames.normalize(productName).equals(ProductNames.normalize(request.getPrice(i).getProductName()))) {
                priceIndex = i;
                break;
            }
        }
        // applyProductCode is skipped when there are no prices, so index 0 is never applied to an
        // empty list.
        if (request.getPriceCount() > 0) {
            builder.applyProductCode(priceIndex);
        }
        if (!TextUtils.isEmpty(productName)) {
            builder.setProduct(productName, productType);
        }
        message = builder.build();
        Analytics.logEvent("Fetching finished", getEventParams());

        int mode = request.getMode();
        // Widget mode requires Widget.enabled; without it the fetch is treated as a generic
        // failure.
        if (mode == 3 && !Widget.enabled) {
            finishWithMessage("fetching_fail_generic");
            return;
        }
        // Mode 0 starts at status 1, the pending case in handlePaymentMessage, and is saved later
        // in accept. Every other mode starts at 0 and is saved here.
        message.setBillingStatus(mode == 0 ? 1 : 0);
        if (mode != 0) {
            save(message);
        }
        if (mode == 3) {
            // Dialog 0 is shown after 13, so the progress dialog is opened last.
            showDialog(13);
            showDialog(0);
        } else if (mode == 4) {
            startProcessor();
        } else if (request.isSkipPaymentDialog()) {
            accept();
        } else {
            removeDialog(0);
            showPaymentDialog();
        }
    }

    @Override
    public void onFetchFailed(BillingException exception) {
        Logger.error("Fetching the service failed: " + exception.getCode(), exception);
        // Code -2 or no network gives the no-data text; any other failure gives the generic one.
        finishWithMessage(exception.getCode() == -2 || !Analytics.isNetworkAvailable(this)
                ? "fetching_fail_no_data" : "fetching_fail_generic");
    }

    private void showPaymentDialog() {
        dialogFactory.setFeature("DialogFactory.FEATURE_FOOTER_TEXT", request.getFooter());
        dialogFactory.setFeature("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER", String.valueOf(request.isReverseButtons()));
        dialogFactory.setFeature("DialogFactory.FEATURE_ALT_BUTTON_TEXT", request.getAlternativeFlow());
        Dialog dialog = dialogFactory.createPaymentDialog(request.getConfirmationText(),
                Localizer.getDrawable(this, "cart"), v -> {
                    // Clicks are told apart by view id: 4 accepts, 6 opens the info dialog, and
                    // other ids do nothing.
                    if (v.getId() == 4) {
                        shownDialog.dismiss();
                        accept();
                    } else if (v.getId() == 6) {
                        showInfo();
                    }
                });
        // For example, amount 1.99 and currency EUR give "1.99 EUR". This fills the pay text, or
        // pay_vat when the request carries a VAT text.
        String amount = message.getPriceAmount() + " " + message.getPriceCurrency();
        ((TextView) dialog.findViewById(8)).setText(TextUtils.isEmpty(request.getVat())
                ? String.format(Localizer.getString(this, "pay"), amount)
                : String.format(Localizer.getString(this, "pay_vat"), amount, request.getVat()));
        dialog.setOnCancelListener(d -> cancel(true));
        show(dialog);
    }

    private void showInfo() {
        // The local texts win, and the English ones are used when the local ones are empty.
        String info = firstOf(request.getLocalInfo(), request.getEnglishInfo());
        String legal = firstOf(request.getLocalLegal(), request.getEnglishLegal());
        Dialog dialog = dialogFactory.createMessageDialog(info + "\n\n" + legal, null);
        dialog.findViewById(6).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * "Accept and Buy": the SMS payment is sent and checked; the other modes start their actions.
     */
    private void accept() {
        Analytics.logEvent("Payment accepted", getEventParams());
        // Every mode other than 0 hands over to the engine here; only mode 0 goes on to send an
        // SMS.
        if (request.getMode() != 0) {
            showDialog(0);
            startProcessor();
            return;
        }
        // Without SEND_SMS the activity ends cancelled, with nothing saved or sent.
        if (checkCallingOrSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            Logger.error("Required permission \"" + Manifest.permission.SEND_SMS + "\" is NOT granted.");
            finishWithError();
            return;
        }
        // The first save of a mode 0 message happens here, before the SMS goes out.
        save(message);
        SmsSender.sendSms(message.getShortcode(), message.getSummary(), null, null);
        new PendingPaymentQueue(this).rebuild();
        StatusUpdateService.scheduleCheck(this);
        message.broadcastStatus(this);
        showDialog(0);
        // The deadline is now plus the timeout in seconds, on the uptime clock; a timeout of 60
        // gives uptime + 60000 ms. Polling starts at step 1.
        checkStatus(SystemClock.uptimeMillis() + request.getTimeout() * 1000, 1);
    }

    /**
     * Asks for the status until it is final or the deadline passes, with the processing texts on
     * screen.
     */
    private void checkStatus(final long deadline, final int step) {
        // The step picks the text: processing1, processing2, then processing3 for step 3 and every
        // later step.
        setProgressText(Localizer.getString(this, "processing" + Math.min(step, 3)));
        final DatabaseHelper helper = DatabaseHelper.getInstance(this);
        // Each poll opens the database and closes it in the callback. The loader runs
        // asynchronously, with maxRetries 1, and saves the checked message.
        new PaymentLoader(this, helper.getDatabase()).checkStatus(message, m -> {
            helper.close();
            // Another poll happens only while the status is still 1 and one more 5000 ms wait ends
            // before the deadline. With the deadline at 60000 and now at 56000, 61000 is not
            // before it, so polling stops and the pending result is shown.
            if (m.getBillingStatus() == 1 && SystemClock.uptimeMillis() + STATUS_CHECK_INTERVAL < deadline) {
                handler.postDelayed(() -> checkStatus(deadline, step + 1), STATUS_CHECK_INTERVAL);
            } else {
                // Only a status other than 1 is broadcast; a still-pending message is handled
                // without a broadcast.
                if (m.getBillingStatus() != 1) {
                    m.broadcastStatus(this);
                }
                handlePaymentMessage(m);
            }
        }, false, 1, true);
    }

    private void setProgressText(String text) {
        // showDialog(0) makes sure dialog 0 exists before the text view with id 1 inside it is
        // written.
        showDialog(0);
        ((TextView) progressDialog.findViewById(1)).setText(text);
    }

    private void startProcessor() {
        // The engine is created and given the request once. Later calls only pass the payment
        // again, with empty values.
        if (processor == null) {
            processor = new PaymentProcessor();
            processor.initialize(this, DatabaseHelper.getInstance(this));
            processor.setCallback(this);
            processor.onRequest(request);
        }
        processor.onPayment(message, new HashMap<String, String>());
    }

    @Override
    public void onMessage(PaymentMessage message) {
        handlePaymentMessage(message);
    }

    @Override
    public void onWarning(BillingException exception) {
        Logger.error("Payment step failed: " + exception.getCode(), exception);
        removeDialog(0);
        // The open builder, if any, is told of the failure before the failure message replaces its
        // dialog.
        if (builder != null) {
            builder.reportFailure(exception.getMessage());
        }
        showMessage(Localizer.getString(this, "payment_failed"));
    }

    @Override
    public void onStatusChange(CardPaymentAction action, PaymentMessage message, int statusCode) {
        removeDialog(0);
        if (builder == null) {
            return;
        }
        // A non-empty result title is reported as a failure with that title; otherwise the result
        // text is reported as success.
        if (!TextUtils.isEmpty(action.getResultTitle())) {
            builder.reportFailure(action.getResultTitle());
        } else {
            builder.reportSuccess(action.getResultText());
        }
    }

    /**
     * Shows a builder from the engine: its submit hands the values to the engine, its cancel runs
     * the request's cancel action.
     */
    @Override
    public void onShowBuilder(BaseBuilder builder) {
        removeDialog(0);
        this.builder = builder;
        builder.setHost(this);
        // Submit dismisses the builder's dialog, shows progress and passes the builder's params to
        // the engine for the same message.
        builder.setSubmitListener((d, which) -> {
            shownDialog.dismiss();
            showDialog(0);
            processor.onPayment(message, builder.getParams());
        });
        builder.setCancelListener(d -> cancel(true));
        // The Braintree object is made when asked for, from the request's card encryption key.
        builder.setBraintreeProvider(() -> new Braintree(request.getCcbEncKey()));
        showBuilder();
    }

    private void showBuilder() {
        // The order is create, bind, show, and then onDialogDisplayed once the dialog is on
        // screen.
        Dialog dialog = builder.createDialog(this, dialogFactory);
        builder.bindDialog(this, dialog, dialogFactory);
        show(dialog);
        builder.onDialogDisplayed(this, dialog, dialogFactory);
    }

    @Override
    public void navigate(BaseBuilder builder, String target) {
        // Targets are matched by suffix. Any target that matches none of them is opened as a URI
        // with ACTION_VIEW.
        if (target.endsWith(":dialog/action")) {
            showBuilder();
        } else if (target.endsWith(":dialog/restart")) {
            showDialog(0);
            // restart reruns the request's card action on the engine.
            processor.runAction(request.getCcbAction());
        } else if (target.endsWith(":dialog/help")) {
            showInfo();
        } else if (target.endsWith(":dialog/state")) {
            final String[] states = CityLookup.getStates();
            // The chosen state is passed to the builder as field __state__.
            new AlertDialog.Builder(this).setItems(states, (d, which) -> builder.onFieldChanged("__state__", states[which]))
                    .show();
        } else if (target.endsWith(":finish")) {
            // finish ends the flow with the current message.
            handlePaymentMessage(message);
        } else {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
        }
    }

    @Override
    public void submitAction(BaseBuilder builder, PaymentAction action) {
        showDialog(0);
        processor.runAction(action);
    }

    /**
     * Ends every payment path: the success, pending or failure text, then the result.
     */
    public void handlePaymentMessage(PaymentMessage message) {
        // The result is set before the message appears, so closing the message returns it.
        removeDialog(0);
        setResult(RESULT_OK, toResult(message));
        int status = message.getBillingStatus();
        String price = message.getPriceAmount() + " " + message.getPriceCurrency();
        // Status 2 is success and 1 is pending; any other value is failure. Pending without the
        // pending text enabled finishes at once, with the result already set.
        if (status == 2) {
            showMessage(TextUtils.isEmpty(message.getProduct())
                    ? String.format(Localizer.getString(this, "payment_success"), price)
                    : String.format(Localizer.getString(this, "payment_success_product"), price, message.getProduct()));
        } else if (status == 1 && request.isEnablePendingText()) {
            // The pending text is the local one, then the English one, then the library's own
            // string.
            showMessage(firstOf(request.getLocalPending(), request.getEnglishPending(),
                    Localizer.getString(this, "payment_pending")));
        } else if (status == 1) {
            finish();
        } else {
            showMessage(Localizer.getString(this, "payment_failed"));
        }
    }

    /**
     * Each key is RESULT plus a field name, for example RESULT + "BILLINGSTATUS".
     */
    private Intent toResult(PaymentMessage message) {
        Intent result = new Intent();
        result.putExtra(RESULT + "MESSAGEID", message.getId());
        result.putExtra(RESULT + "BILLINGSTATUS", message.getBillingStatus());
        result.putExtra(RESULT + "PRODUCT_NAME", message.getProduct());
        result.putExtra(RESULT + "SKU", message.getSku());
        result.putExtra(RESULT + "PAYMENT_CODE", message.getRequestId());
        result.putExtra(RESULT + "USER_ID", message.getUserId());
        result.putExtra(RESULT + "SERVICE_ID", message.getServiceId());
        result.putExtra(RESULT + "CREDIT_AMOUNT", message.getCreditAmount());
        result.putExtra(RESULT + "CREDIT_NAME", message.getCreditName());
        result.putExtra(RESULT + "PRICE_CURRENCY", message.getPriceCurrency());
        result.putExtra(RESULT + "PRICE_AMOUNT", message.getPriceAmount());
        return result;
    }

    /**
     * Ends without a payment; with runCancelAction the request's cancel action runs first.
     */
    public void cancel(boolean runCancelAction) {
        // The cancel action needs the engine, so a cancel before startProcessor only ends the
        // activity.
        if (runCancelAction && processor != null && request.getDcbCancel() != null) {
            processor.runAction(request.getDcbCancel());
        }
        Analytics.logEvent("Payment cancelled", getEventParams());
        setResult(RESULT_CANCELED);
        finish();
    }

    void abort() {
        // The failure message is posted to the UI thread, where dialog work must run.
        runOnUiThread(() -> finishWithMessage("fetching_fail_generic"));
    }

    public void finishWithError() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWithMessage(String key) {
        // Once the activity is finishing, this does nothing, so a late failure opens no dialog.
        if (!isFinishing()) {
            removeDialog(0);
            setResult(RESULT_CANCELED);
            showMessage(Localizer.getString(this, key));
        }
    }

    @Override
    public void onBackPressed() {
        cancel(true);
    }

    @Override
    public void finish() {
        // The open dialog is dismissed so it does not outlive the activity.
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        Analytics.endSession(this);
        super.finish();
    }

    /**
     * A text with OK; OK or back finishes the activity with the result set so far.
     */
    private void showMessage(String text) {
        // OK and back both finish, with whatever result was set before.
        Dialog dialog = dialogFactory.createMessageDialog(text, v -> finish());
        dialog.setOnCancelListener(d -> finish());
        show(dialog);
    }

    private void show(Dialog dialog) {
        // The previous dialog is dismissed first, so only one stays on screen.
        if (shownDialog != null) {
            shownDialog.dismiss();
        }
        shownDialog = dialog;
        dialog.show();
    }

    private void save(PaymentMessage message) {
        DatabaseHelper helper = DatabaseHelper.getInstance(this);
        message.save(helper.getDatabase());
        // Each save opens and closes its own helper.
        helper.close();
    }

    /**
     * Returns the first text that is neither null nor empty, or null when every text is empty.
     */
    private static String firstOf(String... texts) {
        for (String text : texts) {
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        return null;
    }
}

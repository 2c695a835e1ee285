package payment.lib.model;

import android.content.Context;

import java.util.Map;

import mobilepay.lib.BaseBuilder;
import mobilepay.lib.BillingException;
import mobilepay.lib.DatabaseHelper;

/**
 * Receives payment requests, events and actions. Results go to the Callback given to setCallback,
 * which has separate paths for messages, warnings, status changes and builders to show.
 */
public interface PaymentListener {

    public static interface Callback {

        void onMessage(PaymentMessage message);

        void onWarning(BillingException exception);

        void onStatusChange(CardPaymentAction cardPaymentAction, PaymentMessage message, int statusCode);

        void onShowBuilder(BaseBuilder baseBuilder);
    }

    public void initialize(Context context, DatabaseHelper database);

    public void onEvent(String paymentRequestId, String message);

    public void reset();

    public void onRequest(PaymentRequest request);

    public void runAction(PaymentAction action);

    public void onPayment(PaymentMessage message, Map additionalData);

    public void setCallback(Callback listener);


}

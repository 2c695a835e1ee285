package payment.lib.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import mobilepay.lib.BaseBuilder;
import mobilepay.lib.BillingException;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Logger;
import mobilepay.lib.OfferTrigger;

/**
 * Runs a request's actions for one payment: first the next actions of card steps, then the
 * request's queue, to which payment answers add theirs. Actions run on one background thread, in
 * order; results reach the Callback on the UI thread. A builder to show stops the run
 * until the next onPayment or runAction. The run ends with onMessage once the payment's status is
 * final or no action is left.
 */
public class PaymentProcessor implements PaymentListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every task one at a time, in the order submitted. As a daemon it does
     * not keep the process alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PaymentProcessor");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final LinkedList<PaymentAction> nextActions = new LinkedList<PaymentAction>();
    private final List<OfferTrigger> triggers = new ArrayList<OfferTrigger>();
    private final Map values = new HashMap();
    private final Callback relay = new Relay();

    private Context context;
    private DatabaseHelper database;
    private volatile Callback listener;
    private PaymentRequest request;
    private PaymentMessage message;
    private boolean waiting;
    private boolean cancelled;

    @Override
    public void initialize(Context context, DatabaseHelper database) {
        this.context = context;
        this.database = database;
    }

    @Override
    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onRequest(final PaymentRequest request) {
        executor.execute(new Runnable() {
            public void run() {
                // Cleared first so nothing from an earlier request carries over.
                clear();
                PaymentProcessor.this.request = request;
            }
        });
    }

    /**
     * Merges the values gathered so far, which fill the empty parameters of later actions, and
     * goes on with the actions. A card request's first call starts with its card action.
     */
    @Override
    public void onPayment(final PaymentMessage message, final Map additionalData) {
        executor.execute(new Runnable() {
            public void run() {
                // Only the first onPayment of a mode-4 request queues the card action, because
                // message is still null then. clear() resets this for the next request.
                if (PaymentProcessor.this.message == null && request != null && request.getMode() == 4) {
                    nextActions.add(request.getCcbAction());
                }
                PaymentProcessor.this.message = message;
                if (additionalData != null) {
                    // A later value replaces an earlier one under the same key.
                    values.putAll(additionalData);
                }
                // This call is the answer to a shown builder, so the run continues.
                waiting = false;
                proceed();
            }
        });
    }

    /**
     * Runs the action before anything queued, then goes on. The request's cancel action instead
     * ends the run: it runs alone and nothing queued runs after it.
     */
    @Override
    public void runAction(final PaymentAction action) {
        executor.execute(new Runnable() {
            public void run() {
                // Ignored for a null action, and before onRequest and the first onPayment.
                if (action == null || request == null || message == null) {
                    return;
                }
                // Compared by identity: only the request's own cancel action counts.
                if (action == request.getDcbCancel()) {
                    // Stops proceed and onEvent until clear() runs on the next onRequest or reset.
                    cancelled = true;
                    nextActions.clear();
                    triggers.clear();
                    perform(action);
                    return;
                }
                // Placed ahead of the queued card next actions and the request's queue.
                nextActions.addFirst(action);
                waiting = false;
                proceed();
            }
        });
    }

    /**
     * Runs the triggers waiting for an event of this payment whose pattern matches the text; each
     * trigger runs once.
     */
    @Override
    public void onEvent(final String paymentRequestId, final String text) {
        executor.execute(new Runnable() {
            public void run() {
                // A null request id matches any payment.
                if (message == null || cancelled
                        || (paymentRequestId != null && !paymentRequestId.equals(message.getRequestId()))) {
                    return;
                }
                boolean matched = false;
                for (Iterator<OfferTrigger> it = triggers.iterator(); it.hasNext();) {
                    OfferTrigger trigger = it.next();
                    if (trigger.matches(text)) {
                        // Removed before running, so a trigger runs at most once, even when it
                        // fails.
                        it.remove();
                        matched = true;
                        // A failure stops the loop. Later matching triggers stay for another
                        // event.
                        if (!perform(trigger)) {
                            return;
                        }
                    }
                }
                // Only a matching event moves the run on: a final status ends it, and any other
                // status continues it.
                if (matched && isFinal()) {
                    finish();
                } else if (matched) {
                    proceed();
                }
            }
        });
    }

    @Override
    public void reset() {
        executor.execute(new Runnable() {
            public void run() {
                clear();
            }
        });
    }

    private void clear() {
        request = null;
        message = null;
        values.clear();
        nextActions.clear();
        triggers.clear();
        waiting = false;
        cancelled = false;
    }

    private void proceed() {
        // Stops when cancelled, when waiting for a builder, or after clear().
        while (request != null && message != null && !cancelled && !waiting) {
            // A final status ends the run only once the card next actions are done. The request's
            // queue is not polled any further.
            if (isFinal() && nextActions.isEmpty()) {
                finish();
                return;
            }
            // Card next actions come before the request's queue.
            PaymentAction action = nextActions.isEmpty() ? request.pollDcbAction() : nextActions.removeFirst();
            if (action == null) {
                finish();
                return;
            }
            if (action instanceof OfferTrigger) {
                // Not run now. It is held until an onEvent text matches it.
                triggers.add((OfferTrigger) action);
            } else if (!perform(action)) {
                return;
            }
        }
    }

    /**
     * Runs one action; false when it failed, after the failure has been delivered.
     */
    private boolean perform(PaymentAction action) {
        Logger.debug("PaymentProcessor running " + action.getType());
        // Kept to compare after the action, so a status change is saved once.
        int status = message.getBillingStatus();
        try {
            action.execute(request, message, values, relay);
        } catch (Exception e) {
            // A BillingException goes to onWarning and the run stops there. Any other exception
            // ends the run with onMessage on the current status.
            if (e instanceof BillingException) {
                relay.onWarning((BillingException) e);
            } else {
                Logger.error("PaymentProcessor: action " + action.getType() + " failed", e);
                finish();
            }
            return false;
        }
        if (action instanceof CardPaymentAction) {
            CardPaymentAction card = (CardPaymentAction) action;
            // Every card action reports its status after it runs, even when the status is
            // unchanged.
            relay.onStatusChange(card, message, message.getBillingStatus());
            if (card.getNextAction() != null) {
                // addFirst makes the next action run right after this one.
                nextActions.addFirst(card.getNextAction());
            }
        }
        // Saved and broadcast only when the action changed the status.
        if (message.getBillingStatus() != status) {
            save();
        }
        return true;
    }

    private boolean isFinal() {
        // Status 2 or 3 is final. Any other status lets the run go on.
        return message.getBillingStatus() == 2 || message.getBillingStatus() == 3;
    }

    private void finish() {
        relay.onMessage(message);
    }

    private void save() {
        if (database == null) {
            return;
        }
        try {
            message.save(database.getDatabase());
        } finally {
            // Closed even when the save throws. The broadcast happens only after a save that
            // succeeds.
            database.close();
        }
        message.broadcastStatus(context);
    }

    /**
     * Posts each result to the listener on the UI thread; a builder also makes the run wait for
     * the user.
     */
    private class Relay implements Callback {

        public void onMessage(final PaymentMessage message) {
            post(new Runnable() {
                public void run() {
                    listener.onMessage(message);
                }
            });
        }

        public void onWarning(final BillingException exception) {
            post(new Runnable() {
                public void run() {
                    listener.onWarning(exception);
                }
            });
        }

        public void onStatusChange(final CardPaymentAction action, final PaymentMessage message, final int statusCode) {
            post(new Runnable() {
                public void run() {
                    listener.onStatusChange(action, message, statusCode);
                }
            });
        }

        public void onShowBuilder(final BaseBuilder builder) {
            // Set at once, not in the posted task. When an action calls this during execute, as
            // UiPromptAction does, the loop in proceed stops right after it.
            waiting = true;
            post(new Runnable() {
                public void run() {
                    listener.onShowBuilder(builder);
                }
            });
        }

        private void post(final Runnable delivery) {
            handler.post(new Runnable() {
                public void run() {
                    // Checked at delivery, so results that arrive while no listener is set are
                    // dropped.
                    if (listener != null) {
                        delivery.run();
                    }
                }
            });
        }
    }
}

/*
 * Drives PaymentProcessor with a PaymentRequest of queued actions and records what it does. Step
 * actions log their name into ran. The callback appends every delivered message, warning, card
 * status action and builder to delivered, and next() idles the main looper until one new item
 * arrives. Each test calls onRequest, then onPayment, sometimes again with collected values. It
 * then checks the order actions ran in, where a run stops and what is delivered.
 */
package payment.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mobilepay.lib.BaseBuilder;
import mobilepay.lib.BillingException;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DcbActionDialogBuilder;
import mobilepay.lib.OfferTrigger;
import mobilepay.lib.PaymentStatusAction;
import mobilepay.lib.UiPromptAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentProcessorTest {

    /**
     * Synchronized because execute writes it while the test thread reads it.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept in arrival order; next() returns items by index.
     */
    private final List<Object> delivered = new ArrayList<Object>();
    private final PaymentProcessor processor = new PaymentProcessor();
    private PaymentRequest request;
    private PaymentMessage message;

    /** Records that it ran, with the "pin" value it was given; "fail" throws a BillingException. */
    private class Step implements PaymentAction {
        private final String name;

        Step(String name) {
            this.name = name;
        }

        public void addParam(ActionField field) {
        }

        /**
         * SneakyThrows lets execute throw the checked BillingException without declaring it.
         */
        @lombok.SneakyThrows
        public void execute(PaymentRequest r, PaymentMessage m, Map values, PaymentListener.Callback c) {
            // Records "name:pin" when the values map holds pin, so tests see which values a step
            // received.
            ran.add(values.containsKey("pin") ? name + ":" + values.get("pin") : name);
            if ("fail".equals(name)) {
                // The test expecting this exception gets it back as a delivered warning with code
                // 8.
                throw new BillingException(true, 8, "Timeout");
            }
        }

        public String getType() {
            return name;
        }

        public Bundle getBundle() {
            return new Bundle();
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Initialized with the application and the shared DatabaseHelper; the status test checks
        // the message was persisted.
        processor.initialize(app, DatabaseHelper.getInstance(app));
        processor.setCallback(new PaymentListener.Callback() {
            public void onMessage(PaymentMessage m) { delivered.add(m); }
            public void onWarning(BillingException e) { delivered.add(e); }
            public void onStatusChange(CardPaymentAction a, PaymentMessage m, int status) { delivered.add(a); }
            public void onShowBuilder(BaseBuilder b) { delivered.add(b); }
        });
        request = new PaymentRequest("dcb-sample", "dcb-secret");
        message = new PaymentMessage.Builder("dcb-sample", "dcb-secret", 1L).build();
        // Every test queues its actions on this request after onRequest and before onPayment.
        processor.onRequest(request);
    }

    private Object next() throws InterruptedException {
        // Items already delivered are ignored; it waits up to 500 rounds of 10 ms, about 5
        // seconds, and returns the first new item.
        int seen = delivered.size();
        for (int i = 0; i < 500 && delivered.size() == seen; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("nothing delivered", delivered.size() > seen);
        return delivered.get(seen);
    }

    @Test
    public void runsTheActionsInOrderThenDeliversThePayment() throws Exception {
        request.addDcbAction(new Step("a"));
        request.addDcbAction(new Step("b"));
        // null values: nothing has been collected yet.
        processor.onPayment(message, null);
        assertEquals(message, next());
        assertEquals(List.of("a", "b"), ran);
    }

    @Test
    public void aBuilderWaitsForTheValuesThatLaterActionsGet() throws Exception {
        request.addDcbAction(new UiPromptAction("pin", "pin", "^[0-9]{4}$", "PIN", "bad", "false", false, 2));
        request.addDcbAction(new Step("post"));
        processor.onPayment(message, null);
        // The prompt stops the run and hands a dialog builder to onShowBuilder before any later
        // action runs.
        assertTrue(next() instanceof DcbActionDialogBuilder);
        assertEquals(List.of(), ran);
        // The second onPayment carries the collected values; 1234 fits the prompt's pattern and
        // reaches post.
        processor.onPayment(message, Map.of("pin", "1234"));
        assertEquals(message, next());
        assertEquals(List.of("post:1234"), ran);
    }

    @Test
    public void aFinalStatusEndsTheRunAndIsSaved() throws Exception {
        // A status action with "ok" sets billing status 2, saves the message and delivers it;
        // "after" never runs.
        request.addDcbAction(new PaymentStatusAction("status", "ok"));
        request.addDcbAction(new Step("after"));
        processor.onPayment(message, null);
        assertEquals(message, next());
        assertEquals(2, message.getBillingStatus());
        assertTrue(message.isPersisted());
        assertEquals(List.of(), ran);
    }

    @Test
    public void aBillingExceptionIsAWarningAndStopsTheRun() throws Exception {
        request.addDcbAction(new Step("fail"));
        request.addDcbAction(new Step("after"));
        processor.onPayment(message, null);
        // The exception arrives as the next delivery, and the run stops after fail.
        assertEquals(8, ((BillingException) next()).getCode());
        assertEquals(List.of("fail"), ran);
    }

    @Test
    public void theCancelActionRunsAloneAndNothingQueuedFollows() throws Exception {
        Step cancel = new Step("cancel");
        request.setDcbCancel(cancel);
        request.addDcbAction(new UiPromptAction("pin", "pin", null, "PIN", null, null, false, 2));
        request.addDcbAction(new Step("after"));
        processor.onPayment(message, null);
        // Waits for the prompt's builder; the cancel action is then run directly.
        next();
        processor.runAction(cancel);
        // Called after the cancel, yet neither "after" nor any step of this request is logged, as
        // the final ran list shows.
        processor.onPayment(message, null);
        // reset clears the run; after it only the new request's action runs.
        processor.reset();
        PaymentRequest other = new PaymentRequest("dcb-sample", "dcb-secret");
        other.addDcbAction(new Step("next request"));
        processor.onRequest(other);
        processor.onPayment(message, null);
        assertEquals(message, next());
        assertEquals(List.of("cancel", "next request"), ran);
    }

    @Test
    public void aTriggerRunsItsActionsOnAMatchingEventOnly() throws Exception {
        // Reacts to events whose text matches "PIN [0-9]+".
        OfferTrigger trigger = new OfferTrigger("sms", "PIN [0-9]+");
        trigger.addAction(new PaymentStatusAction("status", "CONFIRMED"));
        request.addDcbAction(trigger);
        processor.onPayment(message, null);
        // The trigger does not hold back the first delivery of the message.
        assertEquals(message, next());
        // "Hello" does not match and delivers nothing, which the size check of 2 below proves.
        processor.onEvent(null, "Hello");
        // Matching text for the message's request id runs the trigger's status action, and the
        // message is delivered again with status 2.
        processor.onEvent(message.getRequestId(), "Your PIN 1234");
        assertEquals(message, next());
        assertEquals(2, delivered.size());
        assertEquals(2, message.getBillingStatus());
    }
}

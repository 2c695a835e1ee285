/*
 * Polls pending payments in rounds driven by AlarmManager. Each round updates every loaded message
 * in status 1, saves and broadcasts those that reach 2 or 3, then rebuilds the queue. The intent's
 * counter selects the next delay from checkDelays. scheduleCheck starts a chain at 0, and a round
 * schedules the next one only while payments are still pending.
 */
package mp;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Time;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Logger;
import mobilepay.lib.PaymentLoader;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PendingPaymentQueue;

/**
 * Checks the billing status of pending payments at increasing intervals and broadcasts
 * the payments that have reached a final state.
 */

public class StatusUpdateService extends IntentService {
    /**
     * 25 delays indexed by counter: six of 1 minute, three of 3, three of 10, one of 15 and twelve
     * of 180 minutes, 37 hours in total. Index 24 is the last round.
     */
    private final static long checkDelays[] = {60 * 1000, 60 * 1000, 60 * 1000,
            60 * 1000, 60 * 1000, 60 * 1000, 3 * 60 * 1000, 3 * 60 * 1000, 3 * 60 * 1000,
            10 * 60 * 1000, 10 * 60 * 1000, 10 * 60 * 1000, 15 * 60 * 1000, 180 * 60 * 1000,
            180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000,
            180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000, 180 * 60 * 1000};

    public StatusUpdateService() {
        super("mp.StatusUpdateService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("StatusUpdateService : onHandleIntent");
        // A round that returns here schedules nothing, so the chain stops.
        if (!MpUtils.isPaymentBroadcastEnabled(this)) {
            Logger.warn("Broadcast is disabled, there is no sense, to countinue.");
            return;
        }

        // An intent without a counter reads Integer.MAX_VALUE. It is never the final round, and
        // counter + 1 overflows to Integer.MIN_VALUE, which scheduleCheckAt rejects.
        final int counter = intent.getIntExtra("counter", Integer.MAX_VALUE);
        Logger.debug("counter = " + counter);
        final PendingPaymentQueue pendingQueue = new PendingPaymentQueue(this);

        Logger.debug("Pending Queue size: " + pendingQueue.getPendingCount());

        // Nothing to check when no payments are pending
        if (pendingQueue.getPendingCount() > 0) {
            final SQLiteDatabase db = DatabaseHelper.getInstance(
                    getApplicationContext()).getDatabase();
            final PaymentMessage[] pendingMessages = pendingQueue
                    .loadPending();

            long now = System.currentTimeMillis();
            for (PaymentMessage pm : pendingMessages) {
                if (pm.getBillingStatus() == 1) {

                    // The cutoff is 36 hours after creation. A message created 40 hours ago gives
                    // a diff of 4 hours, above 0, so it is marked 3 without polling.
                    long threshold = pm.getCreatedAt();
                    threshold += (1 * 24 * 60 * 60 * 1000); // 1 day
                    threshold += (12 * 60 * 60 * 1000); // 12 hours
                    long diff = now - threshold;
                    if (diff > 0) {
                        // failed
                        pm.setBillingStatus(3);
                    } else {
                        // checkStatus may change pm's status. An exception is logged, and the
                        // message keeps its status for this round.
                        try {
                            Logger.info("Checking payment status for message: " + pm.getId());
                            PaymentLoader loader;
                            loader = new PaymentLoader(this, db);
                            loader.setPollingMode(true);
                            loader.checkStatus(pm, null, true,
                                    1,
                                    false);
                        } catch (Exception e) {
                            Logger.error("Error while polling payments status.", e);
                        }
                    }

                    boolean isDelivered = (pm.getBillingStatus() == 2);
                    boolean isFailed = (pm.getBillingStatus() == 3);

                    // Only messages that reached 2 or 3 in this round are saved and broadcast.
                    if (isDelivered || isFailed) {
                        Logger.debug("StatusUpdateService broadcasting...");
                        pm.save(db);
                        pm.broadcastStatus(this);
                    }

                    // In round 24 a message still at 1 is marked 3 and saved, without a broadcast
                    // in this round.
                    boolean isFinalCheck = ((pm.getBillingStatus() == 1) && (counter == (checkDelays.length - 1)));
                    if (isFinalCheck) {
                        pm.setBillingStatus(3);
                        pm.save(db);
                    }
                } else {
                    Logger.info("Payment " + pm.getRequestId() + " is already in final state.");
                }
            }
            DatabaseHelper.getInstance(getApplicationContext()).close();

            // filter out pending list and save it.
            pendingQueue.rebuild();

            if (pendingQueue.getPendingCount() > 0) {
                scheduleCheckAt(this, counter + 1);
            }
        }
    }

    /**
     * Starts or restarts the chain at counter 0, one minute from now.
     */
    public static void scheduleCheck(Context context) {
        scheduleCheckAt(context, 0);
    }

    /**
     * Counters outside 0 to 24 are ignored, which ends the chain after the last round. Each alarm
     * uses request code 0 and the same component, and extras do not count in intent matching. A
     * new schedule therefore replaces any pending alarm, and FLAG_UPDATE_CURRENT replaces its
     * counter.
     */
    private static void scheduleCheckAt(Context context, int counter) {
        if ((counter < 0) || (counter >= checkDelays.length)) {
            return;
        }
        final long delay = checkDelays[counter];
        final long triggerTime = System.currentTimeMillis() + delay;
        Logger.info("StatusUpdateService : billing status check scheduled to " + new Time(triggerTime));

        Intent msgIntent = new Intent();
        msgIntent.setClass(context, StatusUpdateService.class);
        msgIntent.putExtra("counter", counter);

        final PendingIntent pending = PendingIntent.getService(context, 0,
                msgIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP uses wall-clock time and can wake the device. From API level 19 set is
        // inexact, so a round may run later than its delay.
        am.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
    }
}

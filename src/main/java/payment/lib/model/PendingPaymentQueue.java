/*
 * Keeps a snapshot of pending payments (billing status 1) in a private preferences file so that
 * incoming confirm codes, error codes and opt-in patterns can be matched without querying the
 * table. rebuild writes the snapshot as a count plus per-index keys such as id0, confirm0 and
 * error0; the lookups find the index of a matching code, load that row by id, and update it or
 * send its opt-in reply. The snapshot changes only in rebuild, so entries marked here stay listed
 * until the next rebuild.
 */
package payment.lib.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.EditorCompat;
import mobilepay.lib.Logger;

public class PendingPaymentQueue {

    private Context context;

    public PendingPaymentQueue(Context context) {
        this.context = context;
    }

    public int getPendingCount() {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        return prefs.getInt("count", 0);
    }

    public String[] getConfirmCodes() {
        return readCodes("confirm");
    }

    public String[] getErrorCodes() {
        return readCodes("error");
    }

    public String[] getConfirmPatterns() {
        return readCodes("confirm_pattern");
    }

    public String[] getFailedPatterns() {
        return readCodes("failed_pattern");
    }

    public String[] getOptinCodes() {
        return readCodes("optin");
    }

    /**
     * Replies to the opt-in of the message whose stored MT pattern equals optinCode exactly, then
     * saves the new opt-in status. Does nothing when no stored pattern matches.
     */
    public void queueOptin(String optinCode, String mo) {
        PaymentMessage msg = findPending(optinCode, "optin");
        if (msg == null) {
            return;
        }
        msg.handleMoMessage(mo);
        SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();
        msg.save(db);
        DatabaseHelper.getInstance(context).close();
    }

    /**
     * Sets status 2 on the pending record whose stored confirm code equals the given one; an empty
     * or unknown code does nothing.
     */
    public void markConfirmed(String confirmCode) {
        PaymentMessage msg = findPending(confirmCode, "confirm");
        updateStatus(msg, 2);
    }

    /**
     * Same lookup over the stored error codes, setting status 3.
     */
    public void markFailed(String errorCode) {
        PaymentMessage msg = findPending(errorCode, "error");
        updateStatus(msg, 3);
    }

    /**
     * The array has the stored count of slots; a slot is null when its row no longer exists.
     */
    public PaymentMessage[] loadPending() {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);
        PaymentMessage[] pending = new PaymentMessage[count];
        if (count > 0) {
            SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();
            for (int i = 0; i < pending.length; i++) {
                pending[i] = PaymentMessage.findById(db, prefs.getLong("id" + i, -1));
            }
            DatabaseHelper.getInstance(context).close();
        }
        return pending;

    }

    /**
     * Clearing first drops keys left over from a longer earlier list. Codes and patterns are
     * computed now, so they reflect each record as it is at rebuild time.
     */
    public void rebuild() {
        SQLiteDatabase db = DatabaseHelper.getInstance(context.getApplicationContext()).getDatabase();
        List<PaymentMessage> pendingPayments = PaymentMessage.findPendingConfirmation(db);
        Logger.debug("Rebuilding PendingPaymentQueue - " + pendingPayments.size() + " payments pending.");
        DatabaseHelper.getInstance(context.getApplicationContext()).close();
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putInt("count", pendingPayments.size());
        for (int i = 0; i < pendingPayments.size(); i++) {
            PaymentMessage message = pendingPayments.get(i);
            editor.putLong("id" + i, message.getId());
            editor.putString("confirm" + i, message.getConfirmCode());
            editor.putString("error" + i, message.getErrorCode());
            editor.putString("optin" + i, message.getOptinMtPattern());
            editor.putString("confirm_pattern" + i, message.getConfirmPattern());
            editor.putString("failed_pattern" + i, message.getFailedPattern());
        }
        EditorCompat.applyEditor(editor);
    }

    /**
     * Missing keys read as null, so the array always has count slots.
     */
    private String[] readCodes(String codeName) {
        SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        int count = prefs.getInt("count", 0);
        String[] codes = new String[count];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = prefs.getString(codeName + i, null);
        }
        return codes;
    }

    /**
     * The record came from the table, so save goes through update; the broadcast follows the save.
     */
    private void updateStatus(PaymentMessage msg, int status) {
        if (msg != null) {
            Logger.debug("Payment #" + msg.getId() + " status changed to " + status);
            SQLiteDatabase db = DatabaseHelper.getInstance(this.context.getApplicationContext()).getDatabase();
            msg.setBillingStatus(status);
            msg.save(db);
            msg.broadcastStatus(this.context);
            DatabaseHelper.getInstance(this.context.getApplicationContext()).close();
        }
    }

    /**
     * Linear search for an exact match where the first matching index wins. Null when the code is
     * empty, not listed, or its row no longer exists.
     */
    private PaymentMessage findPending(String code, String codeName) {
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        String[] codes = readCodes(codeName);
        int index = -1;
        for (int i = 0; i < codes.length; i++) {
            if (code.equals(codes[i])) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            return null;
        }
        SharedPreferences prefs = this.context.getSharedPreferences("com.fortumo.android.PREFS_PENDING", Context.MODE_PRIVATE);
        long id = prefs.getLong("id" + index, -1);
        PaymentMessage msg = PaymentMessage.findById(DatabaseHelper.getInstance(this.context.getApplicationContext()).getDatabase(), id);
        DatabaseHelper.getInstance(context).close();
        return msg;
    }
}

/*
 * Runs the checks before an MpActivity fetch, then starts the fetch on the UI thread and records
 * it in the analytics session. It reads and writes the activity's fields directly. fetchStarted is
 * left false when the fetch is skipped and set true just before fetch is called.
 */
package mp;

import android.text.TextUtils;

import java.util.Map;

import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Logger;
import payment.lib.model.SmallXmlFetcher;

/**
 * Decides whether a fetch is needed for the activity, then starts the fetch and logs it on the UI
 * thread.
 */
class PurchaseCheckRunnable implements Runnable {

    final MpActivity activity;

    PurchaseCheckRunnable(MpActivity activity) {
        this.activity = activity;
    }

    public void run() {
        // If creation fails the activity is aborted. The fetcher stays null, so the UI-thread step
        // below aborts again instead of fetching.
        if(this.activity.serviceFetcher == null) {
            Logger.debug("ServiceFetcher is null, creating one");
            if(!this.activity.createServiceFetcher()) {
                this.activity.abort();
            }
        }

        // Only productType 1 with a non-empty name is checked against the purchase history. A hit
        // returns without fetching.
        if((this.activity.productType == 1) && !TextUtils.isEmpty(this.activity.productName)){
            Logger.debug("Checking if non-consumable was already purchased");
            if(this.activity.purchaseHistory.isPurchased(this.activity.productName, this.activity.serviceId, this.activity.appSecret)) {
                this.activity.fetchStarted = false;
                return;
            }
        }

        this.activity.runOnUiThread(new Runnable() {
            public void run() {
                // serviceFetcher is read again on the UI thread before it is used.
                if (PurchaseCheckRunnable.this.activity.serviceFetcher == null) {
                    Logger.warn("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
                    PurchaseCheckRunnable.this.activity.abort();
                } else {
                    PurchaseCheckRunnable.this.activity.fetchStarted = true;
                    PurchaseCheckRunnable.this.activity.serviceFetcher.fetch(PurchaseCheckRunnable.this.activity, PurchaseCheckRunnable.this.activity.serviceId, PurchaseCheckRunnable.this.activity.appSecret);
                    // Operator MCC and MNC are added to the event parameters, and the bundle
                    // version only when it is non-empty. Analytics ignores the event if no session
                    // is open.
                    Map params = PurchaseCheckRunnable.this.activity.getEventParams();
                    DeviceUtils.OperatorInfo oi = DeviceUtils.getOperatorInfo(PurchaseCheckRunnable.this.activity);
                    params.put("mcc", oi.getMcc());
                    params.put("mnc", oi.getMnc());
                    String version = SmallXmlFetcher.getBundleVersion(PurchaseCheckRunnable.this.activity, PurchaseCheckRunnable.this.activity.serviceId, oi);
                    if(!TextUtils.isEmpty(version)) {
                        params.put("bundle version", version);
                    }

                    Analytics.logEvent("Fetching started", params);
                    // The service id goes into the session info, so it is sent with this whole
                    // session.
                    Analytics.addParameter("service id", PurchaseCheckRunnable.this.activity.serviceId);
                }
            }
        });
    }
}

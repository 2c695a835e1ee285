package mp;

import android.text.TextUtils;

import java.util.Map;

import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Logger;
import payment.lib.model.SmallXmlFetcher;

/**
 * Decides whether a fetch is needed for the activity reached through this$0, then starts the fetch
 * and logs it on the UI thread.
 */
class PurchaseCheckRunnable implements Runnable {

    final MpActivity$19 activity;

    PurchaseCheckRunnable(MpActivity$19 activity) {
        this.activity = activity;
    }

    public void run() {
        if(this.activity.this$0.serviceFetcher == null) {
            Logger.defaultLogger.debug("ServiceFetcher is null, creating one");
            // abort() does not end this method. The UI-thread check below stops the fetch if the
            // fetcher is still null.
            if(!this.activity.this$0.createServiceFetcher()) {
                this.activity.this$0.abort();
            }
        }

        // Product type 1 is logged as non-consumable. If it is already in the purchase history, no
        // fetch is started and fetchStarted is cleared.
        if((this.activity.this$0.productType == 1) && !TextUtils.isEmpty(this.activity.this$0.productName)){
            Logger.defaultLogger.debug("Checking if non-consumable was already purchased");
            if(this.activity.this$0.purchaseHistory.isPurchased(this.activity.this$0.productName, this.activity.this$0.serviceId, this.activity.this$0.appSecret)) {
                this.activity.this$0.fetchStarted = false;
                return;
            }
        }

        this.activity.this$0.runOnUiThread(new Runnable() {
            public void run() {
                // Checked again on the UI thread; a null fetcher aborts instead of fetching.
                if (PurchaseCheckRunnable.this.activity.this$0.serviceFetcher == null) {
                    Logger.logWarning("ServiceFetcher seems to be null in onServiceConnected(), Activity probably lost, aborting ..");
                    PurchaseCheckRunnable.this.activity.this$0.abort();
                } else {
                    PurchaseCheckRunnable.this.activity.this$0.fetchStarted = true;
                    PurchaseCheckRunnable.this.activity.this$0.serviceFetcher.fetch(PurchaseCheckRunnable.this.activity.this$0, PurchaseCheckRunnable.this.activity.this$0.serviceId, PurchaseCheckRunnable.this.activity.this$0.appSecret);
                    Map params = PurchaseCheckRunnable.this.activity.this$0.getEventParams();
                    DeviceUtils.OperatorInfo oi = DeviceUtils.getOperatorInfo(PurchaseCheckRunnable.this.activity.this$0);
                    params.put("mcc", oi.getMcc());
                    params.put("mnc", oi.getMnc());
                    String version = SmallXmlFetcher.getBundleVersion(PurchaseCheckRunnable.this.activity.this$0, PurchaseCheckRunnable.this.activity.this$0.serviceId, oi);
                    // The bundle version is added to the event only when non-empty.
                    if(!TextUtils.isEmpty(version)) {
                        params.put("bundle version", version);
                    }

                    Analytics.logEvent("Fetching started", params);
                    // Ignored when no analytics session is running.
                    Analytics.addParameter("service id", PurchaseCheckRunnable.this.activity.this$0.serviceId);
                }
            }
        });
    }
}

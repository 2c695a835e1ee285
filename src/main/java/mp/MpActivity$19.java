package mp;

/**
 * The handle through which PurchaseCheckRunnable reaches its activity.
 */
class MpActivity$19 {

    final MpActivity this$0;

    MpActivity$19(MpActivity activity) {
        this.this$0 = activity;
    }
}

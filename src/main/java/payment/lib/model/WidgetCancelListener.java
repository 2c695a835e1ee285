/*
 * Handles a user cancelling the widget dialog by blanking the WebView, asking PaymentLoader for
 * the payment's status, and routing the result through the same bridge callbacks the page would
 * use.
 */
package payment.lib.model;

import android.app.Dialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import mp.MpActivity;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.Logger;
import mobilepay.lib.PaymentLoader;

final class WidgetCancelListener implements DialogInterface.OnCancelListener {
	final Widget.WidgetSession session;
	final MpActivity activity;
	final PaymentMessage message;

	WidgetCancelListener(final Widget.WidgetSession session,
							  final MpActivity act, final PaymentMessage message) {
		this.session = session;
		this.activity = act;
		this.message = message;
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// loader doubles as an in-progress flag, so repeated cancels start only one status check.
		if(session.loader != null) return; // Do nothing it's already loading...
		
		// Clients are detached and the page blanked so the widget stops running during the check;
		// any failure here is logged and the check still starts.
		try {
			WebView wv = (WebView) ((Dialog) dialog).findViewById(1);
			wv.setWebChromeClient(null);
			wv.setWebViewClient(null);
			wv.loadUrl("about:blank");
		} catch (Exception e) {
			Logger.error("Widget.onCancel", e);
		}
		activity.showDialog(0);
		session.dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
		session.loader = new PaymentLoader(activity, session.dbHelper.getDatabase());
		session.loader.checkStatus(message, new PaymentLoader.LoadCallback() {
			@Override
			public void onLoaded(final PaymentMessage loaded) {
				session.dbHelper.close();
				session.dbHelper = null;
				session.loader = null;
				activity.removeDialog(0);
				if (loaded.getBillingStatus() == 2) 
				{
					session.js_bridge.onSuccess(loaded.getRequestId(), loaded.getCreditAmount(), loaded.getPriceAmount(), 
						loaded.getPriceCurrency(), loaded.getCreditName());
				} else if (loaded.getBillingStatus() == 3) 
				{
					session.js_bridge.onFailed();
				} else {
					activity.cancel(false);
				}
			}
		}, false, 1, true);
	}
}

/*
 * Replaces the WebView's built-in JavaScript alert and confirm boxes with native AlertDialogs that
 * use localized button labels. Each handler returns true to tell the WebView it owns the dialog
 * and must then resolve the JsResult, since the page script waits on it.
 */
package payment.lib.model;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import mobilepay.lib.Localizer;
import mobilepay.lib.Logger;

final class WidgetChromeClient extends WebChromeClient {
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		Logger.debug("JsAlert: " + message);
		// Tapping OK and dismissing the box both resolve the result, so the script is not left
		// waiting.
		AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
		dialog.setMessage(message);
		dialog.setPositiveButton(
				Localizer.getString(view.getContext(), "ok"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				});
		// Cancelable so the back key can dismiss the box; the cancel listener still resolves the
		// JsResult.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
		dialog.create().show();
		return true;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		Logger.debug("JsConfirm: " + message);
		// Yes confirms, so the script's confirm() returns true; No and back-press cancel it, so
		// confirm() returns false.
		AlertDialog.Builder dialog = new AlertDialog.Builder(view.getContext());
		dialog.setMessage(message);
		dialog.setPositiveButton(
				Localizer.getString(view.getContext(), "yes"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.confirm();
					}
				});
		dialog.setNegativeButton(
				Localizer.getString(view.getContext(), "no"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						result.cancel();
					}
				});
		// Cancel and the No button resolve the same way, so dismissing counts as a refusal.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
		dialog.create().show();
		return true;
	}
}

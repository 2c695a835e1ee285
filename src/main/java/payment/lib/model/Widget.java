/*
 * Shows a payment widget as a web page inside a borderless dialog and links that page back to the
 * app. createDialog builds the WebView, tags it with id 1 and starts loading a signed widget URL.
 * bindDialog must then be called on the same dialog, because it finds the WebView by that id to
 * install the FortumoAndroid bridge, the cancel listener, the chrome client and a navigation
 * filter. Page scripts report the outcome through the bridge, which updates and stores the
 * PaymentMessage, notifies the activity and detaches the WebView clients.
 */
package payment.lib.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;

import mp.Analytics;
import mp.MpActivity;
import mobilepay.lib.BaseHttpRequest;
import mobilepay.lib.DatabaseHelper;
import mobilepay.lib.DeviceUtils;
import mobilepay.lib.Localizer;
import mobilepay.lib.Logger;
import mobilepay.lib.PaymentLoader;
import mobilepay.lib.SignedUriBuilder;
import mobilepay.lib.SmsSender;

public class Widget {
	public static boolean debugMode = false;
	public static boolean enabled = false;
	/**
	 * Base of the widget page; both the loaded URL and the only host allowed to navigate inside
	 * the WebView come from it.
	 */
	private static final String WIDGET_URL = "https://a.widget.example/";
	
	/**
	 * Returns the dialog without showing it; the page is already loading when the caller shows it.
	 */
	public static Dialog createDialog(Context ctx, PaymentMessage message,
									  String tcPrice, String tcCurr, final String displayString, 
									  double mult, int mode) {
		final Dialog d = new Dialog(ctx);
		Window w = d.getWindow();
		// requestFeature has to run before setContentView below, which Android enforces.
		w.requestFeature(Window.FEATURE_NO_TITLE);
		
		// Replaces the default dialog background with a 1x1 bitmap, and the WebView background
		// below is fully transparent, so the page draws without the usual dialog frame.
		w.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
		
		final WebView wv = new WebView(ctx);
		final WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		enableDomStorage(wv);
		wv.setBackgroundColor(0x00000000);
		// Id 1 is how bindDialog and WidgetCancelListener find this WebView later.
		wv.setId(1);
		wv.setPadding(0, 0, 0, 0);
		wv.setFocusable(true);
        
		
		// Taking focus on touch lets form fields in the page receive keyboard input; returning
		// false leaves the event to the WebView's own handling.
		wv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_DOWN:
						if(!v.hasFocus()) {
							v.requestFocus();
						};
						break;
				}
				return false;
			}
		});
		
		LinearLayout ll = new LinearLayout(ctx);
		ll.addView(wv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		d.setContentView(ll, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		ll.setMinimumHeight(180);
		
		// The window is hardware-accelerated, while enableSoftwareRendering below gives the
		// WebView itself a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			w.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		enableSoftwareRendering(wv);
		// The message's request id is sent as the payment_code parameter.
		final String widgetUrl = buildWidgetUrl(ctx, message, mult, message.getRequestId(), tcPrice, tcCurr, displayString, mode);
		Logger.debug(widgetUrl);
		Analytics.logEvent("Starting to load widget");
		Analytics.addParameter("widget", "true");
		wv.loadUrl(widgetUrl);
		return d;
	}
	
	/**
	 * Per-dialog state shared by the bridge and the cancel listener; loader and dbHelper are set
	 * only while a cancel-triggered status check runs.
	 */
	static class WidgetSession {
		PaymentLoader loader;
		FortumoAndroid js_bridge;
		DatabaseHelper dbHelper;
	}
	
	/**
	 * Expects a dialog from createDialog; ctx is also the activity that the bridge and listener
	 * act on.
	 */
	public static void bindDialog(final Dialog d, final PaymentMessage message,
								  final MpActivity ctx, final PaymentRequest session) {
		WidgetSession widgetSession = new WidgetSession();
		final WebView wv = (WebView) d.findViewById(1);
		widgetSession.js_bridge = new FortumoAndroid(ctx, session, message, wv);
		wv.requestFocus();
		// Page scripts reach the bridge's @JavascriptInterface methods under the name
		// FortumoAndroid.
		wv.addJavascriptInterface(widgetSession.js_bridge, "FortumoAndroid");
		d.setOnCancelListener(new WidgetCancelListener(widgetSession, ctx, message));
		wv.setWebChromeClient(new WidgetChromeClient());
		// Host compared against every navigation in shouldOverrideUrlLoading.
		final String widgetHost = BaseHttpRequest.parseUri(WIDGET_URL).build().getHost();
		
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(final WebView view, final String url) {
				// Removes the activity's dialog 0 once a page finishes loading.
				ctx.removeDialog(0);
			}
		
			@Override
			public boolean shouldOverrideUrlLoading(final WebView webview, final String url) {
				// Handle sms URLs; pages of other hosts open in the browser, away from the bridge
				if(url.startsWith("sms:") || !widgetHost.equals(Uri.parse(url).getHost())) {
					// Returning true stops the WebView from loading the URL itself; a URL without
					// a host, such as "tel:123", never equals widgetHost and so always goes to an
					// ACTION_VIEW intent.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					ctx.startActivity(intent);
					return true;
				}
				return false;
			}
			
			@Override
			public void onReceivedError(final WebView view, final int errorCode,
					final String description, final String failingUrl) 
			{
				Analytics.logEvent("Widget load failed");
				Logger.error("Received error: " + errorCode + " " + description);
				Toast.makeText(view.getContext(), Localizer.getString(view.getContext(), "fetching_fail_no_data"), 
					Toast.LENGTH_LONG).show();
				// A load error ends the flow with a toast and finishWithError instead of leaving a
				// broken page in the dialog.
				ctx.finishWithError();
			}
			
			@Override
			public void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
				Logger.debug("UnhandledKeyEvent!");
			}
		});
	}
	
	/**
	 * Session used for widget payments; dcb mode is set to 3.
	 */
	public static PaymentRequest createSession(String serviceId, String inAppSecret) {
		PaymentRequest req = new PaymentRequest(serviceId, inAppSecret);
		req.setDcbMode(3);
		return req;
	}
	
	/**
	 * Bridge exposed to page JavaScript; its methods run on a WebView background thread, so the
	 * WebView work in tearDown is posted to the UI thread.
	 */
	public static class FortumoAndroid {
		private final MpActivity activity;
		private final PaymentRequest session;
		private final PaymentMessage request;
		private final WebView webView;
		
		public FortumoAndroid(MpActivity act, PaymentRequest session, PaymentMessage message, WebView wv) {
			this.activity = act;
			this.session = session;
			this.request = message;
			this.webView = wv;
		}

		@JavascriptInterface
		public void onSuccess(String id, String amount, String price, String currency, String creditName) {
			Logger.debug("FortumoAndroid.onSuccess");
			HashMap<String, String> par = new HashMap<String, String>();
			par.put("price", price);
			par.put("currency", currency);
		
			Analytics.logEvent("Widget payment succesful", par);
			
			Logger.debug("\tid: " + id);
			Logger.debug("\tamount: " + amount);
			Logger.debug("\tprice: " + price);
			Logger.debug("\tcurrency: " + currency);
			Logger.debug("\tcredit_name: " + creditName);
			
			// Credit fields are applied only for a real name and an amount other than "1": name
			// "gold" with amount "100" marks virtual credit sales and sets both, while amount "1"
			// or name "undefined" keeps only price and currency.
			if(!TextUtils.isEmpty(creditName) && (!"undefined".equals(creditName)) && !"1".equals(amount)) {
				session.setVirtualCreditSales(true);
				session.getPrice(0).setCreditName(creditName);
				request.setCreditName(creditName);
				request.setCreditAmount(amount);
			};
			
			request.setPriceCurrency(currency);
			request.setPriceAmount(price);
			// Status 2 is the value WidgetCancelListener also treats as success; the message is
			// saved with it before the broadcast and the handoff to the activity.
			request.setBillingStatus(2);
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
			SQLiteDatabase db = dbHelper.getDatabase();
			request.save(db);
			dbHelper.close();
			
			request.broadcastStatus(activity);
			activity.removeDialog(13);
			activity.handlePaymentMessage(request);
			
			tearDown();
		}
		
		@JavascriptInterface
		public void onFailed() {
			Logger.debug("FortumoAndroid.onFailed");
			Analytics.logEvent("Widget payment failed");
			activity.removeDialog(13);
			tearDown();
			activity.cancel(false);
		}
		
		@JavascriptInterface
		public boolean sendSms(String receiver, String contents) {
			Logger.debug("FortumoAndroid.sendSms");
			if(receiver == null || contents == null || receiver.length() == 0) {
				Logger.error(String.format("Required parameters are empty"));
				return false;
			};
			
			int res = activity.checkCallingOrSelfPermission(Manifest.permission.SEND_SMS);
			if(res != PackageManager.PERMISSION_GRANTED) {
				Logger.error(String.format("Required permission \"%s\" is NOT granted.", Manifest.permission.SEND_SMS));
				return false;
			}
			
			DeviceUtils.SimInfo simInfo = DeviceUtils.getSimInfo(activity);
			if(simInfo.getMnc().equals("0") && simInfo.getMcc().equals("0")) {
				Logger.warn(String.format("Cannot send SMS. No mcc/mnc"));
				return false;
			} else {
				SmsSender.sendSms(receiver, contents, null, null);
				return true;
			}
		}
		
		@JavascriptInterface
		public void onClose() {
			Logger.debug("FortumoAndroid.onClose");
			activity.removeDialog(13);
			tearDown();
			activity.cancel(false);
		}
		
		/**
		 * WebView methods must run on the UI thread; detaching both clients stops further page
		 * callbacks into this activity.
		 */
		private void tearDown() {
			Logger.debug("Widget downing tear.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.stopLoading();
					webView.setWebChromeClient(null);
					webView.setWebViewClient(null);
				}
			});
		}
	};
	
	@SuppressLint("NewApi")
	private static void enableDomStorage(WebView wv) {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			wv.getSettings().setDomStorageEnabled(true);
		};
	}
	
	@SuppressLint("NewApi")
	private static void enableSoftwareRendering(View wv) {
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			Logger.debug("Software rendering enabled.");
		};
	}
	
	/**
	 * The app id from the message is the signing key for the whole query.
	 */
	private static String buildWidgetUrl(Context ctx, PaymentMessage mReq, 
		double mult, String requestId, String tcPrice, String tcCurr, final String displayString, int mode) 
	{
		SignedUriBuilder builder = new SignedUriBuilder(BaseHttpRequest.parseUri(WIDGET_URL));
		builder.appendPath("mobile_widget");
		builder.setSignKey(mReq.getAppId());

		builder.addParam("service_id", mReq.getServiceId());
		builder.addParam("user_id", mReq.getUserId());
		
		// tc_price and tc_currency are sent as a pair or not at all.
		if(!TextUtils.isEmpty(tcPrice) && !TextUtils.isEmpty(tcCurr)) {
			builder.addParam("tc_price", tcPrice);
			builder.addParam("tc_currency", tcCurr);
		};
		builder.addParam("product_name", mReq.getProduct());
		if(!TextUtils.isEmpty(displayString)) {
			builder.addParam("display_string", displayString);
		};
		
		// The multiplier is sent with two decimals, e.g. 1.5 becomes "1.50".
		builder.addParam("multiplier", String.format("%.2f", mult));
		builder.addParam("payment_code", requestId);
		
		builder.addParam("inapp", classifyDevice(mode));
		
		DeviceUtils.SimInfo sinfo = DeviceUtils.getSimInfo(ctx);
		builder.addParam("mnc", sinfo.getMnc());
		builder.addParam("mcc", sinfo.getMcc());
		
		// msisdn and channel_id are omitted when unavailable; mnc and mcc are always sent.
		String msisdn = DeviceUtils.getMsisdn(ctx);
		if(!TextUtils.isEmpty(msisdn)) {
			builder.addParam("msisdn", msisdn);
		};
		builder.addParam("android", "9.1.1");
		
		String channelId = Analytics.getApkSource(ctx);
		if(channelId != null) {
			builder.addParam("channel_id", channelId);
		};
		
		Uri uri = builder.build();
		return uri.toString();
	}
	
	/**
	 * Maps mode codes to the inapp URL value: -7 gives "tablet", 31 gives "not_supported", and any
	 * unlisted code such as 1 gives "unknown".
	 */
	public static String classifyDevice(int mode) {
		switch(mode) {
			case 0:
			case -73:
			case -71:
			case -7:
				return "tablet";
			case 5:
			case 6:
			case 7:
			case 31:
			case 32:
			case 51:
			case 72:
				return "not_supported";
			default:
				return "unknown";
		}
	}
}

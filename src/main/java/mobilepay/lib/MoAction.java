/*
 * A payment action that, when executed, sends one fixed SMS text to a shortcode through SmsSender.
 * It takes no parameters and round-trips through a bundle tagged "mo".
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

/**
 * Sends a mobile-originated SMS: its content to its shortcode.
 */
public class MoAction implements PaymentAction {

	private final String name;
	private final String shortcode;
	private final String content;

	public MoAction(String name, String shortcode, String content) {
		this.name = name;
		this.shortcode = shortcode;
		this.content = content;
	}

	/**
	 * Rebuilds the action from the NAME, SHORTCODE and CONTENT keys that getBundle writes.
	 */
	public MoAction(Context context, PaymentRequest request, Bundle bundle) {
		this(bundle.getString("mp.bundle.NAME"),
				bundle.getString("mp.bundle.SHORTCODE"),
				bundle.getString("mp.bundle.CONTENT"));
	}

	/**
	 * The message is sent as written, so parameters have nothing to fill and are ignored.
	 */
	@Override
	public void addParam(ActionField field) {
		Logger.debug("MoAction ignores param " + field.getName());
	}

	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		// Both the shortcode and the content are needed. If either is empty, nothing is sent and
		// only an error is logged.
		if (TextUtils.isEmpty(shortcode) || TextUtils.isEmpty(content)) {
			Logger.error("MoAction " + name + " has no shortcode or content");
			return;
		}
		Logger.debug("Sending " + content + " to " + shortcode);
		SmsSender.sendSms(shortcode, content, null, null);
	}

	@Override
	public String getType() {
		// Reports the action's name, while the bundle's ActionFactory.TYPE entry is always "mo".
		return name;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ActionFactory.TYPE, "mo");
		bundle.putString("mp.bundle.NAME", name);
		bundle.putString("mp.bundle.SHORTCODE", shortcode);
		bundle.putString("mp.bundle.CONTENT", content);
		return bundle;
	}
}

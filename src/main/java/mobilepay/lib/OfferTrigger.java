/*
 * A payment action that groups other actions behind a regular-expression test. matches tells
 * whether an event's text fits the pattern, and execute runs every held action in the order added,
 * passing each the same request, payment, values and callback. The trigger nests in bundles,
 * storing each child's own bundle under an indexed key.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

/**
 * Waits for an event whose text matches its pattern, then runs the actions it holds, in order.
 */
public class OfferTrigger implements PaymentAction {

	private final String type;
	private final String pattern;
	private final List<PaymentAction> actions = new ArrayList<PaymentAction>();

	public OfferTrigger(String type, String pattern) {
		this.type = type;
		this.pattern = pattern;
	}

	public OfferTrigger(Context context, PaymentRequest request, Bundle bundle) {
		this(bundle.getString("mp.bundle.EVENT_TYPE"),
				bundle.getString("mp.bundle.PATTERN"));
		int count = bundle.getInt("mp.bundle.ACTION_COUNT", 0);
		// Children are rebuilt through ActionFactory from ACTION_0 up to ACTION_COUNT-1, and a
		// missing count means there are none.
		for (int i = 0; i < count; i++) {
			addAction(ActionFactory.createAction(context, request,
					bundle.getBundle("mp.bundle.ACTION_" + i)));
		}
	}

	public void addAction(PaymentAction action) {
		actions.add(action);
	}

	/**
	 * The pattern is searched for anywhere in the text. A trigger without a pattern, or with one
	 * that does not compile, matches nothing.
	 */
	public boolean matches(String text) {
		if (TextUtils.isEmpty(pattern) || text == null) {
			return false;
		}
		try {
			// The pattern is compiled on each call. For example, a pattern of code \d+ finds a
			// match in "Your code 4321 is ready".
			return Pattern.compile(pattern).matcher(text).find();
		} catch (PatternSyntaxException e) {
			Logger.error("OfferTrigger: can't compile pattern " + pattern);
			return false;
		}
	}

	@Override
	public void addParam(ActionField field) {
		Logger.debug("OfferTrigger ignores param " + field.getName());
	}

	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		// execute does not consult matches, so the text check is left to whoever calls it.
		for (PaymentAction action : actions) {
			action.execute(request, payment, values, callback);
		}
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString(ActionFactory.TYPE, "trigger");
		bundle.putString("mp.bundle.EVENT_TYPE", type);
		bundle.putString("mp.bundle.PATTERN", pattern);
		bundle.putInt("mp.bundle.ACTION_COUNT", actions.size());
		// The index i here is the same one the bundle constructor reads back, so the order of the
		// children survives the round trip.
		for (int i = 0; i < actions.size(); i++) {
			bundle.putBundle("mp.bundle.ACTION_" + i, actions.get(i).getBundle());
		}
		return bundle;
	}
}

package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import java.util.Map;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

/**
 * Asks the user for one value in a dialog with one input pane. The value is submitted under param.
 * When displayError is "true" the error label shows above the input from the start, as when the
 * server asks again after refusing an answer.
 */
public class UiPromptAction implements PaymentAction {

	private final String name;
	private final String param;
	private final String pattern;
	private final String label;
	private final String errLabel;
	private final String displayError;
	private final boolean remember;
	private final int inputType;

	public UiPromptAction(String name, String param, String pattern, String label, String errLabel,
			String displayError, boolean remember, int inputType) {
		this.name = name;
		this.param = param;
		this.pattern = pattern;
		this.label = label;
		this.errLabel = errLabel;
		this.displayError = displayError;
		this.remember = remember;
		this.inputType = inputType;
	}

	/**
	 * The keys match the ones getBundle writes, so an action rebuilt from its own bundle has the
	 * same settings. REMEMBER defaults to true and INPUT_TYPE to plain text when absent.
	 */
	public UiPromptAction(Context context, PaymentRequest request, Bundle bundle) {
		this(bundle.getString("mp.bundle.NAME"),
				bundle.getString("mp.bundle.PARAM"),
				bundle.getString("mp.bundle.PATTERN"),
				bundle.getString("mp.bundle.LABEL"),
				bundle.getString("mp.bundle.ERROR_LABEL"),
				bundle.getString("mp.bundle.DISPLAY_ERROR"),
				bundle.getBoolean("mp.bundle.REMEMBER", true),
				bundle.getInt("mp.bundle.INPUT_TYPE", InputType.TYPE_CLASS_TEXT));
	}

	@Override
	public void addParam(ActionField field) {
		// All settings come from the constructor or the bundle, so a field handed in later is only
		// logged.
		Logger.debug("UiPromptAction ignores param " + field.getName());
	}

	/**
	 * The input starts with the value gathered so far for param, unless a remembered one wins.
	 */
	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		DcbActionDialogBuilder.Builder builder = new DcbActionDialogBuilder.Builder();
		// Boolean.parseBoolean ignores case and gives false for null, so any text other than
		// "true" hides the pane. A set flag with an empty label shows nothing either.
		if (Boolean.parseBoolean(displayError) && !TextUtils.isEmpty(errLabel)) {
			builder.addTextPane(errLabel);
		}
		// A null map gives a null start value. A non-String value under param would throw
		// ClassCastException here.
		String value = values != null ? (String) values.get(param) : null;
		builder.addInputPane(label, param, value, pattern, errLabel, inputType, remember, false);
		callback.onShowBuilder(builder.build());
	}

	@Override
	public String getType() {
		return name;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		// The type key is written first. The keys below must stay the same as those the bundle
		// constructor reads.
		bundle.putString(ActionFactory.TYPE, "ui_prompt");
		bundle.putString("mp.bundle.NAME", name);
		bundle.putString("mp.bundle.PARAM", param);
		bundle.putString("mp.bundle.PATTERN", pattern);
		bundle.putString("mp.bundle.LABEL", label);
		bundle.putString("mp.bundle.ERROR_LABEL", errLabel);
		bundle.putString("mp.bundle.DISPLAY_ERROR", displayError);
		bundle.putBoolean("mp.bundle.REMEMBER", remember);
		bundle.putInt("mp.bundle.INPUT_TYPE", inputType);
		return bundle;
	}
}

/*
 * Contract for steps of a payment flow built by ActionFactory: each action accepts ActionField
 * parameters, runs against a request and message with a callback, and reports its type and a
 * Bundle form.
 */
package payment.lib.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public interface PaymentAction {
	/**
	 * Named action parameter with an optional regex; value is the only field that can change after
	 * construction, through setValue.
	 */
	public static class ActionField implements Serializable {
		private String name;
		private String value;
		private boolean required;
		private Pattern pattern;

		public ActionField(String name, String value, boolean required, Pattern pattern) {
			this.name = name;
			this.value = value;
			this.required = required;
			this.pattern = pattern;
		}

		public void setValue(String value) { this.value = value; }
		public String getName() { return this.name; }
		public Pattern getPattern() { return this.pattern; };
		public String getValue() { return this.value; }
		public boolean isRequired() { return this.required; }
	}

	public void addParam(ActionField field);
	public void execute(PaymentRequest request, PaymentMessage payment, Map values, PaymentListener.Callback callback);
	public String getType();
	public Bundle getBundle();
}

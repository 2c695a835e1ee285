/*
 * Holds a named action that, when run, sets the payment's billing status from one fixed status
 * text and logs the result. It can be rebuilt from a Bundle: getBundle writes the same NAME and
 * STATUS keys that the Bundle constructor reads, tagged with the payment type.
 */
package mobilepay.lib;

import android.os.Bundle;

import java.util.Map;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

/**
 * Sets the payment's status from a status text: either the client's own (CONFIRMED, BILLFAIL,
 * NOTCONFIRMED) or the server's (ok, failed, anything else pending). A final status stays.
 */
public class PaymentStatusAction implements PaymentAction {

	private final String name;
	private final String status;

	public PaymentStatusAction(String name, String status) {
		this.name = name;
		this.status = status;
	}

	public PaymentStatusAction(Bundle bundle) {
		this(bundle.getString("mp.bundle.NAME"),
				bundle.getString("mp.bundle.STATUS"));
	}

	@Override
	public void addParam(ActionField field) {
		// Extra fields are only logged, because the status comes from the constructor alone.
		Logger.debug("PaymentStatusAction ignores param " + field.getName());
	}

	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		// The raw text is tried first. If applyStatusText returns false, or status is null, the
		// text goes through PaymentResponseParser.toPaymentStatus and that result is applied
		// instead.
		if (status == null || !payment.applyStatusText(status)) {
			payment.applyStatusText(PaymentResponseParser.toPaymentStatus(status));
		}
		Logger.debug("Payment status " + status + " gives " + payment.getBillingStatus());
	}

	@Override
	public String getType() {
		return name;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		// The type entry is payment, and NAME and STATUS mirror the keys read by the Bundle
		// constructor.
		bundle.putString(ActionFactory.TYPE, "payment");
		bundle.putString("mp.bundle.NAME", name);
		bundle.putString("mp.bundle.STATUS", status);
		return bundle;
	}
}

/*
 * Builds a dialog action from one XML element. The element's attributes set the submit, cancel,
 * icon and header texts, and each child element is turned into a pane on a
 * DcbActionDialogBuilder.Builder in the order it is read. The finished dialog is kept only as a
 * Bundle. getBundle and the Bundle constructor carry that Bundle across, and execute wraps it in a
 * new DcbActionDialogBuilder for the callback to show.
 */
package mobilepay.lib;

import android.os.Bundle;
import android.text.InputType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import payment.lib.model.ActionFactory;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentListener;
import payment.lib.model.PaymentMessage;
import payment.lib.model.PaymentRequest;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Shows a dialog described by its XML element: text, input, check, radio, dropdown and link
 * panes, in document order. The dialog is kept as the builder's Bundle, so each run shows a fresh
 * builder.
 */
public class UiDialogAction implements PaymentAction {

	private final String name;
	/**
	 * The built dialog in Bundle form; this and name are the whole state of the action.
	 */
	private final Bundle dialog;

	/**
	 * Reads the action element the parser is on, up to and including its end tag.
	 */
	public UiDialogAction(XmlPullParser xpp) throws XmlPullParserException, IOException {
		name = xpp.getAttributeValue(null, "name");
		DcbActionDialogBuilder.Builder builder = new DcbActionDialogBuilder.Builder();
		builder.setSubmitText(xpp.getAttributeValue(null, "submit"));
		builder.setCancelText(xpp.getAttributeValue(null, "cancel"));
		// icon is false when it is absent or is neither true nor false.
		builder.setShowIcon(XmlAttributes.getAttribute(xpp, "icon", false));
		String header = xpp.getAttributeValue(null, "header");

		// The depth of the action's start tag marks its end. The loop stops only at an end tag at
		// that same depth, so the end tags of child panes do not stop it.
		int depth = xpp.getDepth();
		int event = xpp.next();
		while (event != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
			if (event == XmlPullParser.START_TAG) {
				// Only start tags begin a pane; text and end tags are passed over. A start tag at
				// any depth is read, including ones nested inside an unknown element.
				readPane(xpp, builder);
			}
			event = xpp.next();
		}

		DcbActionDialogBuilder built = builder.build();
		// The header is set on the built dialog after build, not on the builder.
		built.setHeaderText(header);
		dialog = built.toBundle();
	}

	public UiDialogAction(Bundle bundle) {
		name = bundle.getString("mp.bundle.NAME");
		dialog = bundle.getBundle("mp.bundle.DIALOG");
	}

	private static void readPane(XmlPullParser xpp, DcbActionDialogBuilder.Builder builder)
			throws XmlPullParserException, IOException {
		String tag = xpp.getName();
		// These three attributes are read for every tag, and panes that take none of them ignore
		// them.
		String param = xpp.getAttributeValue(null, "param");
		String errorLabel = xpp.getAttributeValue(null, "error_label");
		// remember defaults to false.
		boolean remember = XmlAttributes.getAttribute(xpp, "remember", false);
		if ("text".equalsIgnoreCase(tag)) {
			builder.addTextPane(xpp.getAttributeValue(null, "value"));
		} else if ("input".equalsIgnoreCase(tag)) {
			builder.addInputPane(xpp.getAttributeValue(null, "label"), param,
					xpp.getAttributeValue(null, "value"), xpp.getAttributeValue(null, "pattern"), errorLabel,
					XmlAttributes.getAttribute(xpp, "input_type", InputType.TYPE_CLASS_TEXT), remember,
					XmlAttributes.getAttribute(xpp, "one_row", false));
		} else if ("check".equalsIgnoreCase(tag)) {
			// value defaults to unchecked and expected to -1 when absent or unreadable.
			builder.addCheckPane(xpp.getAttributeValue(null, "label"), param,
					XmlAttributes.getAttribute(xpp, "value", false),
					XmlAttributes.getAttribute(xpp, "expected", -1), errorLabel, remember);
		} else if ("radio".equalsIgnoreCase(tag) || "dropdown".equalsIgnoreCase(tag)) {
			// selected defaults to the first option, index 0, and expected to -1.
			int selected = XmlAttributes.getAttribute(xpp, "selected", 0);
			int expected = XmlAttributes.getAttribute(xpp, "expected", -1);
			// readOptions leaves the parser on this element's end tag. The constructor's loop then
			// goes on past it and never sees the option tags as panes.
			DcbActionDialogBuilder.Option[] options = readOptions(xpp);
			if ("radio".equalsIgnoreCase(tag)) {
				builder.addRadioPane(param, options, selected, expected, errorLabel, remember);
			} else {
				builder.addSpinnerPane(param, options, selected, expected, errorLabel, remember);
			}
		} else if ("link".equalsIgnoreCase(tag)) {
			builder.addActionPane(xpp.getAttributeValue(null, "value"));
		} else {
			// Unknown tags are logged and skipped.
			Logger.warn("UiDialogAction: unknown pane " + tag);
		}
	}

	/**
	 * Reads the option children of the element the parser is on, leaving it on that element's end
	 * tag.
	 */
	private static DcbActionDialogBuilder.Option[] readOptions(XmlPullParser xpp)
			throws XmlPullParserException, IOException {
		List<DcbActionDialogBuilder.Option> options = new ArrayList<DcbActionDialogBuilder.Option>();
		// The same depth rule as the constructor: stop at the end tag matching this element's
		// depth.
		int depth = xpp.getDepth();
		int event = xpp.next();
		while (event != XmlPullParser.END_DOCUMENT
				&& !(event == XmlPullParser.END_TAG && xpp.getDepth() == depth)) {
			// Only option children count. Each becomes an Option of its label and value, in
			// document order.
			if (event == XmlPullParser.START_TAG && "option".equalsIgnoreCase(xpp.getName())) {
				options.add(new DcbActionDialogBuilder.Option(xpp.getAttributeValue(null, "label"),
						xpp.getAttributeValue(null, "value")));
			}
			event = xpp.next();
		}
		// An element with no option children gives an empty array.
		return options.toArray(new DcbActionDialogBuilder.Option[options.size()]);
	}

	@Override
	public void addParam(ActionField field) {
		Logger.debug("UiDialogAction ignores param " + field.getName());
	}

	@Override
	public void execute(PaymentRequest request, PaymentMessage payment, Map values,
			PaymentListener.Callback callback) {
		callback.onShowBuilder(new DcbActionDialogBuilder(dialog));
	}

	@Override
	public String getType() {
		return name;
	}

	@Override
	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		// ui_dialog is the type tag. NAME and DIALOG are the keys the Bundle constructor reads
		// back.
		bundle.putString(ActionFactory.TYPE, "ui_dialog");
		bundle.putString("mp.bundle.NAME", name);
		bundle.putBundle("mp.bundle.DIALOG", dialog);
		return bundle;
	}
}

/*
 * Builds PaymentAction objects either from a Bundle keyed by TYPE or from an XML pull parser
 * positioned on an action element. The XML path reads the type attribute and constructs the
 * matching action from the tag's attributes. It then walks the child elements: a params block
 * becomes ActionField entries attached through addParam, and an actions block is parsed through
 * parseActions, which calls back into parseAction with response type 3 instead of the top-level
 * default of 1. Each helper advances the shared parser to the next end tag or the end of the
 * document, so a caller resumes after the element it handed in.
 */
package payment.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import mobilepay.lib.ActionSet;
import mobilepay.lib.Logger;
import mobilepay.lib.MoAction;
import mobilepay.lib.OfferTrigger;
import mobilepay.lib.PaymentStatusAction;
import mobilepay.lib.UiDialogAction;
import mobilepay.lib.UiPromptAction;
import payment.lib.model.PaymentAction.ActionField;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionFactory {

	/**
	 * Bundle key whose string value selects the action class in createAction; the values match the
	 * XML type attribute names.
	 */
	public static final String TYPE = "com.fortumo.android.bundle.TYPE";
	
	/**
	 * The TYPE entry is matched case-insensitively, e.g. "UI_PROMPT" gives a UiPromptAction; a
	 * missing or unrecognised type throws IllegalArgumentException rather than returning null.
	 */
	public static PaymentAction createAction(final Context ctx, PaymentRequest billing, Bundle params) {
		String type = params.getString(TYPE);
		if("http_request".equalsIgnoreCase(type)) {
			return new CardPaymentAction(ctx, billing, params);
		} else if("payment".equalsIgnoreCase(type)) {
			return new PaymentStatusAction(params);
		} else if("trigger".equalsIgnoreCase(type)) {
			return new OfferTrigger(ctx, billing, params);
		} else if("mo".equalsIgnoreCase(type)) {
			return new MoAction(ctx, billing, params);
		} else if("ui_prompt".equalsIgnoreCase(type)) {
			return new UiPromptAction(ctx, billing, params);
		} else if("ui_dialog".equalsIgnoreCase(type)) {
			return new UiDialogAction(params);
		} else if("ui_predefined".equalsIgnoreCase(type)) {
			return new ActionSet(ctx, billing, params);
		} else {
			throw new IllegalArgumentException("xpp contains an unknown action");
		}
	}
	
	/**
	 * Entry point for a top-level action element; an http_request with no usable response
	 * attribute gets response type 1.
	 */
	public static PaymentAction parseAction(final Context ctx, final PaymentRequest billing, XmlPullParser xpp) {
		return parseAction(ctx, billing, xpp, 1);
	}
	
	/**
	 * The parser must sit on the action's start tag on entry, because all attributes are read from
	 * the current tag before any next() call.
	 */
	public static PaymentAction parseAction(final Context ctx, 
		final PaymentRequest billing, XmlPullParser xpp, int defaultResponseType) 
	{
		PaymentAction action = null;
		String type = xpp.getAttributeValue(null, "type");
		List<ActionField> params = null;
		List<PaymentAction> actions = null;
		if ("http_request".equalsIgnoreCase(type)) {
			String url = xpp.getAttributeValue(null, "url");
			String method = xpp.getAttributeValue(null, "method");
			String replaceBy = xpp.getAttributeValue(null, "name");
			String respTypeStr = xpp.getAttributeValue(null, "response");
			
			// An absent or unrecognised response attribute falls back to the caller's default,
			// e.g. a nested action without one yields 3.
			int respType = toResponseType(respTypeStr, defaultResponseType);
			
			action = new CardPaymentAction(ctx, billing, url, method, replaceBy, respType);
		} else if ("payment".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String status = xpp.getAttributeValue(null, "status");
			action = new PaymentStatusAction(name, status);
		} else if ("mo".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String shortcode = xpp.getAttributeValue(null, "shortcode");
			String content = xpp.getAttributeValue(null, "content");
			action = new MoAction(name, shortcode, content);
		} else if("ui_prompt".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			String param = xpp.getAttributeValue(null, "param");
			String pattern = xpp.getAttributeValue(null, "pattern");
			String label = xpp.getAttributeValue(null, "label");
			String errLabel = xpp.getAttributeValue(null, "error_label");
			String displayError = xpp.getAttributeValue(null, "display_error");
			// remember stays true unless the attribute is present and non-empty; any value other
			// than a case-insensitive "true", such as "yes", turns it off.
			boolean remember = true;
			String remStr = xpp.getAttributeValue(null, "remember");
			
			if(!TextUtils.isEmpty(remStr))
				remember = Boolean.parseBoolean(remStr);
			
			int inputType = InputType.TYPE_CLASS_TEXT;
			String inputTypeStr = xpp.getAttributeValue(null, "input_type");
			// input_type is a raw integer; a non-numeric value is logged and the text class is
			// kept.
			if(!TextUtils.isEmpty(inputTypeStr)) {
				try {
					inputType = Integer.parseInt(inputTypeStr);
				} catch(NumberFormatException nfe) {
					Logger.error("invalid inputType:" + inputTypeStr, nfe);
				}
			}
			action = new UiPromptAction(name, param, pattern, label, errLabel, displayError, remember, inputType);
		} else if("ui_dialog".equalsIgnoreCase(type)) {
			// UiDialogAction reads the parser itself and returns at once, so this branch skips the
			// child loop and addParam; if construction throws, the error is logged and the method
			// carries on with action still null.
			try {
				return new UiDialogAction(xpp);
			} catch(Exception e) {
				Logger.error("Exception", e);
			};
		} else if("ui_predefined".equalsIgnoreCase(type)) {
			String name = xpp.getAttributeValue(null, "name");
			// The list object passed to the ActionSet constructor is the same one the child loop
			// fills below, since actions is no longer null there.
			actions = new ArrayList<PaymentAction>();
			action = new ActionSet(name, actions);
		} else {
			throw new IllegalArgumentException("xpp contains an unknown action " + type);
		}
		
		// Consumes child events up to this element's end tag; the params and actions helpers
		// consume their own end tags, so the loop resumes at this level.
		try {
			int nextEvent = xpp.next();
			while(nextEvent != XmlPullParser.END_DOCUMENT && nextEvent != XmlPullParser.END_TAG) {
				if (xpp.getEventType() == XmlPullParser.START_TAG) {
					if (xpp.getName().equalsIgnoreCase("params")) {
						if (params == null) {
							params = new ArrayList<PaymentAction.ActionField>();
						}
						parseParams(ctx, billing, xpp, params);
					} else if (xpp.getName().equalsIgnoreCase("actions")) {
						if (actions == null) {
							actions = new ArrayList<PaymentAction>();
						}
						parseActions(ctx, billing, xpp, actions);
					}
				}
				nextEvent = xpp.next();
			}
		} catch (Exception e) {
			Logger.warn("ActionFactory.getAction: " + e.getMessage());
		}
		
		// Params are attached after all children are read, in document order.
		if (action != null && params != null)
			for (ActionField param: params)
				action.addParam(param);
		return action;
	}
	
	/**
	 * Parses each action child of an actions block; nested http_request actions default their
	 * response type to 3.
	 */
	private static void parseActions(Context ctx, PaymentRequest billing, XmlPullParser xpp, List<PaymentAction> actions)
			throws XmlPullParserException, IOException {
		int nextEvent = xpp.next();
		while (nextEvent != XmlPullParser.END_DOCUMENT && nextEvent != XmlPullParser.END_TAG) {
			if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("action")) {
				actions.add(parseAction(ctx, billing, xpp, 3));
			}
			nextEvent = xpp.next();
		}
	}

	/**
	 * Adds one ActionField per param child to the shared list.
	 */
	private static void parseParams(Context ctx, PaymentRequest billing, XmlPullParser xpp, List<ActionField> params)
			throws XmlPullParserException, IOException {
		int nextEvent = xpp.next();
		while (nextEvent != XmlPullParser.END_DOCUMENT && nextEvent != XmlPullParser.END_TAG) {
			if (xpp.getEventType() == XmlPullParser.START_TAG && xpp.getName().equalsIgnoreCase("param")) {
				parseParam(ctx, billing, xpp, params);
			}
			nextEvent = xpp.next();
		}
	}

	/**
	 * Reads the param tag's attributes, then skips to its end tag so any content inside the
	 * element is ignored.
	 */
	private static void parseParam(Context ctx, PaymentRequest billing, XmlPullParser xpp, List<ActionField> params)
			throws XmlPullParserException, IOException {
		String name = xpp.getAttributeValue(null, "name");
		String value = xpp.getAttributeValue(null, "value");
		String mand = xpp.getAttributeValue(null, "required");
		String regex = xpp.getAttributeValue(null, "regex");
		
		Pattern pPattern = null;
		// An empty or syntactically invalid regex leaves the pattern null instead of rejecting the
		// param.
		if(!TextUtils.isEmpty(regex)) {
			try {
				pPattern = Pattern.compile(regex);
			} catch(PatternSyntaxException pse) {
				pPattern = null;
			}
		}
		// required is false when absent; when present, only "true" in any letter case gives true.
		ActionField param = new ActionField(name, value, (mand != null) ? Boolean.parseBoolean(mand) : false, pPattern);
		params.add(param);
		// Skip the rest of the param element
		int nextEvent = xpp.next();
		while (nextEvent != XmlPullParser.END_DOCUMENT && nextEvent != XmlPullParser.END_TAG) {
			nextEvent = xpp.next();
		}
	}
	
	/**
	 * Reads only the type and pattern attributes and does not advance the parser.
	 */
	public static OfferTrigger parseTrigger(XmlPullParser xpp) {
		String type = xpp.getAttributeValue(null, "type");
		String pattern = xpp.getAttributeValue(null, "pattern");
		return new OfferTrigger(type, pattern);
	}
	
	/**
	 * Maps names case-insensitively: "DCB_XML" to 1, "CCB_XML" to 3, "UNKNOWN" to 0; null or any
	 * other string returns the default.
	 */
	private static int toResponseType(String str, int defaultResponseType) {
		if("DCB_XML".equalsIgnoreCase(str)) {
			return 1;
		} else if("CCB_XML".equalsIgnoreCase(str)) {
			return 3;
		} else if("UNKNOWN".equalsIgnoreCase(str)) {
			return 0;
		} else {
			return defaultResponseType;
		}
	};
}

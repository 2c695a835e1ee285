/*
 * Drives a multi-screen card payment dialog: payment summary, card entry, CVV check, login,
 * password confirmation, password recovery, account creation, an options menu, a footer web page
 * and a success message. createDialog picks the screen from a __success__ parameter first and then
 * from the integer state, and the click listeners change state before calling navigate. Screens
 * that submit validate their input, hash passwords with SHA-1, optionally encrypt card data with
 * Braintree, add fields to a named PaymentAction and submit it, recording the screen in pending.
 * reportSuccess and reportFailure turn pending into analytics events, and toBundle with the Bundle
 * constructor carry the state across recreation.
 */
package mobilepay.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreegateway.encryption.Braintree;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import mp.Analytics;
import payment.lib.model.ActionFactory;
import payment.lib.model.CardPaymentAction;
import payment.lib.model.PaymentAction;
import payment.lib.model.PaymentAction.ActionField;
import payment.lib.model.PaymentRequest;

/**
 * The fields below hold the current screen, the submitted step awaiting a result and the data
 * saved to or read from a Bundle. Because of this, a state change made by a listener is read back
 * by createDialog and onDialogDisplayed the next time a dialog is built.
 */
public class CcbActionDialogBuilder extends BaseBuilder {
	/**
	 * Names for the view modes, indexed by the CCB_* state values. logEventWithFields attaches
	 * viewModes[state] as the "view mode" parameter, so this order must match the constants 0 to 7
	 * declared below. For example, state CCB_NEWCARD (5) reports card_confirm.
	 */
	private static final String[] viewModes = new String[] { "main", // CCB_MAIN
			"login", // CCB_LOGIN
			"password_confirm", // CCB_PASSWORD
			"password_forgot", // CCB_FORGOT
			"options", // CCB_OPTIONS
			"card_confirm", // CCB_NEWCARD
			"create_account", // CCB_NEWACCOUNT
			"footer_view" // CCB_FOOTER
	};

	/**
	 * Screen names have two roles: trackScreen logs them when a screen appears, and six of them
	 * are stored in pending on submit. reportSuccess and reportFailure then compare pending with
	 * equals to choose the outcome event, so these strings must stay distinct from one another.
	 */
	private final static String SCREEN_PAYMENT_CONFIRM = "Payment confirmation displayed";

	private final static String SCREEN_SUCCESS = "Payment successful displayed";

	private final static String SCREEN_MAIN = "Payment dialog displayed";

	private final static String SCREEN_LOGIN = "Login view displayed";
	private final static String EVT_FORGOT_CLICKED = "Forgot clicked";

	private final static String SCREEN_CREATE_ACCOUNT = "Create new Account displayed";
	private final static String EVT_LOGIN_CLICKED = "Login clicked";

	private final static String SCREEN_FORGOT = "Forgot view displayed";

	/**
	 * Event names logged by the three choices of the options menu, each just before its state
	 * change.
	 */
	private final static String EVT_CHANGE_CARD_CLICKED = "Change card clicked";
	private final static String EVT_CHANGE_ACCOUNT_CLICKED = "Change account clicked";
	private final static String EVT_CREATE_ACCOUNT_CLICKED = "Create account clicked";

	private final static String SCREEN_ADD_CARD = "Add card displayed";

	/**
	 * Logged by the footer links before they navigate, so the click is recorded even when
	 * navigation leaves the dialog.
	 */
	private final static String EVT_HELP_CLICKED = "Help clicked";
	private final static String EVT_TC_CLICKED = "T&C clicked";

	private final static String SCREEN_VERIFY_CCV = "Payment cvv displayed";

	/**
	 * True for a 15-character value starting with 34 or 37; callers pass the number with spaces
	 * already removed. Only the length and the two-character prefix are examined here, and a null
	 * value gives false.
	 */
	private static boolean isAmexNumber(String value) {
		return value != null && value.length() == 15 && (value.startsWith("34") || value.startsWith("37"));
	}

	/**
	 * Returns the SHA-1 digest of the UTF-8 bytes of the input as uppercase hex with two
	 * characters per byte, so a successful result is 40 characters. If SHA-1 or UTF-8 is
	 * unavailable, the exception is printed and null is returned. Every caller in this class puts
	 * the result straight into a password ActionField.
	 */
	private static String sha1Hex(String password) {
		String hexPassword = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] passwordBytes = password.getBytes("UTF-8");

			StringBuilder sb = new StringBuilder();
			md.update(passwordBytes, 0, passwordBytes.length);
			byte[] digest = md.digest();
			for (byte b : digest) {
				// With a Byte argument, %02X prints the byte's unsigned two-digit form, so -1
				// becomes FF and 10 becomes 0A.
				sb.append(String.format("%02X", b));
			}
			hexPassword = sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hexPassword;
	}

	/**
	 * Focus listener for card-form fields that have only a server-supplied regex check. It checks
	 * the field when focus leaves it but does not move focus back, so the error appears while the
	 * user carries on to the next field.
	 */
	class FieldFocusListener implements OnFocusChangeListener {
		private Pattern pattern = null;

		public FieldFocusListener(PaymentAction action, String fieldName) {
			this(action, new String[] { fieldName });
		}

		/**
		 * Takes the pattern of the first listed name that the action actually declares, so for the
		 * zip field card_holder_zip wins over card_holder_zip_numeric when both exist. A null
		 * action, an empty name list or no match leaves pattern null, and the listener then does
		 * nothing. A non-null action is cast to CardPaymentAction; createCardDialog passes null
		 * for any other type.
		 */
		public FieldFocusListener(PaymentAction action, String[] names) {
			if (action != null && names != null && names.length > 0) {
				for (String name : names) {
					ActionField field = ((CardPaymentAction) action).getParam(name);
					if (field != null) {
						this.pattern = field.getPattern();
						break;
					}
				}
			}
		}

		/**
		 * Only losing focus triggers the check; gaining focus leaves any error already shown
		 * untouched.
		 */
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && pattern != null) {
				validatePattern((EditText) v, this.pattern, false);
			}
		}
	}

	/**
	 * Name of the screen most recently logged by trackScreen. It is saved by toBundle and restored
	 * by the Bundle constructor, so a rebuilt dialog for the same screen is not logged a second
	 * time.
	 */
	private String screenShown = null;

	/**
	 * Logs a screen event only when the name differs from the last one logged. For example,
	 * showing the login screen and then the password screen (both SCREEN_LOGIN) produces one
	 * event. A null name is ignored and leaves screenShown unchanged.
	 */
	private void trackScreen(String name) {
		if (name != null) {
			if (this.screenShown == null || !this.screenShown.equals(name)) {
				this.screenShown = name;

				Analytics.logEvent(name);
			}
		}
	}

	private void logEvent(String name) {
		logEventWithFields(name, null);
	}

	/**
	 * Every event gets the dialog name under "view", the mode name under "view mode" and, when
	 * given, the space-separated names of the fields that failed validation under "fields".
	 */
	private void logEventWithFields(String name, String fields) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("view", this.dialogName);
		// state can be any int restored from a Bundle; the range check stops a value outside 0 to
		// 7 from indexing past viewModes, and such a value simply omits the "view mode" entry.
		if (this.state >= 0 && this.state < viewModes.length) {
			params.put("view mode", viewModes[this.state]);
		}
		if (fields != null) {
			params.put("fields", fields);
		}
		Analytics.logEvent(name, params);
	}

	/**
	 * State values for the screens, each equal to the index of its name in viewModes. createDialog
	 * and onDialogDisplayed branch on them, and the listeners set them before calling navigate.
	 */
	private static final int CCB_MAIN = 0x0000;
	private static final int CCB_LOGIN = 0x0001;
	private static final int CCB_PASSWORD = 0x0002;
	private static final int CCB_FORGOT = 0x0003;
	private static final int CCB_OPTIONS = 0x0004;
	private static final int CCB_NEWCARD = 0x0005;
	private static final int CCB_NEWACCOUNT = 0x0006;
	private static final int CCB_FOOTER = 0x0007;

	/**
	 * Id of the title view in several layouts. Other views are placed BELOW it with RelativeLayout
	 * rules, so it must be unique within each layout.
	 */
	private static final int INPUT_LAYOUT_ID = 1000;
	/**
	 * Server-side dialog name. In CCB_MAIN it selects the summary screen (select_existing_card,
	 * setup_account), the card form (add_credit_card) or the CVV check (verify_cvv), and cancel
	 * handling also branches on it. Methods call equals on this field, so it must not be null.
	 */
	private String dialogName = null;

	/**
	 * Payment actions keyed by name, such as confirm, confirm_cvv or login_account, which
	 * getAction looks up. The Bundle constructor rebuilds them keyed by getType(), so after a
	 * restore a lookup finds an action only if its type equals the name asked for.
	 */
	private Map actions = null;

	/**
	 * Values that fill or steer the screens: price and card details for the summary, email for the
	 * password and recovery inputs, __success__ for the success screen, __state__ for the chosen
	 * state and noRestart for cancel handling. The whole map is written to the Bundle with
	 * putSerializable, so its values must be serializable.
	 */
	private HashMap params = null;

	/**
	 * Screen name of the last submitted request, or null. It is set just before submitAction and
	 * cleared by the next reportSuccess or reportFailure call.
	 */
	private String pending = null;

	/**
	 * Dialog most recently built by createDialog. The listeners read their input views from it
	 * with findViewById and cancel it, so they always act on the current screen.
	 */
	private Dialog dialog = null;

	/**
	 * Drawable resource id for the icon on the summary screen, or -1 to fall back to the cart
	 * drawable.
	 */
	private int logo = -1;

	/**
	 * Current screen as one of the CCB_* values. It starts at CCB_MAIN and survives recreation
	 * through the Bundle.
	 */
	private int state = 0;

	/**
	 * footerText labels the terms link, footerUrl both enables that link and is its target, and
	 * footerHtml, when present, is shown in a web view screen instead of navigating to the URL.
	 */
	private String footerText = null;

	private String footerUrl = null;

	private String footerHtml = null;

	/**
	 * Handles the footer links added by addFooter, matched by their view ids. Help opens the help
	 * dialog. Terms shows footerHtml in the CCB_FOOTER screen when it exists and otherwise
	 * navigates to footerUrl. The terms button is only added when footerUrl is non-null, so that
	 * navigation target is set whenever the button can be clicked.
	 */
	protected View.OnClickListener footerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case 0x000b: // Help
				logEvent(EVT_HELP_CLICKED);
				navigate("fortumo:dialog/help");
				break;
			case 0x03f6: // T&C
				logEvent(EVT_TC_CLICKED);
				if (footerHtml != null) {
					// state must be set before navigate so the rebuilt dialog is the footer
					// screen; that screen's button sets it back to CCB_MAIN.
					state = CCB_FOOTER;
					navigate("fortumo:dialog/action");
				} else {
					navigate(footerUrl);
				}
				break;
			}
		}
	};

	/**
	 * This builder ignores status updates.
	 */
	@Override
	public void onStatus(String status) {
	}

	/**
	 * Click handler for the CVV check screen. Confirm needs the confirm_cvv action and a 3- or
	 * 4-character entry: "12" fails the length check and "123" passes. The entry is read from id
	 * 0x000c, the id this listener expects the factory's input dialog to give its field, and it is
	 * not trimmed.
	 */
	protected View.OnClickListener cvvClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case 0x0005: // Cancel
				if (dialog != null) {
					dialog.cancel();
				}
				break;
			case 0x0004: // Confirm
				PaymentAction action = getAction("confirm_cvv");
				if (action != null && dialog != null) {
					Braintree encryptor = null;
					// The provider may be absent or return no encryptor; in either case the CVV is
					// sent as typed.
					if (braintreeProvider != null) {
						encryptor = braintreeProvider.getBraintree();
					}
					EditText field = (EditText) dialog.findViewById(0x000c);
					String value = field.getText().toString();
					if (TextUtils.isEmpty(value)) {
						field.setError(Localizer.getString(field.getContext(), "cc_error_required"));
						field.requestFocus();
						return;
					} else if (value.length() != 3 && value.length() != 4) {
						field.setError(Localizer.getString(field.getContext(), "cc_error_cvv_length"));
						field.requestFocus();
						return;
					}

					if (encryptor != null) {
						value = encryptor.encrypt(value);
					}
					action.addParam(new ActionField("card_cvv", value, true, null));

					logEvent("Confirm clicked");
					// pending is set before submitAction so that a result reported for this submit
					// is matched to the CVV screen.
					pending = SCREEN_VERIFY_CCV;
					submitAction(action);
				}
				break;
			}
		}
	};

	/**
	 * Shared by the summary screen's card row (id 0x0006), Cancel and Confirm. The card row only
	 * gets this listener when a saved card's last four digits exist, so Change opens the options
	 * menu only for a saved card.
	 */
	protected View.OnClickListener actionClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case 0x0004: // Confirm
				logEvent("Confirm clicked");
				// Example: dialog name setup_account moves to CCB_NEWACCOUNT (6), while
				// select_existing_card moves to CCB_PASSWORD (2).
				state = dialogName.equals("setup_account") ? CCB_NEWACCOUNT : CCB_PASSWORD;
				navigate("fortumo:dialog/action");
				break;
			case 0x0005: // Cancel
				// cancel() runs the OnCancelListener installed in createDialog, and that handler
				// decides whether to close the flow or go back.
				if (dialog != null) {
					dialog.cancel();
				}
				break;
			case 0x0006: // Change
				state = CCB_OPTIONS;
				navigate("fortumo:dialog/action");
				break;
			}
		}
	};

	/**
	 * Click handler for the account creation screen, which reads the email (0x03f2), password
	 * (0x03f3) and repeat (0x03f4) fields. Checks stop at the first failure, which gets the error
	 * and focus, in this order: empty email, empty password, password under 6 characters, empty
	 * repeat, repeat that differs. For example, "abc12" fails the length check, and "abc123" with
	 * a repeat of "abc124" fails the match.
	 */
	protected View.OnClickListener createAccountListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case 0x0005: // Cancel
				if (dialog != null) {
					dialog.cancel();
				}
				break;
			case 0x0004: // Confirm
				PaymentAction action = getAction("create_account");
				if (action != null && dialog != null) {
					String value = null;
					EditText email = (EditText) dialog.findViewById(0x03f2);
					value = email.getText().toString();
					if (TextUtils.isEmpty(value)) {
						email.setError(Localizer.getString(email.getContext(), "cc_error_required"));
						email.requestFocus();
						return;
					}
					EditText password = (EditText) dialog.findViewById(0x03f3);
					// The password is trimmed before the length check, so "  abc12  " counts as 5
					// characters and fails.
					value = password.getText().toString().trim();
					if (TextUtils.isEmpty(value)) {
						password.setError(Localizer.getString(password.getContext(), "cc_error_required"));
						password.requestFocus();
						return;
					} else if (value.length() < 6) {
						password.setError(Localizer.getString(password.getContext(), "cc_error_password_format"));
						password.requestFocus();
						return;
					}
					EditText confirm = (EditText) dialog.findViewById(0x03f4);
					String value2 = confirm.getText().toString().trim();
					if (TextUtils.isEmpty(value2)) {
						confirm.setError(Localizer.getString(confirm.getContext(), "cc_error_required"));
						confirm.requestFocus();
						return;
					} else if (!value.equals(value2)) {
						confirm.setError(Localizer.getString(confirm.getContext(), "cc_error_password_mismatch"));
						confirm.requestFocus();
						return;
					}
					// The email is sent as typed, without trimming. The password is sent as the
					// SHA-1 hex of its trimmed text, so leading or trailing spaces do not change
					// the hash.
					action.addParam(new ActionField("email", email.getText().toString(), true, null));
					action.addParam(new ActionField("password", sha1Hex(value), true, null));

					logEvent("Confirm clicked");
					pending = SCREEN_CREATE_ACCOUNT;
					submitAction(action);
				}
				break;
			// Switches to the login screen for users who already have an account.
			case 0x0006: // Login
				logEvent(EVT_LOGIN_CLICKED);
				state = CCB_LOGIN;
				navigate("fortumo:dialog/action");
				break;
			}
		}
	};

	/**
	 * Card form handler. Confirm walks the parallel arrays below: it reads each field the confirm
	 * action declares, checks it, optionally encrypts it and adds it back to the action. It
	 * submits only when no field failed; otherwise it logs the names of the failed fields. The
	 * state button (0x03ed) opens the state picker.
	 */
	protected View.OnClickListener cardClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case 0x0005: // Cancel
				if (dialog != null) {
					dialog.cancel();
				}
				break;
			case 0x0004: // Confirm
				PaymentAction action = getAction("confirm");
				if (action != null && dialog != null && action instanceof CardPaymentAction) {
					// names, ids and brainTree are parallel arrays: entry i is read from view
					// ids[i] and encrypted when brainTree[i] is true, so all three must keep the
					// same length and order. Both zip names read the single zip view 0x03ef, and
					// only the name, number, expiry and CVV entries are marked for encryption.
					String[] names = new String[] { "card_holder_name", "card_number", "card_expiration_date",
							"card_cvv", "card_holder_state", "card_holder_zip", "card_holder_zip_numeric",
							"card_holder_city", "card_holder_address" };
					int[] ids = new int[] { 0x03e9, 0x03ea, 0x03eb, 0x03ec, 0x03ed, 0x03ef, 0x03ef, 0x03ee, 0x03f0 };
					boolean[] brainTree = new boolean[] { true, true, true, true, false, false, false, false, false };
					boolean hasError = false;
					String fields = "";

					Braintree encryptor = null;
					if (braintreeProvider != null) {
						encryptor = braintreeProvider.getBraintree();
					}

					// Names the action does not declare are skipped, so a form without
					// card_holder_city never reads or sends the city view.
					for (int i = 0, l = names.length; i < l; i++) {
						ActionField field = ((CardPaymentAction) action).getParam(names[i]);
						if (field != null) {
							String value = "";
							TextView view = (TextView) dialog.findViewById(ids[i]);
							// The state has no text view to read; its value comes from the
							// __state__ parameter, where null means nothing has been chosen and an
							// empty string means the N/A choice.
							if (ids[i] == 0x03ed) { // state
								value = getParamValue("__state__");
								// an empty state ends the field checks
								if (value != null && value.equals("")) {
									break;
								}
							} else if (view != null) {
								value = view.getText().toString();
							}
							// Empty values reach the required check here, except expiry, number
							// and CVV, which always go to their own validators. Those validators
							// reject empty text too: with no slash the month stays 0, and a length
							// of 0 fails both the number and CVV checks. An optional field left
							// empty is still added, with a null value.
							if ((TextUtils.isEmpty(value) && (ids[i] != 0x03eb && ids[i] != 0x03ea && ids[i] != 0x03ec))) {
								if (!field.isRequired()) {
									action.addParam(new ActionField(names[i], null, false, field.getPattern()));
								} else {
									if (view != null) {
										view.setError(Localizer.getString(view.getContext(), "cc_error_required"));
										// Only the first failing field takes focus; later failures
										// in the same pass still get their error text.
										if (!hasError) {
											view.requestFocus();
										}
									}
									hasError = true;
									fields += names[i] + " ";
								}
							} else {
								// Each field gets at most one error, because the pattern check
								// runs only after its specific validator has passed. The value is
								// added to the action even when invalid, but hasError then blocks
								// the submit.
								boolean invalid = false;
								if (ids[i] == 0x03eb) { // expiry
									if (!validateExpiry(view, !hasError)) {
										invalid = true;
										hasError = true;
										fields += names[i] + " ";
									}
								} else if (ids[i] == 0x03ea) { // card number
									if (!validateCardNumber(view, !hasError)) {
										invalid = true;
										hasError = true;
										fields += names[i] + " ";
									} else {
										// Spaces inserted while typing are removed only after the
										// number passes, so "1234 5678 9012 3456" is sent as
										// sixteen digits.
										value = value.replace(" ", "");
									}
								} else if (ids[i] == 0x03ec) { // cvv
									if (!validateCvv(view, !hasError)) {
										invalid = true;
										hasError = true;
										fields += names[i] + " ";
									}
								}
								if (!invalid && !validatePattern(view, field.getPattern(), !hasError)) {
									invalid = true;
									hasError = true;
									fields += names[i] + " ";
								}

								// Encryption comes after validation, so the checks above see plain
								// text. Without an encryptor the plain value is sent.
								if (brainTree[i] && encryptor != null) {
									value = encryptor.encrypt(value);
								}
								action.addParam(new ActionField(names[i], value, field.isRequired(), field.getPattern()));
							}
						}
					}
					// fields lists each failed name followed by a space; for example, "card_number
					// card_cvv " when both fail.
					if (!hasError) {
						logEvent("Confirm clicked");
						pending = SCREEN_ADD_CARD;
						submitAction(action);
					} else
						logEventWithFields("Add card declined", fields);
				}
				break;
			case 0x03ed: // State
				navigate("fortumo:dialog/state");
				break;
			}
		}
	};

	/**
	 * Matches the whole view text against the regex, and a null pattern always passes. Callers
	 * pass requestFocus true only while no earlier field has failed, so focus lands on the topmost
	 * problem.
	 */
	private boolean validatePattern(TextView view, Pattern pattern, boolean requestFocus) {
		if (pattern != null) {
			if (!pattern.matcher(view.getText().toString()).matches()) {
				view.setError(Localizer.getString(view.getContext(), "cc_error_regex_format"));
				if (requestFocus) {
					view.requestFocus();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Expects MM/YY: the text is split on "/" and both parts are trimmed and parsed. Text that
	 * does not split into exactly two parts leaves the month at 0, and a parse failure sets it to
	 * -1, so both give the format error. The year is taken as 2000 plus the second part.
	 * Calendar.MONTH is zero-based, so 1 is added before the month comparison. A null view passes.
	 */
	private boolean validateExpiry(TextView view, boolean requestFocus) {
		if (view != null) {
			int mon = 0, year = 0;
			String value = view.getText().toString();
			Calendar now = Calendar.getInstance();
			String[] expires = value.split("/");
			if (expires.length == 2) {
				try {
					mon = Integer.parseInt(expires[0].trim());
					year = Integer.parseInt(expires[1].trim());
				} catch (NumberFormatException e) {
					mon = -1;
				}
			}
			if (mon < 1 || mon > 12) {
				view.setError(Localizer.getString(view.getContext(), "cc_error_expires_length"));
				if (requestFocus) {
					view.requestFocus();
				}
				return false;
			} else if ((year + 2000) < now.get(Calendar.YEAR) || (year + 2000) == now.get(Calendar.YEAR) && mon < (now.get(Calendar.MONTH) + 1)) {
				view.setError(Localizer.getString(view.getContext(), "cc_error_expires_past"));
				if (requestFocus) {
					view.requestFocus();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Only the length is checked, 3 or 4 characters. The field's number input type limits what the
	 * keyboard offers. A null view passes.
	 */
	private boolean validateCvv(TextView view, boolean requestFocus) {
		if (view != null) {
			String value = view.getText().toString();
			if (value.length() != 3 && value.length() != 4) {
				view.setError(Localizer.getString(view.getContext(), "cc_error_cvv_length"));
				if (requestFocus) {
					view.requestFocus();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes spaces, then accepts 16 characters or a 15-character value starting with 34 or 37.
	 * For example, 15 characters starting with 35 fail with the card length error.
	 */
	private boolean validateCardNumber(TextView view, boolean requestFocus) {
		if (view != null) {
			String pure = view.getText().toString().replace(" ", "");
			if (pure.length() != 16 && !isAmexNumber(pure)) {
				view.setError(Localizer.getString(view.getContext(), "cc_error_card_length"));
				if (requestFocus) {
					view.requestFocus();
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a fresh flow. request must be non-null because its footer text, URL and HTML are read
	 * here. params is copied entry by entry into a new HashMap, a shallow copy that shares the
	 * value objects; a null map leaves an empty one. The actions map is kept as given.
	 */
	public CcbActionDialogBuilder(PaymentRequest request, String dialogName, Map params, Map actions) {
		this.dialogName = dialogName;
		this.actions = actions;
		this.params = new HashMap();

		this.footerText = request.getFooterLinkText();
		this.footerUrl = request.getFooterLinkUrl();
		this.footerHtml = request.getFooter();

		if (params != null) {
			for (Object o : params.entrySet()) {
				Map.Entry e = (Map.Entry) o;
				this.params.put(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Restores a flow saved by toBundle, using the same keys. context and request are used only to
	 * rebuild the actions through ActionFactory. A missing params map becomes empty, a missing
	 * state defaults to CCB_MAIN and a missing icon to -1. An action bundle that ActionFactory
	 * turns into null is logged and skipped, and actions stays null if none are rebuilt.
	 */
	public CcbActionDialogBuilder(Context context, PaymentRequest request, Bundle data) {
		this.dialogName = data.getString("com.fortumo.android.key.NAME");
		this.screenShown = data.getString("com.fortumo.android.key.DISPLAYED");
		this.pending = data.getString("com.fortumo.android.key.PENDING");
		this.logo = data.getInt("com.fortumo.android.key.ICON", -1);
		this.state = data.getInt("com.fortumo.android.key.STATE", 0);
		this.actions = null;

		this.params = (HashMap) data.getSerializable("com.fortumo.android.key.PARAMS");

		this.footerText = data.getString("com.fortumo.android.key.FOOTER_TEXT");
		this.footerUrl = data.getString("com.fortumo.android.key.FOOTER_URL");
		this.footerHtml = data.getString("com.fortumo.android.key.FOOTER_HTML");

		if (this.params == null) {
			this.params = new HashMap();
		}
		// The count written by toBundle bounds the loop; an absent count reads as 0, so no actions
		// are rebuilt.
		int size = data.getInt("com.fortumo.android.key.ACTION_COUNT", 0);
		for (int i = 0; i < size; i++) {
			String key = "com.fortumo.android.key.ACTION_" + i;

			PaymentAction action = ActionFactory.createAction(context, request, data.getBundle(key));
			if (action != null) {
				if (this.actions == null) {
					this.actions = new HashMap();
				}
				this.actions.put(action.getType(), action);
			} else {
				Logger.warn("Trying to deserialize CCB builder action but it is null");
			}
		}
	}

	@Override
	public void setIconId(int logo) {
		this.logo = logo;
	}

	/**
	 * Returns null when there is no actions map or no entry for the name, and every caller checks
	 * the result before using it.
	 */
	private PaymentAction getAction(String name) {
		return (PaymentAction) (this.actions != null ? this.actions.get(name) : null);
	}

	/**
	 * Chooses the screen. A non-null __success__ parameter wins over any state; after that, state
	 * picks the screen, and in CCB_MAIN the dialog name decides. When nothing matches, such as an
	 * unknown name in CCB_MAIN or a state outside 0 to 7, a message dialog naming the dialog and
	 * state is built instead. The result is stored in the dialog field for the listeners.
	 */
	@Override
	public Dialog createDialog(Context context, DialogFactory factory) {
		this.dialog = null;

		if (this.params != null && this.params.get("__success__") != null) {
			this.dialog = createSuccessDialog(context, factory, (String) this.params.get("__success__"));
		} else if (this.state == CCB_MAIN) {
			if (this.dialogName.equals("select_existing_card") || this.dialogName.equals("setup_account")) {
				this.dialog = createPaymentDialog(context, factory);
			} else if (this.dialogName.equals("add_credit_card")) {
				this.dialog = createCardDialog(context, factory);
			} else if (this.dialogName.equals("verify_cvv")) {
				this.dialog = createVerifyCvvDialog(context, factory);
			}
		} else if (this.state == CCB_LOGIN) {
			this.dialog = createLoginDialog(context, factory);
		} else if (this.state == CCB_PASSWORD) {
			this.dialog = createPasswordDialog(context, factory);
		} else if (this.state == CCB_FORGOT) {
			this.dialog = createForgotDialog(context, factory);
		} else if (this.state == CCB_OPTIONS) {
			this.dialog = createOptionsDialog(context, factory);
		} else if (this.state == CCB_NEWCARD) {
			this.dialog = createNewCardPasswordDialog(context, factory);
		} else if (this.state == CCB_NEWACCOUNT) {
			this.dialog = createNewAccountDialog(context, factory);
		} else if (this.state == CCB_FOOTER) {
			this.dialog = createFooterDialog(context, factory);
		}

		// Reached for an unknown dialog name in CCB_MAIN or an unrecognised state value, for
		// example one restored from an older bundle layout.
		if (this.dialog == null) {
			Logger.error("CcbActionDialogBuilder.createDialog() : dialog's name '" + this.dialogName + "'/"
					+ Integer.toString(this.state) + " isn't found");
			this.dialog = factory.createMessageDialog("Unknown dialog: " + this.dialogName + "/"
					+ Integer.toString(this.state), new View.OnClickListener() {
				public void onClick(View v) {
					logEvent("Cancel clicked");
					// This button passes the stored dialog to cancelListener directly instead of
					// calling cancel(), so the back handling installed below does not run for it.
					cancelListener.onCancel(dialog);
				}
			});

		}

		if (this.dialog != null) {
			// One cancel handler for every screen, reached by the Cancel buttons through
			// dialog.cancel() and by any other cancel of the dialog. On the success screen it
			// finishes the flow. On the first screen it ends the flow through cancelListener,
			// except for add_credit_card and verify_cvv, which restart unless noRestart is set. On
			// any other screen it steps back.
			this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface di) {
					if (params != null && params.get("__success__") != null) {
						navigate("fortumo:finish");
					} else if (state == CCB_MAIN) {
						if (!(dialogName.equals("add_credit_card") || dialogName.equals("verify_cvv"))
								|| params != null && params.get("noRestart") != null) {
							if (cancelListener != null) {
								logEvent("Cancel clicked");
								cancelListener.onCancel(di);
							}
						} else {
							logEvent("Back clicked");
							navigate("fortumo:dialog/restart");
						}
					} else if (dialogName.equals("setup_account")) {
						// Leaving the options menu logs no back event, since its choices log their
						// own events.
						if (state != CCB_OPTIONS) {
							logEvent("Back clicked");
						}
						// Example for setup_account: CCB_FORGOT (3) goes back to CCB_LOGIN,
						// CCB_LOGIN (1) to CCB_NEWACCOUNT, and any other state to CCB_MAIN.
						state = (state == CCB_FORGOT ? CCB_LOGIN : (state == CCB_LOGIN ? CCB_NEWACCOUNT : CCB_MAIN));
						navigate("fortumo:dialog/action");
					} else {
						logEvent("Back clicked");
						state = CCB_MAIN;
						navigate("fortumo:dialog/action");
					}
				}
			});
		}

		return this.dialog;
	}

	/**
	 * Follows the same branch order as createDialog, so each screen is logged through trackScreen
	 * before its display hook runs; all of those hooks have empty bodies. The options and footer
	 * screens log no screen event. The password and card-password screens reuse SCREEN_LOGIN, so
	 * moving from login to either logs nothing new.
	 */
	@Override
	public void onDialogDisplayed(Context context, Dialog dialog, DialogFactory factory) {
		if (this.params != null && this.params.get("__success__") != null) {
			trackScreen(SCREEN_SUCCESS);
			onSuccessDisplayed(context, dialog, factory);
		} else if (this.state == CCB_MAIN) {
			if (this.dialogName.equals("select_existing_card") || this.dialogName.equals("setup_account")) {
				trackScreen(SCREEN_MAIN);
				onPaymentDisplayed(context, dialog, factory);
			} else if (this.dialogName.equals("add_credit_card")) {
				trackScreen(SCREEN_ADD_CARD);
				onCardDisplayed(context, dialog, factory);
			} else if (this.dialogName.equals("verify_cvv")) {
				trackScreen(SCREEN_VERIFY_CCV);
				onVerifyCvvDisplayed(context, dialog, factory);
			}
		} else if (this.state == CCB_LOGIN) {
			trackScreen(SCREEN_LOGIN);
			onLoginDisplayed(context, dialog, factory);
		} else if (this.state == CCB_PASSWORD) {
			trackScreen(SCREEN_LOGIN);
			onPasswordDisplayed(context, dialog, factory);
		} else if (this.state == CCB_FORGOT) {
			trackScreen(SCREEN_FORGOT);
			onForgotDisplayed(context, dialog, factory);
		} else if (this.state == CCB_OPTIONS) {
			onOptionsDisplayed(context, dialog, factory);
		} else if (this.state == CCB_NEWCARD) {
			trackScreen(SCREEN_LOGIN);
			onNewCardPasswordDisplayed(context, dialog, factory);
		} else if (this.state == CCB_NEWACCOUNT) {
			trackScreen(SCREEN_CREATE_ACCOUNT);
			onNewAccountDisplayed(context, dialog, factory);
		} else if (this.state == CCB_FOOTER) {
			onFooterDisplayed(context, dialog, factory);
		}
	}

	/**
	 * Returns the live map rather than a copy, so any change a caller makes is what the screens
	 * read next.
	 */
	@Override
	public Map getParams() {
		return this.params;
	}

	/**
	 * After the base handling, a change of __state__ updates the open card form. The state button
	 * shows the value, or N/A for an empty one. The city field gets that state's city list when
	 * CityLookup has one. Zip, city and address appear once a state is chosen, each only if the
	 * confirm action declares it. Nothing happens while no dialog exists.
	 */
	@Override
	public void onFieldChanged(String fieldName, String value) {
		super.onFieldChanged(fieldName, value);

		if (fieldName != null && fieldName.equals("__state__")) {
			if (dialog != null) {
				// These ids are the card form's state button and city field; on other screens
				// findViewById returns null and those updates are skipped.
				Button stateButton = (Button) dialog.findViewById(0x03ED);
				AutoCompleteTextView cityView = (AutoCompleteTextView) dialog.findViewById(0x03EE);
				PaymentAction action = getAction("confirm");

				if (stateButton != null) {
					stateButton.setText(value.length() == 0 ? "N/A" : value);
				}

				if (cityView != null) {
					// An empty or absent value clears the adapter, so suggestions from a
					// previously chosen state do not remain.
					CityLookup lookup = value != null && value.length() > 0 ? CityLookup.lookup(value)
							: null;
					if (lookup != null && lookup.cities != null) {
						cityView.setAdapter(new ArrayAdapter(dialog.getContext(), android.R.layout.simple_dropdown_item_1line,
								lookup.cities));
					} else {
						cityView.setAdapter(null);
					}
				}

				EditText zipField = null;
				// The casts assume the confirm action is a CardPaymentAction, the same assumption
				// the card form relies on when it declares these parameters.
				if ((zipField = (EditText) dialog.findViewById(0x03EF)) != null && action != null
						&& (((CardPaymentAction) action).getParam("card_holder_zip") != null
								|| ((CardPaymentAction) action).getParam("card_holder_zip_numeric") != null)) {
					// The zip field shares a row with the state button at equal weights, so it
					// becomes INVISIBLE rather than GONE and keeps its half of the row. City and
					// address are full-width rows and use GONE.
					zipField.setVisibility(TextUtils.isEmpty(value) ? View.INVISIBLE : View.VISIBLE);
				}
				EditText cityField = null;
				if ((cityField = (EditText) dialog.findViewById(0x03EE)) != null && action != null
						&& ((CardPaymentAction) action).getParam("card_holder_city") != null) {
					cityField.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
				}
				EditText addressField = null;
				if ((addressField = (EditText) dialog.findViewById(0x03F0)) != null && action != null
						&& ((CardPaymentAction) action).getParam("card_holder_address") != null) {
					addressField.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Writes every field the Bundle constructor reads, under the same keys, plus an ATYPE marker.
	 * Each action is saved as its own bundle under ACTION_0, ACTION_1 and so on, and ACTION_COUNT
	 * records how many were written: 0 when actions is null.
	 */
	@Override
	public Bundle toBundle() {
		Bundle bundle = new Bundle();

		int index = 0;

		bundle.putString("com.fortumo.android.key.ATYPE", "CCB");
		bundle.putString("com.fortumo.android.key.NAME", this.dialogName);
		bundle.putString("com.fortumo.android.key.DISPLAYED", this.screenShown);
		bundle.putString("com.fortumo.android.key.PENDING", this.pending);
		bundle.putInt("com.fortumo.android.key.STATE", this.state);
		bundle.putInt("com.fortumo.android.key.ICON", this.logo);

		bundle.putString("com.fortumo.android.key.FOOTER_TEXT", this.footerText);
		bundle.putString("com.fortumo.android.key.FOOTER_URL", this.footerUrl);
		bundle.putString("com.fortumo.android.key.FOOTER_HTML", this.footerHtml);

		if (this.params != null) {
			bundle.putSerializable("com.fortumo.android.key.PARAMS", this.params);
		}

		// Map iteration order decides the index of each action; the restore re-keys the actions by
		// type, so that order does not matter when reading them back.
		if (this.actions != null) {
			for (Object entry : this.actions.entrySet()) {
				String key = "com.fortumo.android.key.ACTION_" + index;
				Map.Entry e = (Map.Entry) entry;

				bundle.putBundle(key, ((PaymentAction) e.getValue()).getBundle());
				index++;
			}
		}
		bundle.putInt("com.fortumo.android.key.ACTION_COUNT", index);

		return bundle;
	}

	/**
	 * CVV screen built as a single numeric input dialog. The Cancel label is passed only when the
	 * factory allows a cancel button, and cvvClickListener handles the buttons by id.
	 */
	private Dialog createVerifyCvvDialog(Context context, DialogFactory factory) {
		return factory.createInputDialog(Localizer.getString(context, "cc_verify_ccv_title"), null,
				null,
				Localizer.getString(context, "cc_verify_ccv"), InputType.TYPE_CLASS_NUMBER,
				Localizer.getString(context, "cc_verify_ccv_confirm_action"),
				null, factory.showCancel() ? Localizer.getString(context, "cancel") : null, cvvClickListener);
	}
	
	private void onVerifyCvvDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Shows footerHtml in a web view with one Back button. Both the cancel and confirm ids lead
	 * back to CCB_MAIN, so the button works whichever of the two ids it carries.
	 */
	private Dialog createFooterDialog(Context context, DialogFactory factory) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0005: // Cancel
				case 0x0004: // Confirm
					logEvent("Cancel clicked");
					state = CCB_MAIN;
					navigate("fortumo:dialog/action");
					break;
				}
			}
		};

		String[] buttons = new String[] { Localizer.getString(context, "back"), null, null };
		return factory.createWebViewDialog(footerHtml, buttons, listener);
	}

	private void onFooterDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Success screen with a centred title, the server's message and one button that finishes the
	 * flow. The message gets id 0x0001 so the button can be placed BELOW it, and the footer is
	 * anchored below the button.
	 */
	private Dialog createSuccessDialog(Context context, DialogFactory factory, String text) {
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0004: // Confirm
					logEvent("Confirm clicked");
					navigate("fortumo:finish");
					break;
				}
			}
		};

		Dialog dialog = factory.createBaseDialog();
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// The outer margins are 12 dp on three sides and 10 dp at the bottom, converted to pixels
		// for the screen density; the other built layouts use the same values.
		layoutParams.setMargins(Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 12), Localizer
				.dpToPx(context, 12), Localizer.dpToPx(context, 10));
		layout.setLayoutParams(layoutParams);

		// Add Title
		TextView title = factory.createTitleTextView(true);
		RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleLayoutParams.setMargins(0, Localizer.dpToPx(context, 15), 0, 0);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		title.setLayoutParams(titleLayoutParams);
		title.setId(INPUT_LAYOUT_ID + 0);
		title.setText(Localizer.getString(context, "cc_pay_done_title"));
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(title);

		TextView message = factory.createMessageTextView();
		RelativeLayout.LayoutParams messageLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		messageLayoutParams.setMargins(0, Localizer.dpToPx(context, 15), 0, 0);
		messageLayoutParams.addRule(RelativeLayout.BELOW, INPUT_LAYOUT_ID + 0);
		messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		messageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		message.setLayoutParams(messageLayoutParams);
		// The button's BELOW rule points at this id, so changing it would leave the button
		// floating at the top.
		message.setId(0x0001);
		message.setText(text);
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(message);

		Button button = factory.createPrimaryButton();
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(Localizer.dpToPx(context, 70),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x0001);
		buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		button.setLayoutParams(buttonLayoutParams);
		button.setOnClickListener(listener);
		button.setId(0x0004);
		button.setText(Localizer.getString(context, "cc_pay_done_action"));
		layout.addView(button);

		addFooter(context, factory, layout, 0x0004, true);

		factory.setDialogContent(dialog, false, layout);

		return dialog;
	}

	private void onSuccessDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Password check used after the options menu's change-card choice. It matches
	 * createPasswordDialog except that it fills the confirm_new_card action. The trimmed password
	 * must not be empty and is sent as SHA-1 hex, and the stored email is passed to the input
	 * dialog.
	 */
	private Dialog createNewCardPasswordDialog(Context context, DialogFactory factory) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0005: // Cancel
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case 0x0004: // Confirm
					PaymentAction action = getAction("confirm_new_card");
					if (action != null && dialog != null) {
						EditText field = (EditText) dialog.findViewById(0x000c);
						String value = field.getText().toString().trim();
						if (TextUtils.isEmpty(value)) {
							logEventWithFields("Payment confirmation declined", "password");
							field.setError(Localizer.getString(field.getContext(), "cc_error_required"));
							field.requestFocus();
							// break ends the switch just as a return would, leaving the screen
							// open with the error shown.
							break;
						}
						logEvent("Confirm clicked");
						action.addParam(new ActionField("password", sha1Hex(value), true, null));

						pending = SCREEN_PAYMENT_CONFIRM;
						submitAction(action);
					}
					break;
				case 0x0006: // Forgot
					logEvent(EVT_FORGOT_CLICKED);
					state = CCB_FORGOT;
					navigate("fortumo:dialog/action");
					break;
				}
			}
		};
		return factory.createInputDialog(Localizer.getString(context, "cc_password_confirm_title"),
				params != null ? (String) params.get("email") : null, null, Localizer.getString(context, "cc_password"),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, Localizer
						.getString(context, "cc_password_confirm_action"), Localizer.getString(context,
						"cc_password_forgot"), factory.showCancel() ? Localizer.getString(context, "cancel") : null,
				listener);
	}

	private void onNewCardPasswordDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Password confirmation for paying with the saved card, reached from the summary's Confirm. An
	 * empty entry logs a declined confirmation with the field name "password". A non-empty entry
	 * is trimmed, hashed and sent with the confirm_password action. Forgot switches to the
	 * recovery screen.
	 */
	private Dialog createPasswordDialog(Context context, DialogFactory factory) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0005: // Cancel
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case 0x0004: // Confirm
					PaymentAction action = getAction("confirm_password");
					if (action != null && dialog != null) {
						EditText field = (EditText) dialog.findViewById(0x000c);
						String value = field.getText().toString().trim();
						if (TextUtils.isEmpty(value)) {
							logEventWithFields("Payment confirmation declined", "password");
							field.setError(Localizer.getString(field.getContext(), "cc_error_required"));
							field.requestFocus();
							break;
						}
						logEvent("Confirm clicked");
						action.addParam(new ActionField("password", sha1Hex(value), true, null));

						pending = SCREEN_PAYMENT_CONFIRM;
						submitAction(action);
					}
					break;
				case 0x0006: // Forgot
					logEvent(EVT_FORGOT_CLICKED);
					state = CCB_FORGOT;
					navigate("fortumo:dialog/action");
					break;
				}
			}
		};
		return factory.createInputDialog(Localizer.getString(context, "cc_password_confirm_title"),
				params != null ? (String) params.get("email") : null, null, Localizer.getString(context, "cc_password"),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, Localizer
						.getString(context, "cc_password_confirm_action"), Localizer.getString(context,
						"cc_password_forgot"), factory.showCancel() ? Localizer.getString(context, "cancel") : null,
				listener);
	}

	private void onPasswordDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Password recovery screen. The stored email is passed to the input dialog, and Confirm sends
	 * the untrimmed entry as "email" with the recover_password action. An empty entry logs "Forgot
	 * failed" and shows the required error.
	 */
	private Dialog createForgotDialog(Context context, DialogFactory factory) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0005: // Cancel
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case 0x0004: // Confirm
					PaymentAction action = getAction("recover_password");
					if (action != null && dialog != null) {
						EditText field = (EditText) dialog.findViewById(0x000c);
						String value = field.getText().toString();
						if (TextUtils.isEmpty(value)) {
							logEventWithFields("Forgot failed", "email");
							field.setError(Localizer.getString(field.getContext(), "cc_error_required"));
							field.requestFocus();
							break;
						}
						logEvent("Confirm clicked");
						action.addParam(new ActionField("email", value, true, null));

						pending = SCREEN_FORGOT;
						submitAction(action);
					}
					break;
				}
			}
		};
		return factory.createInputDialog(Localizer.getString(context, "cc_password_recover_title"), null,
				params != null ? (String) params.get("email") : null, Localizer.getString(context, "cc_email"),
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, Localizer
						.getString(context, "cc_password_recover_action"), null, factory.showCancel() ? Localizer
						.getString(context, "cancel") : null, listener);
	}

	private void onForgotDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Options menu built as a single-choice AlertDialog with three text rows; the icon array holds
	 * only nulls. Rows 0, 1 and 2 move to the card-change password screen, login and account
	 * creation. Each pick first dismisses the menu, and dismiss does not run the cancel handler,
	 * so the new state is set explicitly before navigate.
	 */
	private Dialog createOptionsDialog(Context context, DialogFactory factory) {
		String[] titles = new String[] { Localizer.getString(context, "cc_option_change_card"),
				Localizer.getString(context, "cc_option_change_account"),
				Localizer.getString(context, "cc_option_create_account") };
		String[] icons = new String[titles.length];

		ChoiceAdapter adapter = new ChoiceAdapter(context, titles, icons);
		Dialog dialog = new AlertDialog.Builder(context)
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						state = CCB_MAIN;
						dialog.dismiss();
						if (which == 0) { // Change card
							logEvent(EVT_CHANGE_CARD_CLICKED);
							state = CCB_NEWCARD;
							navigate("fortumo:dialog/action");
						} else if (which == 1) { // Change account
							logEvent(EVT_CHANGE_ACCOUNT_CLICKED);
							state = CCB_LOGIN;
							navigate("fortumo:dialog/action");
						} else if (which == 2) { // Create account
							logEvent(EVT_CREATE_ACCOUNT_CLICKED);
							state = CCB_NEWACCOUNT;
							navigate("fortumo:dialog/action");
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						state = CCB_MAIN;
						navigate("fortumo:dialog/action");
					}
				}).create();
		// The no-title feature must be requested before the window gets its content, which for an
		// AlertDialog happens when it is first shown, so this is done right after create().
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	private void onOptionsDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Login screen: title, email (0x03f2), password (0x03f3), Confirm on the right, an optional
	 * Cancel to its left and a Forgot link on the left. Confirm needs both fields non-empty, then
	 * sends the email as typed and the SHA-1 of the trimmed password with the login_account
	 * action.
	 */
	private Dialog createLoginDialog(Context context, DialogFactory factory) {
		OnClickListener listener = new OnClickListener() {
			public void onClick(View v) {
				switch (v.getId()) {
				case 0x0005: // Cancel
					if (dialog != null) {
						dialog.cancel();
					}
					break;
				case 0x0006: // Forgot
					logEvent(EVT_FORGOT_CLICKED);
					state = CCB_FORGOT;
					navigate("fortumo:dialog/action");
					break;
				case 0x0004: // Confirm
					PaymentAction action = getAction("login_account");
					if (action != null && dialog != null) {
						EditText email = (EditText) dialog.findViewById(0x03f2);
						EditText password = (EditText) dialog.findViewById(0x03f3);
						String value = email.getText().toString();
						if (TextUtils.isEmpty(value)) {
							email.setError(Localizer.getString(email.getContext(), "cc_error_required"));
							email.requestFocus();
							return;
						}
						value = password.getText().toString();
						if (TextUtils.isEmpty(value)) {
							password.setError(Localizer.getString(password.getContext(), "cc_error_required"));
							password.requestFocus();
							return;
						}

						logEvent("Confirm clicked");
						action.addParam(new ActionField("email", email.getText().toString(), true, null));
						// The emptiness check above uses the untrimmed text, and only the hash
						// input is trimmed.
						action.addParam(new ActionField("password", sha1Hex(password.getText().toString().trim()), true, null));

						pending = SCREEN_LOGIN;
						submitAction(action);
					}
					break;
				}
			}
		};
		Dialog dialog = factory.createBaseDialog();
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.setMargins(Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 12), Localizer
				.dpToPx(context, 12), Localizer.dpToPx(context, 10));
		layout.setLayoutParams(layoutParams);

		// Add header
		TextView header = factory.createTitleTextView(false);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.setLayoutParams(headerLayoutParams);
		header.setId(INPUT_LAYOUT_ID + 0);
		header.setText(Localizer.getString(context, "cc_login_title"));
		layout.addView(header);

		EditText email = factory.createEditText();
		RelativeLayout.LayoutParams emailLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		emailLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		emailLayoutParams.addRule(RelativeLayout.BELOW, INPUT_LAYOUT_ID + 0);
		emailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		emailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		email.setHint(Localizer.getString(context, "cc_email"));
		email.setId(0x03f2);
		email.setLayoutParams(emailLayoutParams);
		email.setSingleLine(true);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(email);

		EditText password = factory.createEditText();
		RelativeLayout.LayoutParams passwordLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		passwordLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		passwordLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		passwordLayoutParams.addRule(RelativeLayout.BELOW, 0x03f2);
		passwordLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		password.setHint(Localizer.getString(context, "cc_password"));
		password.setId(0x03f3);
		password.setLayoutParams(passwordLayoutParams);
		password.setSingleLine(true);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(password);

		Button button = factory.createPrimaryButton();
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x03f3);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(buttonLayoutParams);
		button.setOnClickListener(listener);
		button.setId(0x0004);
		button.setText(Localizer.getString(context, "confirm"));
		layout.addView(button);

		if (factory.showCancel()) {
			Button cancel = factory.createSecondaryButton();
			RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cancelLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
			cancelLayoutParams.addRule(RelativeLayout.LEFT_OF, 0x0004);
			cancelLayoutParams.addRule(RelativeLayout.BELOW, 0x03f3);
			cancel.setLayoutParams(cancelLayoutParams);
			cancel.setOnClickListener(listener);
			cancel.setId(0x0005);
			cancel.setText(Localizer.getString(context, "cancel"));
			layout.addView(cancel);
		}

		Button forgot = factory.createBlankButton();
		RelativeLayout.LayoutParams forgotLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		forgotLayoutParams.setMargins(0, Localizer.dpToPx(context, 12), 0, 0);
		// ALIGN_BASELINE puts the Forgot link's text on the same line as the Confirm button's
		// text.
		forgotLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, 0x0004);
		forgotLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		forgot.setLayoutParams(forgotLayoutParams);
		forgot.setText(Localizer.getString(context, "cc_password_forgot"));
		forgot.setId(0x0006);
		forgot.setOnClickListener(listener);
		layout.addView(forgot);

		addFooter(context, factory, layout, 0x0004, true);

		factory.setDialogContent(dialog, false, layout);

		return dialog;
	}

	private void onLoginDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Summary screen for select_existing_card and setup_account. It shows an icon, a title with
	 * the price, a row describing the saved card, and Accept and buy, built from the params values
	 * price_amount, price_currency, last4digits and cardType.
	 */
	private Dialog createPaymentDialog(Context context, DialogFactory factory) {
		String last4digits = (params != null ? (String) params.get("last4digits") : null);
		String brand = (params != null ? (String) params.get("cardType") : null);
		String amount = (params != null ? (String) params.get("price_amount") : null);
		String currency = (params != null ? (String) params.get("price_currency") : null);

		Dialog dialog = factory.createBaseDialog();
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.setMargins(Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 12), Localizer
				.dpToPx(context, 12), Localizer.dpToPx(context, 10));
		layout.setLayoutParams(layoutParams);

		// An absent last4digits is treated as empty, which selects the new-card label and leaves
		// the card row without a click handler.
		if (last4digits == null) {
			last4digits = "";
		}

		Button accountView = factory.createTextButton();
		RelativeLayout.LayoutParams accountLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		accountLayoutParams.bottomMargin = Localizer.dpToPx(context, 10);
		accountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		accountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		accountLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		accountView.setLayoutParams(accountLayoutParams);
		accountView.setId(0x0007);
		accountView.setVisibility(View.GONE);
		accountView.setOnClickListener(actionClickListener);
		layout.addView(accountView);

		// Add Logo
		ImageView icon = new ImageView(context);
		RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		iconLayoutParams.addRule(RelativeLayout.BELOW, 0x0007);
		iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		icon.setId(0x000a);
		iconLayoutParams.setMargins(0, Localizer.dpToPx(context, 2), Localizer.dpToPx(context, 12), 0);
		icon.setLayoutParams(iconLayoutParams);

		// logo comes from setIconId or the saved bundle, and -1 means none was set.
		if (this.logo != -1) {
			icon.setImageDrawable(context.getResources().getDrawable(this.logo));
		} else {
			icon.setImageDrawable(Localizer.getDrawable(context, "cart"));
		}
		layout.addView(icon);

		TextView header = factory.createTitleTextView(true);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0x000a);
		headerLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0x000a);
		headerLayoutParams.setMargins(0, 0, 0, 0);
		header.setLayoutParams(headerLayoutParams);
		header.setId(0x0008);
		// The title shows "amount currency" only when both values exist, otherwise "-".
		header
				.setText(Localizer.getString(context, "cc_pay_title", amount != null && currency != null ? amount + " "
						+ currency : "-"));
		layout.addView(header);

		Button cardView;
		if (TextUtils.isEmpty(last4digits)) {
			cardView = factory.createLabeledButton(Localizer.getString(context, "cc_pay_new"), null);
		} else {
			// With a saved card, the label includes the brand when cardType is known, and a second
			// Change label is added.
			cardView = factory.createLabeledButton(brand != null ? Localizer.getString(context, "cc_pay_detail",
					last4digits, brand) : Localizer.getString(context, "cc_pay", last4digits), Localizer.getString(
					context, "cc_pay_change"));
		}

		RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cardLayoutParams.addRule(RelativeLayout.BELOW, 0x0008);
		cardLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0x0008);
		cardView.setLayoutParams(cardLayoutParams);
		cardView.setId(0x0006);
		// Without a saved card the row gets no listener, so the options menu cannot be opened from
		// this screen.
		if (!TextUtils.isEmpty(last4digits)) {
			cardView.setOnClickListener(actionClickListener);
		}
		layout.addView(cardView);

		// With Cancel, the two buttons sit side by side under the card row with Cancel first.
		// Without it, Accept and buy takes Cancel's spot, left-aligned with the title.
		if (factory.showCancel()) {

			Button cancel = factory.createSecondaryButton();
			RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cancelLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			cancelLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0x0008);
			cancelLayoutParams.addRule(RelativeLayout.BELOW, 0x0006);
			cancel.setLayoutParams(cancelLayoutParams);
			cancel.setOnClickListener(actionClickListener);
			cancel.setId(0x0005);
			cancel.setText(Localizer.getString(context, "cancel"));
			layout.addView(cancel);

			Button button = factory.createPrimaryButton();
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.setMargins(Localizer.dpToPx(context, 10), Localizer.dpToPx(context, 10), 0, 0);
			buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x0006);
			buttonLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0x0005);
			button.setLayoutParams(buttonLayoutParams);
			button.setOnClickListener(actionClickListener);
			button.setId(0x0004);
			button.setText(Localizer.getString(context, "accept_and_buy"));
			layout.addView(button);
		} else {
			Button button = factory.createPrimaryButton();
			RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			buttonLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x0006);
			buttonLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0x0008);
			button.setLayoutParams(buttonLayoutParams);
			button.setOnClickListener(actionClickListener);
			button.setId(0x0004);
			button.setText(Localizer.getString(context, "accept_and_buy"));
			layout.addView(button);
		}

		addFooter(context, factory, layout, 0x0004, true);

		factory.setDialogContent(dialog, true, layout);

		return dialog;
	}

	private void onPaymentDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Account creation screen: email, password and repeat, a hint, Confirm with an optional
	 * Cancel, and a Login link. createAccountListener handles every button by id.
	 */
	private Dialog createNewAccountDialog(Context context, DialogFactory factory) {
		OnClickListener listener = createAccountListener;
		Dialog dialog = factory.createBaseDialog();
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.setMargins(Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 12), Localizer
				.dpToPx(context, 12), Localizer.dpToPx(context, 10));
		layout.setLayoutParams(layoutParams);

		// Add header
		TextView header = factory.createTitleTextView(false);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.setLayoutParams(headerLayoutParams);
		header.setId(INPUT_LAYOUT_ID + 0);
		header.setText(Localizer.getString(context, "cc_new_account_title"));
		layout.addView(header);

		EditText email = factory.createEditText();
		RelativeLayout.LayoutParams emailLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		emailLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		emailLayoutParams.addRule(RelativeLayout.BELOW, INPUT_LAYOUT_ID + 0);
		emailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		emailLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		email.setHint(Localizer.getString(context, "cc_email"));
		email.setId(0x03f2);
		email.setLayoutParams(emailLayoutParams);
		email.setSingleLine(true);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		layout.addView(email);

		// Fields are stacked on every screen size except large. On large screens, password and
		// repeat sit side by side on either side of a 1-by-1-pixel view centred under the email.
		boolean stackFields = (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_LARGE;
		// 99 must not clash with the other ids in this layout, including the footer separator id
		// 101.
		int separatorId = 99;

		if (!stackFields) {
			ImageView separator = new ImageView(context);
			RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(1, 1);
			separatorLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			separatorLayoutParams.addRule(RelativeLayout.BELOW, 0x03f2);
			separator.setId(separatorId);
			separator.setImageDrawable(new ColorDrawable(0xff4d4d4d));
			separator.setLayoutParams(separatorLayoutParams);
			layout.addView(separator);
		}

		EditText password = factory.createEditText();
		RelativeLayout.LayoutParams passwordLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		passwordLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);

		passwordLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		if (stackFields) {
			passwordLayoutParams.addRule(RelativeLayout.BELOW, 0x03f2);
			passwordLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			passwordLayoutParams.addRule(RelativeLayout.BELOW, separatorId);
			passwordLayoutParams.addRule(RelativeLayout.LEFT_OF, separatorId);
		}

		password.setHint(Localizer.getString(context, "cc_password"));
		password.setId(0x03f3);
		password.setLayoutParams(passwordLayoutParams);
		password.setSingleLine(true);
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(password);

		EditText confirm = factory.createEditText();
		RelativeLayout.LayoutParams confirmLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		confirmLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		confirmLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (stackFields) {
			confirmLayoutParams.addRule(RelativeLayout.BELOW, 0x03f3);
			confirmLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			confirmLayoutParams.addRule(RelativeLayout.BELOW, separatorId);
			confirmLayoutParams.addRule(RelativeLayout.RIGHT_OF, separatorId);
		}

		confirm.setHint(Localizer.getString(context, "cc_password_repeat"));
		confirm.setId(0x03f4);
		confirm.setLayoutParams(confirmLayoutParams);
		confirm.setSingleLine(true);
		confirm.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		layout.addView(confirm);

		TextView notice = factory.createMessageTextView();
		RelativeLayout.LayoutParams noticeLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		noticeLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		noticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		noticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		noticeLayoutParams.addRule(RelativeLayout.BELOW, 0x03f4);
		notice.setLayoutParams(noticeLayoutParams);
		// Id 1 is the same as 0x0001, which both Confirm and Cancel are placed below.
		notice.setId(1);
		notice.setText(Localizer.getString(context, "cc_new_account_hint"));

		layout.addView(notice);

		Button button = factory.createPrimaryButton();
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x0001);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(buttonLayoutParams);
		button.setOnClickListener(listener);
		button.setId(0x0004);
		button.setText(Localizer.getString(context, "confirm"));
		layout.addView(button);

		if (factory.showCancel()) {
			Button cancel = factory.createSecondaryButton();
			RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cancelLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
			cancelLayoutParams.addRule(RelativeLayout.LEFT_OF, 0x0004);
			cancelLayoutParams.addRule(RelativeLayout.BELOW, 0x0001);
			cancel.setLayoutParams(cancelLayoutParams);
			cancel.setOnClickListener(listener);
			cancel.setId(0x0005);
			cancel.setText(Localizer.getString(context, "cancel"));
			layout.addView(cancel);
		}

		Button login = factory.createBlankButton();
		RelativeLayout.LayoutParams loginLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		loginLayoutParams.setMargins(0, Localizer.dpToPx(context, 12), 0, 0);
		loginLayoutParams.addRule(RelativeLayout.ALIGN_BASELINE, 0x0004);
		loginLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		login.setLayoutParams(loginLayoutParams);
		login.setText(Localizer.getString(context, "cc_login"));
		login.setId(0x0006);
		login.setOnClickListener(listener);
		layout.addView(login);

		addFooter(context, factory, layout, 0x0004, true);

		factory.setDialogContent(dialog, false, layout);

		return dialog;
	}

	private void onNewAccountDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Card entry form. An input is hidden with GONE when the confirm action does not declare its
	 * parameter; if there is no confirm CardPaymentAction, action is null and every field stays
	 * visible. cardClickListener and onFieldChanged look views up by the ids set here, so the ids
	 * must stay in step with the ids array in that listener.
	 */
	private Dialog createCardDialog(Context context, DialogFactory factory) {
		View.OnClickListener listener = cardClickListener;
		Dialog dialog = factory.createBaseDialog();
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		layoutParams.setMargins(Localizer.dpToPx(context, 12), Localizer.dpToPx(context, 12), Localizer
				.dpToPx(context, 12), Localizer.dpToPx(context, 10));
		layout.setLayoutParams(layoutParams);
		PaymentAction action = getAction("confirm");
		// A confirm action of any other type is treated as absent, which keeps the
		// CardPaymentAction casts below from failing.
		if (!(action instanceof CardPaymentAction))
			action = null;

		// Add header
		TextView header = factory.createTitleTextView(false);
		RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		headerLayoutParams.setMargins(0, Localizer.dpToPx(context, 4), 0, 0);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		header.setLayoutParams(headerLayoutParams);
		header.setId(INPUT_LAYOUT_ID + 0);

		header.setText(Localizer.getString(context, "cc_card_title"));
		layout.addView(header);

		EditText nameField = factory.createEditText();
		RelativeLayout.LayoutParams nameLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		nameLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		nameLayoutParams.addRule(RelativeLayout.BELOW, INPUT_LAYOUT_ID + 0);
		nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		nameLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nameField.setHint(Localizer.getString(context, "cc_card_name"));
		nameField.setId(0x03e9);
		nameField.setLayoutParams(nameLayoutParams);
		nameField.setSingleLine(true);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		if (action != null && ((CardPaymentAction) action).getParam("card_holder_name") == null) {
			nameField.setVisibility(View.GONE);
		}
		layout.addView(nameField);

		EditText cardField = factory.createEditText();
		RelativeLayout.LayoutParams cardLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cardLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		cardLayoutParams.addRule(RelativeLayout.BELOW, 0x03e9);
		cardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cardField.setHint(Localizer.getString(context, "cc_card_number"));
		cardField.setId(0x03ea);
		cardField.setLayoutParams(cardLayoutParams);
		cardField.setSingleLine(true);
		// Once more than two characters are typed, a number starting with 34 or 37 is grouped
		// 4-6-5 with spaces; other numbers fall to the second rule.
		cardField.addTextChangedListener(new SeparatorWatcher(' ', new SeparatorWatcher.FormatRule[] {
				new SeparatorWatcher.FormatRule(new int[] { 4, 6, 5 }) {
					@Override
					public boolean matches(String s) {
						return s.length() > 2 && (s.startsWith("34") || s.startsWith("37"));
					}
				}, new SeparatorWatcher.FormatRule(4, 4) }));
		// isValid is overridden to accept a 15-digit number starting with 34 or 37 once spaces are
		// removed.
		cardField.addTextChangedListener(new ValidatingWatcher(cardField, 19) {
			@Override
			public boolean isValid(String s) {
				return isAmexNumber(s.replace(" ", ""));
			}
		});
		cardField.setKeyListener(new SeparatorKeyListener(' '));
		// Checks the number's length on focus loss without moving focus; the full check runs again
		// on Confirm.
		cardField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateCardNumber((EditText) v, false);
				}
			}
		});
		if (action != null && ((CardPaymentAction) action).getParam("card_number") == null) {
			cardField.setVisibility(View.GONE);
		}
		layout.addView(cardField);

		EditText expiryField = factory.createEditText();
		RelativeLayout.LayoutParams expiryLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		expiryLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		expiryLayoutParams.addRule(RelativeLayout.BELOW, 0x03ea);
		expiryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		expiryLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		expiryField.setHint(Localizer.getString(context, "cc_card_expires"));
		expiryField.setId(0x03eb);
		expiryField.setLayoutParams(expiryLayoutParams);
		expiryField.setSingleLine(true);
		expiryField.addTextChangedListener(new SeparatorWatcher('/', 2, 2));
		expiryField.addTextChangedListener(new ValidatingWatcher(expiryField, 5));
		expiryField.setKeyListener(new SeparatorKeyListener('/'));
		// On focus loss this field only runs the action's pattern for card_expiration_date; the
		// date itself is checked on Confirm by validateExpiry.
		expiryField.setOnFocusChangeListener(new FieldFocusListener(action, "card_expiration_date"));
		if (action != null && ((CardPaymentAction) action).getParam("card_expiration_date") == null) {
			expiryField.setVisibility(View.GONE);
		}
		layout.addView(expiryField);

		EditText ccvField = factory.createEditText();
		RelativeLayout.LayoutParams ccvLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ccvLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		ccvLayoutParams.addRule(RelativeLayout.BELOW, 0x03eb);
		ccvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		ccvLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		ccvField.setHint(Localizer.getString(context, "cc_card_cvv"));
		ccvField.setId(0x03ec);
		if (action != null && ((CardPaymentAction) action).getParam("card_cvv") == null) {
			ccvField.setVisibility(View.GONE);
		}
		ccvField.setLayoutParams(ccvLayoutParams);
		ccvField.setSingleLine(true);
		ccvField.setInputType(InputType.TYPE_CLASS_NUMBER);
		ccvField.addTextChangedListener(new ValidatingWatcher(ccvField, 4));
		ccvField.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					validateCvv((EditText) v, false);
				}
			}
		});
		layout.addView(ccvField);

		// Row holding the state button and zip field at half width each; its id is what the city
		// field is placed below.
		LinearLayout line = new LinearLayout(context);
		RelativeLayout.LayoutParams lineLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lineLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		lineLayoutParams.addRule(RelativeLayout.BELOW, 0x03ec);
		lineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lineLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		line.setLayoutParams(lineLayoutParams);
		line.setId(0x10e3);

		Button stateView = factory.createDropdownButton();
		// null means no state has been chosen yet, so the button shows the prompt. An empty string
		// means N/A was chosen, and the button shows N/A.
		String stateValue = getParamValue("__state__");
		stateView.setOnClickListener(listener);
		stateView.setId(0x03ed);
		stateView.setText(stateValue == null ? Localizer.getString(context, "cc_card_state") : stateValue.length() > 0 ? stateValue
				: "N/A");

		LinearLayout.LayoutParams stateLayoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
		stateView.setLayoutParams(stateLayoutParams);
		line.addView(stateView);
		// stateView is set to null when the form has no state. The visibility checks below then
		// treat the state as not needed, so zip, city and address are not held back waiting for a
		// choice.
		if (action != null && ((CardPaymentAction) action).getParam("card_holder_state") == null) {
			stateView.setVisibility(View.GONE);
			stateView = null;
		}

		EditText zipField = factory.createEditText();
		zipField.setHint(Localizer.getString(context, "cc_card_zip"));
		zipField.setId(0x03ef);

		LinearLayout.LayoutParams zipLayoutParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
		zipField.setLayoutParams(zipLayoutParams);
		zipField.setSingleLine(true);
		zipField.setOnFocusChangeListener(new FieldFocusListener(action, new String[] { "card_holder_zip",
				"card_holder_zip_numeric" }));

		// Zip is GONE when neither zip parameter exists, INVISIBLE while a shown state button has
		// no choice, and a number-only input when card_holder_zip_numeric exists.
		if (action != null && ((CardPaymentAction) action).getParam("card_holder_zip") == null
				&& ((CardPaymentAction) action).getParam("card_holder_zip_numeric") == null) {
			zipField.setVisibility(View.GONE);
		} else if (stateView != null && TextUtils.isEmpty(stateValue)) {
			zipField.setVisibility(View.INVISIBLE);
		}

		if (action != null && ((CardPaymentAction) action).getParam("card_holder_zip_numeric") != null) {
			zipField.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		line.addView(zipField);
		layout.addView(line);

		AutoCompleteTextView cityView = factory.createAutoCompleteText();

		RelativeLayout.LayoutParams cityLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		cityLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		cityLayoutParams.addRule(RelativeLayout.BELOW, 0x10e3);
		cityLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		cityLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		cityView.setHint(Localizer.getString(context, "cc_card_city"));
		cityView.setId(0x03ee);
		cityView.setLayoutParams(cityLayoutParams);
		cityView.setSingleLine(true);
		cityView.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// The keyboard action after the city moves on to the address when the form has one and
		// finishes input otherwise.
		if (action != null && ((CardPaymentAction) action).getParam("card_holder_address") != null) {
			cityView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			cityView.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// A state chosen earlier brings the city suggestions back when the form is rebuilt.
		if (stateValue != null && stateValue.length() > 0) {
			CityLookup lookup = CityLookup.lookup(stateValue);
			if (lookup != null && lookup.cities != null) {
				cityView.setAdapter(new ArrayAdapter(context, android.R.layout.simple_dropdown_item_1line, lookup.cities));
			}
		}
		// && binds tighter than ||: the city is hidden while a shown state button has no value, or
		// when the action does not declare card_holder_city.
		if (stateView != null && TextUtils.isEmpty(stateValue) || action != null
				&& ((CardPaymentAction) action).getParam("card_holder_city") == null) {
			cityView.setVisibility(View.GONE);
		}
		layout.addView(cityView);

		EditText addressField = factory.createEditText();
		RelativeLayout.LayoutParams addressLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		addressLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
		addressLayoutParams.addRule(RelativeLayout.BELOW, 0x03ee);
		addressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addressLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addressField.setHint(Localizer.getString(context, "cc_card_address"));
		addressField.setId(0x03f0);
		addressField.setLayoutParams(addressLayoutParams);
		addressField.setSingleLine(true);
		addressField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		if (stateView != null && TextUtils.isEmpty(stateValue) || action != null
				&& ((CardPaymentAction) action).getParam("card_holder_address") == null) {
			addressField.setVisibility(View.GONE);
		}
		layout.addView(addressField);

		Button button = factory.createPrimaryButton();
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), 0, 0);
		buttonLayoutParams.addRule(RelativeLayout.BELOW, 0x03f0);
		buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		button.setLayoutParams(buttonLayoutParams);
		button.setOnClickListener(listener);
		button.setId(0x0004);
		button.setText(Localizer.getString(context, "accept_and_buy"));
		layout.addView(button);

		if (factory.showCancel()) {
			Button cancel = factory.createSecondaryButton();
			RelativeLayout.LayoutParams cancelLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			cancelLayoutParams.setMargins(0, Localizer.dpToPx(context, 20), Localizer.dpToPx(context, 10), 0);
			cancelLayoutParams.addRule(RelativeLayout.LEFT_OF, 0x0004);
			cancelLayoutParams.addRule(RelativeLayout.BELOW, 0x03f0);
			cancel.setLayoutParams(cancelLayoutParams);
			cancel.setOnClickListener(listener);
			cancel.setId(0x0005);
			cancel.setText(Localizer.getString(context, "cancel"));
			layout.addView(cancel);
		}

		ImageView bank = null;

		// The bank image is optional. When the drawable exists, it goes below the buttons and the
		// footer is anchored to it instead of to Confirm.
		Drawable bankIcon = Localizer.getDrawable(context, "bank");
		int bottomView = 0x0004;
		if (bankIcon != null) {
			bottomView = 0x03f1;

			bank = new ImageView(context);
			RelativeLayout.LayoutParams logoLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			logoLayoutParams.addRule(RelativeLayout.BELOW, 0x0004);
			logoLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			bank.setId(bottomView);
			logoLayoutParams.setMargins(0, Localizer.dpToPx(context, 10), 0, 0);
			bank.setLayoutParams(logoLayoutParams);
			bank.setImageDrawable(bankIcon);
			layout.addView(bank);
		}

		addFooter(context, factory, layout, bottomView, true);

		factory.setDialogContent(dialog, false, layout);

		return dialog;
	}

	private void onCardDisplayed(Context context, Dialog dialog, DialogFactory factory) {
	}

	/**
	 * Adds a separator below topId, then help and terms links on the left and a powered-by logo
	 * with its label on the right, all below the separator. Every call in this class passes true
	 * for showLinks.
	 */
	private void addFooter(Context context, DialogFactory factory, RelativeLayout layout, int topId, boolean showLinks) {
		// The fixed id 101 must differ from every id already in the layout, since the footer views
		// are placed relative to it.
		final int separatorId = 101;

		ImageView separator = new ImageView(context);
		RelativeLayout.LayoutParams separatorLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 1);
		separatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		separatorLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		separatorLayoutParams.addRule(RelativeLayout.BELOW, topId);
		separatorLayoutParams.topMargin = Localizer.dpToPx(context, 20f);
		separator.setId(separatorId);
		separator.setImageDrawable(new ColorDrawable(0xff4d4d4d));
		separator.setLayoutParams(separatorLayoutParams);
		layout.addView(separator);

		if (showLinks) {
			Button help = factory.createTextButton();
			RelativeLayout.LayoutParams helpLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			helpLayoutParams.addRule(RelativeLayout.BELOW, separatorId);
			helpLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			helpLayoutParams.topMargin = Localizer.dpToPx(context, 10f);
			help.setId(0x000b);
			help.setText(Localizer.getString(context, "cc_help"));
			help.setOnClickListener(footerClickListener);
			help.setLayoutParams(helpLayoutParams);
			layout.addView(help);
			
			// The terms link exists only when footerUrl is set; it shows footerText when that is
			// present and otherwise the URL itself.
			if (this.footerUrl != null) {
				Button terms = factory.createTextButton();
				RelativeLayout.LayoutParams termsLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				termsLayoutParams.addRule(RelativeLayout.BELOW, separatorId);
				termsLayoutParams.addRule(RelativeLayout.RIGHT_OF, 0x000b);
				termsLayoutParams.topMargin = Localizer.dpToPx(context, 10f);
				terms.setId(0x03f6);
				terms.setText(this.footerText != null ? this.footerText : this.footerUrl);
				terms.setOnClickListener(footerClickListener);
				terms.setLayoutParams(termsLayoutParams);
				layout.addView(terms);
			}
		}

		// The logo is 60 by 16 dp and scaled to its right end; the label is kept to its left and
		// top-aligned with it.
		ImageView poweredLogo = new ImageView(context);
		RelativeLayout.LayoutParams poweredLayoutParams = new RelativeLayout.LayoutParams(Localizer.dpToPx(context,
				60), Localizer.dpToPx(context, 16));
		poweredLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		poweredLayoutParams.addRule(RelativeLayout.BELOW, separatorId);
		poweredLayoutParams.topMargin = Localizer.dpToPx(context, 12f);
		poweredLayoutParams.rightMargin = Localizer.dpToPx(context, 6f);
		poweredLogo.setLayoutParams(poweredLayoutParams);
		poweredLogo.setScaleType(ScaleType.FIT_END);
		poweredLogo.setImageDrawable(Localizer.getDrawable(context, "powered"));
		poweredLogo.setId(0x03f5);
		layout.addView(poweredLogo);

		TextView poweredLabel = factory.createMessageTextView();
		RelativeLayout.LayoutParams poweredLabelLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		poweredLabelLayoutParams.setMargins(0, 0, Localizer.dpToPx(context, 5), 0);
		poweredLabelLayoutParams.addRule(RelativeLayout.LEFT_OF, 0x03f5);
		poweredLabelLayoutParams.addRule(RelativeLayout.ALIGN_TOP, 0x03f5);
		poweredLabel.setLayoutParams(poweredLabelLayoutParams);
		poweredLabel.setText(Localizer.getString(context, "cc_powered_by"));
		layout.addView(poweredLabel);
	}

	/**
	 * Maps the pending screen to a success event name and logs it with the server's message under
	 * "reason" when there is one. With no pending value, or a value not in the list, nothing is
	 * logged.
	 */
	@Override
	public void reportSuccess(String message) {
		String success = null;
		if (pending != null) {
			if (pending.equals(SCREEN_PAYMENT_CONFIRM)) {
				success = "Payment confirmation accepted";
			} else if (pending.equals(SCREEN_LOGIN)) {
				success = "Login successful";
			} else if (pending.equals(SCREEN_FORGOT)) {
				success = "Forgot successful";
			} else if (pending.equals(SCREEN_CREATE_ACCOUNT)) {
				success = "New account created";
			} else if (pending.equals(SCREEN_ADD_CARD)) {
				success = "Add card completed";
			} else if (pending.equals(SCREEN_VERIFY_CCV)) {
				success = "Payment cvv successful";
			}
			// Cleared even when the value matched nothing, so one result is never matched to a
			// later submission.
			pending = null;
		}
		if (success != null) {
			Map<String, String> params = new HashMap<String, String>();
			if (message != null) {
				params.put("reason", message);
			}
			Analytics.logEvent(success, params);
		}
	}

	/**
	 * Same mapping as reportSuccess but with failure names. For example, a rejected card
	 * submission logs "Add card declined", the same name the card form logs for its own validation
	 * failures.
	 */
	@Override
	public void reportFailure(String message) {
		String failure = null;
		if (pending != null) {
			if (pending.equals(SCREEN_PAYMENT_CONFIRM)) {
				failure = "Payment confirmation declined";
			} else if (pending.equals(SCREEN_LOGIN)) {
				failure = "Login failed";
			} else if (pending.equals(SCREEN_FORGOT)) {
				failure = "Forgot failed";
			} else if (pending.equals(SCREEN_CREATE_ACCOUNT)) {
				failure = "New account failed";
			} else if (pending.equals(SCREEN_ADD_CARD)) {
				failure = "Add card declined";
			} else if (pending.equals(SCREEN_VERIFY_CCV)) {
				failure = "Payment cvv failed";
			}
			pending = null;
		}
		if (failure != null) {
			Map<String, String> params = new HashMap<String, String>();
			if (message != null) {
				params.put("reason", message);
			}
			Analytics.logEvent(failure, params);
		}
	}
}

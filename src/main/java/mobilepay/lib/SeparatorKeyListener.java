package mobilepay.lib;

import android.text.InputType;
import android.text.method.NumberKeyListener;

/**
 * Accepts digits and one separator character, on the phone keypad that offers both.
 */
public class SeparatorKeyListener extends NumberKeyListener {

	private final char[] accepted;

	public SeparatorKeyListener(char separator) {
		// Only digits and the one separator are accepted. Any other typed character is dropped.
		this.accepted = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', separator };
	}

	@Override
	protected char[] getAcceptedChars() {
		return accepted;
	}

	/**
	 * The phone keypad offers both digits and common separators.
	 */
	public int getInputType() {
		return InputType.TYPE_CLASS_PHONE;
	}
}

package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * Keeps a field within its maximum length and, while the field has focus, moves focus to the next
 * field once the text is complete: at the maximum length, or earlier when isValid accepts it.
 */
public class ValidatingWatcher implements TextWatcher {

	private final EditText field;
	private final int maxLength;

	public ValidatingWatcher(EditText field, int maxLength) {
		this.field = field;
		this.maxLength = maxLength;
	}

	/**
	 * This class accepts nothing early, so focus moves only at maxLength. A subclass overrides
	 * this for values that are complete when shorter.
	 */
	public boolean isValid(String s) {
		return false;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		// Deleting changes the Editable, which calls afterTextChanged again with the cut text. The
		// focus move is left to that second call.
		if (s.length() > maxLength) {
			s.delete(maxLength, s.length());
			return;
		}
		String text = s.toString();
		// Only the focused field moves focus, so text set on another field does not make focus
		// jump.
		if (field.hasFocus() && (text.length() == maxLength || isValid(text))) {
			View next = field.focusSearch(View.FOCUS_DOWN);
			if (next != null) {
				next.requestFocus();
			}
		}
	}
}

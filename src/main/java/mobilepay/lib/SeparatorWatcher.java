package mobilepay.lib;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Splits the typed characters into groups joined by a separator, e.g. "4111 1111 1111 1111" or
 * "12/25". The first rule that matches the bare characters gives the group sizes; characters past
 * the last group are dropped. A separator is only placed before a character that follows it, so
 * deleting the last character of a group is not undone.
 */
public class SeparatorWatcher implements TextWatcher {

	public static class FormatRule {
		private final int[] groups;

		public FormatRule(int[] groups) {
			this.groups = groups;
		}

		public FormatRule(int groupSize, int groupCount) {
			this.groups = new int[groupCount];
			for (int i = 0; i < groupCount; i++) {
				this.groups[i] = groupSize;
			}
		}

		/**
		 * The base rule matches everything, so any rule placed after it in the array is never
		 * reached.
		 */
		public boolean matches(String s) {
			return true;
		}

		String format(String s, char separator) {
			StringBuilder sb = new StringBuilder();
			int pos = 0;
			// With groups {2, 2} and "/": "1225" gives "12/25", "12259" gives "12/25", and "1"
			// stays "1".
			for (int i = 0; i < groups.length && pos < s.length(); i++) {
				if (i > 0) {
					sb.append(separator);
				}
				int end = Math.min(s.length(), pos + groups[i]);
				sb.append(s, pos, end);
				pos = end;
			}
			return sb.toString();
		}
	}

	private final char separator;
	private final FormatRule[] rules;
	/**
	 * Set while this watcher replaces the text, so the change it makes does not format again.
	 */
	private boolean formatting = false;

	public SeparatorWatcher(char separator, FormatRule[] rules) {
		this.separator = separator;
		this.rules = rules;
	}

	public SeparatorWatcher(char separator, int groupSize, int groupCount) {
		this(separator, new FormatRule[] { new FormatRule(groupSize, groupCount) });
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (formatting) {
			return;
		}
		// All separators are stripped first, so formatting already formatted text gives the same
		// result.
		String bare = s.toString().replace(String.valueOf(separator), "");
		String formatted = bare;
		for (FormatRule rule : rules) {
			if (rule.matches(bare)) {
				formatted = rule.format(bare, separator);
				break;
			}
		}
		// Only a changed text is written back. Writing unchanged text would still fire the
		// watchers again.
		if (!formatted.equals(s.toString())) {
			formatting = true;
			s.replace(0, s.length(), formatted);
			formatting = false;
		}
	}
}

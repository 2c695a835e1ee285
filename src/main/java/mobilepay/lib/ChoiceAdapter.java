package mobilepay.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of an options list: each title with the drawable of the same index at its left. A null
 * icon name leaves the row without an icon.
 */
public class ChoiceAdapter extends ArrayAdapter<String> {

	private final String[] icons;

	public ChoiceAdapter(Context context, String[] titles, String[] icons) {
		super(context, android.R.layout.simple_list_item_1, titles);
		this.icons = icons;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		Drawable icon = null;
		// icons may be null or shorter than titles. A missing or null entry leaves the row without
		// an icon.
		if (icons != null && position < icons.length && icons[position] != null) {
			icon = Localizer.getDrawable(getContext(), icons[position]);
		}
		// The icon is set, or cleared to null, on every call, because convertView may be a reused
		// row that still carries another row's icon.
		view.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		view.setCompoundDrawablePadding(Localizer.dpToPx(getContext(), 8));
		return view;
	}
}

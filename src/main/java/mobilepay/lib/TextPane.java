/*
 * A dialog pane that shows fixed text, rendered as HTML, and takes no input. It has no parameter
 * name or value and is never remembered. It saves only its text under mp.key.TEXT, which is the
 * key the Bundle constructor reads back.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * A block of text, read as HTML so that it may carry links. It has no value and always validates.
 */
public class TextPane extends DialogPane {

	private String text;

    protected TextPane(String text) {
    	this.text = text;
    }

    protected TextPane(Bundle b) {
    	this.text = b.getString("mp.key.TEXT");
    }

    @Override
    public View createView(Context ctx, DialogFactory factory)
    {
        TextView view = factory.createMessageTextView();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and only as tall as the text.
        view.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
        view.setPadding(0, 0, 0, Localizer.dpToPx(ctx, 6F));
        // Null text leaves the view empty rather than passing null to Html.fromHtml.
        view.setText(text != null ? Html.fromHtml(text) : null);
        return view;
    }

    @Override
    public String getParamName()
    {
        return null;
    }

    @Override
    public String getValue(View root)
    {
        return null;
    }

    @Override
    public Bundle readAndBundle(View root)
    {
        // The view holds nothing to read, so this gives the same Bundle as toBundle.
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("mp.key.TEXT", text);
        return b;
    }

    @Override
    public boolean validate(View root)
    {
        return true;
    }

	@Override
	public boolean isRemember() {
		return false;
	}
}

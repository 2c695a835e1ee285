/*
 * A pane built around one string that serves as both the button's label and its navigation target.
 * The owning DcbActionDialogBuilder must be supplied through setBuilder before any click, because
 * the listener forwards the value to builder.navigate. toBundle and the Bundle constructor carry
 * only that value, under mp.key.VALUE.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * A link button. Pressing it asks the builder's host to navigate to the pane's value, a web
 * address or a dialog target.
 */
public class ActionPane extends DialogPane {

	private String value;
	/**
	 * Stays null until setBuilder is called, and a click before that does nothing.
	 */
	private DcbActionDialogBuilder builder;

    protected ActionPane(String value) {
    	this.value = value;
    }

    protected ActionPane(Bundle b) {
    	this.value = b.getString("mp.key.VALUE");
    }

    protected void setBuilder(DcbActionDialogBuilder builder) {
    	this.builder = builder;
    }

    @Override
    public View createView(Context ctx, DialogFactory factory)
    {
        Button button = factory.createBlankButton();
        // Full width, with the height of its content.
        button.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
        button.setText(value);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v)
            {
                if(builder != null)
                    builder.navigate(value);
            }
        });
        return button;
    }

    @Override
    public String getParamName()
    {
        // With no parameter name and a null value, the pane adds nothing to the submitted fields,
        // and validation always passes.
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
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("mp.key.VALUE", value);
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

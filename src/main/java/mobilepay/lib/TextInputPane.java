/*
 * A labelled text field whose value can be prefilled from a previously saved input and checked
 * against a regular expression. createView builds one of two layouts: in one-row mode the label
 * sits over the field as a hint, and otherwise the label, field and optional error text are
 * stacked vertically. Later calls find the widgets through the ids assigned in createView. The
 * error label and pattern are stored under a different key prefix from the other fields, and the
 * Bundle constructor and toBundle must keep using the same strings.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TextInputPane extends DialogPane {

	private String label;
	private String param;
	private String value;
	private String errorLabel;
	private String pattern;
	/**
	 * Passed unchanged to EditText.setInputType.
	 */
	private int inputType;
	private boolean remember;
	private int editId;
	private int errorViewId;
    private boolean oneRow;
	
    /**
     * oneRow stays false until setOneRow is called.
     */
    protected TextInputPane(String label, String param, String value, String pattern , String errorLabel, int inputType, boolean remember) {
    	this.label = label;
    	this.param = param;
    	this.value = value;
    	this.pattern = pattern;
    	this.errorLabel = errorLabel;
    	this.inputType = inputType;
    	this.remember = remember;
    }
    
    protected TextInputPane(Bundle b){
        this.label = b.getString("com.fortumo.android.key.LABEL");
        this.param = b.getString("com.fortumo.android.key.PARAM");
        this.value = b.getString("com.fortumo.android.key.VALUE");
        this.errorLabel = b.getString("con.fortumo.android.key.ERROR_LABEL");
        this.pattern = b.getString("con.fortumo.android.key.PATTERN");
        this.inputType = b.getInt("com.fortumo.android.key.TYPE", 0);
        // The default is the field's current value, which is still false at this point.
        this.remember = b.getBoolean("com.fortumo.android.key.REMEMBER", this.remember);
        this.oneRow = b.getBoolean("com.fortumo.android.key.ONE_ROW", false);
	}

    @Override
    public View createView(Context ctx, DialogFactory factory)
    {
        // A non-empty saved value replaces the configured value.
        String prefValue = DcbActionDialogBuilder.getPrefValue(ctx, param);
        if(!TextUtils.isEmpty(prefValue))
            value = prefValue;
        final TextView labelView = new TextView(ctx);
        Localizer.dpToPx(ctx, 12F);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        labelView.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
        labelView.setText(label);
        labelView.setTextSize(15F);
        labelView.setPadding(0, 0, 0, Localizer.dpToPx(ctx, 6F));
        EditText edit = factory.createEditText();
        edit.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -2));
        edit.setId(editId = DcbActionDialogBuilder.nextId());
        edit.setText(value);
        edit.setTextSize(15F);	
    	// -1 is 0xFFFFFFFF, opaque white text.
    	edit.setTextColor(-1);
        edit.setInputType(inputType);
        final TextView errorView = new TextView(ctx);
        errorView.setTextColor(-65536);
        errorView.setText(errorLabel);
        errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
        errorView.setVisibility(View.GONE);
        if (this.oneRow) {
            // The label is laid over the edit text and shown only while it is empty
            labelView.setPadding(Localizer.dpToPx(ctx, 12F), Localizer.dpToPx(ctx, 8F), Localizer.dpToPx(ctx, 12F), Localizer.dpToPx(ctx, 8F));
            // White at alpha 0x99, so the hint reads dimmer than the typed text.
            labelView.setTextColor(0x99FFFFFF);
            labelView.setGravity(Gravity.CENTER_HORIZONTAL);
            TextWatcher watcher = new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int len = s.length();
                    if (len == 0) {
                        labelView.setVisibility(View.VISIBLE);
                    } else {
                        labelView.setVisibility(View.INVISIBLE);
                    }
                }
            };
            edit.addTextChangedListener(watcher);
            // Run once by hand so that a prefilled value hides the label at once, since the
            // watcher only fires on later changes.
            watcher.afterTextChanged(edit.getText());
            final FrameLayout paneContainer = new FrameLayout(ctx);
            paneContainer.setPadding(0, Localizer.dpToPx(ctx, 8F), 0, Localizer.dpToPx(ctx, 8F));
            paneContainer.addView(edit);
            // Added after the edit text so that the label is drawn on top of it. The error view is
            // not added in this mode, so validate falls back to EditText.setError.
            paneContainer.addView(labelView);

            return paneContainer;
        } else {
            edit.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit hides an error shown by the previous validation.
                    errorView.setVisibility(View.GONE);
                }
            });
            LinearLayout paneContainer = new LinearLayout(ctx);
            paneContainer.setOrientation(LinearLayout.VERTICAL);
            paneContainer.addView(labelView);
            paneContainer.addView(edit);
            // Without an error label the error view is left out of the layout, and validate uses
            // setError on the field instead.
            if(errorLabel != null)
                paneContainer.addView(errorView);
            return paneContainer;
        }
    }
	
    @Override
    public String getParamName()
    {
        return param;
    }


    @Override
    public String getValue(View root)
    {
        // Returns the current text, possibly empty, which getParams then skips.
        return ((EditText)root.findViewById(editId)).getText().toString();
    }

    public void setOneRow(boolean b) {
        this.oneRow = b;
    }

    @Override
    public Bundle readAndBundle(View root)
    {
        EditText edit = (EditText)root.findViewById(editId);
        // If the field is not found, the last known value is kept and bundled.
        if(edit != null)
            value = edit.getText().toString();
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.key.LABEL", label);
        b.putString("com.fortumo.android.key.PARAM", param);
        b.putString("com.fortumo.android.key.VALUE", value);
        b.putString("con.fortumo.android.key.ERROR_LABEL", errorLabel);
        b.putString("con.fortumo.android.key.PATTERN", pattern);
        b.putInt("com.fortumo.android.key.TYPE", inputType);
        b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        b.putBoolean("com.fortumo.android.key.ONE_ROW", oneRow);
        return b;
    }

    @Override
    public boolean validate(View root)
    {
        Logger.debug((new StringBuilder()).append("Verifying input pane. Pattern = ").append(pattern).toString());
        EditText edit = (EditText)root.findViewById(editId);
        TextView errorView = (TextView)root.findViewById(errorViewId);
        if(edit != null && !TextUtils.isEmpty(pattern))
        {
            String text = edit.getText().toString();
            // String.matches must match the whole text: with the pattern "\d+", "123" passes and
            // "12a" fails.
            if(!text.matches(pattern))
            {
                if(errorView == null)
                    edit.setError(errorLabel);
                else
                    errorView.setVisibility(View.VISIBLE);
                return false;
            }
            // Clears a previous setError. An error view shown earlier is hidden by the text
            // watcher on the next edit, not here.
            edit.setError(null);
            return true;
        } else
        {
            // Reached both when the field is not found and when no pattern is set; either way the
            // pane counts as valid.
            Logger.debug("Can't find edit text.");
            return true;
        }
    }

	@Override
	public boolean isRemember() {
		return this.remember;
	}   
}

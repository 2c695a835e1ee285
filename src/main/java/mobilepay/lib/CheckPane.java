/*
 * A check box pane whose state starts from the constructor or a saved preference. getValue reads
 * it back as "true" or "false", and validate checks it against an expected state. createView must
 * run first, because it assigns the view ids that getValue, readAndBundle and validate look up
 * under the dialog root. toBundle and the Bundle constructor round-trip every field except those
 * ids.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A labeled check box reporting "true" or "false". With an expected state (1 checked, 0 unchecked)
 * and an error label, any other state fails validation; -1 expects nothing.
 */
public class CheckPane extends DialogPane {

	private String label;
	private String param;
	private boolean value;
	private int expected;
	private String errorLabel;
	private boolean remember;
	/**
	 * Both ids stay -1 until createView runs, and errorViewId stays -1 for a pane without an error
	 * label.
	 */
	private int checkId = -1;
	private int errorViewId = -1;

    protected CheckPane(String label, String param, boolean value, int expected, String errorLabel, boolean remember) {
    	this.label = label;
    	this.param = param;
    	this.value = value;
    	this.expected = expected;
    	this.errorLabel = errorLabel;
    	this.remember = remember;
    }

    protected CheckPane(Bundle b) {
        this.label = b.getString("mp.key.LABEL");
        this.param = b.getString("mp.key.PARAM");
        this.value = b.getBoolean("mp.key.VALUE");
        // A bundle without this key gets -1, meaning no expected state.
        this.expected = b.getInt("mp.key.EXPECTED", -1);
        this.errorLabel = b.getString("mp.key.ERROR_LABEL");
        this.remember = b.getBoolean("mp.key.REMEMBER");
    }

    @Override
    public View createView(Context ctx, DialogFactory factory)
    {
        // A stored preference for this param overrides the constructor value. "true" in any letter
        // case checks the box, and any other non-empty text unchecks it.
        String prefValue = DcbActionDialogBuilder.getPrefValue(ctx, param);
        if(!TextUtils.isEmpty(prefValue))
            value = Boolean.parseBoolean(prefValue);
        LinearLayout paneContainer = new LinearLayout(ctx);
        paneContainer.setOrientation(LinearLayout.VERTICAL);
        CheckBox check = factory.createCheckBox();
        check.setId(checkId = DcbActionDialogBuilder.nextId());
        check.setText(label);
        check.setChecked(value);
        paneContainer.addView(check);
        if(errorLabel != null)
        {
            final TextView errorView = new TextView(ctx);
            errorView.setTextColor(-65536);
            errorView.setText(errorLabel);
            errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
            errorView.setVisibility(View.GONE);
            paneContainer.addView(errorView);
            // Any change of the box hides the error again until the next validate.
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton button, boolean isChecked)
                {
                    errorView.setVisibility(View.GONE);
                }
            });
        }
        return paneContainer;
    }

    @Override
    public String getParamName()
    {
        return param;
    }

    @Override
    public String getValue(View root)
    {
        CheckBox check = (CheckBox)root.findViewById(checkId);
        // The box is missing when createView has not built it under this root.
        if(check == null)
        {
            Logger.error("CheckPane.getValue(View) : check box isn't found");
            return null;
        }
        return String.valueOf(check.isChecked());
    }

    @Override
    public Bundle readAndBundle(View root)
    {
        CheckBox check = (CheckBox)root.findViewById(checkId);
        // If the box is missing, the last known value is bundled unchanged.
        if(check != null)
            value = check.isChecked();
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("mp.key.LABEL", label);
        b.putString("mp.key.PARAM", param);
        b.putBoolean("mp.key.VALUE", value);
        b.putInt("mp.key.EXPECTED", expected);
        b.putString("mp.key.ERROR_LABEL", errorLabel);
        b.putBoolean("mp.key.REMEMBER", remember);
        return b;
    }

    @Override
    public boolean validate(View root)
    {
        CheckBox check = (CheckBox)root.findViewById(checkId);
        TextView error = (TextView)root.findViewById(errorViewId);
        // A pane without an error label has no error view to find, so it always passes, as does
        // one with expected -1.
        if(check == null || error == null || expected == -1)
            return true;
        // Example: with expected 1 and the box unchecked, 0 != 1, so the error shows and false is
        // returned.
        boolean valid = (check.isChecked() ? 1 : 0) == expected;
        error.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

	@Override
	public boolean isRemember() {
		return this.remember;
	}
}

/*
 * A single-choice radio list whose preselection can come from a previously saved value. createView
 * assigns new ids to the group, its buttons and the error text, and getValue, readAndBundle and
 * validate find the widgets through those ids, so createView must run first. When an expected
 * index and an error label are both set, validation fails unless that index is chosen. Its state
 * is written to a Bundle under per-index label and value keys.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

public class RadioGroupPane extends DialogPane {

	private String param;
	private DcbActionDialogBuilder.Option options[];
	private int selected;
	/**
	 * Index the user must choose; -1 disables the check.
	 */
	private int expected;
	/**
	 * -1 until createView, and View.findViewById returns null for -1.
	 */
	private int groupId;
	private String errorLabel;
	private int errorViewId;
	/**
	 * Parallel to options: buttonIds[i] is the view id of options[i]'s button.
	 */
	private int buttonIds[];
	private boolean remember;

    protected RadioGroupPane(String param, DcbActionDialogBuilder.Option options[], int selected, int expected, String errorLabel, boolean remember) {
    	this.groupId = -1;
    	this.errorViewId = -1;
    	this.param = param;
    	this.options = options;
    	this.selected = selected;
    	this.expected = expected;
    	this.errorLabel = errorLabel;
    	this.buttonIds = new int[options.length];
    	this.remember = remember;    	        
    }
    
    protected RadioGroupPane(Bundle b){
    	this.groupId = -1;
    	this.errorViewId = -1;
        this.param = b.getString("com.fortumo.android.key.PARAM");
        this.selected = b.getInt("com.fortumo.android.key.SELECTED");
        // A missing expected key gives -1, so no check is made; a missing selected key gives 0.
        this.expected = b.getInt("com.fortumo.android.key.EXPECTED", -1);
        this.errorLabel = b.getString("com.fortumo.android.key.ERROR_LABEL");
        this.remember = b.getBoolean("com.fortumo.android.key.REMEMBER");
        // A missing count gives 0, which means no options and no buttons.
        int c = b.getInt("com.fortumo.android.key.COUNT");
        this.options = new DcbActionDialogBuilder.Option[c];
        this.buttonIds = new int[c];
        for(int i = 0; i < c; i++)
            options[i] = new DcbActionDialogBuilder.Option(b.getString((new StringBuilder()).append("com.fortumo.android.key.LABEL").append(i).toString()), b.getString((new StringBuilder()).append("com.fortumo.android.key.VALUE").append(i).toString()));

	}

	@Override
	public View createView(Context ctx, DialogFactory factory)
    {
        // A saved value overrides selected when it equals some option's value. For example, saved
        // "b" with option values "a", "b" gives selected = 1; with no match, selected is left
        // unchanged.
        String prefValue = DcbActionDialogBuilder.getPrefValue(ctx, param);
        if(!TextUtils.isEmpty(prefValue))
        {
            for(int i = 0; i < options.length; i++)
            {
                if(!prefValue.equals(options[i].value))
                    continue;
                selected = i;
                break;
            }

        }
        RadioGroup rg = new RadioGroup(ctx);
        rg.setId(groupId = DcbActionDialogBuilder.nextId());
        for(int i = 0; i < options.length; i++)
        {
            RadioButton rb = factory.createRadioButton();
            rb.setText(options[i].label);
            rb.setId(buttonIds[i] = DcbActionDialogBuilder.nextId());
            rg.addView(rb);
            // A selected index outside the options leaves every button unchecked.
            if(selected == i)
                rb.setChecked(true);
        }

        if(errorLabel != null)
        {
            TextView errorView = new TextView(ctx);
            // -65536 is 0xFFFF0000, opaque red.
            errorView.setTextColor(-65536);
            errorView.setText(errorLabel);
            errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
            // Stays hidden until validate finds the wrong choice.
            errorView.setVisibility(View.GONE);
            rg.addView(errorView);
        }
        return rg;
    }
	
    @Override
    public String getParamName()
    {
        return param;
    }

    @Override
    public String getValue(View root)
    {
        RadioGroup rg = (RadioGroup)root.findViewById(groupId);
        if(rg == null)
        {
            Logger.error("RadioGroupPane.getValue(View) : radioGroupIsn't found");
            return null;
        }
        // When nothing is checked, indexOfChecked gives 0, so the first option's value is
        // reported.
        DcbActionDialogBuilder.Option option = this.options[indexOfChecked(rg)];
        if(option != null)
            return option.value;
        else
            return null;
    }

    @Override
    public Bundle readAndBundle(View root)
    {
        RadioGroup rg = (RadioGroup)root.findViewById(groupId);
        // If the group is not found, the previous selected value is kept and bundled.
        if(rg != null)
            selected = indexOfChecked(rg);
        return toBundle();
    }

    /**
     * Maps the checked view id back to an option index. It returns 0 both for the first option and
     * for no match, so the two cases cannot be told apart.
     */
    private int indexOfChecked(RadioGroup group)
    {
        int checkedId = group.getCheckedRadioButtonId();
        for(int i = 0; i < buttonIds.length; i++)
        {
            if(buttonIds[i] == checkedId)
                return i;
        }

        return 0;
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.key.PARAM", param);
        b.putInt("com.fortumo.android.key.SELECTED", selected);
        b.putInt("com.fortumo.android.key.EXPECTED", expected);
        b.putString("com.fortumo.android.key.ERROR_LABEL", errorLabel);
        b.putBoolean("com.fortumo.android.key.REMEMBER", remember);
        b.putInt("com.fortumo.android.key.COUNT", options.length);
        for(int i = 0; i < options.length; i++)
        {
            b.putString((new StringBuilder()).append("com.fortumo.android.key.LABEL").append(i).toString(), options[i].label);
            b.putString((new StringBuilder()).append("com.fortumo.android.key.VALUE").append(i).toString(), options[i].value);
        }

        return b;
    }

    @Override
    public boolean validate(View root)
    {
        RadioGroup rg = (RadioGroup)root.findViewById(groupId);
        // errorViewId stays -1 when no error label was given, so this lookup returns null and
        // validation passes.
        TextView error = (TextView)root.findViewById(errorViewId);
        if(error == null || rg == null)
            return true;
        if(expected != -1 && !TextUtils.isEmpty(errorLabel))
        {
            // For example, with expected 0 and option 1 chosen, the error is shown and false is
            // returned.
            if(indexOfChecked(rg) == expected)
            {
                error.setVisibility(View.GONE);
                return true;
            } else
            {
                error.setVisibility(View.VISIBLE);
                return false;
            }
        } else
        {
            return true;
        }
    }

	@Override
	public boolean isRemember() {
		return this.remember;
	}
}

/*
 * A spinner pane built from label/value options. createView picks the starting index from a saved
 * preference or the constructor, getValue maps the chosen position back to its option's value, and
 * validate compares the position with an expected index. Ids for the spinner and the error text
 * are assigned in createView, so it must run before the other view methods. The whole option list
 * travels through toBundle as indexed label and value keys.
 */
package mobilepay.lib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * A drop-down list of options reporting the chosen option's value. Like RadioGroupPane, it can
 * require an expected index when it has an error label.
 */
public class DropDownPane extends DialogPane {

	private String param;
	private DcbActionDialogBuilder.Option options[];
	private int selected;
	private int expected;
	private String errorLabel;
	private boolean remember;
	/**
	 * Both ids stay -1 until createView runs, and errorViewId stays -1 when there is no error
	 * label.
	 */
	private int spinnerId = -1;
	private int errorViewId = -1;

    protected DropDownPane(String param, DcbActionDialogBuilder.Option options[], int selected, int expected, String errorLabel, boolean remember) {
    	this.param = param;
    	this.options = options;
    	this.selected = selected;
    	this.expected = expected;
    	this.errorLabel = errorLabel;
    	this.remember = remember;
    }

    protected DropDownPane(Bundle b) {
        this.param = b.getString("mp.key.PARAM");
        // Missing keys give an index of 0 and, for expected, -1.
        this.selected = b.getInt("mp.key.SELECTED");
        this.expected = b.getInt("mp.key.EXPECTED", -1);
        this.errorLabel = b.getString("mp.key.ERROR_LABEL");
        this.remember = b.getBoolean("mp.key.REMEMBER");
        // Options are read back from LABEL0/VALUE0 up to COUNT-1, the same layout toBundle writes.
        int c = b.getInt("mp.key.COUNT");
        this.options = new DcbActionDialogBuilder.Option[c];
        for(int i = 0; i < c; i++)
            options[i] = new DcbActionDialogBuilder.Option(b.getString("mp.key.LABEL" + i), b.getString("mp.key.VALUE" + i));
    }

    @Override
    public View createView(Context ctx, DialogFactory factory)
    {
        String prefValue = DcbActionDialogBuilder.getPrefValue(ctx, param);
        if(!TextUtils.isEmpty(prefValue))
        {
            for(int i = 0; i < options.length; i++)
            {
                // The first option whose value equals the preference wins, and no match keeps the
                // current index.
                if(prefValue.equals(options[i].value))
                {
                    selected = i;
                    break;
                }
            }
        }
        String labels[] = new String[options.length];
        for(int i = 0; i < options.length; i++)
            labels[i] = options[i].label;
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        LinearLayout paneContainer = new LinearLayout(ctx);
        paneContainer.setOrientation(LinearLayout.VERTICAL);
        Spinner spinner = factory.createSpinner();
        spinner.setId(spinnerId = DcbActionDialogBuilder.nextId());
        spinner.setAdapter(adapter);
        // An out-of-range index, such as -1, leaves the spinner on its own default.
        if(selected >= 0 && selected < options.length)
            spinner.setSelection(selected);
        paneContainer.addView(spinner);
        if(errorLabel != null)
        {
            final TextView errorView = new TextView(ctx);
            errorView.setTextColor(-65536);
            errorView.setText(errorLabel);
            errorView.setId(errorViewId = DcbActionDialogBuilder.nextId());
            errorView.setVisibility(View.GONE);
            paneContainer.addView(errorView);
            // Choosing a new item hides the error until the next validate.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView parent, View view, int position, long id)
                {
                    errorView.setVisibility(View.GONE);
                }

                public void onNothingSelected(AdapterView parent)
                {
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
        Spinner spinner = (Spinner)root.findViewById(spinnerId);
        if(spinner == null)
        {
            Logger.error("DropDownPane.getValue(View) : spinner isn't found");
            return null;
        }
        int position = spinner.getSelectedItemPosition();
        // An empty spinner reports -1, which maps to null here rather than to an index error.
        if(position < 0 || position >= options.length)
            return null;
        return options[position].value;
    }

    @Override
    public Bundle readAndBundle(View root)
    {
        Spinner spinner = (Spinner)root.findViewById(spinnerId);
        if(spinner != null)
            selected = spinner.getSelectedItemPosition();
        return toBundle();
    }

    @Override
    public Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString("mp.key.PARAM", param);
        b.putInt("mp.key.SELECTED", selected);
        b.putInt("mp.key.EXPECTED", expected);
        b.putString("mp.key.ERROR_LABEL", errorLabel);
        b.putBoolean("mp.key.REMEMBER", remember);
        // Example: three options write COUNT 3 and LABEL0..LABEL2 with VALUE0..VALUE2.
        b.putInt("mp.key.COUNT", options.length);
        for(int i = 0; i < options.length; i++)
        {
            b.putString("mp.key.LABEL" + i, options[i].label);
            b.putString("mp.key.VALUE" + i, options[i].value);
        }
        return b;
    }

    @Override
    public boolean validate(View root)
    {
        Spinner spinner = (Spinner)root.findViewById(spinnerId);
        TextView error = (TextView)root.findViewById(errorViewId);
        // A missing error view, a missing spinner or expected -1 means the pane always passes.
        if(spinner == null || error == null || expected == -1)
            return true;
        // Example: with expected 0 and index 2 chosen, validation fails and shows the error.
        // Choosing index 0 passes and hides it.
        boolean valid = spinner.getSelectedItemPosition() == expected;
        error.setVisibility(valid ? View.GONE : View.VISIBLE);
        return valid;
    }

	@Override
	public boolean isRemember() {
		return this.remember;
	}
}

/*
 * Builds a payment confirmation dialog from an ordered list of panes and collects the user's input
 * when it is submitted. The builder can be restored from a Bundle and written back to one, with
 * each pane stored under its index together with a numeric type code. createDialog builds the pane
 * views inside a ScrollView and keeps the dialog, and bindDialog then wires its submit and cancel
 * buttons. A submit click validates every pane and only then calls the submit listener. getParams
 * and toBundle read live widget values only after a dialog exists, so createDialog or bindDialog
 * must run first for them to see user edits.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class DcbActionDialogBuilder extends BaseBuilder {

    /**
     * Null means the localized "ok" is used, both as the button label in createDialog and as the
     * label bindDialog searches for.
     */
    protected String submitText;	
    protected String cancelText;
    protected String headerText;
    /**
     * -1 means no resource was given, and buildContent falls back to the localized "cart"
     * drawable.
     */
    protected int iconId = -1;
    protected boolean showIcon;
    /**
     * One static counter is shared by every builder and pane through nextId(). It starts at 100
     * and is never reset, so ids handed out for an earlier dialog are not reused later in the
     * process.
     */
    private static int idSeed = 100;
    /**
     * Raw list of DialogPane objects. Its order is the display order, the bundle index and the
     * order in which params are collected.
     */
    protected final ArrayList panes = new ArrayList();
	/**
	 * Null until createDialog or bindDialog runs; getParams, isValid and toBundle check it before
	 * reading views.
	 */
	private Dialog dialog = null;
	/**
	 * Id of the LinearLayout that holds the pane views. A new value is assigned on every
	 * buildContent call, and lookups go through the current dialog using this id.
	 */
	private int contentId;

    /**
     * Restores a builder written by toBundle. For each index i it reads the type code and the pane
     * bundle. For example, PANE_COUNT 2 with PANE_TYPE0 = 2 and PANE_TYPE1 = 1 gives a TextPane
     * followed by a TextInputPane.
     */
    public DcbActionDialogBuilder(Bundle b)
    {
        submitText = b.getString("com.fortumo.android.key.SUBMIT_TEXT_KEY");
        cancelText = b.getString("com.fortumo.android.key.CANCLE_TEXT_KEY");
        headerText = b.getString("com.fortumo.android.key.HEADER_TEXT_KEY");
        iconId = b.getInt("com.fortumo.android.key.ICON_ID_KEY", -1);
        showIcon = b.getBoolean("com.fortumo.android.key.SHOW_ICON_KEY", false);
        // A missing count reads as 0, which yields a builder with no panes.
        int count = b.getInt("com.fortumo.android.key.PANE_COUNT");
        DialogPane pane;
        for(int i = 0; i < count; i++)
        {
            pane = null;
            int type = b.getInt((new StringBuilder()).append("com.fortumo.android.key.PANE_TYPE").append(i).toString(), 0);
            Bundle bPane = b.getBundle((new StringBuilder()).append("com.fortumo.android.bundle.PANE").append(i).toString());
            switch(type)
            {
            // A missing type key reads as 0, which lands here; the pane is logged and dropped, so
            // the restored list can be shorter than PANE_COUNT.
            default:
                Logger.error("DcbActionDialogBuilder(Bundle) : can't extract pane from bundle.");
                break;

            case 2: // '\002'
                pane = new TextPane(bPane);
                break;

            case 1: // '\001'
                pane = new TextInputPane(bPane);
                break;

            case 3: // '\003'
                pane = new CheckPane(bPane);
                break;

            case 4: // '\004'
                pane = new RadioGroupPane(bPane);
                break;

            case 5: // '\005'
                pane = new ActionPane(bPane);
                ((ActionPane)pane).setBuilder(this);
                break;
                
            case 6:// '\006'
                pane = new DropDownPane(bPane);
                break;
            }
            if(pane != null)
                panes.add(pane);
        }

		
	}

	/**
	 * Used by Builder. Fields keep their defaults, with iconId -1 and showIcon false.
	 */
	protected DcbActionDialogBuilder() {		
	}

    /**
     * Returns the value saved for param by getParams, or null. When nothing non-empty is saved and
     * the param is "msisdn" (case-insensitive), it falls back to the device phone number.
     */
    protected static String getPrefValue(Context context, String param)
    {
        SharedPreferences prefs = context.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
        String s = prefs.getString(param, null);
        if(TextUtils.isEmpty(s) && "msisdn".equalsIgnoreCase(param))
            s = DeviceUtils.getPhoneNumber(context);
        return s;
    }
    
    /**
     * Mirror of the Bundle constructor, and the type codes here must match its switch. When the
     * dialog's content view is found, each pane first reads its current widget state through
     * readAndBundle so that user edits survive; otherwise the pane's stored state is written.
     */
    @Override
    public Bundle toBundle()
    {
    	View view = null;
    	if (dialog != null)
    		view = dialog.findViewById(contentId);
        Bundle b = new Bundle();
        b.putString("com.fortumo.android.key.ATYPE", "DCB");
        b.putInt("com.fortumo.android.key.PANE_COUNT", panes.size());
        b.putString("com.fortumo.android.key.SUBMIT_TEXT_KEY", submitText);
        b.putString("com.fortumo.android.key.CANCLE_TEXT_KEY", cancelText);
        b.putString("com.fortumo.android.key.HEADER_TEXT_KEY", headerText);
        b.putBoolean("com.fortumo.android.key.SHOW_ICON_KEY", showIcon);
        b.putInt("com.fortumo.android.key.ICON_ID_KEY", iconId);
        for(int i = 0; i < panes.size(); i++)
        {
            DialogPane pane = (DialogPane)panes.get(i);
            int type = 0;
            if(pane instanceof TextPane)
                type = 2;
            else
            if(pane instanceof TextInputPane)
                type = 1;
            else
            if(pane instanceof CheckPane)
                type = 3;
            else
            if(pane instanceof RadioGroupPane)
                type = 4;
            else
            if(pane instanceof ActionPane)
                type = 5;
            else
            if(pane instanceof DropDownPane)
                type = 6;
            else
                Logger.error("DcbActionDialogBuilder.toBundle() : unknown pane class");
            b.putInt((new StringBuilder()).append("com.fortumo.android.key.PANE_TYPE").append(i).toString(), type);
            Bundle bPane;
            if (view != null)
                bPane = pane.readAndBundle(view);
            else
            	bPane = pane.toBundle();
            b.putBundle((new StringBuilder()).append("com.fortumo.android.bundle.PANE").append(i).toString(), bPane);
        }

        return b;
    }
    
    /**
     * Each call builds fresh content, so contentId and every pane's view ids change, and the new
     * dialog replaces the stored one.
     */
    @Override
    public Dialog createDialog(Context context, DialogFactory factory)
    {
        String okText = submitText;
        if(okText == null)
            okText = Localizer.getString(context, "ok");
        String cancelText = this.cancelText;
        if(cancelText == null)
            cancelText = Localizer.getString(context, "cancel");
        // Three-slot array: the submit label goes first, the cancel label last, and the middle
        // slot is left null.
        String actions[] = {
            okText, null, cancelText
        };
        View content = buildContent(context, factory);
        dialog = factory.createCustomDialog(headerText, actions, content, null);
        return dialog;
    }

    /**
     * A single choice for radio and drop-down panes: label is the text shown, value is what gets
     * reported as the param's value.
     */
    public static class Option
    {

        public final String label;
        public final String value;

        public Option(String label, String value)
        {
            this.label = label;
            this.value = value;
        }
    }

    /**
     * Fluent builder where each add call appends a pane, so call order sets display order. build()
     * returns the same instance it has been mutating, so calls made after build() still change
     * that builder.
     */
    public static class Builder
    {

        private DcbActionDialogBuilder dialog;

        public Builder addTextPane(String text)
        {
            dialog.panes.add(new TextPane(text));
            return this;
        }

        public Builder addInputPane(String label, String param, String value, String pattern, String errorLabel, int type, boolean remember, boolean oneRow)
        {
            // oneRow is not a constructor argument, so it is set separately before the pane is
            // added.
            TextInputPane pane = new TextInputPane(label, param, value, pattern, errorLabel, type, remember);
            pane.setOneRow(oneRow);
        	dialog.panes.add(pane);
        	return this;
        }

        public Builder addCheckPane(String label, String param, boolean value, int expected, String errorLabel, boolean remember)
        {
        	dialog.panes.add(new CheckPane(label, param, value, expected, errorLabel, remember));
        	return this;
        }

        public Builder addRadioPane(String param, Option options[], int selected, int expected, String errorLabel, boolean remember)
        {
        	dialog.panes.add(new RadioGroupPane(param, options, selected, expected, errorLabel, remember));
        	return this;
        }
        
        public Builder addSpinnerPane(String param, Option options[], int selected, int expected, String errorLabel, boolean remember)
        {
        	dialog.panes.add(new DropDownPane(param, options, selected, expected, errorLabel, remember));
        	return this;
        }

        public Builder addActionPane(String value)
        {
            ActionPane pane = new ActionPane(value);
            // Gives the action pane its back-reference to the builder under construction, as the
            // Bundle constructor does.
            pane.setBuilder(dialog);
            dialog.panes.add(pane);
            return this;
        }

        public Builder setSubmitText(String submit)
        {
            dialog.submitText = submit;
            return this;
        }

        public Builder setCancelText(String cancel)
        {
            dialog.cancelText = cancel;
            return this;
        }

        public Builder setShowIcon(boolean showIcon)
        {
            dialog.showIcon = showIcon;
            return this;
        }

        public DcbActionDialogBuilder build()
        {
            return dialog;
        }

        public Builder()
        {
            dialog = new DcbActionDialogBuilder();
        }

    }


    @Override
    public void setHeaderText(String headerText) {
		this.headerText = headerText;
	}

    @Override
    public void setIconId(int iconId)
    {
        this.iconId = iconId;
    }

    @Override
    public Map getParams()
    {
        Map values = new HashMap();
        if(dialog == null)
        {
            Logger.error("DcbActionDialogBuilder.getParams() : dialog isn't created");
            return values;
        }
        View view = dialog.findViewById(contentId);
        if(view == null)
        {
            Logger.error("DcbActionDialogBuilder.getParams() : dialog's content pane isn't found");
            return values;
        }
        if(dialog != null)
        {
            Context ctx = dialog.getContext();
            SharedPreferences prefs = ctx.getSharedPreferences("com.fortumo.android.PREFS_USER_INPUTS", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            for(Iterator iterator = panes.iterator(); iterator.hasNext();)
            {
                DialogPane pane = (DialogPane)iterator.next();
                String param = pane.getParamName();
                String value = pane.getValue(view);
                if(TextUtils.isEmpty(param) || TextUtils.isEmpty(value))
                    continue;
                if(pane.isRemember())
                    editor.putString(param, value);
                values.put(param, value);
            }

            // All remembered values are written in one batch after the loop.
            EditorCompat.applyEditor(editor);
        }
        return values;
    }

    /**
     * Returns the current seed, then increments it: the first call gives 100, the next 101.
     */
    protected static int nextId()
    {
        return idSeed++;
    }

    /**
     * Returns true when there is no dialog or content view to check.
     */
    private boolean isValid()
    {
        if(dialog == null)
            return true;
        
        View view = dialog.findViewById(contentId);
        if(view == null)
            return true;
        
        boolean valid = true;
        DialogPane pane;
        // validate is called before the && so that every pane is checked even after a failure, and
        // every pane's error is shown in a single pass.
        for(Iterator iterator = panes.iterator(); iterator.hasNext(); valid = pane.validate(view) && valid)
            pane = (DialogPane)iterator.next();

        return valid;
    }

    /**
     * Validates the panes and, if they pass, notifies the inherited submit listener with
     * BUTTON_POSITIVE. The dialog is not dismissed here.
     */
    private void submit()
    {
        if(isValid() && submitListener != null)
            submitListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Attaches submit and cancel behaviour to a dialog that may be a different instance than the
     * one this builder made. In that case fresh content is built and moved into it, and it becomes
     * this builder's dialog. View id 9 must exist in the factory's dialog, otherwise getParent()
     * throws.
     */
    @Override
    public void bindDialog(Context context, Dialog realBuiltDialog, DialogFactory factory)
    {
        if (realBuiltDialog != dialog)
        {
        	// createDialog overwrites dialog and contentId with the temporary dialog's values; the
        	// content under id 9 carries contentId with it, and dialog is pointed back at the real
        	// dialog below.
        	Dialog tempDialog = createDialog(context, factory); 
        	View view = tempDialog.findViewById(9);
            ViewGroup viewParent = (ViewGroup) view.getParent();
            // Detaches view from its parent, since a view that still has a parent cannot be set as
            // another dialog's content.
            viewParent.removeAllViews();
            realBuiltDialog.setContentView(view);
            dialog = realBuiltDialog;
        }
        // Id 4 is looked up as the submit button and id 5 as the cancel button below.
        Button button = (Button)realBuiltDialog.findViewById(4);
        if(button == null)
        {
            // When the OK button is not found by id, the dialog is shown first so that its buttons
            // exist. Then the button is searched for by its label, the submit text or else the
            // localized "ok".
            realBuiltDialog.show();
            if(button == null)
                button = findButton(realBuiltDialog, submitText != null ? submitText : Localizer.getString(context, "ok"));
        }
        // The submit click runs validation instead of closing the dialog, so invalid input keeps
        // the dialog open with its errors shown.
        button.setOnClickListener(new android.view.View.OnClickListener() {

            public void onClick(View v)
            {
                submit();
            }
        }
);
        button = (Button)realBuiltDialog.findViewById(5);
        if(button != null)
            button.setOnClickListener(new android.view.View.OnClickListener() {

                public void onClick(View v)
                {
                	// cancel() also fires the OnCancelListener set below, so the cancel button
                	// reaches the cancel listener.
                	realBuiltDialog.cancel();
                }
            });
        // Fires on every cancel of the dialog, not only the cancel button, and forwards it to the
        // inherited cancel listener when one is set.
        realBuiltDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog)
            {
                if(cancelListener != null)
                    cancelListener.onCancel(dialog);
            }
        });
    }

    /**
     * Lays out the pane views vertically with a 280dp minimum width under a new contentId, then
     * wraps them in a ScrollView. A pane whose view is null is logged and left out.
     */
    private View buildContent(Context ctx, DialogFactory factory)
    {
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setMinimumWidth(Localizer.dpToPx(ctx, 280F));
        content.setId(contentId = nextId());
        for(int i = 0; i < panes.size(); i++)
        {
            View view = ((DialogPane)panes.get(i)).createView(ctx, factory);
            if(view != null)
            {
                // The icon is attached only when pane 0 produced a view; if it returned null, no
                // later pane receives the icon.
                if(showIcon && i == 0)
                {
                    LinearLayout iconRow = new LinearLayout(ctx);
                    iconRow.setLayoutParams(new android.view.ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.leftMargin = Localizer.dpToPx(ctx, 24F);
                    params.rightMargin = Localizer.dpToPx(ctx, 24F);
                    view.setLayoutParams(params);
                    iconRow.setOrientation(LinearLayout.HORIZONTAL);
                    ImageView icon = new ImageView(ctx);
                    android.widget.LinearLayout.LayoutParams iconParams = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iconParams.leftMargin = Localizer.dpToPx(ctx, 12F);
                    iconParams.bottomMargin = Localizer.dpToPx(ctx, 12F);
                    icon.setLayoutParams(iconParams);
                    if(iconId == -1)
                        icon.setImageDrawable(Localizer.getDrawable(ctx, "cart"));
                    else
                        icon.setImageDrawable(ctx.getResources().getDrawable(iconId));
                    iconRow.addView(icon);
                    iconRow.addView(view);
                    content.addView(iconRow);
                } else
                {
                    content.addView(view);
                }
            } else
            {
                Logger.error("DcbActionDialogBuilder.create(Context) : created pane view is null.");
            }
        }
        ScrollView scrollView = new ScrollView(ctx);
        scrollView.addView(content);
        return scrollView;
    }

    /**
     * Depth-first search from the window's decor view using an explicit stack. Each child is
     * compared with the label, ignoring case, before it is pushed, and the first match is
     * returned; null is returned if no button matches.
     */
    private Button findButton(Dialog dialog, String label)
    {
        Stack stack = new Stack();
        stack.push(dialog.getWindow().getDecorView());
        while(!stack.isEmpty())
        {
            View view = (View)stack.pop();
            if(view instanceof ViewGroup)
            {
                ViewGroup viewGroup = (ViewGroup)view;
                for(int i = 0; i < viewGroup.getChildCount(); i++)
                {
                    View child = viewGroup.getChildAt(i);
                    if((child instanceof Button) && label.equalsIgnoreCase(((Button)child).getText().toString()))
                        return (Button)child;
                    stack.push(child);
                }

            }
        }

        return null;
    }

}

/*
 * Builds the library's dialogs and styled widgets in code, drawing backgrounds with gradient and
 * state-list drawables and placing children with RelativeLayout and LinearLayout rules instead of
 * XML layouts. Each dialog builder starts from createBaseDialog, which supplies the translucent
 * dark panel, and fills it with content made by the same button and text factories. The
 * constructor decides once whether the screen counts as large, and scaleForScreen then adds 2 to
 * every text size passed through it. setFeature stores options that createPaymentDialog and
 * createCustomDialog read while building, so it has to run before those calls. Buttons carry fixed
 * ids: slot 0 is id 4, slot 1 is id 6 and slot 2 is id 5, with one click handler per dialog.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The only state is the context, the large-screen flag and three feature values. All of them are
 * read while a widget or dialog is being built, so changing a feature later does not alter dialogs
 * that already exist.
 */
public class DefaultDialogFactory implements DialogFactory
{	
	/**
	 * Every builder constructs its views with this context; it is protected, so subclasses can
	 * reach it as well.
	 */
	protected Context context;
	/**
	 * Set once in the constructor and never changed afterwards; scaleForScreen uses it, and
	 * isLargeScreen reports it.
	 */
	private boolean largeScreen;
	/**
	 * HTML footer text for the payment dialog; when it is null or empty, that dialog hides its
	 * footer view.
	 */
	private String footerText = null;
	/**
	 * When true, createCustomDialog lays out its buttons as slot 2, slot 1, slot 0 instead of 0,
	 * 1, 2.
	 */
	private boolean reverseButtonOrder;
	/**
	 * Label for the extra text button in the payment dialog; that button is added only when this
	 * value is non-empty.
	 */
	private String altButtonText = null;
	
	/**
	 * Computes largeScreen once. It is true when the configuration's size bits equal
	 * SCREENLAYOUT_SIZE_XLARGE, or when Build.BRAND or a Java system property equals one specific
	 * brand name, ignoring case. A LARGE layout on its own gives false, and a null brand or
	 * property simply skips that test.
	 */
	public DefaultDialogFactory(Context context)
	{
		String nook = System.getProperty("ro.nook.manufacturer");
		String brand = Build.BRAND;
		this.context = context;
		// Masking with SCREENLAYOUT_SIZE_MASK keeps only the size bits, so the long-screen and
		// layout-direction bits of screenLayout cannot affect the comparison.
		this.largeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE || 
				(brand != null && brand.equalsIgnoreCase("nook")) ||
				(nook != null && nook.equalsIgnoreCase("nook"));
	}

	@Override public boolean isLargeScreen()
	{
		return largeScreen;
	}

	@Override public boolean showCancel()
	{
		return true;
	}
	
	/**
	 * Creates the plain Dialog that every other builder fills. Both gradient stops are the same
	 * colour, so the background is a flat dark grey at alpha 0xEE (about 93 percent opaque) with a
	 * 1 px light grey outline, inset 12 dp from every side of the window.
	 */
	@Override public Dialog createBaseDialog()
	{
		Dialog dialog = new Dialog(context);
		GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xEE424242, 0xEE424242 });
		d.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		d.setDither(false);
		d.setCornerRadius(0.0f);
		d.setStroke(1, 0xFFAAAAAA);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new InsetDrawable(d, dpToPx(12)));
		// The no-title feature must be requested before any content is set on the dialog, and
		// requesting it later throws. Doing it here keeps it ahead of the setContentView or
		// addContentView calls that callers make.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		// Clearing FLAG_DIM_BEHIND leaves whatever is behind the dialog undimmed.
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		return dialog;
	}
	
	/**
	 * Public entry to the private buildDropdownButton, which createPaymentDialog also calls
	 * directly.
	 */
	@Override public Button createDropdownButton()
	{
		return buildDropdownButton();
	}
	
	/**
	 * Builds a prompt in one RelativeLayout: title (id 1), optional message (id 9), a single-line
	 * field (id 12), then a row with confirm (id 4) at the right, optional cancel (id 5) to its
	 * left, and an optional link button (id 6) at the left. For number and password input, a lock
	 * image comes before the link button when that drawable exists. The field itself is not
	 * returned; its id is 12. Every button shares the handler, and the layout goes into
	 * setDialogContent without a title row.
	 */
	@Override public Dialog createInputDialog(String text, String message, String defaultText, String hint, int inputType,
			String confirmLabel, String optionalLabel, String cancelLabel, OnClickListener handler)
	{
		Dialog dialog = createBaseDialog();
		LinearLayout.LayoutParams params;
		RelativeLayout.LayoutParams params2;
		
		RelativeLayout layout = new RelativeLayout(context);
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(10));
		layout.setLayoutParams(params);

		TextView label1 = this.createTitleTextView(false);
		params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, dpToPx(4), 0, 0);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		label1.setLayoutParams(params2);
		// Ids 1, 9, 12 and 4 are chained through BELOW rules, so each view's position depends on
		// the one above it; changing an id here means changing the rule that refers to it.
		label1.setId(1);
		label1.setText(text);
		layout.addView(label1);

		TextView messageText = this.createMessageTextView();
		params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, dpToPx(4), 0, 0);
		params2.addRule(RelativeLayout.BELOW, label1.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		messageText.setLayoutParams(params2);
		messageText.setId(9);
		// A null message hides the view with GONE rather than leaving it out, because the input
		// field's BELOW rule still points at id 9.
		if( message != null ){
			messageText.setText(message);
		} else {
			messageText.setVisibility(View.GONE);
		}
		layout.addView(messageText);

		// Setup the input EditText
		EditText input = this.createEditText();
		params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins(0, dpToPx(10), 0, 0);
		params2.addRule(RelativeLayout.BELOW, messageText.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		input.setHint(hint);
		input.setId(12);
		input.setLayoutParams(params2);
		input.setSingleLine(true);
		// The same inputType value is checked further down to decide whether the lock image is
		// added.
		input.setInputType(inputType);
		// A null defaultText leaves the field empty, so the hint shows.
		if( defaultText != null ){
			input.setText(defaultText);
		}
		layout.addView(input);

		// The cancel button, the lock container and the link button all position themselves
		// against id 4, so this button has to be in the layout with exactly that id.
		Button walletButton = createPrimaryButton();
		params2 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.setMargins( 0, dpToPx(20), 0, 0);
		params2.addRule(RelativeLayout.BELOW, input.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		walletButton.setLayoutParams(params2);
		walletButton.setOnClickListener(handler);
		walletButton.setId(4);
		walletButton.setText(confirmLabel);
		layout.addView(walletButton);

		// Cancel is optional; with a null cancelLabel, no view with id 5 exists in this dialog.
		if( cancelLabel != null ){
			walletButton = createSecondaryButton();
			params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins(0, dpToPx(20), dpToPx(10), 0);
			params2.addRule(RelativeLayout.LEFT_OF, 4); // 4 is the ID of the button above
			params2.addRule(RelativeLayout.BELOW, input.getId());
			walletButton.setLayoutParams(params2);
			walletButton.setOnClickListener(handler);
			walletButton.setId(5);
			walletButton.setText(cancelLabel);
			layout.addView(walletButton);
		}

		// Stays -1 unless the lock container is added. The link button checks it to choose between
		// sitting right of the container and sitting at the parent's left edge.
		int lastID = -1;
		
		// Worked values: TYPE_CLASS_NUMBER is 2 and matches only by exact equality, so a number
		// type carrying a variation, such as 0x12, fails that half. The text password variation is
		// the 0x80 bit, so TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD = 0x81 gives 0x81 & 0x80
		// = 0x80 and passes, as does any type whose value has 0x80 set.
		if( inputType == InputType.TYPE_CLASS_NUMBER || (inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) == InputType.TYPE_TEXT_VARIATION_PASSWORD ){
			Drawable drawable = Localizer.getDrawable(context, "secure");
			// When Localizer yields no "secure" drawable, the dialog is built without the lock and
			// lastID stays -1.
			if( drawable != null ){
				RelativeLayout layoutCustom = new RelativeLayout(context);
				RelativeLayout.LayoutParams params3;
				RelativeLayout.LayoutParams params4;
					
				// 0x222 (546) and 0x223 (547) differ from every other id in this layout, so the
				// RelativeLayout rules cannot mix them up.
				lastID = 0x222;
				int imageID = 0x223;
				// The nominal 1 px height does not hold: ALIGN_TOP and ALIGN_BOTTOM on id 4 make
				// the container span the confirm button's full height. That lets CENTER_VERTICAL
				// on the image line it up with the button.
				params3 = new RelativeLayout.LayoutParams( LayoutParams.WRAP_CONTENT, 1);
				params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params3.addRule(RelativeLayout.ALIGN_TOP, 4); // 4 is the ID of the top button
				params3.addRule(RelativeLayout.ALIGN_BOTTOM, 4);
				params3.setMargins(dpToPx(5), 0, dpToPx(6), 0);
				layoutCustom.setLayoutParams(params3);
				layoutCustom.setId(lastID );

				ImageView imageView = new ImageView(context);
				// The image box is 15 dp by 20 dp, and FIT_CENTER scales the drawable to fit
				// inside it while keeping the aspect ratio.
				params4 = new RelativeLayout.LayoutParams(dpToPx(15), dpToPx(20));
				params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				params4.addRule(RelativeLayout.CENTER_VERTICAL);
				imageView.setId(imageID);
				imageView.setLayoutParams(params4);
				imageView.setImageDrawable(drawable);
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				
				layoutCustom.addView(imageView);
				layout.addView(layoutCustom);
			}
		}
		// ALIGN_BASELINE with id 4 lines this button's text up with the confirm button's text.
		// Horizontally it follows the lock container when lastID was set, and otherwise sits at
		// the parent's left edge.
		if( optionalLabel != null ){
			Button linkButton = createBlankButton();
			params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params2.setMargins( 0, dpToPx(12), 0, 0);
			params2.addRule(RelativeLayout.ALIGN_BASELINE, 4); // 4 is the id of the top button
			if( lastID != -1 ){
				params2.addRule(RelativeLayout.RIGHT_OF, lastID);
			} else {
				params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
			linkButton.setLayoutParams(params2);
			linkButton.setBackgroundColor(Color.TRANSPARENT);
			linkButton.setText(optionalLabel);
			linkButton.setTextColor(0xFF7BDE39);
			linkButton.setOnClickListener(handler);
			linkButton.setId(6);
			linkButton.setTextSize(scaleForScreen(14.0f));
			linkButton.setSingleLine(false);
			linkButton.setShadowLayer(1.0f, 0.0f, 1.0f, Color.TRANSPARENT);
			layout.addView(linkButton);
		}

		// hasTitle is false, so the only heading shown is label1 inside this layout;
		// setDialogContent wraps the layout in a scroll view and sets it as the dialog's content.
		setDialogContent(dialog, false, layout);
		return dialog;
	}

	/**
	 * Builds one horizontal row: an indeterminate 48 dp square spinner beside white text, with 12
	 * dp padding around the row and between the two, at least 250 dp wide. Unlike the other
	 * builders, it calls addContentView, which adds the row to the dialog's content area instead
	 * of replacing it, and it creates no buttons.
	 */
	@Override public Dialog createProgressDialog(String text)
	{
		Dialog dialog = createBaseDialog();
		int spacing = dpToPx(12);

		TextView textView = new TextView(context);
		textView.setId(1);
		textView.setText(text);
		textView.setTextSize(scaleForScreen(14.0f));
		textView.setTextColor(Color.WHITE);
		textView.setPadding(spacing, 0, 0, 0);
		
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		
		linearLayout.addView(progressBar, dpToPx(48), dpToPx(48));
		// The text takes the width left after the 48 dp spinner, and the row's CENTER_VERTICAL
		// gravity keeps short text level with the spinner's middle.
		linearLayout.addView(textView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		linearLayout.setGravity(Gravity.CENTER_VERTICAL); 
		linearLayout.setPadding(spacing, spacing, spacing, spacing);
		linearLayout.setMinimumWidth(dpToPx(250));

		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dialog.addContentView(linearLayout, layoutParams);
		return dialog;
	}

	/**
	 * Delegates to createCustomDialog with only the middle slot filled. The single button is
	 * therefore the outline button with id 6, labelled with Localizer's "ok" string, and no title
	 * row is added.
	 */
	@Override public Dialog createMessageDialog(String text, OnClickListener handler)
	{
		TextView textView = new TextView(context);
		textView.setId(1);
		textView.setText(text);
		textView.setTextSize(scaleForScreen(14.0f));
		textView.setTextColor(0xFFAAAAAA);

		// Position in this array decides the id: index 0 becomes id 4, index 1 id 6 and index 2 id
		// 5.
		String[] buttonText = { null, Localizer.getString(context, "ok", new String[0]), null };
		return createCustomDialog(null, buttonText, textView, handler);
	}	
	
	/**
	 * Builds a vertical column: an optional HTML title, the caller's body, then a button row.
	 * buttonText must have exactly 3 entries; any other length logs an error and returns null, and
	 * a null array throws NullPointerException at the length check. Each non-null entry adds a
	 * button: index 0 a primary button (id 4), indexes 1 and 2 outline buttons (ids 6 and 5). The
	 * body must not already have a parent, or addView rejects it.
	 */
	@Override public Dialog createCustomDialog(String title, String[] buttonText, View body, OnClickListener handler)
	{
		if( buttonText.length != 3 ){
			Logger.error("To IDialogInterface should be passes 3 button names");
			return null;
		}
		
		Dialog dialog = createBaseDialog();

		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		
		if( title != null ){
			TextView window_title = new TextView(context);
			// The title goes through Html.fromHtml, so tags in it are rendered rather than shown
			// as text.
			window_title.setText(Html.fromHtml(title));
			window_title.setTextColor(Color.WHITE);
			window_title.setTextSize(scaleForScreen(14.0f));
			window_title.setBackgroundColor(0xFF252525);
			window_title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			window_title.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(8));
			layout.addView(window_title);
		}

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		buttonLayout.setPadding(dpToPx(12), dpToPx(9), dpToPx(12), dpToPx(14));
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
		// With weightSum 1 and weight 0.3333 per button, each button gets a third of the row's
		// spare width on top of its wrap width. Three buttons use almost all of it, while a single
		// button gets only a third, and CENTER_HORIZONTAL centres what remains.
		buttonLayout.setWeightSum(1.0f);
		buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout.LayoutParams layoutParams;
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
		// layoutParams, with its 9 dp left margin, is one object shared by both outline buttons;
		// layoutParams2 has no margin and serves the primary button only.
		layoutParams.setMargins(dpToPx(9), 0, 0, 0);

		LinearLayout.LayoutParams layoutParams2;
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);

		// Every button is built and wired even when its entry is null; only the addView call is
		// skipped, so a null entry leaves no view in the row.
		Button button = createPrimaryButton();
		button.setLayoutParams(layoutParams2);
		button.setId(4);
		button.setOnClickListener(handler);
		if( buttonText[0] != null ){
			button.setText(buttonText[0]);
			buttonLayout.addView(button);
		}

		Button button2 = createOutlineButton();
		button2.setLayoutParams(layoutParams);
		button2.setId(6);
		button2.setOnClickListener(handler);
		if( buttonText[1] != null){
			button2.setText(buttonText[1]);
			buttonLayout.addView(button2);
		}

		Button button3 = createOutlineButton();
		button3.setLayoutParams(layoutParams);
		button3.setId(5);
		button3.setOnClickListener(handler);
		if( buttonText[2] != null ){
			button3.setText(buttonText[2]);
			buttonLayout.addView(button3);
		}
		
		// Rebuilds the row in the order slot 2, slot 1, slot 0. setMargins changes the shared
		// layoutParams object, so both outline buttons gain a 9 dp right margin as well as the
		// left one. The final setLayoutParams below replaces each earlier one on the row,
		// restoring the same row settings as before.
		if( this.reverseButtonOrder == true ){
			buttonLayout.removeAllViews();
			layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.3333f);
			layoutParams.setMargins(dpToPx(9), 0, dpToPx(9), 0);
			if( buttonText[2] != null ){
				buttonLayout.setLayoutParams(layoutParams2);
				buttonLayout.addView(button3);
			}
			if( buttonText[1] != null){
				buttonLayout.setLayoutParams(layoutParams2);
				buttonLayout.addView(button2);
			}
			if( buttonText[0] != null ){
				buttonLayout.setLayoutParams(layoutParams2);
				buttonLayout.addView(button);
			}
			
			buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
			buttonLayout.setPadding(dpToPx(12), dpToPx(9), dpToPx(12), dpToPx(14));
			buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
			buttonLayout.setWeightSum(1.0f);
			buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		}

		// Weight 1 with WRAP_CONTENT height gives the body whatever vertical space the button row,
		// at weight 0, does not need.
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		bodyParams.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
		body.setLayoutParams(bodyParams);
		layout.addView(body);
		layout.addView(buttonLayout);
		layout.setId(9);
		// The 1 px padding on each side matches the 1 px stroke of the window background drawn by
		// createBaseDialog.
		layout.setPadding(1, 1, 1, 1);
		
		dialog.setContentView(layout);
		return dialog;
	}	
	
	/**
	 * Names are compared ignoring case, and an unrecognised name is passed to Logger.info and
	 * otherwise ignored. Boolean.parseBoolean turns the reverse flag on only for "true" in any
	 * case; null or any other text turns it off. Stored values take effect only when
	 * createCustomDialog (and so createMessageDialog) or createPaymentDialog next builds.
	 */
	@Override public void setFeature( String name, String value )
	{
		Logger.info("set feature: " + name + " : " + value);
		if( "DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(name)){
			this.footerText = value;
		} else if( "DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(name) ){
			this.reverseButtonOrder = Boolean.parseBoolean(value); 
		} else if( "DialogFactory.FEATURE_ALT_BUTTON_TEXT".equalsIgnoreCase(name) ){
			this.altButtonText = value;
		}
	}
	
	/**
	 * Goes through Localizer, passing the int as a float. Most margins, paddings and sizes here
	 * use it, while the 1 px strokes, paddings and divider heights and the web view's minimum
	 * height of 200 are raw pixels.
	 */
	protected int dpToPx(int dp)
	{
        return Localizer.dpToPx(context, (float) dp);
	}
	/// This will scale the text by increasing it for large screens like the NOOK Tablet
    private float scaleForScreen(float input)
    {
    	// The increase is a fixed 2 units, not a ratio: 14 becomes 16 and 24 becomes 26 on a large
    	// screen, and setTextSize treats these values as scaled pixels.
    	if( largeScreen ){
    		return input + 2;
    	}
    	return input;
    }
	
    /**
     * A StateListDrawable uses the first entry whose states all match. Focused, with the lighter
     * gradient, therefore wins over pressed, which uses the same gradient flipped bottom to top.
     * The empty set, added last, is the fallback, and moving it earlier would hide the other two.
     * Every text colour is white, so the text does not change with state. The vertical padding is
     * 1 px less than the outline button's.
     */
    @Override public Button createPrimaryButton()
    {
		Button button = new Button(context);
        int spacing = dpToPx(3);
        GradientDrawable s = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF5DD60F, 0xFF4C9226 });
        s.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        s.setDither(true);
        s.setCornerRadius(spacing);
        s.setStroke(1, 0xFF519725);
        GradientDrawable sPressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xFF5DD60F, 0xFF4C9226 });
        sPressed.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        sPressed.setDither(true);
        sPressed.setCornerRadius(spacing);
        sPressed.setStroke(1, 0xFF519725);
        GradientDrawable sHover = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF7BDE39, 0xFF79B753 });
        sHover.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        sHover.setDither(true);
        sHover.setCornerRadius(spacing);
        sHover.setStroke(1, 0xFF519725);
       
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_focused }, sHover);
		sld.addState(new int[] {android.R.attr.state_pressed }, sPressed);
		sld.addState(new int[] { }, s);
        button.setBackgroundDrawable(sld);
        
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_focused }, // focused
            new int[] {android.R.attr.state_pressed}, // pressed
            new int[] { } // default
       };
        int[] colors = new int[] {
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFFFFFFFF
       };
		button.setTextColor(new ColorStateList(states, colors));
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextSize(scaleForScreen(14));
        button.setSingleLine(false);
        button.setShadowLayer(1.0f, 0.0f, 1.0f, 0xAA000000);
        
        int topAndBottom = dpToPx(11) - 1;
        int leftAndRight = dpToPx(10);
        button.setPadding(leftAndRight, topAndBottom, leftAndRight, topAndBottom);
        return button;
    }
	
	
    @Override public Button createSecondaryButton()
	{
        return createOutlineButton();
	}
    
    /**
     * Built the same way as createPrimaryButton, but with darker gradients, a 2 px border, no bold
     * typeface and no text shadow. createSecondaryButton returns it, and the custom and icon
     * dialogs use it for slots 1 and 2.
     */
    protected Button createOutlineButton()
    {
		Button button = new Button(context);
        int spacing = dpToPx(3);
        GradientDrawable s = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF373834, 0xFF121212 });
        s.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        s.setDither(true);
        s.setCornerRadius(spacing);
        s.setStroke(2, 0xFF31322D);
        GradientDrawable sPressed = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0xFF373834, 0xFF121212 });
        sPressed.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        sPressed.setDither(true);
        sPressed.setCornerRadius(spacing);
        sPressed.setStroke(2, 0xFF31322D);
        GradientDrawable sHover = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF5F615A, 0xFF343434 });
        sHover.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        sHover.setDither(true);
        sHover.setCornerRadius(spacing);
        sHover.setStroke(2, 0xFF31322D);
        
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_focused }, sHover);
		sld.addState(new int[] {android.R.attr.state_pressed }, sPressed);
		sld.addState(new int[] { }, s);
		button.setBackgroundDrawable(sld);
        
        int[][] states = new int[][] {
            new int[] { android.R.attr.state_focused }, // focused
            new int[] {android.R.attr.state_pressed}, // pressed
            new int[] { } // default
       };
        int[] colors = new int[] {
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFFFFFFFF
       };
        button.setTextColor(new ColorStateList(states, colors));
        button.setTextSize(scaleForScreen(14));
        button.setSingleLine(false);
        
        int topAndBottom = dpToPx(11);
        int leftAndRight = dpToPx(10);
        button.setPadding(leftAndRight, topAndBottom, leftAndRight, topAndBottom);
        return button;
    }
    
	/**
	 * Builds a purchase prompt: an optional info header above a RelativeLayout holding a hidden
	 * dropdown (id 7), the caller's icon (id 10), a bold "pay" heading (id 8), a "phone_bill" line
	 * (id 1), the buy button (id 4) in a frame (id 103), a 1 px divider (id 101), the HTML footer
	 * (id 102), an info text button (id 6), an optional alt button (id 11) and a bottom image.
	 * Rules refer to ids, so the add order near the end sets only drawing order.
	 */
	@Override public Dialog createPaymentDialog(String info, Drawable icon, OnClickListener handler)
	{
		RelativeLayout layout = new RelativeLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(10));
		layout.setLayoutParams(params);
		RelativeLayout.LayoutParams params2;

		Button hiddenAccountButton = this.buildDropdownButton();
		params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params2.bottomMargin = dpToPx(10);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hiddenAccountButton.setLayoutParams(params2);
		hiddenAccountButton.setId(7);
		// The dropdown starts GONE but still anchors the icon's BELOW rule. If it becomes visible,
		// the rest of the content moves down by its height plus the 10 dp bottom margin.
		hiddenAccountButton.setVisibility(View.GONE);
		hiddenAccountButton.setOnClickListener(handler);

		ImageView iconImage = new ImageView(context);
        params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, hiddenAccountButton.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		iconImage.setId(10);
        params2.setMargins( 0, dpToPx(2), dpToPx(12), 0);
        iconImage.setLayoutParams(params2);
        iconImage.setImageDrawable(icon);

		TextView textView = new TextView(context);
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_TOP, iconImage.getId());
		params2.addRule(RelativeLayout.RIGHT_OF, iconImage.getId());
		// The negative 4 dp top margin raises the heading above the icon's top edge by that
		// amount.
		params2.setMargins(0, dpToPx(-4), 0, 0);
		textView.setLayoutParams(params2);
		textView.setId(8);
		textView.setTextSize(scaleForScreen(18.0f));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(Color.WHITE);
		textView.setText(Localizer.getString(context, "pay", new String[0]));

		TextView infoText = new TextView(context);
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, textView.getId());
		params2.addRule(RelativeLayout.ALIGN_LEFT, textView.getId());
		infoText.setLayoutParams(params2);
		infoText.setId(1);
		infoText.setText(Localizer.getString(context, "phone_bill", new String[0])); //NON-NLS
		infoText.setTextSize(scaleForScreen(12.0f));
		infoText.setTextColor(0xFFAAAAAA);

		FrameLayout backgroundLayout = new FrameLayout(context);
		// Ids 103, 101 and 102 keep the frame, divider and footer apart from the small ids of the
		// other children; any new child needs an id not already used in this layout.
		int nextID = 103;
		
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, infoText.getId());
		params2.addRule(RelativeLayout.ALIGN_LEFT, infoText.getId());
		// Aligning both sides with the info line makes the frame exactly as wide as that line, and
		// the LEFT gravity below puts the buy button at its left.
		params2.addRule(RelativeLayout.ALIGN_RIGHT, infoText.getId());
		params2.setMargins(0, dpToPx(12), 0, dpToPx(12));
		backgroundLayout.setId(nextID);
		backgroundLayout.setLayoutParams(params2);
		
		// Setup the Buy button
		Button walletButton = createPrimaryButton();

        // These paddings replace the ones createPrimaryButton set: 16 dp at the sides and 10 dp
        // top and bottom, instead of 10 dp and 11 dp less 1 px.
        int topAndBottom = dpToPx(10);
        int leftAndRight = dpToPx(16);
		walletButton.setPadding(leftAndRight, topAndBottom, leftAndRight, topAndBottom);
		walletButton.setId(4);
		walletButton.setOnClickListener(handler);
		walletButton.setText(Localizer.getString(context, "accept_and_buy", new String[0]));

		LayoutParams params3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT);
		backgroundLayout.addView(walletButton, params3);
		
		ImageView divider = new ImageView(context);
		// The divider is 1 px high. ALIGN_PARENT_LEFT and ALIGN_PARENT_RIGHT stretch its
		// WRAP_CONTENT width to the full layout, and the ColorDrawable fills it.
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params2.addRule(RelativeLayout.BELOW, backgroundLayout.getId());
		int dividerID = 101;
		divider.setId(dividerID);
        divider.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        divider.setLayoutParams(params2);
		
		TextView signingAgreement = new TextView(context);
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, divider.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int signingAgreementID = 102;
		signingAgreement.setId(signingAgreementID);
		signingAgreement.setLayoutParams(params2);
		signingAgreement.setTextSize(scaleForScreen(14.0f));
		signingAgreement.setTextColor(0xFFAAAAAA);
		// TextUtils.isEmpty covers both null and "", so the footer appears only after setFeature
		// has stored non-empty text, which is then parsed as HTML.
		if( TextUtils.isEmpty(footerText) ){
			signingAgreement.setVisibility(View.GONE);
		} else {
			signingAgreement.setText(Html.fromHtml(footerText));
		}
		
		Button infoButton = createTextButton();
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.BELOW, signingAgreement.getId());
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params2.topMargin = dpToPx(10);
		infoButton.setId(6);
		infoButton.setText(Localizer.getString(context, "info", new String[0]));
		infoButton.setOnClickListener(handler);
		infoButton.setLayoutParams(params2);
		
		// Built and wired in every case, but added to the layout only when altButtonText is
		// non-empty; its RIGHT_OF rule keeps it 20 dp to the right of the info button.
		Button altButton = createTextButton();
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_TOP, infoButton.getId());
		params2.addRule(RelativeLayout.RIGHT_OF, infoButton.getId());
		params2.leftMargin = dpToPx(20);
		altButton.setId(11);
		altButton.setOnClickListener(handler);
		altButton.setLayoutParams(params2);
		
		ImageView bottomImage = new ImageView(context);
		params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// The image goes below the footer (id 102) against the right edge, opposite the info
		// button on the left.
		params2.addRule(RelativeLayout.BELOW, signingAgreementID);
		params2.topMargin = dpToPx(12);
		bottomImage.setLayoutParams(params2);
		bottomImage.setImageDrawable(Localizer.getDrawable(context, "powered"));

		layout.addView(hiddenAccountButton);
		layout.addView(iconImage);
		layout.addView(textView);
		layout.addView(infoText);
		layout.addView(backgroundLayout);
		layout.addView(divider);
		layout.addView(signingAgreement);
		layout.addView(infoButton);
		if( ! TextUtils.isEmpty(altButtonText) ){
			Logger.info("Alttext: " + altButtonText);
			altButton.setText(altButtonText);
			layout.addView(altButton);
		}
		layout.addView(bottomImage);
		
		// The column is capped at 560 dp, as in setDialogContent, but here the RelativeLayout is
		// added directly, without a scroll view.
		MaxWidthLinearLayout linearLayout = new MaxWidthLinearLayout(context);
		linearLayout.setMaxWidth(dpToPx(560));
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		if( info != null ){
			TextView window_info = new TextView(context);
			window_info.setText(info);
			window_info.setTextColor(Color.WHITE);
			window_info.setTextSize(scaleForScreen(14.0f));
			window_info.setBackgroundColor(0xFF252525);
			window_info.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			window_info.setPadding(dpToPx(12), dpToPx(14), dpToPx(12), dpToPx(12));
			linearLayout.addView(window_info);
		}
		linearLayout.addView(layout);
		linearLayout.setPadding(1, 1, 1, 1);
		
		// The base dialog is created only now. Its no-title request still comes before
		// setContentView here, so the required order holds.
		Dialog dialog = this.createBaseDialog();
		dialog.setContentView(linearLayout);
		return dialog;
	}
	
	/**
	 * Shared by createDropdownButton and createPaymentDialog. The three drawables named with a .9
	 * suffix come from Localizer, with focused checked before pressed and the plain one as
	 * fallback. The text is white and left-aligned, with 24 dp of padding on the right and 16 dp
	 * on the left.
	 */
	private Button buildDropdownButton()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_focused }, Localizer.getDrawable(context, "dropdown_focused.9")); //NON-NLS
		sld.addState(new int[] { android.R.attr.state_pressed }, Localizer.getDrawable(context, "dropdown_pressed.9")); //NON-NLS
		sld.addState(new int[] { }, Localizer.getDrawable(context, "dropdown.9")); //NON-NLS

		Button button = new Button(context);
		button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		button.setBackgroundDrawable(sld);
		button.setPadding(dpToPx(16), dpToPx(8), dpToPx(24), dpToPx(8));
		button.setTextColor(Color.WHITE);
		return button;
	}
	
	/**
	 * Transparent by default and filled with 0xFF424242 while focused or pressed. The text is
	 * green only when pressed and not focused, because the focused entry comes first in the
	 * ColorStateList; otherwise it is white. The size 15 skips scaleForScreen, so it does not grow
	 * on large screens.
	 */
	@Override public Button createTextButton()
	{
		Button button = new Button(context);
		
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(0xFF424242));
		sld.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF424242));
		sld.addState(new int[] { }, new ColorDrawable( 0x0 ));
		
		button.setBackgroundDrawable(sld);
		
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_focused }, // focused
                new int[] {android.R.attr.state_pressed}, // pressed
                new int[] { } // default
       };
       int[] colors = new int[] {
                0xFFFFFFFF,
                0xFF5DD60F,
                0xFFFFFFFF
       };
        
		button.setTextColor(new ColorStateList(states, colors));
        button.setTextSize(15);
        button.setSingleLine(false);
        
        int topAndBottom = dpToPx(2);
        int leftAndRight = dpToPx(4);
        button.setPadding(leftAndRight, topAndBottom, leftAndRight, topAndBottom);
        return button;
	}
	
	/**
	 * Same as createLabeledButton(null, null): a transparent, multi-line button with green text
	 * and no text set yet.
	 */
	@Override public Button createBlankButton()
	{
		return createLabeledButton(null, null);
	}
	
	/**
	 * With a label, the text is HTML: the label in grey and the value in green. For example, label
	 * "Total" with a null value gives "<span><font>Total</font> <font
	 * color='#7bde39'></font></span>", which shows only the grey label and a space. Label and
	 * value go into the markup unescaped. With only a value, the text is plain green; with
	 * neither, the button is blank. Gravity becomes LEFT only in the labelled case.
	 */
	@Override public Button createLabeledButton(String label, String value)
	{
		Button button = new Button(context);
		
        button.setBackgroundColor(Color.TRANSPARENT);
		button.setTextColor(0xFF7BDE39);
		button.setTextSize(scaleForScreen(14.0f));
        button.setSingleLine(false);
        button.setShadowLayer(1.0f, 0.0f, 1.0f, Color.TRANSPARENT);
        button.setPadding(0, dpToPx(5), 0, dpToPx(5));
        
        if( label != null ){
	        button.setGravity(Gravity.LEFT);
			button.setTextColor(0xFFAAAAAA);
	        String value2 = "";
	        if( value != null ){
	        	value2 = value;
	        }
	        button.setText(Html.fromHtml("<span><font>" + label + "</font> <font color='#7bde39'>" + value2 + "</font></span>")); //NON-NLS
        } else if( value != null ){
	        button.setText(value);
        }
		return button;
	}
	
	/**
	 * Uses the same three dropdown drawables as buildDropdownButton, with 12 dp of left padding
	 * instead of 16 dp; no adapter or items are set here.
	 */
	@Override public Spinner createSpinner()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { android.R.attr.state_focused }, Localizer.getDrawable(context, "dropdown_focused.9")); //NON-NLS
		sld.addState(new int[] { android.R.attr.state_pressed }, Localizer.getDrawable(context, "dropdown_pressed.9")); //NON-NLS
		sld.addState(new int[] { }, Localizer.getDrawable(context, "dropdown.9")); //NON-NLS

		Spinner button = new Spinner(context);
		button.setBackgroundDrawable(sld);
		button.setPadding(dpToPx(12), dpToPx(8), dpToPx(24), dpToPx(8));
		return button;
	}
	
	/**
	 * LinkMovementMethod lets URL and click spans in the text respond to taps, for example spans
	 * produced by Html.fromHtml.
	 */
	@Override public TextView createMessageTextView()
	{
		TextView textView = new TextView(context);
		textView.setTextColor(0xFFAAAAAA);
		textView.setTextSize(scaleForScreen(12.0f));
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		return textView;
	}
	
	/**
	 * Bold white text at 18, or 24 when largeText is true, each plus 2 on a large screen.
	 */
	@Override public TextView createTitleTextView(boolean largeText)
	{
		TextView textView = new TextView(context);
		textView.setTextSize(scaleForScreen(largeText? 24.0f : 18.0f));
		textView.setTypeface(Typeface.DEFAULT_BOLD);
		textView.setTextColor(Color.WHITE);
		return textView;
	}
	
	/**
	 * Same look as createEditText: a flat 0xFF121212 fill (both gradient stops are equal), a 1 px
	 * 0xFF474747 border and white text.
	 */
	@Override public AutoCompleteTextView createAutoCompleteText()
	{
		GradientDrawable sEdit = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF121212, 0xFF121212 });
		sEdit.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		sEdit.setStroke(1, 0xFF474747);
		
		AutoCompleteTextView editText = new AutoCompleteTextView(context);
		editText.setBackgroundDrawable(sEdit);
		editText.setTextSize(scaleForScreen(14.0f));
		editText.setTextColor(Color.WHITE);
		return editText;
	}
	
	/**
	 * Single-line mode and input type are not set here; createInputDialog sets both itself after
	 * calling this.
	 */
	@Override public EditText createEditText()
	{
		GradientDrawable sEdit = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF121212, 0xFF121212 });
		sEdit.setGradientType(GradientDrawable.LINEAR_GRADIENT);
		sEdit.setStroke(1, 0xFF474747);
		
		EditText editText = new EditText(context);
		editText.setBackgroundDrawable(sEdit);
		editText.setTextSize(scaleForScreen(14.0f));
		editText.setTextColor(Color.WHITE);
		return editText;
	}
	
	/**
	 * Shows HTML in a WebView above a button row; buttonText must hold exactly 3 entries, or the
	 * method logs an error and returns null. All three buttons are always created and added,
	 * starting GONE with the text "NULL", and only a non-null entry makes its button visible.
	 * Keeping the hidden buttons in the layout lets the divider's BELOW id 4 rule and the slot 2
	 * button's RIGHT_OF id 6 rule resolve.
	 */
	@Override public Dialog createWebViewDialog(String info, String[] buttonText, OnClickListener handler)
	{
		if( buttonText.length != 3 ){
			Logger.error("To IDialogInterface.createWebViewDialog should be passed 3 button names");
			return null;
		}
		
		WebView webView = new WebView(context);
		webView.getSettings().setDefaultFontSize(14);
		webView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		webView.setBackgroundColor(Color.TRANSPARENT);
		// The minimum height of 200 is in raw pixels, not dp.
		webView.setMinimumHeight(200);
		
		if( info != null ){
			int color = 0xFFAAAAAA;
			// replaceAll treats its first argument as a regular expression, but "#EF4136" has no
			// special characters, so it works as a literal, case-sensitive swap. A lowercase
			// "#ef4136" in info is left unchanged.
			String fixedInfo = info.replaceAll("#EF4136", "#91F44B"); //NON-NLS
            // The wrapper div sets the default text colour to rgb(170,170,170), since Color.red,
            // green and blue each return 0xAA from 0xFFAAAAAA. The data is loaded as UTF-8
            // text/html with an empty base URL, and a null info leaves the WebView empty.
            webView.loadDataWithBaseURL("", "<div style=\"color: rgb("+ Color.red(color) +","+Color.green(color)+","+Color.blue(color)+")\">"+fixedInfo+"</div>", "text/html", "UTF-8", "");
		}

		FrameLayout frame = new FrameLayout(context);
		frame.addView(webView);

		Dialog dialog = this.createBaseDialog();
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout buttonLayout = new RelativeLayout(context);
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
		buttonLayout.setPadding(dpToPx(12), dpToPx(9), dpToPx(12), dpToPx(14));
		
		RelativeLayout.LayoutParams rl21;
		Button button = createPrimaryButton();
		rl21 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The primary button is centred only when slot 0 is present and slot 2 is absent, whatever
		// slot 1 holds; in every other case it sits at the right.
		if( buttonText[0] != null && buttonText[2] == null ){
			rl21.addRule(RelativeLayout.CENTER_IN_PARENT);
		} else {
			rl21.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		rl21.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		button.setText("NULL"); //NON-NLS
		button.setId(4);
		button.setOnClickListener(handler);
		button.setVisibility(View.GONE);
		button.setLayoutParams(rl21);
		button.setMinimumWidth(dpToPx(60));
		// The 12 dp bottom margin is added only when the button is shown.
		if( buttonText[0] != null ){
			rl21.setMargins(0, 0, 0, dpToPx(12));
			button.setText(buttonText[0]);
			button.setVisibility(View.VISIBLE);
		}

		ImageView divider = new ImageView(context);
		rl21 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 1);
		rl21.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl21.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// BELOW refers to id 4, the primary button, which stays in the layout even when it is
		// GONE.
		rl21.addRule(RelativeLayout.BELOW, 4);
		int dividerID = 101;
		divider.setId(dividerID);
        divider.setImageDrawable(new ColorDrawable(0xFF4D4D4D));
        divider.setLayoutParams(rl21);

		Button button2 = createTextButton();
		rl21 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl21.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		rl21.addRule(RelativeLayout.BELOW, dividerID);
		rl21.topMargin = dpToPx(10);
		button2.setLayoutParams(rl21);
		button2.setText("NULL"); //NON-NLS
		button2.setId(6);
		button2.setVisibility(View.GONE);
		button2.setOnClickListener(handler);
		if( buttonText[1] != null ){
			button2.setText(buttonText[1]);
			button2.setVisibility(View.VISIBLE);
		}

		Button button3 = createTextButton();
		rl21 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// RIGHT_OF id 6 keeps the slot 2 button beside the slot 1 button; both sit 10 dp below the
		// divider.
		rl21.addRule(RelativeLayout.RIGHT_OF, 6);
		rl21.addRule(RelativeLayout.BELOW, dividerID);
		rl21.topMargin = dpToPx(10);
		button3.setLayoutParams(rl21);
		button3.setText("NULL"); //NON-NLS
		button3.setId(5);
		button3.setVisibility(View.GONE);
		button3.setOnClickListener(handler);
		if( buttonText[2] != null ){
			button3.setText(buttonText[2]);
			button3.setVisibility(View.VISIBLE);
		}

		ImageView bottomImage = new ImageView(context);
		rl21 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl21.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rl21.addRule(RelativeLayout.BELOW, dividerID);
		rl21.topMargin = dpToPx(10);
		bottomImage.setLayoutParams(rl21);
		bottomImage.setImageDrawable(Localizer.getDrawable(context, "powered"));

		buttonLayout.addView(button);
		buttonLayout.addView(divider);
		buttonLayout.addView(button2);
		buttonLayout.addView(button3);
		buttonLayout.addView(bottomImage);
		
		// The frame holding the WebView takes the spare height through weight 1 and has no bottom
		// margin, so the button row sits directly under it.
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		bodyParams.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), 0);
		frame.setLayoutParams(bodyParams);
		
		linearLayout.addView(frame);
		linearLayout.addView(buttonLayout);
		linearLayout.setId(9);
		dialog.setContentView(linearLayout);
		return dialog;
	}
	
	/**
	 * The drawables come from Localizer: checked first, then the combined pressed entry, then
	 * unchecked for every other state. The text is grey when checked and in the default state, and
	 * white only when active, pressed and selected hold together. LinkMovementMethod makes links
	 * in the label clickable.
	 */
	@Override public CheckBox createCheckBox()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.setState(new int[] { android.R.attr.state_checked});
		sld.addState(new int[] { android.R.attr.state_checked}, Localizer.getDrawable(context,"checkbox_checked")); //NON-NLS
		// This entry matches only when pressed, focused and selected all hold at once; a view in
		// just one of those states falls through to the unchecked drawable.
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected }, Localizer.getDrawable(context,"checkbox_pressed")); //NON-NLS
		sld.addState(new int[] { }, Localizer.getDrawable(context,"checkbox_unchecked")); //NON-NLS
		
		int [][] statesT = new int [][] {
			new int[] { android.R.attr.state_checked }, // checked
            new int[] { android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected }, // pressed
            new int[] { } // default
		};	
		int[] colors = new int[] {
			0xFFAAAAAA,
			0xFFFFFFFF,	
			0xFFAAAAAA
		};
		ColorStateList myColor = new ColorStateList(statesT, colors);
		
		CheckBox checkBox = new CheckBox(context);
		checkBox.setButtonDrawable(sld);
		checkBox.setTextColor(myColor);
		checkBox.setTextSize(scaleForScreen(14));
		
		// make room for the button drawable
		int paddingLeft = sld.getIntrinsicWidth() + dpToPx(4);
		int paddingTop = checkBox.getPaddingTop();
		int paddingRight = checkBox.getPaddingRight();
		int paddingBottom = checkBox.getPaddingBottom();
		// Only the left padding changes, to the drawable's intrinsic width plus 4 dp; top, right
		// and bottom keep the values the CheckBox already had.
		checkBox.setPadding(paddingLeft, paddingTop, paddingRight,paddingBottom);
		
		checkBox.setMovementMethod(LinkMovementMethod.getInstance());
		return checkBox;
	}
	

	/**
	 * Same scheme and colours as createCheckBox, with the radio drawables and no link movement
	 * method.
	 */
	@Override public RadioButton createRadioButton()
	{
		StateListDrawable sld = new StateListDrawable();
		sld.setState(new int[] { android.R.attr.state_checked});
		sld.addState(new int[] { android.R.attr.state_checked}, Localizer.getDrawable(context,"radio_checked")); //NON-NLS
		sld.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected }, Localizer.getDrawable(context,"radio_pressed")); //NON-NLS
		sld.addState(new int[] { }, Localizer.getDrawable(context,"radio_unchecked")); //NON-NLS
		
		int [][] stateT = new int [][] {
			new int[] { android.R.attr.state_checked }, // checked
            new int[] { android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected }, // pressed
            new int[] { } // default
		};
		int[] colors = new int[] {
			0xFFAAAAAA,
			0xFFFFFFFF,	
			0xFFAAAAAA
		};
		ColorStateList myColor = new ColorStateList(stateT, colors);
		
		
		RadioButton radioButton = new RadioButton(context);
		radioButton.setButtonDrawable(sld);
		radioButton.setTextColor(myColor);
		radioButton.setTextSize(scaleForScreen(14));
		
		// make room for the button drawable
		int paddingLeft = sld.getIntrinsicWidth() + dpToPx(4);
		int paddingTop = radioButton.getPaddingTop();
		int paddingRight = radioButton.getPaddingRight();
		int paddingBottom = radioButton.getPaddingBottom();
		radioButton.setPadding(paddingLeft, paddingTop, paddingRight,paddingBottom);
		return radioButton;
	}
	
	/**
	 * Like createCustomDialog, but the info header is HTML, the body has 9 dp margins, and the
	 * bottom strip is a FrameLayout that draws Localizer's "powered" image over the left of the
	 * button row. Buttons use the same slot ids 4, 6 and 5, reverseButtonOrder is not consulted,
	 * and a wrong array length logs an error and returns null.
	 */
	@Override public Dialog createIconButtonDialog(String info, String[] buttonText, View body, OnClickListener handler) {
		if( buttonText.length != 3 ){
			Logger.error("To IDialogInterface should be passes 3 button names");
			return null;
		}
		
		Dialog dialog = createBaseDialog();

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		
		if( info != null ){
			TextView window_info = new TextView(context);
			window_info.setText(Html.fromHtml(info));
			window_info.setTextColor(Color.WHITE);
			window_info.setTextSize(scaleForScreen(14.0f));
			window_info.setBackgroundColor(0xFF252525);
			window_info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			window_info.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(8));
			linearLayout.addView(window_info);
		}

		LinearLayout buttonLayout = new LinearLayout(context);
		buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		// The 93 dp left padding leaves a strip at the left, where the frame draws the image over
		// the row; CENTER gravity centres the buttons in the width that remains.
		buttonLayout.setPadding(dpToPx(93), dpToPx(0), dpToPx(24), dpToPx(9));
		buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.0f));
		buttonLayout.setWeightSum(1.0f);
		buttonLayout.setGravity(Gravity.CENTER);

		ImageView imageView = new ImageView(context);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f);
		Drawable icon = Localizer.getDrawable(context, "powered");
		imageView.setPadding(dpToPx(13), dpToPx(9), dpToPx(9), dpToPx(9));
		imageView.setImageDrawable(icon);
		imageView.setLayoutParams(imageParams);
		
		LinearLayout.LayoutParams layoutParams;
		// Over weightSum 1, the primary button has weight 0.25 and each outline button 0.20. With
		// all three shown, 65 percent of the spare width is shared out and gravity places the
		// rest.
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.20f);
		layoutParams.setMargins(dpToPx(9), 0, 0, 0);

		LinearLayout.LayoutParams layoutParams2;
		layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.25f);

		Button button = createPrimaryButton();
		button.setLayoutParams(layoutParams2);
		button.setId(4);
		button.setOnClickListener(handler);
		if( buttonText[0] != null ){
			button.setText(buttonText[0]);
			buttonLayout.addView(button);
		}

		// The variable is reused, but each Button keeps its own id and params once added, so the
		// button already in the row is unaffected.
		button = createOutlineButton();
		button.setLayoutParams(layoutParams);
		button.setId(6);
		button.setOnClickListener(handler);
		if( buttonText[1] != null){
			button.setText(buttonText[1]);
			buttonLayout.addView(button);
		}

		button = createOutlineButton();
		button.setLayoutParams(layoutParams);
		button.setId(5);
		button.setOnClickListener(handler);
		if( buttonText[2] != null ){
			button.setText(buttonText[2]);
			buttonLayout.addView(button);
		}

		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
		bodyParams.setMargins(dpToPx(9), dpToPx(9), dpToPx(9), dpToPx(9));

		body.setLayoutParams(bodyParams);

		FrameLayout frameLayout = new FrameLayout(context);
		frameLayout.addView(buttonLayout);
		// addView with these FrameLayout params places the image at the left, centred vertically
		// over the button row.
		frameLayout.addView(imageView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT|Gravity.CENTER_VERTICAL));

		linearLayout.addView(body);
		linearLayout.addView(frameLayout);
		linearLayout.setId(9);
		linearLayout.setPadding(1, 1, 1, 1);
		
		dialog.setContentView(linearLayout);
		return dialog;
	}

	/**
	 * Wraps body in a ScrollView inside a column capped at 560 dp and makes that the dialog's
	 * content, replacing anything set before. With hasTitle, an empty bold title row with id 2
	 * goes above it, created GONE so it takes no space until made visible. body must not already
	 * have a parent, because the ScrollView takes it as its single child.
	 */
	@Override public void setDialogContent(Dialog dialog, boolean hasTitle, View body)
	{
		MaxWidthLinearLayout linearLayout = new MaxWidthLinearLayout(context);
		linearLayout.setMaxWidth(dpToPx(560));
		linearLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		if( hasTitle ){
			TextView window_title = new TextView(context);
			LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
			window_title.setTextSize(scaleForScreen(18.0f));
			window_title.setTypeface(Typeface.DEFAULT_BOLD);
			window_title.setTextColor(Color.WHITE);
			window_title.setSingleLine(false);
			window_title.setBackgroundColor(0xFF252424);
			window_title.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(8));
			window_title.setLayoutParams(titleParams);
			window_title.setId(2);
			window_title.setGravity(Gravity.CENTER_VERTICAL);
			window_title.setVisibility(View.GONE);
			linearLayout.addView(window_title);
		}

		// Add the body to a scroll view
		ScrollView scrollView = new ScrollView(context);
		// MATCH_PARENT height with weight 1 lets the scroll view fill the column below the
		// optional title, and it scrolls when body is taller than that space.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);
		params.setMargins(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(10));
		scrollView.setLayoutParams(params);
		scrollView.addView(body);

		linearLayout.addView(scrollView);
		linearLayout.setPadding(1, 1, 1, 1);
		dialog.setContentView(linearLayout);
	}
}

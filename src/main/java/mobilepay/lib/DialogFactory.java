/*
 * Contract for the factory that payment screens take every control and dialog from. Panes call
 * methods such as createCheckBox, createSpinner or createBlankButton and then set the id, text and
 * listeners themselves. Builders receive the factory in createDialog, bindDialog and
 * onDialogDisplayed.
 */
package mobilepay.lib;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Builds the dialogs and controls of the payment screens; DefaultDialogFactory is the
 * implementation.
 */
public interface DialogFactory
{
	boolean isLargeScreen();

	Dialog createBaseDialog();

	Button createDropdownButton();

	Dialog createInputDialog(String text, String message, String defaultText, String hint, int inputType,
			String confirmLabel, String optionalLabel, String cancelLabel, OnClickListener handler);

	Dialog createProgressDialog(String text);

	Dialog createMessageDialog(String text, OnClickListener handler);

	Dialog createCustomDialog(String title, String[] buttonText, View body, OnClickListener handler);

	void setFeature(String name, String value);

	Button createPrimaryButton();

	Button createSecondaryButton();

	Dialog createPaymentDialog(String info, Drawable icon, OnClickListener handler);

	Button createTextButton();

	/**
	 * ActionPane sets this button's layout, label and click listener itself, so the factory need
	 * not.
	 */
	Button createBlankButton();

	Button createLabeledButton(String label, String value);

	/**
	 * DropDownPane replaces the adapter and assigns its own id after this returns.
	 */
	Spinner createSpinner();

	TextView createMessageTextView();

	TextView createTitleTextView(boolean largeText);

	AutoCompleteTextView createAutoCompleteText();

	EditText createEditText();

	Dialog createWebViewDialog(String info, String[] buttonText, OnClickListener handler);

	/**
	 * CheckPane gives the box its text, checked state and id afterwards.
	 */
	CheckBox createCheckBox();

	RadioButton createRadioButton();

	Dialog createIconButtonDialog(String info, String[] buttonText, View body, OnClickListener handler);

	void setDialogContent(Dialog dialog, boolean hasTitle, View body);

	boolean showCancel();
}

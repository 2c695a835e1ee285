/*
 * Robolectric tests for card-entry helpers. SeparatorWatcher groups digits by the first FormatRule
 * that matches and adds an expiry separator, ValidatingWatcher cuts input at a maximum length and
 * moves focus on once the text is valid, and CityLookup reads its bundled list of states and
 * cities.
 */
package mobilepay.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardInputTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private EditText cardField() {
        EditText field = new EditText(activity);
        // Rules are tried in order. Numbers starting with 34 or 37 are grouped 4-6-5, and any
        // other number falls through to the second rule.
        field.addTextChangedListener(new SeparatorWatcher(' ', new SeparatorWatcher.FormatRule[] {
                new SeparatorWatcher.FormatRule(new int[] { 4, 6, 5 }) {
                    @Override
                    public boolean matches(String s) {
                        return s.startsWith("34") || s.startsWith("37");
                    }
                }, new SeparatorWatcher.FormatRule(4, 4) }));
        return field;
    }

    @Test
    public void cardNumbersAreGroupedByTheirRule() {
        EditText field = cardField();
        field.setText("41111111111111112");
        // Seventeen digits come out as four groups of four, so the seventeenth digit is dropped.
        assertEquals("4111 1111 1111 1111", field.getText().toString());
        field.setText("378282246310005");
        // Fifteen digits starting with 37 take the first rule: 3782, 822463, 10005.
        assertEquals("3782 822463 10005", field.getText().toString());
        field.setText("4111 11");
        // Partial input that is already grouped is left as it is.
        assertEquals("4111 11", field.getText().toString());
    }

    @Test
    public void expiryGetsItsSeparatorOnlyBeforeTheYear() {
        EditText field = new EditText(activity);
        field.addTextChangedListener(new SeparatorWatcher('/', 2, 2));
        field.setText("12");
        assertEquals("12", field.getText().toString());
        field.append("3");
        // The slash appears only once a digit follows the first two, so "12" alone stays as it is.
        assertEquals("12/3", field.getText().toString());
    }

    @Test
    public void validatingWatcherCutsAtMaximumAndMovesOnWhenValid() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText cvv = new EditText(activity);
        EditText next = new EditText(activity);
        layout.addView(cvv);
        layout.addView(next);
        activity.setContentView(layout);
        // Idling the main looper lets the layout attach before any focus is requested.
        shadowOf(Looper.getMainLooper()).idle();
        // The maximum length is 4 and the text is valid only at exactly 3 characters.
        cvv.addTextChangedListener(new ValidatingWatcher(cvv, 4) {
            @Override
            public boolean isValid(String s) {
                return s.length() == 3;
            }
        });
        cvv.setText("12345");
        // Five characters are cut back to the maximum of 4.
        assertEquals("1234", cvv.getText().toString());

        cvv.setText("");
        assertTrue(cvv.requestFocus());
        cvv.setText("123");
        // Valid text moves focus to the next field in the layout.
        assertTrue(next.hasFocus());
    }

    @Test
    public void cityLookupReadsTheShippedList() {
        assertTrue(Arrays.asList(CityLookup.getStates()).contains("Texas"));
        assertTrue(Arrays.asList(CityLookup.lookup("California").cities).contains("San Francisco"));
        // A state that is not in the list gives null.
        assertNull(CityLookup.lookup("Atlantis"));
    }
}

/*
 * Tests the booking form's validation on a fresh instance of the launcher activity, created for
 * each test by Launcher.start. Submitting first checks the two radio groups, reporting by toast,
 * and then the text fields in order; only the first failing field gets its layout error and focus.
 * After the first submit, editing a field validates it again on each change. fillValid and type
 * are package-visible so that BookingTest can build the same passing form.
 */
package developer.um.autotechservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormTest {
    private WashingCleaningActivity activity;

    @Before
    public void launch() throws Exception {
        activity = (WashingCleaningActivity) Launcher.start();
    }

    /** Fills the form with input every validator accepts. */
    static void fillValid(WashingCleaningActivity activity) {
        ((RadioButton) activity.findViewById(R.id.wc_foam_wash)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.wc_car)).setChecked(true);
        // Padded with spaces on purpose: the model check has to accept text that is valid once
        // trimmed.
        type(activity, R.id.wc_model_name, " Civic ");
        type(activity, R.id.wc_name, "Ravi Kumar");
        type(activity, R.id.wc_phone, "9876543210");
        type(activity, R.id.wc_address_line1, "12 MG Road");
        type(activity, R.id.wc_address_line2, "");
        type(activity, R.id.wc_city, "Bengaluru");
        type(activity, R.id.wc_state, "Karnataka");
        type(activity, R.id.wc_pin, "560001");
        type(activity, R.id.wc_landmark, "Near the park");
        type(activity, R.id.wc_email, "ravi@example.com");
    }

    /**
     * setText fires the field's text watchers, which is what the live re-check in the last test
     * relies on.
     */
    static void type(WashingCleaningActivity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /**
     * Null means the layout shows no error.
     */
    private CharSequence error(int layout) {
        return ((TextInputLayout) activity.findViewById(layout)).getError();
    }

    private void submit() {
        // performClick returns true only when a click listener ran, so this also checks that the
        // button is wired to submit.
        assertTrue(activity.findViewById(R.id.wc_submit).performClick());
    }

    @Test
    public void launchIntentOpensTheForm() {
        for (int id : new int[]{R.id.wc_normal_wash, R.id.wc_foam_wash, R.id.wc_motorcycle, R.id.wc_car,
                R.id.wc_model_name_layout, R.id.wc_address_line2, R.id.wc_email_layout, R.id.wc_submit})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        // No request is pending at launch, so the progress bar must take no space.
        assertEquals(View.GONE, activity.findViewById(R.id.wc_progressBar).getVisibility());
    }

    @Test
    public void submitAsksForWashTypeThenVehicle() {
        submit();
        // With nothing selected, the wash type is the first thing reported.
        assertEquals("Select Wash Type", ShadowToast.getTextOfLatestToast());
        ((RadioButton) activity.findViewById(R.id.wc_normal_wash)).setChecked(true);
        submit();
        assertEquals("Select Vehicle", ShadowToast.getTextOfLatestToast());
        // While a radio group fails, no text field has been checked yet.
        assertNull(error(R.id.wc_model_name_layout));
    }

    @Test
    public void onlyTheFirstInvalidFieldGetsItsErrorAndFocus() {
        ((RadioButton) activity.findViewById(R.id.wc_normal_wash)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.wc_motorcycle)).setChecked(true);
        // Model name, name and email are all empty, but only model name, the first one checked, is
        // flagged.
        submit();
        assertEquals(activity.getString(R.string.err_msg_model), error(R.id.wc_model_name_layout));
        assertTrue(activity.findViewById(R.id.wc_model_name).isFocused());
        assertNull(error(R.id.wc_name_layout));
        assertNull(error(R.id.wc_email_layout));
    }

    @Test
    public void validatorsRejectInputThatOnlyLooksRight() {
        // Each row holds the field, a bad value, its layout and the expected message; the model
        // has only two letters once trimmed, the phone has ten digits but starts with 5 unlike the
        // accepted 9876543210, the state is blank, the pin has seven digits, and the email has
        // trailing text.
        Object[][] cases = {
                {R.id.wc_model_name, "  ab  ", R.id.wc_model_name_layout, R.string.err_msg_model},
                {R.id.wc_phone, "5876543210", R.id.wc_phone_layout, R.string.err_msg_phone},
                {R.id.wc_state, "   ", R.id.wc_state_layout, R.string.err_msg_state},
                {R.id.wc_pin, "5600011", R.id.wc_pin_layout, R.string.err_msg_pin},
                {R.id.wc_email, "ravi@example.com x", R.id.wc_email_layout, R.string.err_msg_email},
        };
        for (Object[] c : cases) {
            // Refilled on each pass because the previous row left a bad value behind.
            fillValid(activity);
            type(activity, (int) c[0], (String) c[1]);
            submit();
            // The bad input is the assertion message, so a failure names its row.
            assertEquals(c[1].toString(), activity.getString((int) c[3]), error((int) c[2]));
            assertTrue(c[1].toString(), activity.findViewById((int) c[0]).isFocused());
        }
    }

    @Test
    public void editingAfterTheFirstSubmitChecksTheFieldAgain() {
        type(activity, R.id.wc_name, "ab");
        // Before the first submit, typing triggers no check, so the too-short "ab" shows no error.
        assertNull(error(R.id.wc_name_layout));
        ((RadioButton) activity.findViewById(R.id.wc_normal_wash)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.wc_car)).setChecked(true);
        // This submit stops at the empty model name.
        submit();
        type(activity, R.id.wc_model_name, "Civic");
        assertNull(error(R.id.wc_model_name_layout));
        // Name is re-checked on its own edit even though submit never reached it: "Ra" is
        // rejected, while "Ravi" below passes.
        type(activity, R.id.wc_name, "Ra");
        assertEquals(activity.getString(R.string.err_msg_name), error(R.id.wc_name_layout));
        type(activity, R.id.wc_name, "Ravi");
        assertNull(error(R.id.wc_name_layout));
    }
}

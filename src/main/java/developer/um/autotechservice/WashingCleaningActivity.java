/*
 * Collects a washing service order from a form, validates it, and posts it in two steps to remote
 * scripts. submit requires a choice in both radio groups, attaches live validators once, runs the
 * field checks in order, copies the trimmed values into fields and calls upload. upload posts the
 * order, and on success sendEmail posts the same values again; only a successful email response
 * closes the screen. While a request runs, the progress bar shows, touches are blocked and back is
 * ignored; each error handler and the email response undo all three.
 */
package developer.um.autotechservice;

import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WashingCleaningActivity extends AppCompatActivity {
    private EditText inputModelName, inputName, inputPhone, inputAddressLine1, inputAddressLine2,
            inputCity, inputState, inputPin, inputLandmark, inputEmail;
    private TextInputLayout inputLayoutModelName, inputLayoutName, inputLayoutPhone, inputLayoutAddressLine1,
            inputLayoutCity, inputLayoutState, inputLayoutPin, inputLayoutLandmark, inputLayoutEmail;
    private RadioGroup radioGroupWash, radioGroupVehicle;
    private RadioButton radioNormalWash, radioFoamWash, radioMotorcycle, radioCar, selectedWash, selectedVehicle;
    private ProgressBar progressBar;
    /**
     * True from the start of upload until a response or error handler clears it; onBackPressed
     * reads it to ignore back while a request is pending.
     */
    private Boolean activeProgressBar;
    /**
     * watching ensures the text watchers are added once, at the first submit that gets past the
     * radio check. orderRegistered turns true when the order request succeeds, so later uploads
     * skip straight to the email request.
     */
    private boolean watching, orderRegistered;
    private RequestQueue queue;
    /**
     * Trimmed form values, filled by submit just before upload. Both getParams overrides read them
     * when the request body is built.
     */
    String wash, vehicle, modelName, fullName, phone, addressLine1, addressLine2, city, state, pin, landmark, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_washing_cleaning);
        radioGroupWash = findViewById(R.id.wc_wash_type);
        radioGroupVehicle = findViewById(R.id.wc_vehicle_type);
        radioNormalWash = findViewById(R.id.wc_normal_wash);
        radioFoamWash = findViewById(R.id.wc_foam_wash);
        radioMotorcycle = findViewById(R.id.wc_motorcycle);
        radioCar = findViewById(R.id.wc_car);
        inputLayoutModelName = findViewById(R.id.wc_model_name_layout);
        inputLayoutName = findViewById(R.id.wc_name_layout);
        inputLayoutPhone = findViewById(R.id.wc_phone_layout);
        inputLayoutAddressLine1 = findViewById(R.id.wc_address_line1_layout);
        inputLayoutCity = findViewById(R.id.wc_city_layout);
        inputLayoutState = findViewById(R.id.wc_state_layout);
        inputLayoutPin = findViewById(R.id.wc_pin_layout);
        inputLayoutLandmark = findViewById(R.id.wc_landmark_layout);
        inputLayoutEmail = findViewById(R.id.wc_email_layout);
        inputModelName = findViewById(R.id.wc_model_name);
        inputName = findViewById(R.id.wc_name);
        inputPhone = findViewById(R.id.wc_phone);
        inputAddressLine1 = findViewById(R.id.wc_address_line1);
        inputAddressLine2 = findViewById(R.id.wc_address_line2);
        inputCity = findViewById(R.id.wc_city);
        inputState = findViewById(R.id.wc_state);
        inputPin = findViewById(R.id.wc_pin);
        inputLandmark = findViewById(R.id.wc_landmark);
        inputEmail = findViewById(R.id.wc_email);
        progressBar = findViewById(R.id.wc_progressBar);
        activeProgressBar = false;
        // One queue serves both requests; it is stopped when the activity is destroyed.
        queue = Volley.newRequestQueue(this);
    }

    /**
     * Entry point for the submit button, taking the clicked view as an onClick handler does.
     */
    public void submit(View view) {
        if (!isRadioButtonChecked()) return;
        // Live validation starts only after the first submit attempt, so fields show no errors
        // while the user is still filling them in for the first time.
        if (!watching) {
            inputModelName.addTextChangedListener(new MyTextWatcher(inputModelName));
            inputName.addTextChangedListener(new MyTextWatcher(inputName));
            inputPhone.addTextChangedListener(new MyTextWatcher(inputPhone));
            inputAddressLine1.addTextChangedListener(new MyTextWatcher(inputAddressLine1));
            inputCity.addTextChangedListener(new MyTextWatcher(inputCity));
            inputState.addTextChangedListener(new MyTextWatcher(inputState));
            inputPin.addTextChangedListener(new MyTextWatcher(inputPin));
            inputLandmark.addTextChangedListener(new MyTextWatcher(inputLandmark));
            inputEmail.addTextChangedListener(new MyTextWatcher(inputEmail));
            watching = true;
        }
        // The || chain stops at the first failing check, so only that field gets its error and
        // focus. Later fields keep whatever error state they had.
        if (!validateModel() || !validateName() || !validatePhone() || !validateAddressLine1() ||
                !validateCity() || !validateState() || !validatePin() || !validateLandmark() || !validateEmail())
            return;
        // When the check fails, only a toast is shown; the values are not copied and nothing is
        // sent.
        if (!isNetworkConnected())
            Toast.makeText(getApplicationContext(), "No Internet", Toast.LENGTH_SHORT).show();
        else {
            // selectedWash and selectedVehicle were set by isRadioButtonChecked, which must return
            // true earlier in this call. The button text is what gets sent.
            wash = selectedWash.getText().toString().trim();
            vehicle = selectedVehicle.getText().toString().trim();
            modelName = inputModelName.getText().toString().trim();
            fullName = inputName.getText().toString().trim();
            phone = inputPhone.getText().toString().trim();
            addressLine1 = inputAddressLine1.getText().toString().trim();
            addressLine2 = inputAddressLine2.getText().toString().trim();
            city = inputCity.getText().toString().trim();
            state = inputState.getText().toString().trim();
            pin = inputPin.getText().toString().trim();
            landmark = inputLandmark.getText().toString().trim();
            email = inputEmail.getText().toString().trim();
            upload();
        }
    }

    /**
     * Wash type is checked before vehicle, so with both groups empty only the wash toast appears.
     */
    private boolean isRadioButtonChecked() {
        if (!radioNormalWash.isChecked() && !radioFoamWash.isChecked()) {
            Toast.makeText(getApplicationContext(), "Select Wash Type", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!radioMotorcycle.isChecked() && !radioCar.isChecked()) {
            Toast.makeText(getApplicationContext(), "Select Vehicle", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The checked ids are only looked up after both groups are known to have a selection. This
        // means findViewById gets a real button id rather than -1.
        selectedWash = findViewById(radioGroupWash.getCheckedRadioButtonId());
        selectedVehicle = findViewById(radioGroupVehicle.getCheckedRadioButtonId());
        return true;
    }

    private boolean validateModel() {
        String modelMsg = inputModelName.getText().toString().trim();
        if (modelMsg.isEmpty() || modelMsg.length() < 3) {
            inputLayoutModelName.setError(getString(R.string.err_msg_model));
            requestFocus(inputModelName);
            return false;
        } else
            inputLayoutModelName.setErrorEnabled(false);
        return true;
    }

    private boolean validateName() {
        String nameMsg = inputName.getText().toString().trim();
        if (nameMsg.isEmpty() || nameMsg.length() < 3) {
            inputLayoutName.setError(getString(R.string.err_msg_name));
            requestFocus(inputName);
            return false;
        } else
            inputLayoutName.setErrorEnabled(false);
        return true;
    }

    private boolean validatePhone() {
        String phoneMsg = inputPhone.getText().toString().trim();
        // Accepts exactly ten digits whose first digit is 6 to 9. For example, "9876543210"
        // passes, while "5876543210" and "987654321" fail.
        Pattern pattern = Pattern.compile("^[6-9][0-9]{9}$");
        Matcher matcher = pattern.matcher(phoneMsg);
        if (phoneMsg.isEmpty() || !matcher.find()) {
            inputLayoutPhone.setError(getString(R.string.err_msg_phone));
            requestFocus(inputPhone);
            return false;
        } else
            inputLayoutPhone.setErrorEnabled(false);
        return true;
    }

    private boolean validateAddressLine1() {
        String addressMsg = inputAddressLine1.getText().toString().trim();
        if (addressMsg.isEmpty() || addressMsg.length() < 3) {
            inputLayoutAddressLine1.setError(getString(R.string.err_msg_address));
            requestFocus(inputAddressLine1);
            return false;
        } else
            inputLayoutAddressLine1.setErrorEnabled(false);
        return true;
    }

    private boolean validateCity() {
        String cityMsg = inputCity.getText().toString().trim();
        if (cityMsg.isEmpty() || cityMsg.length() < 3) {
            inputLayoutCity.setError(getString(R.string.err_msg_city));
            requestFocus(inputCity);
            return false;
        } else
            inputLayoutCity.setErrorEnabled(false);
        return true;
    }

    /**
     * State only needs to be non-empty after trimming, with no minimum length.
     */
    private boolean validateState() {
        if (inputState.getText().toString().trim().isEmpty()) {
            inputLayoutState.setError(getString(R.string.err_msg_state));
            requestFocus(inputState);
            return false;
        } else
            inputLayoutState.setErrorEnabled(false);
        return true;
    }

    private boolean validatePin() {
        String pincodeMsg = inputPin.getText().toString().trim();
        // Accepts exactly six digits not starting with 0. For example, "560001" passes, while
        // "060001" and "56001" fail.
        Pattern pattern = Pattern.compile("^[1-9][0-9]{5}$");
        Matcher matcher = pattern.matcher(pincodeMsg);
        if (pincodeMsg.isEmpty() || !matcher.find()) {
            inputLayoutPin.setError(getString(R.string.err_msg_pin));
            requestFocus(inputPin);
            return false;
        } else
            inputLayoutPin.setErrorEnabled(false);
        return true;
    }

    private boolean validateLandmark() {
        String landmarkMsg = inputLandmark.getText().toString().trim();
        if (landmarkMsg.isEmpty() || landmarkMsg.length() < 3) {
            inputLayoutLandmark.setError(getString(R.string.err_msg_landmark));
            requestFocus(inputLandmark);
            return false;
        } else
            inputLayoutLandmark.setErrorEnabled(false);
        return true;
    }

    private boolean validateEmail() {
        // This local string hides the email field. The field itself is only set in submit.
        String email = inputEmail.getText().toString().trim();
        if (email.isEmpty() || !isValidEmail(email)) {
            inputLayoutEmail.setError(getString(R.string.err_msg_email));
            requestFocus(inputEmail);
            return false;
        } else
            inputLayoutEmail.setErrorEnabled(false);
        return true;
    }

    /**
     * Uses the platform's email address pattern, which has to match the whole string, not just a
     * part of it.
     */
    private static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The soft input mode is changed only if the view actually accepted focus, so the keyboard
     * stays visible for the field now showing the error.
     */
    private void requestFocus(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    private boolean isNetworkConnected() {
        // A non-null active network means some network is up, not that the server can be reached.
        // requireNonNull throws if the service is unavailable.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return Objects.requireNonNull(cm).getActiveNetworkInfo() != null;
    }

    private void upload() {
        // The busy state is set before the orderRegistered branch, so the email-only path also
        // shows progress and blocks input.
        progressBar.setVisibility(View.VISIBLE);
        // Block touches while the request is running
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        activeProgressBar = true;
        // An order that is already registered only needs its email request sent again.
        if (orderRegistered) {
            sendEmail();
            return;
        }
        // The URL is a base taken from the scripts.base system property (or its default) joined to
        // a fixed script path.
        StringRequest request = new StringRequest(Request.Method.POST,
                System.getProperty("scripts.base", "https://script.google.com/macros/s/") + "REGISTER_ORDER_SCRIPT_ID/exec",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The flag is set before the email request, so if that request fails, the
                        // next submit does not register the order a second time.
                        orderRegistered = true;
                        sendEmail();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On error, the busy state is reset so the user can edit and submit again.
                        // orderRegistered stays false, so the next attempt repeats the order
                        // request.
                        progressBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        activeProgressBar = false;
                        Toast.makeText(getApplicationContext(), "Order Failed, Try Again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "registerOrder");
                parameters.put("wash", wash);
                parameters.put("vehicle", vehicle);
                parameters.put("modelName", modelName);
                parameters.put("fullName", fullName);
                parameters.put("phone", phone);
                parameters.put("addressLine1", addressLine1);
                parameters.put("addressLine2", addressLine2);
                parameters.put("city", city);
                parameters.put("state", state);
                parameters.put("pin", pin);
                parameters.put("landmark", landmark);
                parameters.put("email", email);
                return parameters;
            }
        };
        // A 50000 ms timeout with 0 retries: a slow or failed request reaches the error listener
        // after one attempt, and is never sent twice.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    /**
     * Sends the same parameters as the order request, except that action is "sendEmail". Only runs
     * after an order request succeeded, or when orderRegistered was already true.
     */
    private void sendEmail() {
        StringRequest request = new StringRequest(Request.Method.POST,
                System.getProperty("scripts.base", "https://script.google.com/macros/s/") + "SEND_EMAIL_SCRIPT_ID/exec",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        progressBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        activeProgressBar = false;
                        // Any other reply text still counts as success: the user sees "Submitted"
                        // and the screen closes either way.
                        if(s.equals("Successfully Submitted"))
                            Toast.makeText(getApplicationContext(), s, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getApplicationContext(), "Submitted", Toast.LENGTH_LONG).show();
                        // Closing the activity here ends the flow. onDestroy then stops the queue.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // At this point the order request has already succeeded. A new submit
                        // sends only the email request again.
                        progressBar.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        activeProgressBar = false;
                        Toast.makeText(getApplicationContext(), "Email Failed, Try Again", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<>();
                parameters.put("action", "sendEmail");
                parameters.put("wash", wash);
                parameters.put("vehicle", vehicle);
                parameters.put("modelName", modelName);
                parameters.put("fullName", fullName);
                parameters.put("phone", phone);
                parameters.put("addressLine1", addressLine1);
                parameters.put("addressLine2", addressLine2);
                parameters.put("city", city);
                parameters.put("state", state);
                parameters.put("pin", pin);
                parameters.put("landmark", landmark);
                parameters.put("email", email);
                return parameters;
            }
        };
        // Same single-attempt, 50-second policy as the order request.
        request.setRetryPolicy(new DefaultRetryPolicy(50000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(request);
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatch threads. Responses that arrive after that are not
        // delivered to these listeners.
        queue.stop();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a request is pending, back is swallowed. Touches are already blocked by
        // FLAG_NOT_TOUCHABLE, so the user waits for a response.
        if (!activeProgressBar)
            super.onBackPressed();
    }

    /**
     * One instance per watched field. It remembers its field so the shared callback can pick the
     * matching validator.
     */
    private class MyTextWatcher implements TextWatcher {
        private View view;

        private MyTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The field's id selects the validator. Each edit re-runs that field's check alone,
            // updating its error and moving focus to it if it is invalid.
            switch (view.getId()) {
                case R.id.wc_model_name:
                    validateModel();
                    break;
                case R.id.wc_name:
                    validateName();
                    break;
                case R.id.wc_phone:
                    validatePhone();
                    break;
                case R.id.wc_address_line1:
                    validateAddressLine1();
                    break;
                case R.id.wc_city:
                    validateCity();
                    break;
                case R.id.wc_state:
                    validateState();
                    break;
                case R.id.wc_pin:
                    validatePin();
                    break;
                case R.id.wc_landmark:
                    validateLandmark();
                    break;
                case R.id.wc_email:
                    validateEmail();
                    break;
            }
        }
    }
}

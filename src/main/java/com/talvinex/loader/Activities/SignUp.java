/*
 * Runs the account-creation screen: it checks each input field in a fixed order, sends the checked
 * values to the server on a background task, saves the returned user id with the entered details,
 * and then opens mobile verification. The validators write the trimmed inputs into the shared
 * `name`, `email`, `mobile` and `password` fields, and `SignUpTask` reads those fields, so
 * validation must finish before the task runs. When verification returns `RESULT_OK`, the user is
 * marked logged in and the screen finishes with `RESULT_OK`. The `paused` flag stops UI updates
 * when a response arrives after the screen has left the foreground.
 */
package com.talvinex.loader.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.loaderuser.R;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUp extends AppCompatActivity implements View.OnClickListener {

    private SignUpTask signUpTask;
    private Context context;
    private boolean paused = false;
    private EditText passwordField, repasswordField;
    /**
     * Request code for `VerifyMobile`; `onActivityResult` matches against it.
     */
    private final int requestVerifyMobile = 1;

    /**
     * Filled from intent extras by `initViews` and then overwritten with trimmed field text by the
     * validators. The background task and `onPostExecute` read these values directly.
     */
    String name = "", email = "", mobile = "", password = "", repassword = "";
    /**
     * These stay empty unless the launching intent carries an `EMAIL` extra. They are passed
     * unchanged to `registerUser`.
     */
    String gid = "", fid = "", urlLink = "";

    private void initViews() {

        findViewById(R.id.signup_password_show).setOnClickListener(this);
        findViewById(R.id.signup_repassword_show).setOnClickListener(this);
        findViewById(R.id.signup_create_acnt).setOnClickListener(this);

        passwordField = (EditText) findViewById(R.id.signup_password);
        repasswordField = (EditText) findViewById(R.id.signup_repassword);

        // The `EMAIL` extra gates all prefilled data; the name and link extras are read only when
        // it is present. Only the name and email are shown in the form.
        if (getIntent().hasExtra("EMAIL")) {

            email = getIntent().getStringExtra("EMAIL");
            name = getIntent().getStringExtra("NAME");

            urlLink = getIntent().getStringExtra("URL_LINK");
            gid = getIntent().getStringExtra("GID");
            fid = getIntent().getStringExtra("FID");

            ((EditText) findViewById(R.id.signup_name)).setText(name);
            ((EditText) findViewById(R.id.signup_email)).setText(email);
        }
    }


    /**
     * Shows the soft keyboard only when the view actually accepts focus, so a failed validator
     * moves the user straight to the field to correct.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }


    /**
     * Checks the trimmed name in this order: empty, shorter than 3, longer than 30, then letters
     * and spaces only. For example, `"  Al "` trims to `"Al"` (length 2) and gets the too-small
     * error with limit 3. `"Jo3n"` passes the length checks but fails the pattern.
     */
    private boolean validateName() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_name_input);
        EditText editText = (EditText) findViewById(R.id.signup_name);
        name = editText.getText().toString().trim();

        if (name.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;

        } else if (name.length() < 3) {
            textInputLayout.setError(String.format(getString(R.string.error_smaller_size), "Name", 3));
            focusView(editText);
            return false;

        } else if (name.length() > 30) {
            textInputLayout.setError(String.format(getString(R.string.error_larger_size), "Name", 30));
            focusView(editText);
            return false;

        } else if (!(Pattern.compile("[a-zA-Z ]+").matcher(name).matches())) {
            textInputLayout.setError(getString(R.string.character_space_error));
            focusView(editText);
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    private boolean validateEmail() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_email_input);
        EditText editText = (EditText) findViewById(R.id.signup_email);
        email = editText.getText().toString().trim();

        if (email.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;

        } else if (email.length() > 256) {
            textInputLayout.setError(String.format(getString(R.string.error_larger_size), "Email", 256));
            focusView(editText);
            return false;

        } else if (!(Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE).matcher(email).matches())) {
            textInputLayout.setError(getString(R.string.email_error));
            focusView(editText);
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * The password must be 4–10 characters after trimming and contain only ASCII letters and
     * digits. For example, `"abc"` fails the minimum, and `"pass word"` fails the pattern because
     * of the space.
     */
    private boolean validatePassword() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_password_input);
        password = passwordField.getText().toString().trim();

        if (password.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(passwordField);
            return false;

        } else if (password.length() < 4) {
            textInputLayout.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusView(passwordField);
            return false;

        } else if (password.length() > 10) {
            textInputLayout.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusView(passwordField);
            return false;

        } else if (!(Pattern.compile("[a-zA-Z0-9]+").matcher(password).matches())) {
            textInputLayout.setError(getString(R.string.character_digits_error));
            focusView(passwordField);
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }


    /**
     * Applies the same length and character rules to the confirmation field, so each field gets
     * its own error before the two are compared.
     */
    private boolean validateRepassword() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_repassword_input);

        repassword = repasswordField.getText().toString().trim();

        if (repassword.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(repasswordField);
            return false;

        } else if (repassword.length() < 4) {
            textInputLayout.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusView(repasswordField);
            return false;

        } else if (repassword.length() > 10) {
            textInputLayout.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusView(repasswordField);
            return false;

        } else if (!(Pattern.compile("[a-zA-Z0-9]+").matcher(repassword).matches())) {
            textInputLayout.setError(getString(R.string.character_digits_error));
            focusView(repasswordField);
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * Compares the trimmed text of both fields rather than the stored fields. The error is shown
     * on the confirmation field without moving focus.
     */
    private boolean validatePasswordMatch() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_repassword_input);

        if (!(passwordField.getText().toString().trim()).equals((repasswordField.getText().toString().trim()))) {
            textInputLayout.setError("Password does not match");
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    /**
     * The mobile number must be digits only, exactly 10 long, and start with 7, 8 or 9. For
     * example, `"6123456789"` passes every length check but fails the final pattern.
     */
    public boolean validateMobile() {

        TextInputLayout textInputLayout = (TextInputLayout) findViewById(R.id.signup_mobile_input);
        EditText editText = (EditText) findViewById(R.id.signup_mobile);

        mobile = editText.getText().toString().trim();

        if (mobile.length() == 0) {
            textInputLayout.setError(getString(R.string.empty_field_error));
            focusView(editText);
            return false;

        } else if (!(Pattern.compile("[0-9]+").matcher(mobile).matches())) {
            textInputLayout.setError(getString(R.string.mobile_incorrect_error));
            return false;

        } else if (mobile.length() < 10) {
            textInputLayout.setError(getString(R.string.mobile_small_error));
            focusView(editText);
            return false;

        } else if (mobile.length() > 10) {
            textInputLayout.setError(getString(R.string.mobile_large_error));
            focusView(editText);
            return false;

        } else if (!(Pattern.compile("^[789]\\d{9}$").matcher(mobile).matches())) {
            textInputLayout.setError(getString(R.string.mobile_incorrect_error));
            focusView(editText);
            return false;

        } else {
            textInputLayout.setError("");
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the verification request is handled here. A cancelled or failed verification leaves
        // the user on this screen with the account already saved in preferences.
        if (requestCode == requestVerifyMobile) {

            if (resultCode == RESULT_OK) {

                new UserPreferences(context).setLoggedIn(true);

                setResult(RESULT_OK, new Intent());
                finish();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.signup_create_acnt:

                // `&&` stops at the first failing validator, so only that field gets an error and
                // focus. Fields after it are not rechecked, so any earlier error they showed stays
                // visible.
                if (validateName() && validateMobile() && validateEmail() && validatePassword() && validateRepassword() && validatePasswordMatch()) {

                    if (new NetworkChecker(context).isNetworkAvailable()) {
                        // A new task is created on every submit because an `AsyncTask` instance
                        // can be executed only once.
                        signUpTask = null;
                        signUpTask = new SignUpTask();
                        signUpTask.execute();
                    } else
                        UiUtils.showToast(context, getString(R.string.error_network));
                }
                break;

            case R.id.signup_password_show:

                // Toggle between visible and masked password
                if (passwordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                    // Masking needs the text class combined with the password variation. The
                    // visible branch sets the variation alone, and that is the exact value the
                    // check above compares against.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((TextView) findViewById(R.id.signup_password_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));

                } else {

                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) findViewById(R.id.signup_password_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                // Changing the input type resets the cursor, so it is moved back to the end of the
                // text.
                passwordField.setSelection(passwordField.getText().length());
                break;

            case R.id.signup_repassword_show:

                // Mirrors the password toggle for the confirmation field.
                if (repasswordField.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {

                    repasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((TextView) findViewById(R.id.signup_repassword_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));

                } else {
                    repasswordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) findViewById(R.id.signup_repassword_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }

                repasswordField.setSelection(repasswordField.getText().length());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_icon);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Create Account");

        context = this;
        // Creates an unexecuted placeholder so `onPause` can call `getStatus()` before any submit.
        // Its status is `PENDING`, so nothing is cancelled.
        signUpTask = new SignUpTask();

        initViews();
    }

    @Override
    protected void onPause() {
        // `paused` is set before cancelling, so the failure caused by the cancelled call reaches
        // `onPostExecute` with the flag set and no alert is shown.
        paused = true;
        if (signUpTask.getStatus() == AsyncTask.Status.RUNNING)
            signUpTask.cancelRequest();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag so that results finishing after this point update the UI again.
        paused = false;
    }

    private class SignUpTask extends AsyncTask<Void, Void, String> {

        /**
         * Assigned on the worker thread in `doInBackground` and read by `cancelRequest` on the
         * main thread. It stays `null` until `registerUser` returns, and cancelling before then
         * does nothing.
         */
        private Call call = null;

        private void cancelRequest() {

            if (call != null)
                call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress dialog is shown non-cancelable and is closed in `onPostExecute`.
            UiUtils.showProgress(context, "Creating Account...", false);
        }

        @Override
        protected String doInBackground(Void... params) {

            // Sends the values captured by the validators together with the stored messaging token
            // and the optional link identifiers.
            call = ApiService.registerUser(name, mobile, email, password, new UserPreferences(context).getFcmToken(), gid, fid, urlLink);
            // Stays null on IOException or when rs.isSuccessful() is false; onPostExecute then shows the
            // generic null-value alert.
            String response = null;
            try {
                Response rs = call.execute();
                if (rs.isSuccessful()) {
                    response = rs.body().string();
                } else {
                    // Closes the body of a non-success response so its connection is released even
                    // though nothing is read.
                    rs.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Dismissed before the `paused` check, so the dialog closes even when the result
            // itself is ignored.
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();

            if (!paused) {
                if (response == null) {

                    UiUtils.showAlert(context, getString(R.string.error_nullval));

                } else {

                    try {

                        JSONObject jsonObject = new JSONObject(response);
                        // When `status` is false, the server's `message` is shown. A missing key
                        // or malformed body throws `JSONException`, which shows the generic
                        // unknown-error alert instead.
                        if (jsonObject.getBoolean("status")) {

                            JSONObject verifyObject = jsonObject.getJSONObject("apidata");

                            UserPreferences userPreferences = new UserPreferences(context);
                            userPreferences.setUserId(verifyObject.getString("user_id"));
                            userPreferences.setName(name);
                            userPreferences.setMobile(mobile);
                            userPreferences.setEmail(email);
                            // A new account is stored with no profile image and both verification
                            // flags false, as later screens read them from preferences.
                            userPreferences.setProfileImage("");
                            userPreferences.setEmailVerified(false);
                            userPreferences.setMobileVerified(false);

                            Intent intent = new Intent(SignUp.this, VerifyMobile.class);
                            intent.putExtra("NUMBER", mobile);
                            // The outcome comes back through `onActivityResult` with
                            // `requestVerifyMobile`.
                            startActivityForResult(intent, requestVerifyMobile);

                        } else
                            UiUtils.showAlert(context, jsonObject.getString("message"));

                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

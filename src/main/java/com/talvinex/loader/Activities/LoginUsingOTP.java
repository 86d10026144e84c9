/*
 * Signs a user in with a mobile number and a one-time code. Typing the tenth character into the
 * mobile field validates it and starts RequestOtpTask. That task's result reveals the code field
 * and the Resend and Login buttons, and detaches the text watcher. An SMS receiver, registered
 * once SMS permission is granted, fills the code field from messages of the expected sender. Login
 * runs VerifyOtpTask, which on success stores the returned profile in UserPreferences, sets
 * RESULT_OK and finishes; the paused flag suppresses result handling while the activity is in the
 * background.
 */
package com.talvinex.loader.Activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.loaderuser.R;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.PermissionUtils;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUsingOTP extends AppCompatActivity implements TextWatcher, View.OnClickListener {

    private Context context;
    /**
     * Last code read from an incoming SMS by SmsReceiver.
     */
    private String otp;
    private boolean paused = false;
    /**
     * Tracks whether smsReceiver was registered, so onDestroy unregisters only a receiver that
     * exists.
     */
    private boolean smsReceiverRegistered = false;
    /**
     * Replaced by a fresh instance on each request because an AsyncTask executes only once; the
     * last instance is what onPause checks and cancels.
     */
    private RequestOtpTask requestOtpTask;
    private VerifyOtpTask verifyOtpTask;
    private SmsReceiver smsReceiver;
    /**
     * Matched in onRequestPermissionsResult to tell this activity's SMS permission request apart
     * from other requests.
     */
    private final int permissionRequestCode = 1;

    // The OTP is the five characters following the first '-'
    private String extractOtp(String message) {
        String otp = null;
        int lastIndex = message.indexOf("-");
        // For "OTP-48213", indexOf gives 3 and substring(4, 9) gives "48213". The result is null
        // when the body has no dash or fewer than five characters after it.
        if (lastIndex != -1 && message.length() >= lastIndex + 6) otp = message.substring(lastIndex + 1, lastIndex + 6);
        return otp;
    }

    /**
     * The soft keyboard is forced visible only when the view actually took focus.
     */
    private void focusView(View view) {
        if (view.requestFocus()) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    private void bindListeners() {
        findViewById(R.id.otpLogin_resend).setOnClickListener(this);
        findViewById(R.id.otpLogin_login).setOnClickListener(this);
        ((EditText) findViewById(R.id.otpLogin_mobile)).addTextChangedListener(this);
    }

    /**
     * Accepts exactly five characters after trimming, all digits. For example, "4821" fails the
     * length check, "48a13" passes length but fails the digit pattern, and "48213" clears the
     * error and returns true. Each failure sets an error on the input layout and focuses the
     * field.
     */
    private boolean validateOtp() {
        boolean isOtpOk = true;
        TextInputLayout otpInput = (TextInputLayout) findViewById(R.id.otpLogin_otp_input);
        String otp = ((EditText) findViewById(R.id.otpLogin_otp)).getText().toString().trim();
        EditText otpET = (EditText) findViewById(R.id.otpLogin_otp);
        int otpLength = 5;
        if (otp.length() == 0) {
            otpInput.setError(getString(R.string.empty_field_error));
            focusView(otpET);
            isOtpOk = false;
        } else if (otp.length() < otpLength) {
            otpInput.setError(String.format(getString(R.string.error_smaller_size), "OTP", otpLength));
            focusView(otpET);
            isOtpOk = false;
        } else if (otp.length() > otpLength) {
            otpInput.setError(String.format(getString(R.string.error_larger_size), "OTP", otpLength));
            focusView(otpET);
            isOtpOk = false;
        } else if (!Pattern.compile("[0-9]+").matcher(otp).matches()) {
            otpInput.setError("Only digits are allowed in OTP");
            focusView(otpET);
            isOtpOk = false;
        } else otpInput.setError("");
        return isOtpOk;
    }

    /**
     * When the permission check fails, both SMS permissions are requested and registration waits
     * for onRequestPermissionsResult; otherwise a receiver for the SMS_RECEIVED broadcast is
     * registered at once.
     */
    private void registerSmsReceiver() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            smsReceiverRegistered = false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
                    permissionRequestCode);
        } else {
            smsReceiver = new SmsReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // Priority 999 ranks this receiver above lower-priority receivers of the ordered SMS
            // broadcast.
            filter.setPriority(999);
            registerReceiver(smsReceiver, filter);
            smsReceiverRegistered = true;
        }
    }


    /**
     * Sends the trimmed mobile text. With no network only a toast is shown and the new task is
     * never executed, so its status stays PENDING and onPause skips it.
     */
    private void requestOtp() {
        requestOtpTask = new RequestOtpTask();
        if (new NetworkChecker(context).isNetworkAvailable())
            requestOtpTask.execute(((EditText) findViewById(R.id.otpLogin_mobile)).getText().toString().trim());
        else UiUtils.showToast(context, getString(R.string.error_network));
    }

    /**
     * Sends mobile and code in that order; VerifyOtpTask reads them as params[0] and params[1].
     */
    private void verifyOtp() {
        verifyOtpTask = new VerifyOtpTask();
        if (new NetworkChecker(context).isNetworkAvailable())
            verifyOtpTask.execute(((EditText) findViewById(R.id.otpLogin_mobile)).getText().toString().trim(),
                    ((EditText) findViewById(R.id.otpLogin_otp)).getText().toString().trim());
        else UiUtils.showToast(context, getString(R.string.error_network));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Called on every edit but acts only at exactly ten characters, so the request starts as
        // soon as the number is complete. After the first code response the watcher is removed and
        // this no longer fires.
        if (editable.length() == 10) {
            if (validateMobile()) {
                UiUtils.hideKeyboard(context, findViewById(R.id.otpLogin_mobile));
                requestOtp();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Returns true only for ten digits starting with 7, 8 or 9. For example, "9876543210" passes,
     * "987654321" is too short, and "6876543210" fails the prefix pattern. "98765abcde" takes the
     * non-digit branch, which sets an error but does not focus the field.
     */
    public boolean validateMobile() {
        boolean isMobileOk;
        TextInputLayout mobileInput = (TextInputLayout) findViewById(R.id.otpLogin_mobile_input);
        EditText mobileET = (EditText) findViewById(R.id.otpLogin_mobile);
        String mobile = mobileET.getText().toString().trim();
        if (mobile.length() == 0) {
            mobileInput.setError(getString(R.string.empty_field_error));
            focusView(mobileET);
            isMobileOk = false;
        } else if (Pattern.compile("[0-9]+").matcher(mobile).matches()) {
            if (mobile.length() < 10) {
                mobileInput.setError(getString(R.string.mobile_small_error));
                focusView(mobileET);
                isMobileOk = false;
            } else if (mobile.length() > 10) {
                mobileInput.setError(getString(R.string.mobile_large_error));
                focusView(mobileET);
                isMobileOk = false;
            } else if (!Pattern.compile("^[789]\\d{9}$").matcher(mobile).matches()) {
                mobileInput.setError(getString(R.string.mobile_incorrect_error));
                focusView(mobileET);
                isMobileOk = false;
            } else {
                isMobileOk = true;
                mobileInput.setError("");
            }
        } else {
            isMobileOk = false;
            mobileInput.setError(getString(R.string.mobile_incorrect_error));
        }
        return isMobileOk;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.otpLogin_resend:
                requestOtp();
                break;
            case R.id.otpLogin_login:
                // validateOtp runs only when validateMobile returns true, so a bad number shows
                // just the mobile error.
                if (validateMobile() && validateOtp()) verifyOtp();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_using_otp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_icon);
        setSupportActionBar(toolbar);

        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Login Using OTP");

        context = this;
        // These unexecuted tasks let onPause check status before any request has been made.
        requestOtpTask = new RequestOtpTask();
        verifyOtpTask = new VerifyOtpTask();

        bindListeners();
        registerSmsReceiver();
    }

    @Override
    protected void onDestroy() {
        if (smsReceiverRegistered) unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        paused = true;
        // Cancelling the call makes execute throw IOException, so the task returns null.
        // onPostExecute still runs, but because paused is true it only dismisses the progress
        // dialog.
        if (requestOtpTask.getStatus() == AsyncTask.Status.RUNNING) requestOtpTask.cancelCall();
        if (verifyOtpTask.getStatus() == AsyncTask.Status.RUNNING) verifyOtpTask.cancelCall();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Registers the same receiver as registerSmsReceiver once every requested permission is
        // granted; otherwise the code has to be typed by hand.
        if (requestCode == permissionRequestCode) {
            if (PermissionUtils.allPermissionsGranted(grantResults)) {
                smsReceiver = new SmsReceiver();
                IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                filter.setPriority(999);
                registerReceiver(smsReceiver, filter);
                smsReceiverRegistered = true;
            } else smsReceiverRegistered = false;
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    /**
     * Asks the server to send a login code to the given mobile number; a null result means an
     * IOException, a cancelled call or a non-success HTTP status.
     */
    private class RequestOtpTask extends AsyncTask<String, Integer, String> {

        private Call call = null;

        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String responseData = null;
            call = ApiService.sendLoginOtp(params[0]);
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    responseData = response.body().string();
                } else {
                    // Closes the body of a failed response to free its connection.
                    response.body().close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context, "Requesting OTP...", false);
        }

        @Override
        protected void onPostExecute(String responseData) {
            super.onPostExecute(responseData);
            if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
            // A status of false shows the server's message. The fields below are revealed in every
            // non-paused outcome, including failures, so Resend is available to retry.
            if (!paused) {
                if (responseData == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(responseData);
                        if (!responseObject.getBoolean("status"))
                            UiUtils.showAlert(context, responseObject.getString("message"));
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
                ((EditText) findViewById(R.id.otpLogin_mobile))
                        .removeTextChangedListener((TextWatcher) context);
                // context is this activity, which is the TextWatcher, so removing it stops later
                // edits of the mobile field from sending new requests. The code field and both
                // buttons then appear.
                findViewById(R.id.otpLogin_otp_input).setVisibility(View.VISIBLE);
                findViewById(R.id.otpLogin_resend).setVisibility(View.VISIBLE);
                findViewById(R.id.otpLogin_login).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.otpLogin_resend)).setText(Html.fromHtml("<u>Resend OTP</u>"));
            }
        }
    }

    /**
     * Checks the mobile number and code with the server. On success it writes the returned profile
     * to UserPreferences and closes the activity with RESULT_OK.
     */
    private class VerifyOtpTask extends AsyncTask<String, Integer, String> {

        private Call call = null;

        private void cancelCall() {
            if (call != null) {
                call.cancel();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String responseData = null;
            call = ApiService.loginWithOtp(params[0], params[1]);
            try {
                Response response = call.execute();
                if (response.isSuccessful()) {
                    responseData = response.body().string();
                } else {
                    response.body().close();

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context, "Signing in...", false);
        }

        @Override
        protected void onPostExecute(String responseData) {
            super.onPostExecute(responseData);
            if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
            if (!paused) {
                if (responseData == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                } else {
                    try {
                        JSONObject responseObject = new JSONObject(responseData);
                        // On status true the whole apidata profile is saved. A missing key throws
                        // JSONException partway, after some preferences may already be written,
                        // and the activity stays open with an alert.
                        if (responseObject.getBoolean("status")) {
                            JSONObject data = responseObject.getJSONObject("apidata");
                            UserPreferences userPreferences = new UserPreferences(context);
                            userPreferences.setUserId(data.getString("user_id"));
                            userPreferences.setName(data.getString("name"));
                            userPreferences.setMobile(data.getString("mobile"));
                            userPreferences.setEmail(data.getString("email"));
                            // The stored image address is Image_url followed directly by
                            // profile_image, with no separator added.
                            userPreferences.setProfileImage(data.getString("Image_url") + data.getString("profile_image"));
                            // Only the value 1 marks the email as verified. The mobile is marked
                            // verified in every successful case, since the code check passed.
                            if(data.getInt("email_verified") == 1) userPreferences.setEmailVerified(true);
                            else userPreferences.setEmailVerified(false);
                            userPreferences.setMobileVerified(true);
                            userPreferences.setLoggedIn(true);

                            // The result intent carries no extras; the signed-in profile is kept
                            // only in UserPreferences.
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        } else UiUtils.showAlert(context, responseObject.getString("message"));
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads each PDU of an SMS_RECEIVED broadcast as one message part and fills the code field
     * from parts sent by the expected sender.
     */
    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data = intent.getExtras();
            if (data != null) {
                // The "pdus" extra holds the raw message parts as byte arrays.
                Object pdus[] = (Object[]) data.get("pdus");
                for (Object pdu : pdus) {
                    SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdu);
                    String sender = smsMessage.getDisplayOriginatingAddress();
                    // Keeps the text after the last '-', so "AB-LOADER" becomes "LOADER". A sender
                    // without a dash is kept whole, since lastIndexOf gives -1 and substring(0)
                    // returns the entire string.
                    sender = sender.substring(sender.lastIndexOf("-") + 1);
                    String message = smsMessage.getDisplayMessageBody();
                    // A part from any other sender ends the loop with return, skipping the
                    // remaining parts.
                    if (sender.toLowerCase().equalsIgnoreCase("LOADER")) {
                        // A part with no code, such as a later part of a long text, leaves the
                        // field as it is.
                        if (extractOtp(message) == null) continue;
                        otp = extractOtp(message);
                        ((EditText) findViewById(R.id.otpLogin_otp)).setText(otp);
                        // Running validateOtp right away sets or clears the field's error for the
                        // filled-in code.
                        validateOtp();
                    } else return;
                }
            } else {
                // Uses the outer activity's context field rather than the receiver's context
                // parameter, so the alert is shown on this activity.
                UiUtils.showAlert(LoginUsingOTP.this.context, "Unable to read sms, please fill otp manually.");
            }
        }
    }
}

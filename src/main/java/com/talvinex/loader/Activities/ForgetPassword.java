/*
 * Drives a password-reset screen: a mobile number is typed and validated, an OTP is requested from
 * the server, and the code is then sent back with the number for verification. Both network calls
 * run in AsyncTask subclasses whose results come back to the main thread. Those results update the
 * same layout and use the shared paused flag to skip UI work once the screen is no longer in
 * front. When SMS permission is available, a broadcast receiver reads incoming texts from the
 * expected sender and fills in the OTP field. A verified code ends the activity with RESULT_OK.
 */
package com.talvinex.loader.Activities;

import android.Manifest;
import android.app.Activity;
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
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetPassword
        extends AppCompatActivity
        implements TextWatcher, View.OnClickListener
{

    /**
     * Holds the last code taken from an SMS; verification reads the OTP text field instead.
     */
    private String otp;
    /**
     * Set to this activity in onCreate, so the tasks and receiver can show dialogs, and it can be
     * cast to the TextWatcher registered in setupListeners.
     */
    private Context context;
    /**
     * Both tasks are created in onCreate and replaced on each request, so onPause can query their
     * status without a null check.
     */
    private RequestOtpTask requestOtpTask;
    private VerifyOtpTask verifyOtpTask;
    /**
     * True between onPause and onResume; task callbacks check it before touching views or showing
     * alerts.
     */
    private boolean paused = false;

    private SmsReceiver smsReceiver;
    /**
     * Guards unregisterReceiver in onDestroy, which is only valid for a receiver that was actually
     * registered.
     */
    private boolean receiverRegistered = false;
    /**
     * A constant variable, which lets it serve as a switch case label in
     * onRequestPermissionsResult.
     */
    private final int permissionRequestCode = 1;

    /**
     * Sends the mobile number to ask the server for an OTP, then reveals the OTP input, resend and
     * login controls.
     */
    private class RequestOtpTask extends AsyncTask<String, Void, String> {

        /**
         * Assigned on the background thread in fetchOtpRequest and read by cancelCall from the
         * main thread in onPause.
         */
        private Call call = null;

        /**
         * Cancelling makes a blocking execute() throw IOException, so the task then finishes with
         * a null body.
         */
        private void cancelCall(){
            if (call!=null)
                call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context,"Requesting OTP...",false);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchOtpRequest(params);
        }

        protected String fetchOtpRequest(String[] params) {
            // params[0] is the trimmed mobile number passed in by requestOtp.
            call = ApiService.forgotPassword(params[0]);
            Response response;
            // Stays null when response.isSuccessful() is false or an IOException occurs.
            // handleRequestResponse reports null as error_nullval.
            String jsonBody = null;
            try {
                response = call.execute();
                if (response.isSuccessful()) {
                    jsonBody = response.body().string();
                }
                else {
                    // An unsuccessful response's body is closed without being read, so the
                    // connection is released.
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonBody;
        }

        @Override
        protected void onPostExecute(String json) {
            handleRequestResponse(json);
        }

        /**
         * Runs on the main thread with the body string, or with null on any network or HTTP
         * failure.
         */
        protected void handleRequestResponse(String json) {
            super.onPostExecute(json);

            // The dialog is dismissed even while paused, so it is not left on screen after the
            // activity returns.
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();

            // Alerts and view changes are skipped if the activity is paused, for example after
            // onPause cancelled this call.
            if (!paused) {
                if (json == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                }
                else {
                    try {
                        JSONObject result = new JSONObject(json);
                        // A true status shows nothing further; only a false status surfaces the
                        // server's message.
                        if (!result.getBoolean("status")) {
                            UiUtils.showAlert(context, result.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }

                // The number watcher is removed, so later edits to the number do not send new
                // requests; from here on, resending goes only through the resend control.
                EditText mobileEdit = (EditText) findViewById(R.id.otpLogin_mobile);
                mobileEdit.removeTextChangedListener((TextWatcher)context);
                findViewById(R.id.otpLogin_otp_input).setVisibility(View.VISIBLE);
                findViewById(R.id.otpLogin_resend).setVisibility(View.VISIBLE);
                findViewById(R.id.otpLogin_login).setVisibility(View.VISIBLE);
                TextView requestOtp = (TextView) findViewById(R.id.otpLogin_resend);
                // changed from request otp to resend otp
                requestOtp.setText(Html.fromHtml("<u>Resend OTP</u>"));
            }
        }

    }

    /**
     * Sends the mobile number and the typed OTP, and on a true status closes the activity with
     * RESULT_OK.
     */
    private class VerifyOtpTask extends AsyncTask<String, Void, String> {

        private Call call = null;

        private void cancelCall() {
            if (call!=null)
                call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context,"Verifying OTP...", false);
        }

        @Override
        protected String doInBackground(String... params) {
            return fetchVerification(params);
        }

        protected String fetchVerification(String[] params) {
            // params[0] is the mobile number and params[1] the OTP, in the order verifyOtp passes
            // them.
            call = ApiService.verifyForgotPasswordOtp(params[0], params[1]);
            Response response;
            String jsonBody = null;
            try {
                response = call.execute();
                if (response.isSuccessful()) {
                    jsonBody = response.body().string();
                }
                else {
                    response.body().close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return jsonBody;
        }

        @Override
        protected void onPostExecute(String json) {
            handleVerifyResponse(json);
        }

        protected void handleVerifyResponse(String json) {
            super.onPostExecute(json);

            if (UiUtils.progressDialog != null) {
                UiUtils.progressDialog.dismiss();
            }

            if (!paused) {
                if (json == null) {
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                }
                else {
                    try {
                        JSONObject result = new JSONObject(json);
                        // On success the server message is shown as a long toast before finish(),
                        // so it outlives the activity.
                        if (result.getBoolean("status")) {
                            UiUtils.showLongToast(context, result.getString("message"));
                            Intent intent = new Intent();
                            // The result intent carries no extras; the caller only gets RESULT_OK.
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }
                        else {
                            UiUtils.showAlert(context, result.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * extract otp sent by loader
     * @param message :sms body
     * @return : otp, null if failure
     */
    private String extractOtp(String message) {
        int index = message.indexOf("-");
        String code = null;
        if (index != -1) {
            // Takes the five characters right after the first dash, which matches the five-digit
            // length validateOtp requires. For example, "Code-12345 to reset" gives "12345". Fewer
            // than five characters after the dash give null.
            if (message.length() >= index+6)
                code = message.substring(index+1, index+6);
        }
        return code;
    }

    /**
     * request the focus and also open up keyboard to getWindow soft input
     * @param view: to be focused component
     */
    private void requestFocusWithKeyboard(View view) {
        // The window's keyboard mode is changed only if the view actually took focus.
        boolean result = view.requestFocus();
        if (result) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
    }

    /**
     * The activity itself handles clicks on resend and login and watches the mobile field's text.
     */
    private void setupListeners() {
        findViewById(R.id.otpLogin_resend).setOnClickListener(this);
        findViewById(R.id.otpLogin_login).setOnClickListener(this);
        ((EditText) findViewById(R.id.otpLogin_mobile)).addTextChangedListener(this);
    }

    /**
     * Checks run in order: empty, too short, too long, then non-digits. Each failure sets an error
     * on the layout, focuses the field and returns false.
     */
    private boolean validateOtp() {
        TextInputLayout otpLayout =(TextInputLayout) findViewById(R.id.otpLogin_otp_input);
        EditText otpEdit = (EditText) findViewById(R.id.otpLogin_otp);
        String otp = otpEdit.getText().toString().trim();
        if (otp.length() == 0) {
            otpLayout.setError(getString(R.string.empty_field_error));
            requestFocusWithKeyboard(otpEdit);
            return false;
        }
        else if (otp.length() < 5) {
            otpLayout.setError(String.format(getString(R.string.error_smaller_size), "OTP", 5));
            requestFocusWithKeyboard(otpEdit);
            return false;
        }
        else if (otp.length() > 5) {
            otpLayout.setError(String.format(getString(R.string.error_larger_size),"OTP",5));
            requestFocusWithKeyboard(otpEdit);
            return false;
        }
        else {
            // check if all are digits in otp
            Pattern pattern = Pattern.compile("[0-9]+");
            // For example, "12a45" passes the length checks but fails here, because the pattern
            // must match the whole string.
            Matcher matcher = pattern.matcher(otp);
            if (!matcher.matches()) {
                otpLayout.setError("Only digits are allowed in OTP");
                requestFocusWithKeyboard(otpEdit);
                return  false;
            }
        }
        // Clears any earlier error once the code is valid.
        otpLayout.setError("");
        return true;
    }

    /**
     * Reads each PDU of an incoming SMS and, for the expected sender, puts the extracted code into
     * the OTP field.
     */
    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Each element is the raw bytes of one message part, decoded below with
                // SmsMessage.createFromPdu.
                Object[] pdus = (Object[]) bundle.get("pdus");

                for (Object pdu : pdus) {
                    SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdu);
                    String sender = msg.getDisplayOriginatingAddress();
                    // Keeps only the text after the last dash, so "AD-LOADER" becomes "LOADER"; an
                    // address without a dash is kept whole.
                    sender = sender.substring(sender.lastIndexOf("-")+1);
                    String text = msg.getDisplayMessageBody();
                    if (sender.toLowerCase().equalsIgnoreCase("LOADER")) {
                        // parsing can be done.
                        String tempOtp = extractOtp(text);
                        // A part with no code, such as a later part of a long text, leaves the
                        // field as it is.
                        if (tempOtp == null) continue;
                        otp = tempOtp;
                        EditText otpEdit = (EditText) findViewById(R.id.otpLogin_otp);
                        otpEdit.setText(otp);
                        // Validating right away shows any format error on the filled-in code;
                        // verification still waits for a tap on login.
                        validateOtp();
                    }
                    else {
                        return;
                    }
                }
            }
            else {
                // With no extras there are no PDUs to read, so the user is asked to type the code.
                UiUtils.showAlert(ForgetPassword.this.context, "Unable to read sms, please fill otp manually.");
            }
        }

    }

    /**
     * Registers the SMS receiver at once if permission is already held; otherwise it asks for it,
     * and onRequestPermissionsResult registers the receiver on grant.
     */
    private void registerSmsReceiver() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED &&  ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            receiverRegistered = false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS,
                    Manifest.permission.READ_SMS, },
                    permissionRequestCode);
        }
        else {
            // Permission has already been granted
            // register receiver
            smsReceiver = new SmsReceiver();
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // A high priority places this receiver ahead of lower-priority receivers for the
            // SMS_RECEIVED broadcast.
            filter.setPriority(999);
            ForgetPassword.this.registerReceiver(smsReceiver, filter);

            receiverRegistered = true;
        }

    }


    /**
     * An AsyncTask can be executed only once, so a fresh task is built for every request and
     * resend.
     */
    private void requestOtp() {
        requestOtpTask = new RequestOtpTask();
        NetworkChecker checker = new NetworkChecker(context);
        if(checker.isNetworkAvailable()){
            requestOtpTask.execute(((EditText) findViewById(R.id.otpLogin_mobile)).getText().toString().trim());
        }
        else{
            UiUtils.showToast(context,getString(R.string.error_network));
        }
    }

    /**
     * Sends the trimmed mobile number and OTP in that order; onClick calls this only after both
     * validators pass.
     */
    private void verifyOtp() {
        verifyOtpTask = new VerifyOtpTask();
        NetworkChecker checker = new NetworkChecker(context);
        if(checker.isNetworkAvailable()){
            verifyOtpTask.execute(((EditText) findViewById(R.id.otpLogin_mobile)).getText().toString().trim(),
                    ((EditText) findViewById(R.id.otpLogin_otp)).getText().toString().trim());
        }
        else{
            UiUtils.showToast(context,getString(R.string.error_network));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_using_otp);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_icon);
        setSupportActionBar(toolbar);

        TextView toolbar_name_tv = (TextView) findViewById(R.id.toolbar_activity_name);
        toolbar_name_tv.setText("Forget Password");

        context = this;

        // Creating the tasks here means onPause can check their status even if no request was ever
        // made.
        requestOtpTask = new RequestOtpTask();
        verifyOtpTask = new VerifyOtpTask();

        setupListeners();
        // Listeners are attached before the receiver is registered, so the screen is usable while
        // a permission prompt is shown.
        registerSmsReceiver();
    }

    @Override
    protected void onDestroy() {
        // The receiver is only unregistered if registration actually happened.
        if (receiverRegistered) {
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables UI updates from task callbacks that finish after the user returns.
        paused = false;
    }

    @Override
    protected void onPause() {
        // Setting paused first means a callback triggered by the cancelled call skips its alerts
        // and view changes.
        paused = true;
        if(requestOtpTask.getStatus()== AsyncTask.Status.RUNNING)
            requestOtpTask.cancelCall();
        if(verifyOtpTask.getStatus()== AsyncTask.Status.RUNNING)
            verifyOtpTask.cancelCall();
        super.onPause();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Fires only when the text is exactly ten characters long, so an OTP is requested
        // automatically once a full number is entered and it passes validation.
        if (s.length() == 10) {
            if (validateMobile()) {
                UiUtils.hideKeyboard(context, findViewById(R.id.otpLogin_mobile));
                requestOtp();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Matches the code sent by registerSmsReceiver; other codes fall through to the
            // superclass.
            case permissionRequestCode: {
                // Registers the same receiver and filter as registerSmsReceiver once the user
                // grants the request.
                if (PermissionUtils.allPermissionsGranted(grantResults)) {
                    // permission was granted
                    // register receiver
                    smsReceiver = new SmsReceiver();
                    IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                    filter.setPriority(999);
                    ForgetPassword.this.registerReceiver(smsReceiver, filter);
                    receiverRegistered = true;
                } else {
                    // permission denied
                    receiverRegistered = false;
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    /**
     * Checks run in order: empty, digits only, length of exactly ten, then a leading 7, 8 or 9.
     * The first failure sets the layout error and returns false.
     */
    public boolean validateMobile() {
        TextInputLayout mobileLayout =(TextInputLayout) findViewById(R.id.otpLogin_mobile_input);
        EditText mobileEdit = (EditText) findViewById(R.id.otpLogin_mobile);

        String mobileStr = mobileEdit.getText().toString().trim();
        //  valid  mobile no. check
        if (mobileStr.length() == 0) {
            mobileLayout.setError(getString(R.string.empty_field_error));
            requestFocusWithKeyboard(mobileEdit);
            return false;
        }
        else {
            //  Only digits check
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher matcher= pattern.matcher(mobileStr);
            if (!matcher.matches()) {
                mobileLayout.setError(getString(R.string.mobile_incorrect_error));
                return false;
            } else {
                if (mobileStr.length() < 10) {
                    mobileLayout.setError(getString(R.string.mobile_small_error));
                    requestFocusWithKeyboard(mobileEdit);
                    return false;
                }
                else if (mobileStr.length() > 10) {
                    mobileLayout.setError(getString(R.string.mobile_large_error));
                    requestFocusWithKeyboard(mobileEdit);
                    return false;
                }
                //  digits starting check
                Pattern pin = Pattern.compile("^[789]\\d{9}$");
                // For example, "6123456789" passes the digit and length checks but fails here
                // because it starts with 6.
                Matcher match = pin.matcher(mobileStr);
                if (!match.matches()) {
                    mobileLayout.setError(getString(R.string.mobile_incorrect_error));
                    requestFocusWithKeyboard(mobileEdit);
                    return false;
                }
            }
        }
        // Clears any earlier error once the number is valid.
        mobileLayout.setError("");
        return  true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Resend sends the current number without running validateMobile first.
            case R.id.otpLogin_resend:
                // request otp
                requestOtp();
                break;
            case R.id.otpLogin_login:
                // Because && short-circuits, OTP errors appear only after the mobile number passes
                // validation.
                if (validateMobile() && validateOtp()) {
                    verifyOtp();
                }
                break;
        }
    }
}

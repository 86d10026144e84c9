/*
 * Confirms a mobile number with a five-digit code: the number comes from the launching intent, the
 * user can ask for a new code or submit the typed one, and each request runs on a fresh AsyncTask
 * that holds an OkHttp Call so onPause can cancel it. Task results are shown only while the
 * activity is not paused, tracked by the shared paused flag. When SMS permission is held, a
 * receiver registered in code reads incoming messages from the sender LOADER, pulls the code out
 * with parseOtp and fills and validates the field. A successful verification stores the flag in
 * UserPreferences and finishes with RESULT_OK.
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
import android.provider.Telephony;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.text.Html;
import android.view.View;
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

public class VerifyMobile extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate before any task or receiver exists, so the inner classes can build dialogs
     * and toasts from it.
     */
    private Context activityContext;
    /**
     * Replaced on every verify attempt because an AsyncTask can be executed only once; onPause
     * reads its status to cancel a request in flight.
     */
    private VerifyOtpTask verifyOtpTask;
    private RequestOtpTask requestOtpTask;
    /**
     * Last code taken from an SMS; it is also written into the OTP field, and that field is what
     * verifyOtp sends.
     */
    private String otp;
    /**
     * Guards onDestroy, because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered=false;
    private SmsReceiver smsReceiver;
    /**
     * True between onPause and onResume; both tasks' onPostExecute skip alerts, the resend link
     * and finish while it is set.
     */
    private boolean paused=false;
    /**
     * Matched in onRequestPermissionsResult to pick out the answer to the SMS permission request.
     */
    private final int smsPermissionRequestCode=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_mobile);
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_icon);
        setSupportActionBar(toolbar);
        ((TextView)findViewById(R.id.toolbar_activity_name)).setText("Verify Mobile");
        activityContext=this;
        // Both tasks start unexecuted so onPause can read their status before any request; an
        // unexecuted task reports PENDING and is left alone.
        requestOtpTask=new RequestOtpTask();
        verifyOtpTask = new VerifyOtpTask();
        initViews();
        // The receiver is registered here and unregistered only in onDestroy, so it keeps
        // listening while the activity is paused.
        checkSmsPermissionAndRegister();
    }

    private void initViews() {
        findViewById(R.id.verifyMob_resendOTP).setOnClickListener(this);
        findViewById(R.id.verifyMob_verify).setOnClickListener(this);
        TextView num = (TextView) findViewById(R.id.verifyMob_num);
        // Both requests later read the number back from this TextView rather than from the intent.
        num.setText(getIntent().getStringExtra("NUMBER"));
    }

    @Override
    protected void onPause() {
        paused=true;
        // Cancelling the Call makes execute throw IOException in doInBackground, so the task
        // returns null; onPostExecute then dismisses the progress dialog and, with paused set,
        // shows nothing.
        if(requestOtpTask.getStatus()== AsyncTask.Status.RUNNING)
            requestOtpTask.cancelRequest();
        if(verifyOtpTask.getStatus()== AsyncTask.Status.RUNNING)
            verifyOtpTask.cancelRequest();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(receiverRegistered)
            unregisterReceiver(smsReceiver);

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused=false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.verifyMob_resendOTP:
                resendOtp();
                break;
            case R.id.verifyMob_verify:
                // The code is sent only after validateOtp accepts it; otherwise the field keeps
                // the error and nothing is sent.
                if(validateOtp())
                    verifyOtp();
                break;
        }
    }

    /**
     * Checks run in order and the first failure wins: "" gives the empty-field error, "123" the
     * too-short error, "123456" the too-long error, and "12a45" passes the length checks but fails
     * the digits-only pattern. Each failure focuses the field; success clears the error.
     */
    private boolean validateOtp() {
        boolean isValid;
        TextInputLayout otpLayout = (TextInputLayout) findViewById(R.id.verifyMob_otp_input);
        String otp=((EditText)findViewById(R.id.verifyMob_otp)).getText().toString().trim();
        EditText v = (EditText)findViewById(R.id.verifyMob_otp);

        if (otp.length() == 0){
            otpLayout.setError(getString(R.string.empty_field_error));
            requestFocusAndShowInput(v);
            isValid = false;
        }else if(otp.length() < 5){
            otpLayout.setError(String.format(getString(R.string.error_smaller_size),"OTP",5));
            requestFocusAndShowInput(v);
            isValid=false;
        } else if(otp.length() > 5){
            otpLayout.setError(String.format(getString(R.string.error_larger_size),"OTP",5));
            requestFocusAndShowInput(v);
            isValid=false;
        } else if(!Pattern.compile("[0-9]+").matcher(otp).matches()){
            otpLayout.setError("Only digits are allowed in OTP");
            requestFocusAndShowInput(v);
            isValid=false;
        }else {
            otpLayout.setError("");
            isValid = true;
        }
        return isValid;
    }

    private void requestFocusAndShowInput(View view) {
        if (view.requestFocus()) {
            // The soft-input mode changes only when the field actually took focus.
            getWindow().setSoftInputMode(5);
        }
    }

    private void resendOtp() {
        // A new task is built even when the network check then fails; it stays unexecuted, so
        // onPause ignores it.
        requestOtpTask=new RequestOtpTask();
        if(new NetworkChecker(activityContext).isNetworkAvailable()) {
            requestOtpTask.execute(((TextView) findViewById(R.id.verifyMob_num)).getText().toString().trim());
        }else {
            UiUtils.showToast(activityContext,getString(R.string.error_network));
        }
    }

    private void verifyOtp() {
        verifyOtpTask=new VerifyOtpTask();
        if(new NetworkChecker(activityContext).isNetworkAvailable()) {
            // params[0] is the number and params[1] the typed code, both trimmed.
            verifyOtpTask.execute(((TextView) findViewById(R.id.verifyMob_num)).getText().toString().trim(), ((EditText) findViewById(R.id.verifyMob_otp)).getText().toString().trim());
        }else {
            UiUtils.showToast(activityContext,getString(R.string.error_network));
        }
    }

    /**
     * Posts the number and code in the background and reads a JSON reply; the Call is kept so
     * cancelRequest on the UI thread can abort it.
     */
    private class VerifyOtpTask extends AsyncTask<String, Void, String> {
        private Call call=null;

        private void cancelRequest() {
            if(call!=null)
                call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(activityContext,"Verifying OTP...",false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result=null;
            call=ApiService.verifyRegistrationOtp(params[0],params[1]);
            try {
                Response response=call.execute();
                // Only a 2xx reply yields a body string; otherwise the body is closed and null is
                // returned, as it is after an IOException or a cancel.
                if(response.isSuccessful())
                    result=response.body().string();
                else
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The progress dialog lives in a static field of UiUtils, so it is dismissed even when
            // paused, leaving no dialog behind.
            if(UiUtils.progressDialog!=null)
                UiUtils.progressDialog.dismiss();
            if(!paused) {
                if(result==null) {
                    UiUtils.showAlert(activityContext,getString(R.string.error_nullval));
                }else {
                    try {
                        JSONObject object=new JSONObject(result);
                        // The reply must hold a boolean status and, when that is false, a message;
                        // a missing key or non-JSON body raises JSONException and shows the
                        // unknown-error alert.
                        if(object.getBoolean("status")) {
                            new UserPreferences(activityContext).setMobileVerified(true);
                            Intent intent=new Intent();
                            // The caller receives RESULT_OK with an empty intent; the verified
                            // flag has already been saved.
                            setResult(RESULT_OK,intent);
                            finish();
                        }else {
                            UiUtils.showAlert(activityContext,object.getString("message"));
                        }
                    } catch (JSONException e) {
                        UiUtils.showAlert(activityContext,getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same request pattern as VerifyOtpTask but sends only the number, and a successful reply
     * leaves the screen as it is.
     */
    private class RequestOtpTask extends AsyncTask<String, Void, String> {
        private Call call=null;

        private void cancelRequest() {
            if(call!=null)
                call.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(activityContext,"Requesting OTP...",false);
        }

        @Override
        protected String doInBackground(String... params) {
            String result=null;
            call=ApiService.resendOtp(params[0]);
            try {
                Response response=call.execute();
                if(response.isSuccessful())
                    result=response.body().string();
                else
                    response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(UiUtils.progressDialog!=null)
                UiUtils.progressDialog.dismiss();
            if(!paused) {
                if(result==null) {
                    UiUtils.showAlert(activityContext,getString(R.string.error_nullval));
                }else {
                    try {
                        JSONObject object=new JSONObject(result);
                        // Only a false status is reported; a true status shows no message.
                        if(!object.getBoolean("status"))
                            UiUtils.showAlert(activityContext,object.getString("message"));
                    } catch (JSONException e) {
                        UiUtils.showAlert(activityContext,getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
                // The resend link becomes visible after every completion that is not paused,
                // whether the request succeeded or failed.
                findViewById(R.id.verifyMob_resendOTP).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.verifyMob_resendOTP)).setText(Html.fromHtml("<u>Resend OTP</u>"));
            }
        }
    }

    private class SmsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final Bundle bundle = intent.getExtras();
            if(bundle != null){
                // Each entry of the pdus extra is one raw SMS part; a long message arrives as
                // several parts.
                Object[] pdus = (Object[])bundle.get("pdus");
                for(Object p : pdus){
                    SmsMessage smsMsg = SmsMessage.createFromPdu((byte[]) p);
                    String senderNo = smsMsg.getDisplayOriginatingAddress();
                    // Keeps only the text after the last '-', so "AB-LOADER" becomes "LOADER"; an
                    // address with no '-' is kept whole.
                    senderNo = senderNo.substring(senderNo.lastIndexOf("-") + 1);
                    String message = smsMsg.getDisplayMessageBody();
                    // The match ignores case; the first part from any other sender ends the loop,
                    // so later parts of that broadcast are not read.
                    if(senderNo.toLowerCase().equalsIgnoreCase("LOADER")) {
                        // A part with no code, such as a later part of a long text, leaves the
                        // field as it is.
                        if(parseOtp(message) == null) continue;
                        // Writing the code into the field makes it the value verifyOtp sends;
                        // validateOtp then shows or clears any error, but nothing is submitted
                        // automatically.
                        otp = parseOtp(message);
                        ((EditText) findViewById(R.id.verifyMob_otp)).setText(otp);
                        validateOtp();
                    }else
                        break;
                }
            }else {
                // Shown when the broadcast carries no extras at all.
                UiUtils.showAlert(activityContext,"Unable to read sms, please fill otp manually.");
            }
        }
    }

    // The OTP is the five characters following the first '-' in the message
    private String parseOtp(String response){
        String parsed=null;
        // Example: "Code-12345 is your OTP" gives "12345". A message with no '-', or fewer than
        // five characters after it, returns null.
        int startingIndex=response.indexOf("-");
        if(startingIndex!=-1 && response.length()>=startingIndex+6){
            parsed=response.substring(startingIndex+1,startingIndex+6);
        }
        return  parsed;
    }

    private void checkSmsPermissionAndRegister(){
        // The request is made only when both RECEIVE_SMS and READ_SMS are ungranted; if either is
        // granted the receiver is registered straight away.
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED
                &&ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            receiverRegistered=false;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECEIVE_SMS,Manifest.permission.READ_SMS},
                    smsPermissionRequestCode);
        } else {
            smsReceiver=new SmsReceiver();
            IntentFilter intentFilter=new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            // The same filter and priority are built in onRequestPermissionsResult; a change here
            // must be repeated there.
            intentFilter.setPriority(999);
                registerReceiver(smsReceiver, intentFilter);
                receiverRegistered = true;
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case smsPermissionRequestCode: {

                // If any permission is refused no receiver is registered, and the code has to be
                // typed by hand.
                if (PermissionUtils.allPermissionsGranted(grantResults)){
                    smsReceiver=new SmsReceiver();
                    IntentFilter intentFilter=new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
                    intentFilter.setPriority(999);
                        registerReceiver(smsReceiver, intentFilter);
                        receiverRegistered = true;

                }else
                    receiverRegistered=false;
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}

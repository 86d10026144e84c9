/*
 * Presents a login screen that signs a user in by mobile number and password, or through Google or
 * Facebook, then sends them on to the landing page, mobile verification or sign-up. Password login
 * checks both fields and runs LoginTask, which sends them through ApiService. Social login first
 * fills the shared email, name, id and imageUrl fields from the provider; SocialLoginTask then
 * checks that email with the server. Both tasks store the returned account in UserPreferences and
 * choose the next screen from its mobile_verified flag. Results from child screens, Google's
 * picker and Facebook's login all return through onActivityResult, keyed by the request codes.
 */
package com.talvinex.loader.Activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import okhttp3.Call;
import okhttp3.Response;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.loaderuser.R;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {
    private EditText mobileInput, passwordInput;
    /**
     * Created in onCreate and again on every login attempt, so onPause can always read its status
     * without a null check.
     */
    private SignIn.LoginTask loginTask;
    private Context context;
    /**
     * Set in onPause and cleared in onResume; both tasks' handleResponse read it and skip every
     * dialog, toast and navigation while it is true.
     */
    private boolean paused = false;

    /**
     * Stays null until the first Google or Facebook profile is read, which is why onPause checks
     * it for null before reading its status.
     */
    private SignIn.SocialLoginTask socialLoginTask = null;
    /**
     * Receives Facebook's login result from the default branch of onActivityResult and hands it to
     * the callback registered in loginWithFacebook.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * Profile of the current social sign-in, shared by the provider callbacks, SocialLoginTask
     * (which sends email) and openSignUp (which passes all five on). Each Google or Facebook click
     * resets them to empty, and an empty email means no usable profile.
     */
    String email = "", name = "", googleId = "", facebookId = "", imageUrl = "";
    private GoogleApiClient googleApiClient;

    /**
     * REQUEST_PERMISSIONS is used only for requestPermissions and is checked only in
     * onRequestPermissionsResult, so it never reaches the onActivityResult switch.
     */
    private final int
            REQUEST_OTP = 1,
            REQUEST_SIGN_UP = 2,
            REQUEST_GOOGLE = 3,
            REQUEST_VERIFY_MOBILE = 4,
            REQUEST_FORGOT_PASSWORD = 5,
            REQUEST_PERMISSIONS = 1;

    /**
     * Raises the soft keyboard only when the view actually took focus, so the keyboard is not
     * forced open over a field that refused it.
     */
    private void focusView(View view) {
        if (view.requestFocus())
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Handles Google's sign-in result from onActivityResult. A successful account with an email
     * starts SocialLoginTask behind a progress dialog; any other outcome clears the profile fields
     * and shows an alert.
     */
    private void handleGoogleSignIn(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            email = acct.getEmail();
            name = acct.getDisplayName();
            if (name == null || name.equalsIgnoreCase(email)) //if no name or name=email send name as blank
                name = "";
            googleId = acct.getId();
            if (acct.getPhotoUrl() != null)
                imageUrl = acct.getPhotoUrl().toString();
            else imageUrl = "";
            // Without an email SocialLoginTask has nothing to look up, so the whole profile is
            // dropped rather than sent half-filled.
            if (email.length() == 0) {
                email = "";
                name = "";
                googleId = "";
                imageUrl = "";
                UiUtils.showAlert(context, "Unable to get data from Google. Please try again or login manually");
            } else {
                // The dialog is dismissed by SocialLoginTask.handleResponse, or right away below
                // when there is no network.
                UiUtils.showProgress(context, "Loading...", false);
                if (new NetworkChecker(context).isNetworkAvailable()) {
                    socialLoginTask = null;
                    // A fresh task is needed because an AsyncTask instance can only be executed
                    // once. The empty array satisfies execute, since sendRequest reads the email
                    // field and ignores its arguments.
                    socialLoginTask = new SignIn.SocialLoginTask();
                    socialLoginTask.execute(new String[0]);
                } else {
                    if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
                    UiUtils.showToast(context, getString(R.string.error_network));
                }
            }
        } else {
            email = "";
            name = "";
            googleId = "";
            imageUrl = "";
            UiUtils.showAlert(context, getString(R.string.google_onError));
        }
    }

    /**
     * Opens sign-up prefilled with the social profile, keyed as EMAIL, NAME, URL_LINK, GID and
     * FID. A RESULT_OK from it leads to the landing page through onActivityResult.
     */
    private void openSignUp(String message, String email, String name, String urlLink, String gid, String fid) {
        Intent intent = new Intent(this, SignUp.class);
        intent.putExtra("EMAIL", email);
        intent.putExtra("NAME", name);
        intent.putExtra("URL_LINK", urlLink);
        intent.putExtra("GID", gid);
        intent.putExtra("FID", fid);
        startActivityForResult(intent, REQUEST_SIGN_UP);
    }

    /**
     * Fills the profile fields from the Graph "me" response when no Facebook Profile is cached. A
     * missing email clears everything, which the caller reports as a failed fetch.
     */
    private void parseFacebookProfile(JSONObject jsonObject) throws JSONException {
        if (jsonObject.isNull("email")) {
            email = "";
            name = "";
            facebookId = "";
            imageUrl = "";
        } else {
            email = jsonObject.getString("email");
            if (jsonObject.isNull("first_name"))
                name = "";
            else
                name = jsonObject.getString("first_name");
            // The last name is appended after a space. For example, first_name "Ann" and last_name
            // "Lee" give "Ann Lee"; with only first_name the result is just "Ann".
            if (!jsonObject.isNull("last_name"))
                name += " " + jsonObject.getString("last_name");
            if (jsonObject.isNull("id")) {
                facebookId = "";
                imageUrl = "";
            } else {
                facebookId = jsonObject.getString("id");
                // The picture URL is built from the Facebook id alone, at 400 by 400, so it needs
                // no extra Graph call.
                imageUrl = "http://graph.facebook.com/" + facebookId + "/picture?width=400&height=400";
            }
        }
    }

    /**
     * Every clickable view is routed to the single onClick switch. The three text links are
     * underlined through HTML markup.
     */
    private void initViews() {
        mobileInput = (EditText) findViewById(R.id.signin_mobile);
        passwordInput = (EditText) findViewById(R.id.signin_password);

        findViewById(R.id.signin_password_show).setOnClickListener(this);
        findViewById(R.id.signin_login).setOnClickListener(this);
        findViewById(R.id.signin_create_acnt).setOnClickListener(this);
        findViewById(R.id.signin_forgot_pswd).setOnClickListener(this);
        findViewById(R.id.signin_using_otp).setOnClickListener(this);
        findViewById(R.id.signin_google).setOnClickListener(this);
        findViewById(R.id.signin_facebook).setOnClickListener(this);

        ((TextView) findViewById(R.id.signin_using_otp)).setText(Html.fromHtml("<u>Login Using OTP</u>"));
        ((TextView) findViewById(R.id.signin_create_acnt)).setText(Html.fromHtml("<u>Sign Up</u>"));
        ((TextView) findViewById(R.id.signin_forgot_pswd)).setText(Html.fromHtml("<u>Forgot Password</u>"));
    }

    /**
     * Accepts a trimmed password of 4 to 10 letters or digits. It checks emptiness, then length,
     * then characters, and reports only the first failure on the text input layout. For example,
     * "abc" fails the minimum and "abc_12" fails the character check.
     */
    private boolean validatePassword() {
        boolean valid = false;
        String passwordS;
        TextInputLayout tilPassword = (TextInputLayout) findViewById(R.id.signin_password_input);
        passwordS = passwordInput.getText().toString().trim();
        if (passwordS.length() == 0) {
            tilPassword.setError(getString(R.string.empty_field_error));
            focusView(passwordInput);
        } else if (passwordS.length() < 4) {
            tilPassword.setError(String.format(getString(R.string.error_smaller_size), "Password", 4));
            focusView(passwordInput);
        } else if (passwordS.length() > 10) {
            tilPassword.setError(String.format(getString(R.string.error_larger_size), "Password", 10));
            focusView(passwordInput);
        } else if (!Pattern.compile("[a-zA-Z0-9]+").matcher(passwordS).matches()) {
            tilPassword.setError(getString(R.string.character_digits_error));
            focusView(passwordInput);
        } else {
            // Clears any error left over from an earlier failed attempt.
            tilPassword.setError("");
            valid = true;
        }
        return valid;
    }

    /**
     * Sends the trimmed mobile number and password as the two task parameters, in the order
     * sendRequest reads them. A new task is created on every attempt because each instance runs
     * only once.
     */
    private void attemptLogin() {
        loginTask = new SignIn.LoginTask();
        if (new NetworkChecker(context).isNetworkAvailable())
            loginTask.execute(new String[]{mobileInput.getText().toString().trim(), passwordInput.getText().toString().trim()});
        else
            UiUtils.showToast(context, getString(R.string.error_network));
    }

    /**
     * Asks for both SMS permissions together when either one is missing. The answer is absorbed by
     * onRequestPermissionsResult without further action.
     */
    private void requestSmsPermissions() {
        // check permission is given
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)) {
            // request permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS}, REQUEST_PERMISSIONS);
        }
    }

    /**
     * Called through enableAutoManage when the Google API client cannot connect.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        UiUtils.showAlert(context, getString(R.string.google_onError));
    }

    /**
     * Accepts exactly ten digits starting with 7, 8 or 9. Checks run in order (empty, non-digits,
     * too short, too long, leading digit) and only the first failure is shown. For example,
     * "98765" is too short and "6123456789" fails the final pattern.
     */
    public boolean validateMobile() {
        boolean valid = false;
        String mobile;
        TextInputLayout tilMobile = (TextInputLayout) findViewById(R.id.signin_mobile_input);
        mobile = mobileInput.getText().toString().trim();
        if (mobile.length() == 0) {
            tilMobile.setError(getString(R.string.empty_field_error));
            focusView(mobileInput);
        } else if (!Pattern.compile("[0-9]+").matcher(mobile).matches()) {
            tilMobile.setError(getString(R.string.mobile_incorrect_error));
        } else if (mobile.length() < 10) {
            tilMobile.setError(getString(R.string.mobile_small_error));
            focusView(mobileInput);
        } else if (mobile.length() > 10) {
            tilMobile.setError(getString(R.string.mobile_large_error));
            focusView(mobileInput);
        } else if (!Pattern.compile("^[789]\\d{9}$").matcher(mobile).matches()) {
            tilMobile.setError(getString(R.string.mobile_incorrect_error));
            focusView(mobileInput);
        } else {
            tilMobile.setError("");
            valid = true;
        }
        return valid;
    }

    /**
     * Starts Facebook login asking for email and public_profile, and registers the callback that
     * receives its result. The result arrives later through facebookCallbackManager in
     * onActivityResult, so the callback is in place before it is delivered.
     */
    public void loginWithFacebook() {
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                email = "";
                name = "";
                facebookId = "";
                imageUrl = "";
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The dialog stays up through the Graph request and SocialLoginTask, and every
                // failure path below dismisses it.
                UiUtils.showProgress(context, "Loading...", false);
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {
                                try {
                                    // A cached Profile supplies id, name and picture directly; the
                                    // Graph object is still needed for email, which Profile does
                                    // not carry.
                                    Profile profile = Profile.getCurrentProfile();
                                    if (object == null) {
                                        // A failed request gives no object; the empty email below reports it.
                                        email = "";
                                    } else if (profile != null) {
                                        facebookId = profile.getId();
                                        name = profile.getName();
                                        imageUrl = profile.getProfilePictureUri(400, 400).toString();
                                        if (object.isNull("email")) {
                                            email = "";
                                            name = "";
                                            facebookId = "";
                                            imageUrl = "";
                                        } else
                                            email = object.getString("email");
                                    } else
                                        parseFacebookProfile(object);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    email = "";
                                    name = "";
                                    facebookId = "";
                                    imageUrl = "";
                                    if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
                                    UiUtils.showLongToast(context, getString(R.string.error_general));
                                }
                                // The same rule as Google sign-in applies: no email means no
                                // server lookup.
                                if (email.length() == 0) {
                                    if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
                                    UiUtils.showAlert(context, "Unable to get data from Facebook. Please try again or login manually");
                                } else {
                                    if (new NetworkChecker(context).isNetworkAvailable()) {
                                        socialLoginTask = null;
                                        socialLoginTask = new SignIn.SocialLoginTask();
                                        socialLoginTask.execute(new String[0]);
                                    } else {
                                        if (UiUtils.progressDialog != null) UiUtils.progressDialog.dismiss();
                                        UiUtils.showToast(context, getString(R.string.error_network));
                                    }
                                }
                            }
                        });
                // Limits the "me" request to the fields that parseFacebookProfile and the email
                // lookup read.
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,link,email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onError(FacebookException exception) {
                email = "";
                name = "";
                facebookId = "";
                imageUrl = "";
                UiUtils.showToast(context, getString(R.string.facebook_onerror));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK from OTP login, sign-up or mobile verification leaves this screen; a
        // cancelled child screen returns the user to the login form.
        switch (requestCode) {
            case REQUEST_OTP:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, LandingPage.class));
                    finish();
                }
                break;
            case REQUEST_SIGN_UP:
                if (resultCode == RESULT_OK) {
                    startActivity(new Intent(this, LandingPage.class));
                    finish();
                }
                break;
            case REQUEST_GOOGLE:
                if (resultCode == RESULT_OK) {
                    // The Google sign-in result is extracted from the returned intent and handed
                    // to handleGoogleSignIn.
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    handleGoogleSignIn(result);
                } else {
                    UiUtils.showToast(context, getString(R.string.google_onError));
                }
                break;
            case REQUEST_VERIFY_MOBILE:
                if (resultCode == RESULT_OK) {
                    // Login status is set here because handleResponse leaves it unset when the
                    // mobile was not yet verified.
                    new UserPreferences(context).setLoggedIn(true);
                    startActivity(new Intent(this, LandingPage.class));
                    finish();
                }
                break;
            case REQUEST_FORGOT_PASSWORD:
                break;
            // Facebook login uses its own request code, which falls outside cases 1 to 5, so its
            // result reaches the callback manager through this branch.
            default:
                super.onActivityResult(requestCode, resultCode, data);
                facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches every click registered in initViews by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signin_password_show:
                // Toggles the password field between masked and visible input types, and colours
                // the show link to match the state.
                if (passwordInput.getInputType() == 144) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((TextView) findViewById(R.id.signin_password_show)).setTextColor(getResources().getColor(R.color.text_dark_Primary));
                } else {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) findViewById(R.id.signin_password_show)).setTextColor(getResources().getColor(R.color.colorPrimary));
                }
                // Changing the input type resets the cursor, so it is moved back to the end of the
                // text.
                passwordInput.setSelection(passwordInput.getText().length());
                break;
            case R.id.signin_login:
                // Short-circuit order means the password is checked only after the mobile number
                // passes, so only one field shows an error at a time.
                if (validateMobile() && validatePassword())
                    attemptLogin();
                break;
            case R.id.signin_create_acnt:
                startActivityForResult(new Intent(this, SignUp.class), REQUEST_SIGN_UP);
                break;
            case R.id.signin_forgot_pswd:
                startActivityForResult(new Intent(this, ForgetPassword.class), REQUEST_FORGOT_PASSWORD);
                break;
            case R.id.signin_using_otp:
                startActivityForResult(new Intent(this, LoginUsingOTP.class), REQUEST_OTP);
                break;
            case R.id.signin_google:
                // The profile is cleared before each social attempt, so values from an earlier
                // Google or Facebook try never reach SocialLoginTask or sign-up.
                email = "";
                imageUrl = "";
                name = "";
                googleId = "";
                facebookId = "";
                if (new NetworkChecker(context).isNetworkAvailable()) {
                    Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(signInIntent, REQUEST_GOOGLE);
                } else
                    UiUtils.showToast(context, getString(R.string.error_network));
                break;
            case R.id.signin_facebook:
                email = "";
                imageUrl = "";
                name = "";
                googleId = "";
                facebookId = "";
                if (new NetworkChecker(context).isNetworkAvailable())
                    loginWithFacebook();
                else
                    UiUtils.showToast(context, getString(R.string.error_network));
                break;
            default:
                break;
        }
    }

    /**
     * Builds the toolbar and views, then prepares the Google client and Facebook callback manager
     * before any click can use them. SMS permissions are asked for last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_launcher_icon);
        setSupportActionBar(toolbar);
        ((TextView) findViewById(R.id.toolbar_activity_name)).setText("Login");

        context = this;
        // Created here so onPause can read its status even if the user never tries to log in.
        loginTask = new SignIn.LoginTask();
        initViews();

        // Configure Google sign-in options.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();
        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        googleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        facebookCallbackManager = CallbackManager.Factory.create();

        requestSmsPermissions();
    }

    /**
     * Cancelling the OkHttp call makes execute throw, so sendRequest returns null. Because paused
     * is already true, handleResponse then only dismisses the progress dialog.
     */
    @Override
    protected void onPause() {
        paused = true;
        // The private no-argument cancel is used here, which cancels only the HTTP call and not
        // the AsyncTask itself.
        if (loginTask.getStatus() == AsyncTask.Status.RUNNING) {
            loginTask.cancel();
        }
        if (socialLoginTask != null && socialLoginTask.getStatus() == AsyncTask.Status.RUNNING) {
            socialLoginTask.cancel();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The answer to this screen's own SMS request is absorbed here; other request codes go to
        // the superclass.
        if (requestCode != REQUEST_PERMISSIONS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Raw AsyncTask that runs the password login on a background thread. execute passes its String
     * array straight through as params, which is why the cast to String[] in doInBackground holds.
     */
    private class LoginTask extends AsyncTask {
        /**
         * Kept so that cancel, called from onPause on the main thread, can stop a request that is
         * running in the background.
         */
        private Call request = null;

        private void cancel() {
            if (request != null)
                request.cancel();
        }

        /**
         * Returns the response body only for a successful HTTP status. It returns null for an
         * error status or an IOException, including a cancelled call; on an error status the body
         * is closed so the connection is released.
         */
        protected String sendRequest(String... strings) {
            String responseString = null;
            request = ApiService.login(strings[0], strings[1]);
            try {
                Response response = request.execute();
                if (response.isSuccessful())
                    responseString = response.body().string();
                else response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        /**
         * Dismisses the progress dialog in all cases, then acts only while the screen is not
         * paused. A null body gives a generic alert, a false status shows the server's message,
         * and a true status stores the account and moves on.
         */
        protected void handleResponse(String s) {
            super.onPostExecute(s);
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();
            if (!paused) {
                if (s == null)
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("status")) {
                            jsonObject = jsonObject.getJSONObject("apidata");
                            UserPreferences userPrefs = new UserPreferences(context);
                            userPrefs.setUserId(jsonObject.getString("user_id"));
                            userPrefs.setName(jsonObject.getString("name"));
                            userPrefs.setMobile(jsonObject.getString("mobile"));
                            userPrefs.setEmail(jsonObject.getString("email"));
                            // The stored profile image is the server's Image_url prefix joined
                            // directly to profile_image, with no separator added.
                            userPrefs.setProfileImage(jsonObject.getString("Image_url") + jsonObject.getString("profile_image"));
                            if (jsonObject.getInt("email_verified") == 1)
                                userPrefs.setEmailVerified(true);
                            else
                                userPrefs.setEmailVerified(false);
                            // Only a verified mobile marks the user logged in. Otherwise
                            // VerifyMobile gets the number and reports back under
                            // REQUEST_VERIFY_MOBILE.
                            if (jsonObject.getInt("mobile_verified") == 1) {
                                userPrefs.setMobileVerified(true);
                                userPrefs.setLoggedIn(true);
                                Intent intent = new Intent(SignIn.this, LandingPage.class);
                                startActivity(intent);
                                finish();
                            } else {
                                userPrefs.setMobileVerified(false);
                                Intent intentVerify = new Intent(SignIn.this, VerifyMobile.class);
                                intentVerify.putExtra("NUMBER",
                                        jsonObject.getString("mobile")
                                );
                                startActivityForResult(intentVerify, REQUEST_VERIFY_MOBILE);
                            }
                        } else
                            UiUtils.showAlert(context, jsonObject.getString("message"));
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Shows the dialog that handleResponse dismisses.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            UiUtils.showProgress(context, "Signing in...", false);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }
    }

    /**
     * Same flow as LoginTask, but it checks the social email with the server, and a false status
     * leads to a prefilled sign-up instead of an alert. It has no onPreExecute because its callers
     * show the progress dialog themselves.
     */
    private class SocialLoginTask extends AsyncTask {
        private Call request = null;

        private void cancel() {
            if (request != null)
                request.cancel();
        }

        protected String sendRequest(String... strings) {
            String responseString = null;
            // Reads the shared email field on the background thread, so that field must be set
            // before execute is called.
            request = ApiService.checkSocialEmail(email);
            try {
                Response response = request.execute();
                if (response.isSuccessful())
                    responseString = response.body().string();
                else response.body().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return responseString;
        }

        /**
         * Matches LoginTask.handleResponse except on a false status, which sends the collected
         * social profile to sign-up.
         */
        protected void handleResponse(String s) {
            super.onPostExecute(s);
            if (UiUtils.progressDialog != null)
                UiUtils.progressDialog.dismiss();
            if (!paused) {
                if (s == null)
                    UiUtils.showAlert(context, getString(R.string.error_nullval));
                else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(s);
                        if (jsonObject.getBoolean("status")) {
                            jsonObject = jsonObject.getJSONObject("apidata");
                            UserPreferences userPrefs = new UserPreferences(context);
                            userPrefs.setUserId(jsonObject.getString("user_id"));
                            userPrefs.setName(jsonObject.getString("name"));
                            userPrefs.setMobile(jsonObject.getString("mobile"));
                            userPrefs.setEmail(jsonObject.getString("email"));
                            userPrefs.setProfileImage(jsonObject.getString("Image_url") + jsonObject.getString("profile_image"));
                            if (jsonObject.getInt("email_verified") == 1)
                                userPrefs.setEmailVerified(true);
                            else //email_verified = 0
                                userPrefs.setEmailVerified(false);
                            if (jsonObject.getInt("mobile_verified") == 1) {
                                userPrefs.setMobileVerified(true);
                                userPrefs.setLoggedIn(true);
                                Intent intent = new Intent(SignIn.this, LandingPage.class);
                                startActivity(intent);
                                finish();
                            } else {
                                userPrefs.setMobileVerified(false);
                                Intent intentVerify = new Intent(SignIn.this, VerifyMobile.class);
                                intentVerify.putExtra("NUMBER",
                                        jsonObject.getString("mobile")
                                );
                                startActivityForResult(intentVerify, REQUEST_VERIFY_MOBILE);
                            }
                        } else
                            openSignUp(jsonObject.getString("message"), email, name, imageUrl, googleId, facebookId);
                    } catch (JSONException e) {
                        UiUtils.showAlert(context, getString(R.string.error_unknown));
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResponse((String) o);
        }
    }
}

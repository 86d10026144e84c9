/*
 * Shows the launch animations and decides where the app goes next. Without a network connection it
 * only shows a toast. Logged-out users are sent to `SignIn` after 1600 ms. For logged-in users it
 * fetches the profile, stores it in preferences, and opens `LandingPage` only once both the
 * profile has loaded and the name animation has ended. The `dataLoaded` and `animationEnded` flags
 * are reset on every resume, and each event passes the other event's flag to `openLandingPage`, so
 * whichever finishes second triggers navigation.
 */
package com.talvinex.loader.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import okhttp3.Call;
import okhttp3.Response;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loaderuser.R;
import com.talvinex.loader.Utils.NetworkChecker;
import com.talvinex.loader.Utils.UiUtils;
import com.talvinex.loader.Utils.UserPreferences;
import com.talvinex.loader.api.ApiService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends AppCompatActivity {

    private Context context;
    private SplashTask splashTask;
    /**
     * `paused` makes a late task result do nothing. The other two flags track the two conditions
     * that must both be true before leaving the splash.
     */
    private boolean paused = false, dataLoaded = false, animationEnded = false;
    private Handler handler;
    private Animation logoAnimation, nameAnimation;

    /**
     * The parameter shadows the field; callers pass the opposite event's flag. Example: the
     * profile loads first, so `openLandingPage(false)` does nothing; when the animation ends,
     * `openLandingPage(dataLoaded=true)` navigates.
     */
    private void openLandingPage(boolean animationEnded) {
        if (animationEnded) {
            startActivity(new Intent(Splash.this, LandingPage.class));
            finish();
        }
    }

    private void startLoading() {

        // When offline, only a toast is shown; loading is tried again on the next `onResume`.
        if (new NetworkChecker(context).isNetworkAvailable()) {

            if (new UserPreferences(context).isLoggedIn()) {

                fetchProfile();

            } else {

                // Posted through `handler` so that `onPause` and `onBackPressed` can drop the
                // pending redirect with `removeCallbacksAndMessages`.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(Splash.this, SignIn.class);
                        startActivity(intent);
                        finish();
                    }
                }, 1600);
            }

        } else
            UiUtils.showToast(context, getString(R.string.error_network));
    }


    private void fetchProfile() {

        // A new task is created for each attempt because an `AsyncTask` can run only once; retries
        // from `onPostExecute` also come through here.
        splashTask = null;
        splashTask = new SplashTask();
        splashTask.execute(new UserPreferences(context).getUserId());
    }


    @Override
    public void onBackPressed() {
        // Setting `paused` makes any in-flight profile result skip navigation and retries.
        paused = true;
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        context = this;
        handler = new Handler();

        UserPreferences userPreferences = new UserPreferences(context);
        // When no messaging token is stored, the current token is fetched from Firebase and saved,
        // so later sign-up requests can send it.
        if (userPreferences.getFcmToken().equalsIgnoreCase("") || userPreferences.getFcmToken() == null) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            userPreferences.setFcmToken(refreshedToken);
        }

        logoAnimation = AnimationUtils.loadAnimation(context, R.anim.move_in_from_left_horizontal);
        nameAnimation = AnimationUtils.loadAnimation(context, R.anim.scale_up_view);

        // Only the name animation is tracked; the logo animation's end does not affect navigation.
        nameAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animationEnded = true;
                // The progress indicator appears only after the animation, for the time spent
                // still waiting on the profile.
                findViewById(R.id.Splash_progress).setVisibility(View.VISIBLE);
                openLandingPage(dataLoaded);
            }
        });


    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pending redirects are removed and the running request is cancelled. The whole sequence
        // restarts from `onResume`.
        paused = true;
        handler.removeCallbacksAndMessages(null);

        if (splashTask != null)
            if (splashTask.getStatus() == AsyncTask.Status.RUNNING)
                splashTask.cancelRequest();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Both flags are cleared and the animations restart, so navigation waits for a fresh
        // animation and a fresh load each time the screen returns.
        animationEnded = false;
        dataLoaded = false;

        findViewById(R.id.Splash_Logo_Icon).startAnimation(logoAnimation);
        findViewById(R.id.Splash_App_Name).startAnimation(nameAnimation);

        startLoading();
    }


    private class SplashTask extends AsyncTask<String, Void, String> {

        private Call call = null;

        private void cancelRequest() {

            if (call != null)
                call.cancel();
        }

        @Override
        protected String doInBackground(String... params) {

            String response = null;
            // `params[0]` is the stored user id passed by `fetchProfile`.
            call = ApiService.getProfile(params[0]);
            try {

                Response rs = call.execute();
                if (rs.isSuccessful()) {
                    response = rs.body().string();
                } else {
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

            if (!paused) {
                // A `null` result (I/O failure, a non-success response, or a cancelled call while
                // not paused) triggers a new fetch straight away, with no delay or retry limit.
                if (response == null) {

                    fetchProfile();

                } else {

                    JSONObject userObject = null;
                    try {
                        userObject = new JSONObject(response);
                        if (userObject.getBoolean("status")) {

                            JSONObject contentObject = userObject.getJSONObject("apidata");

                            UserPreferences userPreferences = new UserPreferences(context);
                            userPreferences.setName(contentObject.getString("name"));
                            userPreferences.setMobile(contentObject.getString("mobile"));
                            userPreferences.setEmail(contentObject.getString("email"));
                            // The full image address is the top-level `ImageUrl` joined directly
                            // to `apidata.profile_image`.
                            userPreferences.setProfileImage(userObject.getString("ImageUrl") + contentObject.getString("profile_image"));

                            // Only the string `"1"` counts as verified; any other value stores
                            // false.
                            if (contentObject.getString("email_verified").equalsIgnoreCase("1"))
                                userPreferences.setEmailVerified(true);
                            else
                                userPreferences.setEmailVerified(false);
                            if (contentObject.getString("mobile_verified").equalsIgnoreCase("1"))
                                userPreferences.setMobileVerified(true);
                            else
                                userPreferences.setMobileVerified(false);


                            dataLoaded = true;
                            openLandingPage(animationEnded);

                        } else {

                            // A `false` status and, below, malformed JSON both retry in the same
                            // way as a missing response.
                            fetchProfile();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();

                        fetchProfile();
                    }
                }
            }
        }
    }

}

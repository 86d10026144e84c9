package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's LoginManager (Facebook login cannot run here). The login screen is
 * the host's: it is asked for with the action below under request code 64206, and answers
 * RESULT_OK with the user as the extra "user" (a JSON object with id, email, first_name,
 * last_name), RESULT_CANCELED when the user backs out, or the extra "error" when it fails.
 */
public final class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * The permissions are ignored, unlike the SDK, which asks for them at login.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_LOGIN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager manager, final FacebookCallback<LoginResult> callback) {
        manager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else {
                    try {
                        JSONObject user = new JSONObject(data.getStringExtra("user"));
                        // No current AccessToken is set, while the SDK sets one on successful
                        // login.
                        AccessToken token = new AccessToken(user);
                        Profile.setCurrentProfile(new Profile(user.getString("id"),
                                (user.optString("first_name") + " " + user.optString("last_name")).trim()));
                        callback.onSuccess(new LoginResult(token));
                    } catch (JSONException e) {
                        callback.onError(new FacebookException(e.getMessage()));
                    }
                }
            }
        });
    }

    /**
     * Clears only the profile; the SDK also clears the current access token.
     */
    public void logOut() {
        Profile.setCurrentProfile(null);
    }
}

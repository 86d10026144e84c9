/*
 * Keeps each session field under its own key in one private SharedPreferences file. Every setter
 * writes a single key with apply(), so later reads see the change at once while the disk write
 * happens afterwards. When a key is absent, getters fall back to fixed defaults instead of null.
 */
package com.talvinex.loader.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's session, kept in SharedPreferences. A user id of "0" means nobody is signed
 * in; the FCM token belongs to the install and outlives clear().
 */
public class UserPreferences {

    private static final String FILE = "loader_user";
    /**
     * These strings are the keys on disk, so renaming one orphans any value already saved under
     * the old name.
     */
    private static final String LOGGED_IN = "logged_in", USER_ID = "user_id", NAME = "name", MOBILE = "mobile",
            EMAIL = "email", PROFILE_IMAGE = "profile_image", EMAIL_VERIFIED = "email_verified",
            MOBILE_VERIFIED = "mobile_verified", FCM_TOKEN = "fcm_token";

    private final SharedPreferences preferences;

    public UserPreferences(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Every string setter goes through here, so each call is its own separate edit.
     */
    private void put(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean isLoggedIn() {
        return preferences.getBoolean(LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        preferences.edit().putBoolean(LOGGED_IN, loggedIn).apply();
    }

    public String getUserId() {
        return preferences.getString(USER_ID, "0");
    }

    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    public String getName() {
        return preferences.getString(NAME, "");
    }

    public void setName(String name) {
        put(NAME, name);
    }

    public String getMobile() {
        return preferences.getString(MOBILE, "");
    }

    public void setMobile(String mobile) {
        put(MOBILE, mobile);
    }

    public String getEmail() {
        return preferences.getString(EMAIL, "");
    }

    public void setEmail(String email) {
        put(EMAIL, email);
    }

    public String getProfileImage() {
        return preferences.getString(PROFILE_IMAGE, "");
    }

    public void setProfileImage(String profileImage) {
        put(PROFILE_IMAGE, profileImage);
    }

    public void setEmailVerified(boolean verified) {
        preferences.edit().putBoolean(EMAIL_VERIFIED, verified).apply();
    }

    public void setMobileVerified(boolean verified) {
        preferences.edit().putBoolean(MOBILE_VERIFIED, verified).apply();
    }

    public String getFcmToken() {
        return preferences.getString(FCM_TOKEN, "");
    }

    public void setFcmToken(String token) {
        put(FCM_TOKEN, token);
    }

    /**
     * Ends the session: everything but the install's FCM token is removed.
     */
    public void clear() {
        // The token is read before the clear so it can be written back in the same edit.
        // SharedPreferences.Editor applies clear() before any puts whatever their order, so the
        // put survives.
        String token = getFcmToken();
        preferences.edit().clear().putString(FCM_TOKEN, token).apply();
    }
}

package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's AccessToken: the signed-in user, whose fields the graph answers with. */
public final class AccessToken {
    private static AccessToken current;
    final String token;
    final JSONObject user;

    public AccessToken(String token, JSONObject user) {
        this.token = token;
        this.user = user;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        current = token;
    }
}

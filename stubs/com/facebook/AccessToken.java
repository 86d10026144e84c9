package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's AccessToken: the signed-in user, whose fields the graph answers with. */
public final class AccessToken {
    /**
     * The SDK's AccessToken holds a token string and IDs, not a user JSON object.
     */
    final JSONObject user;

    public AccessToken(JSONObject user) {
        this.user = user;
    }
}

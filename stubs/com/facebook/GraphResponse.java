package com.facebook;

import org.json.JSONObject;

/** Stand-in for the Facebook SDK's GraphResponse. */
public final class GraphResponse {
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}

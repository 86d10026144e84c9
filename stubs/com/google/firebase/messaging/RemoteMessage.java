package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's RemoteMessage. Made from the message's extras: the "gcm.notification."
 * keys form the notification part, the other string extras the data.
 */
public final class RemoteMessage {

    public static final class Notification {
    }

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && extras.get(key) instanceof String)
                data.put(key, extras.getString(key));
        }
        return data;
    }

    public Notification getNotification() {
        if (!extras.containsKey("gcm.notification.body"))
            return null;
        // Returns an empty Notification without the body or title getters Firebase's has.
        return new Notification();
    }
}

package com.google.firebase.iid;

import java.util.UUID;

/** Stand-in for Firebase's FirebaseInstanceId (Firebase cannot run here): this install's token, made once. */
public final class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * Remade each process, unlike Firebase's stored token.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}

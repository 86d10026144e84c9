package com.google.android.gms.auth.api.signin;

import android.net.Uri;

/** Stand-in for Google sign-in's GoogleSignInAccount, members under the names the code calls. */
public final class GoogleSignInAccount {
    private final String id, email, displayName;
    private final Uri photoUrl;

    GoogleSignInAccount(String id, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String a() {
        return id;
    }

    public String c() {
        return email;
    }

    public String d() {
        return displayName;
    }

    public Uri g() {
        return photoUrl;
    }
}

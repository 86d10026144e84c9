package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's GoogleSignInResult, members under the names the code calls. */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean c() {
        return account != null;
    }

    public GoogleSignInAccount a() {
        return account;
    }
}

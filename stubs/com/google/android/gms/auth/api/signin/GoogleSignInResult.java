package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's GoogleSignInResult. */
public final class GoogleSignInResult {
    private final GoogleSignInAccount account;

    GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    /**
     * Success here means only a non-null account, unlike Google sign-in, which checks the result's
     * status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}

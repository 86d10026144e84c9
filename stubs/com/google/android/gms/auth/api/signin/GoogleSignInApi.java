package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in's GoogleSignInApi. The sign-in screen is the host's: it is asked for
 * with the action below and answers with the account as the extras "id", "email", "displayName"
 * and "photoUrl"; an answer without an email is a failed sign-in.
 */
public final class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra("email");
        if (email == null)
            return new GoogleSignInResult(null);
        String photo = data.getStringExtra("photoUrl");
        return new GoogleSignInResult(new GoogleSignInAccount(data.getStringExtra("id"), email,
                data.getStringExtra("displayName"), photo == null ? null : Uri.parse(photo)));
    }

    /**
     * Always reports status code 0 at once and ignores the client, unlike Play services, which
     * clears the signed-in account.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(0, null));
    }
}

package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

/** Stand-in for Google Play services' Status: a code and, when the user can fix it, the screen that does. */
public final class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (resolution == null)
            throw new IntentSender.SendIntentException("No resolution");
        // Starts a plain Intent, where Play services sends its resolution's PendingIntent through
        // startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
    }
}

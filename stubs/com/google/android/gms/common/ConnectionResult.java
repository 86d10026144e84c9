package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult (Google Play services cannot run here). */
public final class ConnectionResult {
    public final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }
}

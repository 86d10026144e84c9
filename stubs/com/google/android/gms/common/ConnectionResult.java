package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult (Google Play services cannot run here). */
public final class ConnectionResult {
}

package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: which API a client is built with. */
public final class Api<O> {
}

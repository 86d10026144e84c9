package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: the name of an API a client is built with. */
public final class Api<O> {
    public final String name;

    public Api(String name) {
        this.name = name;
    }
}

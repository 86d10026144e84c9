package com.google.android.gms.common.internal;

/** Stand-in, under the name com.google.firebase.a.a_2 calls, for Play services' null check. */
public final class c_2 {
    public static <T> T a(T reference) {
        if (reference == null)
            throw new NullPointerException();
        return reference;
    }
}

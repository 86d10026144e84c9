/*
 * Stores one delegate object, passed through a check before it is kept, and declares three empty
 * nested classes.
 */
package com.google.firebase.a;

import com.google.android.gms.c.cz;

public final class a_2 {
    private final cz a;

    public a_2(cz delegate) {
        com.google.android.gms.common.internal.c_2.a(delegate);
        this.a = delegate;
    }

    public static class c_2 {
    }

    public static class b_2 {
    }

    public static class a_3 {
    }
}

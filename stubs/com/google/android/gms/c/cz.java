package com.google.android.gms.c;

/** Stand-in, under the name com.google.firebase.a.a_2 calls, for a Play services internal type it wraps. */
public class cz {
}

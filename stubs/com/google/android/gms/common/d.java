package com.google.android.gms.common;

/** Stand-in for GooglePlayServicesNotAvailableException, under the name the code calls. */
public class d extends Exception {
}

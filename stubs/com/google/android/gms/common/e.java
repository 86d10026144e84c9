package com.google.android.gms.common;

/** Stand-in for GooglePlayServicesRepairableException, under the name the code calls. */
public class e extends Exception {
}

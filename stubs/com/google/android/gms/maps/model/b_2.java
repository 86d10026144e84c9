package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Maps' BitmapDescriptorFactory, under the names the code calls. */
public final class b_2 {
    public static BitmapDescriptor a(Bitmap bitmap) {
        return new BitmapDescriptor();
    }
}

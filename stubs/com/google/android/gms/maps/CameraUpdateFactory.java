package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Maps' CameraUpdateFactory (Google Play services cannot run here), members as the code calls them. */
public final class CameraUpdateFactory {

    public static a_2 newCameraPosition(CameraPosition position) {
        return new a_2(position, null);
    }

    public static a_2 a(LatLngBounds bounds, int padding) {
        return new a_2(null, bounds);
    }
}

package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' BitmapDescriptor: the marker image, which the map stand-in does not draw. */
public final class BitmapDescriptor {
}

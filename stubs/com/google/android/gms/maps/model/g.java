package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions, under the names the code calls; it keeps the position. */
public final class g {
    public LatLng position;

    public g a(LatLng position) {
        this.position = position;
        return this;
    }

    public g a(BitmapDescriptor icon) {
        return this;
    }

    public g a(float u, float v) {
        return this;
    }

    public g a(float rotation) {
        return this;
    }

    public g a(boolean flat) {
        return this;
    }
}

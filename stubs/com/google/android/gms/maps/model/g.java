package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions, under the names the code calls; it keeps what it is given. */
public final class g {
    public LatLng position;
    public BitmapDescriptor icon;
    public float anchorU = 0.5f, anchorV = 1f, rotation;
    public boolean flat;

    public g a(LatLng position) {
        this.position = position;
        return this;
    }

    public g a(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public g a(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public g a(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public g a(boolean flat) {
        this.flat = flat;
        return this;
    }
}

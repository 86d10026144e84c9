package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' MarkerOptions; it keeps the position. */
public final class MarkerOptions {
    public LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * Unlike Google Maps, drops icon, anchor, rotation and flat.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        return this;
    }
}

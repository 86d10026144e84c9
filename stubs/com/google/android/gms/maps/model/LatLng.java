package com.google.android.gms.maps.model;

/** Stand-in for Google Maps' LatLng (Google Play services cannot run here). */
public final class LatLng {
    public final double latitude, longitude;

    /**
     * Kept unclamped, unlike Google Maps.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}

package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdate: either a camera position, or bounds that the camera is
 * centred on and zoomed to fit.
 */
public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;

    CameraUpdate(CameraPosition position, LatLngBounds bounds) {
        this.position = position;
        this.bounds = bounds;
    }

    CameraPosition positionFor(CameraPosition current) {
        if (position != null)
            return position;
        double span = Math.max(bounds.northeast.latitude - bounds.southwest.latitude,
                bounds.northeast.longitude - bounds.southwest.longitude);
        // Fits by degrees alone and ignores the view's size, unlike Google Maps; a 1° span gives
        // zoom log2(360), about 8.49.
        float zoom = (float) Math.min(21, Math.log(360 / Math.max(span, 1e-6)) / Math.log(2));
        return new CameraPosition(new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2,
                (bounds.northeast.longitude + bounds.southwest.longitude) / 2), zoom);
    }
}

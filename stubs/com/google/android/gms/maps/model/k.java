package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Maps' PolylineOptions, under the name the code calls: the line's points in order. */
public final class k {
    public final List<LatLng> points = new ArrayList<>();

    public k add(LatLng point) {
        points.add(point);
        return this;
    }
}

/*
 * Turns a directions JSON reply into one PolylineOptions. parse walks the first route's legs and
 * steps in order and hands each step's encoded string to decode, which appends points to the
 * shared route object. decode starts lat and lng at zero on every call, so the first point of each
 * step is read as an absolute position.
 */
package com.talvinex.loader.Utils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a Google Directions answer into the polyline of its first route: the encoded polyline of
 * every step of every leg, decoded and joined in order. No route gives null.
 */
public class DirectionsParser {

    public PolylineOptions parse(String json) throws JSONException {
        JSONArray routes = new JSONObject(json).getJSONArray("routes");
        if (routes.length() == 0)
            return null;
        PolylineOptions route = new PolylineOptions();
        JSONArray legs = routes.getJSONObject(0).getJSONArray("legs");
        for (int i = 0; i < legs.length(); i++) {
            JSONArray steps = legs.getJSONObject(i).getJSONArray("steps");
            for (int j = 0; j < steps.length(); j++) {
                decode(steps.getJSONObject(j).getJSONObject("polyline").getString("points"), route);
            }
        }
        return route;
    }

    /**
     * Google's encoded polyline: each coordinate a zig-zag delta in 1e-5 degrees, written in 5-bit
     * chunks offset by 63, the 0x20 bit marking that another chunk follows.
     */
    private void decode(String encoded, PolylineOptions route) {
        int index = 0, lat = 0, lng = 0;
        while (index < encoded.length()) {
            int[] delta = new int[2];
            for (int n = 0; n < 2; n++) {
                int shift = 0, result = 0, chunk;
                do {
                    // Each char adds five bits at the next higher position. For example, chunks
                    // 0x21 then 0x01 give 1 | (1 << 5) = 33, and the loop stops at 0x01 because it
                    // is below 0x20.
                    chunk = encoded.charAt(index++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                } while (chunk >= 0x20);
                // Undoes the zig-zag: result 4 gives 2, and result 3 gives ~1 = -2.
                delta[n] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            lat += delta[0];
            lng += delta[1];
            // The running sums are in 1e-5 degrees, so 3850000 becomes 38.5.
            route.add(new LatLng(lat / 1E5, lng / 1E5));
        }
    }
}

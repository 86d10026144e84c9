package com.google.android.gms.maps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (Google Play services cannot run here). It draws nothing: it
 * keeps the camera, markers and polylines it is given, so a run can read them, and a drag on its
 * view pans the camera as a user's gesture would: the move-started listener hears reason 1 once, at
 * the drag's first move, before the camera leaves its place.
 */
public class GoogleMap {

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraMoveStartedListener moveStartedListener;

    public void moveCamera(CameraUpdate update) {
        camera = update.positionFor(camera);
    }

    /**
     * Returns nothing, unlike Google Maps, whose addPolyline returns the Polyline.
     */
    public void addPolyline(PolylineOptions polyline) {
        polylines.add(polyline);
    }

    /**
     * Returns nothing, unlike Google Maps, whose addMarker returns the Marker.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    /** The map's view: a plain View on which a one-finger drag moves the camera target. */
    View createView(Context context) {
        View view = new View(context);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float lastX, lastY;
            private boolean moving;

            // Only drags pan here; pinch, double-tap and rotate gestures are ignored, unlike
            // Google Maps.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    moving = false;
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    if (!moving && moveStartedListener != null)
                        moveStartedListener.onCameraMoveStarted(1);
                    moving = true;
                    // Web Mercator: 256 px span 360 degrees of longitude at zoom 0.
                    double degreesPerPixel = 360 / (256 * Math.pow(2, camera.zoom));
                    LatLng target = camera.target;
                    camera = new CameraPosition(new LatLng(
                            target.latitude + (event.getY() - lastY) * degreesPerPixel * Math.cos(Math.toRadians(target.latitude)),
                            target.longitude - (event.getX() - lastX) * degreesPerPixel), camera.zoom);
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            }
        });
        return view;
    }
}

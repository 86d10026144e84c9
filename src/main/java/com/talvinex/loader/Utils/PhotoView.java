/*
 * An ImageView whose touches feed a ScaleGestureDetector. Each scale step multiplies the stored
 * zoom, clamps it and applies it as the view's own scale about the gesture's focus point.
 */
package com.talvinex.loader.Utils;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that a pinch zooms, about the pinch's centre, between its fitted size and maxZoom.
 */
public class PhotoView extends ImageView {

    private float maxZoom = 3f, zoom = 1f;
    private final ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The zoom is clamped to [1, maxZoom]. At zoom 2.5 a factor of 1.5 gives 3.75,
                // which is held at 3 under the default maxZoom.
                zoom = Math.max(1f, Math.min(zoom * detector.getScaleFactor(), maxZoom));
                setPivotX(detector.getFocusX());
                setPivotY(detector.getFocusY());
                setScaleX(zoom);
                setScaleY(zoom);
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Consuming every touch keeps the rest of the gesture's events coming to this view.
        return true;
    }
}

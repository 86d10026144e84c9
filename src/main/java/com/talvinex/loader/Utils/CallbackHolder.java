/*
 * A FrameLayout that forwards every touch to its children unchanged, then calls its Callback
 * whenever a gesture ends by lift or cancel.
 */
package com.talvinex.loader.Utils;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Wraps the map view and tells its Callback when a touch on the map ends, so the camera rests
 * where the user left it.
 */
public class CallbackHolder extends FrameLayout {

    public interface Callback {
        void onCameraIdle();
    }

    private final Callback callback;

    public CallbackHolder(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The children handle the event before the callback runs, and their result is returned as
        // is.
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            callback.onCameraIdle();
        return handled;
    }
}

/*
 * Callback with a single no-argument onLayout notification.
 */
package com.talvinex.loader.Utils;

public interface LayoutListener {
    void onLayout();
}

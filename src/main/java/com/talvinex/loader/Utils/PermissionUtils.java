/*
 * Judges a permission request's grant results as a whole, for use from a permission-result
 * callback.
 */
package com.talvinex.loader.Utils;

import android.content.pm.PackageManager;

public class PermissionUtils {

    /**
     * True only when something was asked and every request was granted; an empty result means the
     * request was interrupted.
     */
    public static boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0)
            return false;
        for (int result : grantResults) {
            // A single denied entry, as in [GRANTED, DENIED], makes the whole result false.
            if (result != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }
}

package com.theartofdev.edmodo.cropper;

/** Stand-in for the image cropper's CropImageView, of which the code uses only the guidelines setting. */
public class CropImageView {
    /**
     * Only ON here; the library also has OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }
}

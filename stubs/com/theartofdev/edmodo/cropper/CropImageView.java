package com.theartofdev.edmodo.cropper;

/** Stand-in for the image cropper's CropImageView, of which the code uses only the guidelines setting (c_2). */
public class CropImageView {
    public enum c_2 {
        ON
    }
}

package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the image cropper's CropImage (the cropper is not served): activity(Uri) builds the
 * request for CropImageActivity, getActivityResult(Intent) reads its answer.
 */
public final class CropImage {
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203, CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) return null;
        return new ActivityResult((Uri) data.getParcelableExtra("uri"), (Exception) data.getSerializableExtra("error"));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra("source", source);
        }

        /**
         * Ignores the guidelines in this stub and returns the builder unchanged, unlike the
         * library's builder, which keeps them for the crop screen's overlay.
         */
        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            return this;
        }

        public ActivityBuilder setMinCropResultSize(int minWidth, int minHeight) {
            intent.putExtra("minWidth", minWidth).putExtra("minHeight", minHeight);
            return this;
        }

        public ActivityBuilder setMaxCropResultSize(int maxWidth, int maxHeight) {
            intent.putExtra("maxWidth", maxWidth).putExtra("maxHeight", maxHeight);
            return this;
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent.setClass(context, CropImageActivity.class), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    /** The crop's answer: the cropped image's Uri, or what went wrong. */
    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}

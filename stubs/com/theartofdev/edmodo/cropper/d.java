package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the image cropper's CropImage, under the names the code calls (the cropper is not
 * served): a(Uri) builds the request for CropImageActivity, a(Intent) reads its answer.
 */
public final class d {
    public static final int REQUEST_CODE = 203, ERROR_CODE = 204;

    public static ActivityBuilder a(Uri source) {
        return new ActivityBuilder(source);
    }

    public static b_2 a(Intent data) {
        if (data == null) return null;
        return new b_2((Uri) data.getParcelableExtra("uri"), (Exception) data.getSerializableExtra("error"));
    }

    public static final class ActivityBuilder {
        private final Intent intent = new Intent();

        ActivityBuilder(Uri source) {
            intent.putExtra("source", source);
        }

        public ActivityBuilder a(CropImageView.c_2 guidelines) {
            return this;
        }

        public ActivityBuilder a(int minWidth, int minHeight) {
            intent.putExtra("minWidth", minWidth).putExtra("minHeight", minHeight);
            return this;
        }

        public ActivityBuilder b(int maxWidth, int maxHeight) {
            intent.putExtra("maxWidth", maxWidth).putExtra("maxHeight", maxHeight);
            return this;
        }

        public void a(Context context, Fragment fragment) {
            fragment.startActivityForResult(intent.setClass(context, CropImageActivity.class), REQUEST_CODE);
        }
    }

    /** The crop's answer: the cropped image's Uri, or what went wrong. */
    public static final class b_2 {
        private final Uri uri;
        private final Exception error;

        b_2(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri a() {
            return uri;
        }

        public Exception b() {
            return error;
        }
    }
}

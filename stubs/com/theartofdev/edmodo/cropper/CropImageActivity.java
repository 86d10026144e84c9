package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image cropper's crop screen (the cropper is not served). It crops the centre
 * square of the source image, scales it into the min..max size asked for, writes it as a JPEG to
 * the cache and answers RESULT_OK with its Uri, or 204 with the error.
 */
public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            Bitmap source;
            InputStream in = getContentResolver().openInputStream((Uri) request.getParcelableExtra("source"));
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (source == null)
                throw new IllegalArgumentException("The image could not be read");
            // Takes the largest centred square on its own and finishes at once, where the
            // library's crop screen waits for the user to move and resize the crop window.
            int side = Math.min(source.getWidth(), source.getHeight());
            if (side < request.getIntExtra("minWidth", 0) || side < request.getIntExtra("minHeight", 0))
                throw new IllegalArgumentException("The image is smaller than the crop");
            int target = Math.min(side, Math.min(request.getIntExtra("maxWidth", side), request.getIntExtra("maxHeight", side)));
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
            Bitmap cropped = Bitmap.createScaledBitmap(square, target, target, true);
            File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            setResult(RESULT_OK, new Intent().putExtra("uri", Uri.fromFile(file)));
        } catch (Exception e) {
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new Intent().putExtra("error", e));
        }
        finish();
    }
}

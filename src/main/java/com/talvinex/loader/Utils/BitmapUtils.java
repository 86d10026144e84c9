/*
 * Shrinks an image file to fit within maxWidth by maxHeight while keeping its aspect ratio,
 * applies its EXIF rotation and returns JPEG bytes at quality 85. decodeSampledBitmap first reads
 * only the bounds, works out the target size, asks calculateInSampleSize for a subsampling factor,
 * decodes at that factor and then draws the result scaled into a bitmap of exactly the target
 * size. maxWidth and maxHeight are public static, so changing them affects every later call.
 */
package com.talvinex.loader.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BitmapUtils {
    public static float maxWidth=1500,maxHeight=1500;
    /**
     * Starts from the smaller rounded side ratio, then raises the factor until the sampled area is
     * at most twice the requested area. Example: 4000x3000 into 1500x1125 gives ratios 3 and 3;
     * 12,000,000/9 is about 1,333,333, under the 3,375,000 cap, so 3. An image already within the
     * request gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                            int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int heightRatio = Math.round((float) height / (float) reqHeight);
            int widthRatio = Math.round((float) width / (float) reqWidth);
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
            float totalPixels = width * height;
            float totalReqPixelsCap = reqWidth * reqHeight * 2;
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    public static byte[] decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded.
        Bitmap bm = BitmapFactory.decodeFile(path, options);
        int actualHeight = options.outHeight;
        int actualWidth = options.outWidth;
        int newWidth = actualWidth;
        int newHeight = actualHeight;
        float imgRatio = (float) actualWidth / (float) actualHeight;
        float maxRatio = maxHeight / maxWidth;

        // Example: 3000 wide by 2000 high has ratio 1.5, above 1, so it becomes 1500x1000; 2000
        // wide by 4000 high has ratio 0.5, so it becomes 750x1500; 3000x3000 becomes 1500x1500.
        if (actualHeight > maxWidth || actualWidth > maxHeight) {
            if (imgRatio < maxRatio) {
                imgRatio = maxWidth / actualHeight;
                newWidth = (int) (imgRatio * actualWidth);
                newHeight = (int) maxWidth;
            } else if (imgRatio > maxRatio) {
                imgRatio = maxHeight / actualWidth;
                newHeight = (int) (imgRatio * actualHeight);
                newWidth = (int) maxHeight;
            } else {
                newHeight = (int) maxWidth;
                newWidth = (int) maxHeight;
            }
        }
        int scaledWidth = newWidth;
        int scaledHeight = newHeight;
        // For 3000x2000 targeted at 1500x1000 this gives 2, so the decode below yields 1500x1000.
        options.inSampleSize = calculateInSampleSize(options, scaledWidth,
                scaledHeight);
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16 * 1024];
        Bitmap scaledBm = null;
        try {
            scaledBm = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        Bitmap scaledBitmap=null;
        try {
            scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // options now holds the dimensions of the sampled bitmap
        float ratioX = scaledWidth / (float) options.outWidth;
        float ratioY = scaledHeight / (float) options.outHeight;
        float middleX = scaledWidth / 2.0f;
        float middleY = scaledHeight / 2.0f;
        Matrix scaleMatrix = new Matrix();
        // Scaling around the centre, with the sampled bitmap drawn centred, stretches it to fill
        // the target exactly even when sampling left it larger or smaller.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(scaledBm, middleX - scaledBm.getWidth() / 2,
                middleY - scaledBm.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(path);

            int orientation = exifInterface
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            Matrix matrix = new Matrix();

            // Orientation values 6, 3 and 8 get rotations of 90, 180 and 270 degrees; any other
            // value, including the default 0 when the tag is absent, keeps the identity matrix.
            if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            } else if (orientation == 8) {
                matrix.postRotate(270);
            }
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix,
                    true);

        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

        return  out.toByteArray();
    }
}

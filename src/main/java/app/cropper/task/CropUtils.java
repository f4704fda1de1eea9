/*
 * Static helpers behind the cropper's tasks. Loading runs decodeSampledBitmap and then
 * rotateBitmapByOrientation, which yield the sample size and rotation the view keeps. Cropping
 * from a file runs cropFromUri: it decodes at a size suited to the request, turns the bitmap
 * upright and rescales the points, then hands them to cropFromBitmap. resizeBitmap and
 * writeBitmapToUri finish the result. Points are always x,y pairs, and only their bounding box is
 * used.
 */
package app.cropper.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The cropper's bitmap work: decoding a sampled image, turning it upright, cropping by the crop
 * window's points, resizing and saving.
 */
public final class CropUtils {

    /**
     * Decodes the image at uri, halving its size until it fits reqWidth x reqHeight.
     */
    public static SampledBitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size is chosen before any pixels
        // are allocated.
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sampleSize = 1;
        // Doubles the sample size until both sides fit. For example, 4000x3000 into 1080x1920
        // tries 1, then 2 (2000 > 1080), then settles on 4 (1000x750).
        while (options.outWidth / sampleSize > reqWidth || options.outHeight / sampleSize > reqHeight) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // The stream is opened again because the bounds pass has used up the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            if (bitmap == null) {
                throw new IOException("Failed to decode image: " + uri);
            }
            return new SampledBitmap(bitmap, sampleSize);
        }
    }

    /**
     * Turns the bitmap upright by the orientation the image's EXIF data gives.
     */
    public static RotatedBitmap rotateBitmapByOrientation(Bitmap bitmap, Context context, Uri uri) throws IOException {
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // Only the three plain rotations are recognised; every other orientation value gives 0.
        int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        return new RotatedBitmap(rotate(bitmap, degrees), degrees);
    }

    /**
     * Crops the image at uri. The points are in the upright image's pixels (orgWidth x orgHeight);
     * the image is decoded so that the window is at most reqWidth x reqHeight large when those are
     * given.
     */
    public static SampledBitmap cropFromUri(Context context, Uri uri, float[] points, int degreesRotated, int orgWidth, int orgHeight,
                                            boolean fixAspectRatio, int aspectRatioX, int aspectRatioY, int reqWidth, int reqHeight,
                                            boolean flipHorizontally, boolean flipVertically) throws IOException {
        RectF window = bounds(points);
        // The decode size is picked so the window comes out near the requested size. For example,
        // orgWidth 4000, window width 1000 and reqWidth 500 give a 2000 decode width; a missing
        // request means no limit.
        int decodeWidth = reqWidth > 0 ? Math.round(reqWidth * orgWidth / window.width()) : Integer.MAX_VALUE;
        int decodeHeight = reqHeight > 0 ? Math.round(reqHeight * orgHeight / window.height()) : Integer.MAX_VALUE;
        // For 90 and 270 degrees the limits are swapped, because they apply to the stored image,
        // whose sides are exchanged before rotation.
        SampledBitmap sampled = decodeSampledBitmap(context, uri, degreesRotated % 180 == 0 ? decodeWidth : decodeHeight,
                degreesRotated % 180 == 0 ? decodeHeight : decodeWidth);
        Bitmap upright = rotate(sampled.bitmap, degreesRotated);
        // Ratio from the upright full image to the decoded one. A 4000 original decoded to 2000
        // gives 0.5, so every point is halved.
        float scale = (float) upright.getWidth() / orgWidth;
        float[] scaled = new float[points.length];
        for (int i = 0; i < points.length; i++) {
            scaled[i] = points[i] * scale;
        }
        // Rotation 0 because the bitmap is already upright. The decode's sample size is returned
        // in place of cropFromBitmap's 1, so callers learn the reduction.
        SampledBitmap cropped = cropFromBitmap(upright, scaled, 0, fixAspectRatio, aspectRatioX, aspectRatioY, flipHorizontally, flipVertically);
        return new SampledBitmap(cropped.bitmap, sampled.sampleSize);
    }

    /**
     * Crops the bounds of the points (in the bitmap's pixels), narrowed to aspectRatioX:aspectRatioY
     * when fixed, then rotated and flipped.
     */
    public static SampledBitmap cropFromBitmap(Bitmap bitmap, float[] points, int degreesRotated, boolean fixAspectRatio,
                                               int aspectRatioX, int aspectRatioY, boolean flipHorizontally, boolean flipVertically) {
        RectF window = bounds(points);
        // Rounds the bounds and clamps them to the bitmap.
        Rect rect = new Rect(Math.max(0, Math.round(window.left)), Math.max(0, Math.round(window.top)),
                Math.min(bitmap.getWidth(), Math.round(window.right)), Math.min(bitmap.getHeight(), Math.round(window.bottom)));
        if (fixAspectRatio && aspectRatioX > 0 && aspectRatioY > 0) {
            // Compares the ratios by cross-multiplying. A rect wider than the ratio loses width,
            // otherwise it loses height. For example, 400x300 at 1:1 keeps 300x300.
            if (rect.width() * aspectRatioY > rect.height() * aspectRatioX) {
                rect.right = rect.left + rect.height() * aspectRatioX / aspectRatioY;
            } else {
                rect.bottom = rect.top + rect.width() * aspectRatioY / aspectRatioX;
            }
        }
        Matrix matrix = new Matrix();
        // Rotation first, then the flips; createBitmap applies the matrix with filtering.
        matrix.postRotate(degreesRotated);
        matrix.postScale(flipHorizontally ? -1 : 1, flipVertically ? -1 : 1);
        return new SampledBitmap(Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height(), matrix, true), 1);
    }

    private static RectF bounds(float[] points) {
        // left and top start at the largest float and right and bottom at 0, so the first pair
        // sets left and top and right and bottom can only grow.
        RectF bounds = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, 0, 0);
        for (int i = 0; i < points.length; i += 2) {
            bounds.left = Math.min(bounds.left, points[i]);
            bounds.right = Math.max(bounds.right, points[i]);
            bounds.top = Math.min(bounds.top, points[i + 1]);
            bounds.bottom = Math.max(bounds.bottom, points[i + 1]);
        }
        return bounds;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int reqWidth, int reqHeight, CropOptions options) {
        // Returns the same bitmap object when the request has a non-positive side, or when the
        // options are null or NONE.
        if (reqWidth <= 0 || reqHeight <= 0 || options == null || options == CropOptions.NONE) {
            return bitmap;
        }
        if (options == CropOptions.RESIZE_EXACT) {
            return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
        }
        // One uniform scale that fits inside the request. For example, 1000x500 into 400x400 gives
        // 0.4, that is 400x200.
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        // RESIZE_INSIDE never enlarges, while RESIZE_FIT scales up as well.
        if (options == CropOptions.RESIZE_INSIDE && scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    public static void writeBitmapToUri(Context context, Bitmap bitmap, Uri uri, Bitmap.CompressFormat format, int quality) throws IOException {
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            // try-with-resources closes the stream even when compress throws.
            bitmap.compress(format, quality, out);
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        // With 0 degrees the input itself is returned, not a copy.
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}

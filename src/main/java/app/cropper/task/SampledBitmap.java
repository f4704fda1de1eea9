/*
 * Pairs a decoded bitmap with the sample size used to decode it.
 */
package app.cropper.task;

import android.graphics.Bitmap;

public final class SampledBitmap {
    public final Bitmap bitmap;
    public final int sampleSize;

    public SampledBitmap(Bitmap bitmap, int sampleSize) {
        this.bitmap = bitmap;
        this.sampleSize = sampleSize;
    }
}

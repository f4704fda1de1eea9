/*
 * Pairs a bitmap with the degrees it was rotated by orientation correction.
 */
package app.cropper.task;

import android.graphics.Bitmap;

public final class RotatedBitmap {
    public final Bitmap bitmap;
    public final int degreesRotated;

    public RotatedBitmap(Bitmap bitmap, int degreesRotated) {
        this.bitmap = bitmap;
        this.degreesRotated = degreesRotated;
    }
}

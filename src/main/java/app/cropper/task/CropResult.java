/*
 * Holds the outcome of a crop: an in-memory bitmap, the Uri it was saved to, or the exception that
 * stopped it, plus the decode sample size. Each constructor sets one of the three and leaves the
 * others null; the error form fixes sampleSize at 1.
 */
package app.cropper.task;

import android.graphics.Bitmap;
import android.net.Uri;

public final class CropResult {
   public final Bitmap bitmap;
   public final Uri uri;
   public final Exception error;
   public final int sampleSize;

   public CropResult(Bitmap bitmap, int sampleSize) {
      this.bitmap = bitmap;
      this.uri = null;
      this.error = null;
      this.sampleSize = sampleSize;
   }

   public CropResult(Uri uri, int sampleSize) {
      this.bitmap = null;
      this.uri = uri;
      this.error = null;
      this.sampleSize = sampleSize;
   }

   public CropResult(Exception error, boolean isSave) {
      this.bitmap = null;
      this.uri = null;
      this.error = error;
      this.sampleSize = 1;
   }
}

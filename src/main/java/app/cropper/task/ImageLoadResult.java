/*
 * Carries the outcome of loading an image for cropping: the decoded bitmap with its sample size
 * and applied rotation, or the exception. The source Uri is kept in both forms; the error form
 * sets sample size and rotation to 0.
 */
package app.cropper.task;

import android.graphics.Bitmap;
import android.net.Uri;

public final class ImageLoadResult {
   public final Uri uri;
   public final Bitmap bitmap;
   public final int loadSampleSize;
   public final int degreesRotated;
   public final Exception error;

   public ImageLoadResult(Uri uri, Bitmap bitmap, int loadSampleSize, int degreesRotated) {
      this.uri = uri;
      this.bitmap = bitmap;
      this.loadSampleSize = loadSampleSize;
      this.degreesRotated = degreesRotated;
      this.error = null;
   }

   public ImageLoadResult(Uri uri, Exception error) {
      this.uri = uri;
      this.bitmap = null;
      this.loadSampleSize = 0;
      this.degreesRotated = 0;
      this.error = error;
   }
}

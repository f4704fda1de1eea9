/*
 * Loads an image from a Uri on a background thread, scaled toward the screen size, then rotates it
 * by its stored orientation and hands it to a CropImageView. The constructor works out the
 * requested size from display metrics. loadSampledBitmap decodes and then rotates, checking for
 * cancellation before each step. onPostExecute delivers the result through a weak reference, or
 * recycles the bitmap if no view takes it.
 */
package app.cropper.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.ui.bundle.cropper.CropImageView;
import android.util.DisplayMetrics;

import java.lang.ref.WeakReference;

public final class LoadBitmapTask extends AsyncTask {
   public final WeakReference viewRef;
   public final Context context;
   public final Uri sourceUri;
   public final int reqWidth;
   public final int reqHeight;

   public LoadBitmapTask(CropImageView cropImageView, Uri uri) {
      this.sourceUri = uri;
      this.viewRef = new WeakReference(cropImageView);
      this.context = cropImageView.getContext();
      DisplayMetrics displayMetrics = cropImageView.getResources().getDisplayMetrics();
      // Request the screen size in density-independent pixels on high-density screens
      double densityAdj = displayMetrics.density > 1.0F?1.0F / displayMetrics.density:1.0D;
      this.reqWidth = (int)(displayMetrics.widthPixels * densityAdj);
      this.reqHeight = (int)(displayMetrics.heightPixels * densityAdj);
   }

   public Uri getUri() {
      return this.sourceUri;
   }

   public ImageLoadResult loadSampledBitmap(Void... params) {
      try {
         if(!this.isCancelled()) {
            SampledBitmap sampledBitmap = CropUtils.decodeSampledBitmap(this.context, this.sourceUri, this.reqWidth, this.reqHeight);
            // A second check after decoding skips the rotation for a load abandoned meanwhile;
            // null is returned, which onPostExecute ignores.
            if(!this.isCancelled()) {
               RotatedBitmap rotateResult = CropUtils.rotateBitmapByOrientation(sampledBitmap.bitmap, this.context, this.sourceUri);
               return new ImageLoadResult(this.sourceUri, rotateResult.bitmap, sampledBitmap.sampleSize, rotateResult.degreesRotated);
            }
         }

         return null;
      } catch (Exception e) {
         // Exceptions from decoding or rotating become an error result that still names the Uri,
         // so the view can tell which load failed.
         return new ImageLoadResult(this.sourceUri, e);
      }
   }

   @Override
   public Object doInBackground(Object[] params) {
      return loadSampledBitmap((Void[]) params);
   }

   @Override
   public void onPostExecute(Object result) {
      onPostExecute((ImageLoadResult) result);
   }

   public void onPostExecute(ImageLoadResult result) {
      if(result != null) {
         // Stays false when the task was cancelled or the view is gone, so the bitmap is freed
         // instead of leaking.
         boolean completeCalled = false;
         if(!this.isCancelled()) {
            CropImageView cropImageView = (CropImageView)this.viewRef.get();
            if(cropImageView != null) {
               completeCalled = true;
               cropImageView.onLoadTaskComplete(result);
            }
         }

         // Nobody took the result, so free its bitmap
         if(!completeCalled && result.bitmap != null) {
            result.bitmap.recycle();
         }
      }

   }
}

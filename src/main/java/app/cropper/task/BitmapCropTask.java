/*
 * Crops an image on a background thread, either from a source Uri or from a bitmap already in
 * memory, then resizes the result and can write it to an output Uri. The constructor used decides
 * the path: a non-null sourceUri sends doCrop to the Uri path, otherwise the bitmap path.
 * doInBackground runs doCrop on the worker thread. onPostExecute hands the CropResult to the
 * CropImageView held through a weak reference, or recycles the bitmap if no view takes it.
 * Exceptions raised during the crop are caught and returned as an error result rather than thrown.
 */
package app.cropper.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.ui.bundle.cropper.CropImageView;

import java.lang.ref.WeakReference;

public final class BitmapCropTask extends AsyncTask {
   /**
    * Held weakly so a pending task does not keep a discarded view alive; once the view is
    * collected, onPostExecute skips delivery.
    */
   public final WeakReference viewRef;
   public final Context context;
   public final Bitmap originalBitmap;
   public final Uri sourceUri;
   public final float[] cropRect;
   public final int degreesRotated;
   public final int orgWidth;
   public final int orgHeight;
   public final boolean fixAspect;
   public final int aspectX;
   public final int aspectY;
   public final int reqWidth;
   public final int reqHeight;
   public final boolean flipHorizontally;
   public final boolean flipVertically;
   public final CropOptions options;
   public final Uri outputUri;
   public final Bitmap.CompressFormat outputFormat;
   public final int outputQuality;

   public BitmapCropTask(CropImageView cropImageView, Uri uri, float[] points, int degreesRotated, int orgWidth, int orgHeight, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY, int reqWidth, int reqHeight, boolean flipHorizontally, boolean flipVertically, CropOptions options, Uri saveUri, Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality) {
      this.viewRef = new WeakReference(cropImageView);
      // Captured up front so doCrop can reach resources on the worker thread without going through
      // the view.
      this.context = cropImageView.getContext();
      this.sourceUri = uri;
      this.cropRect = points;
      this.degreesRotated = degreesRotated;
      this.orgWidth = orgWidth;
      this.orgHeight = orgHeight;
      this.fixAspect = fixAspectRatio;
      this.aspectX = aspectRatioX;
      this.aspectY = aspectRatioY;
      this.reqWidth = reqWidth;
      this.reqHeight = reqHeight;
      this.flipHorizontally = flipHorizontally;
      this.flipVertically = flipVertically;
      this.options = options;
      this.outputUri = saveUri;
      this.outputFormat = saveCompressFormat;
      this.outputQuality = saveCompressQuality;
      // Kept null here so that, with sourceUri set, doCrop takes the Uri path.
      this.originalBitmap = null;
   }

   /**
    * Leaves sourceUri null, which sends doCrop down the bitmap path. orgWidth and orgHeight are 0
    * because cropFromBitmap does not take them.
    */
   public BitmapCropTask(CropImageView cropImageView, Bitmap bitmap, float[] points, int degreesRotated, boolean fixAspectRatio, int aspectRatioX, int aspectRatioY, int reqWidth, int reqHeight, boolean flipHorizontally, boolean flipVertically, CropOptions options, Uri saveUri, Bitmap.CompressFormat saveCompressFormat, int saveCompressQuality) {
      this.viewRef = new WeakReference(cropImageView);
      this.context = cropImageView.getContext();
      this.originalBitmap = bitmap;
      this.cropRect = points;
      this.sourceUri = null;
      this.degreesRotated = degreesRotated;
      this.fixAspect = fixAspectRatio;
      this.aspectX = aspectRatioX;
      this.aspectY = aspectRatioY;
      this.orgWidth = 0;
      this.orgHeight = 0;
      this.reqWidth = reqWidth;
      this.reqHeight = reqHeight;
      this.flipHorizontally = flipHorizontally;
      this.flipVertically = flipVertically;
      this.options = options;
      this.outputUri = saveUri;
      this.outputFormat = saveCompressFormat;
      this.outputQuality = saveCompressQuality;
   }

   public Uri getUri() {
      return this.sourceUri;
   }

   public CropResult doCrop(Void... params) {
      try {
         // A cancelled task returns null before any decoding, and onPostExecute ignores a null
         // result.
         if(this.isCancelled()) {
            return null;
         } else {
            SampledBitmap sampledBitmap;
            if(this.sourceUri != null) {
               sampledBitmap = CropUtils.cropFromUri(this.context, this.sourceUri, this.cropRect, this.degreesRotated, this.orgWidth, this.orgHeight, this.fixAspect, this.aspectX, this.aspectY, this.reqWidth, this.reqHeight, this.flipHorizontally, this.flipVertically);
            } else {
               if(this.originalBitmap == null) {
                  // With neither a Uri nor a bitmap there is nothing to crop, so an empty result
                  // with sample size 1 is returned instead of an exception.
                  return new CropResult((Bitmap)null, 1);
               }

               sampledBitmap = CropUtils.cropFromBitmap(this.originalBitmap, this.cropRect, this.degreesRotated, this.fixAspect, this.aspectX, this.aspectY, this.flipHorizontally, this.flipVertically);
            }

            // Both paths meet here, so reqWidth, reqHeight and options apply the same way whether
            // the source was a Uri or a bitmap.
            Bitmap bitmap = CropUtils.resizeBitmap(sampledBitmap.bitmap, this.reqWidth, this.reqHeight, this.options);
            if(this.outputUri == null) {
               // With no output Uri, the caller receives the bitmap itself along with the sample
               // size used to decode it.
               return new CropResult(bitmap, sampledBitmap.sampleSize);
            } else {
               // Save to the output uri and release the in-memory bitmap
               CropUtils.writeBitmapToUri(this.context, bitmap, this.outputUri, this.outputFormat, this.outputQuality);
               if(bitmap != null) {
                  // After writing, the caller receives only the Uri, so the bitmap is freed here.
                  bitmap.recycle();
               }

               return new CropResult(this.outputUri, sampledBitmap.sampleSize);
            }
         }
      } catch (Exception e) {
         // Failures from cropping, resizing or writing all become an error result; the flag
         // records whether a save was requested.
         return new CropResult(e, this.outputUri != null);
      }
   }

   @Override
   public Object doInBackground(Object[] params) {
      // Runs on the worker thread and forwards to the typed crop method.
      return doCrop((Void[]) params);
   }

   @Override
   public void onPostExecute(Object result) {
      // Bridges the raw AsyncTask signature to the typed overload below.
      onPostExecute((CropResult) result);
   }

   public void onPostExecute(CropResult result) {
      if(result != null) {
         // Records whether the view took ownership of the bitmap; if it stays false, the bitmap is
         // recycled below.
         boolean completeCalled = false;
         if(!this.isCancelled()) {
            CropImageView cropImageView = (CropImageView)this.viewRef.get();
            if(cropImageView != null) {
               completeCalled = true;
               cropImageView.onCropTaskComplete(result);
            }
         }

         // Nobody took the result, so free its bitmap
         if(!completeCalled && result.bitmap != null) {
            result.bitmap.recycle();
         }
      }

   }
}

/*
 * Displays a bitmap fitted and centred in the view, with a crop rectangle the user can adjust. An
 * image arrives either directly through setImageBitmap or through setImageUriAsync, whose
 * LoadBitmapTask calls back onLoadTaskComplete with the sample size and rotation it applied.
 * cropWindow stays in bitmap pixels. imageMatrix maps bitmap to view coordinates for drawing, and
 * its inverse maps touches back. getCroppedImageAsync hands the window's corners to a
 * BitmapCropTask, which reports through onCropTaskComplete to the registered listener.
 */
package android.ui.bundle.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.cropper.task.BitmapCropTask;
import app.cropper.task.CropOptions;
import app.cropper.task.CropResult;
import app.cropper.task.ImageLoadResult;
import app.cropper.task.LoadBitmapTask;

/**
 * Shows an image with a crop window that a drag moves, or resizes from a corner. The window is
 * kept in the shown bitmap's pixels.
 */
public class CropImageView extends View {

    public interface OnSetImageCompleteListener {
        void onSetImageComplete(CropImageView view, ImageLoadResult result);
    }

    public interface OnCropCompleteListener {
        void onCropComplete(CropImageView view, CropResult result);
    }

    public Bitmap bitmap;
    public Uri imageUri;
    /**
     * Factor by which the loaded bitmap is smaller than the file, and 1 for a bitmap set directly.
     * Cropping multiplies the window by it to reach full resolution.
     */
    public int loadSampleSize = 1;
    /**
     * The rotation applied at load to turn the image upright, passed on so that cropping from the
     * file applies the same turn.
     */
    public int degreesRotated;
    public RectF cropWindow = new RectF();
    public Matrix imageMatrix = new Matrix();
    public OnSetImageCompleteListener setImageCompleteListener;
    public OnCropCompleteListener cropCompleteListener;

    private final Paint borderPaint = new Paint();
    private final Paint dimPaint = new Paint();
    /**
     * 24dp in screen pixels. Each touch converts it into bitmap pixels.
     */
    private final float touchRadius;
    /**
     * 0 moves the whole window and 1 to 4 resize by a corner. It is chosen on ACTION_DOWN and kept
     * for the rest of the gesture.
     */
    private int dragCorner;
    /**
     * lastX and lastY hold the previous touch point in bitmap pixels, used to compute how far the
     * window moves.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        dimPaint.setColor(0x99000000);
        touchRadius = 24 * getResources().getDisplayMetrics().density;
    }

    public void setOnSetImageCompleteListener(OnSetImageCompleteListener listener) {
        setImageCompleteListener = listener;
    }

    public void setOnCropCompleteListener(OnCropCompleteListener listener) {
        cropCompleteListener = listener;
    }

    /**
     * Loads the image in the background, sampled to the screen and turned upright. The tasks cast
     * their parameters to Void[], so they are started with one.
     */
    public void setImageUriAsync(Uri uri) {
        imageUri = uri;
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting for them in turn.
        new LoadBitmapTask(this, uri).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Resets the window to the middle half in each direction. For example, an 800x600 bitmap
        // gets (200,150)-(600,450).
        cropWindow.set(bitmap.getWidth() / 4f, bitmap.getHeight() / 4f, bitmap.getWidth() * 3 / 4f, bitmap.getHeight() * 3 / 4f);
        updateMatrix();
        invalidate();
    }

    public void onLoadTaskComplete(ImageLoadResult result) {
        // On error the shown bitmap and the stored factors stay as they were, but the listener is
        // still given the result.
        if (result.error == null) {
            loadSampleSize = result.loadSampleSize;
            degreesRotated = result.degreesRotated;
            setImageBitmap(result.bitmap);
        }
        if (setImageCompleteListener != null) {
            setImageCompleteListener.onSetImageComplete(this, result);
        }
    }

    /**
     * The crop window in the shown bitmap's pixels.
     */
    public Rect getCropRect() {
        Rect rect = new Rect();
        // Each edge is rounded to the nearest whole pixel.
        cropWindow.round(rect);
        return rect;
    }

    public void setCropRect(Rect rect) {
        // The rect is taken as given, in bitmap pixels; only touches keep the window inside the
        // bitmap.
        cropWindow.set(rect);
        invalidate();
    }

    /**
     * Crops in the background: from the image's file when it was set by uri, else from the shown
     * bitmap. With a saveUri the result is written there.
     */
    public void getCroppedImageAsync(int reqWidth, int reqHeight, CropOptions options, Uri saveUri, Bitmap.CompressFormat format, int quality) {
        // The four corners, clockwise from top left, as x,y pairs in bitmap pixels.
        float[] points = {cropWindow.left, cropWindow.top, cropWindow.right, cropWindow.top,
                cropWindow.right, cropWindow.bottom, cropWindow.left, cropWindow.bottom};
        BitmapCropTask task;
        if (imageUri != null) {
            for (int i = 0; i < points.length; i++) {
                // Multiplying by the sample size maps shown pixels to the upright full image's
                // pixels, whose size is passed as bitmap size × loadSampleSize. For example, with
                // sample 4 a left edge of 100 becomes 400.
                points[i] *= loadSampleSize;
            }
            task = new BitmapCropTask(this, imageUri, points, degreesRotated, bitmap.getWidth() * loadSampleSize,
                    bitmap.getHeight() * loadSampleSize, false, 1, 1, reqWidth, reqHeight, false, false, options, saveUri, format, quality);
        } else {
            // Without a uri, the shown bitmap is cropped as it is: rotation 0 and points unscaled.
            task = new BitmapCropTask(this, bitmap, points, 0, false, 1, 1, reqWidth, reqHeight, false, false, options,
                    saveUri, format, quality);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) new Void[0]);
    }

    public void onCropTaskComplete(CropResult result) {
        if (cropCompleteListener != null) {
            cropCompleteListener.onCropComplete(this, result);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    private void updateMatrix() {
        // Does nothing until both a bitmap and a laid-out size exist. setImageBitmap and
        // onSizeChanged both call this, so whichever comes last sets the matrix.
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        // Fit-centre scaling. For example, a 1080x1920 view and an 800x600 bitmap give scale
        // min(1.35, 3.2) = 1.35, a 1080x810 image, and offset (0, 555).
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, imageMatrix, null);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF window = new RectF(cropWindow);
        // Both rects are mapped to view coordinates. The four dim rects then cover the image
        // outside the window: a full-width band above and one below, then the left and right
        // pieces between them.
        imageMatrix.mapRect(image);
        imageMatrix.mapRect(window);
        canvas.drawRect(image.left, image.top, image.right, window.top, dimPaint);
        canvas.drawRect(image.left, window.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, window.top, window.left, window.bottom, dimPaint);
        canvas.drawRect(window.right, window.top, image.right, window.bottom, dimPaint);
        canvas.drawRect(window, borderPaint);
    }

    /**
     * A touch near a corner moves that corner (1 to 4 from the top left, clockwise); a touch
     * elsewhere in the window moves the window, kept inside the image.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // The touch is mapped into bitmap pixels by the inverse matrix, so it is compared with
        // cropWindow in the same units.
        float[] point = {event.getX(), event.getY()};
        Matrix inverse = new Matrix();
        imageMatrix.invert(inverse);
        inverse.mapPoints(point);
        // mapRadius turns the screen radius into bitmap pixels. At scale 1.35 it becomes 24dp in
        // pixels divided by 1.35.
        float radius = inverse.mapRadius(touchRadius);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float[] corners = {cropWindow.left, cropWindow.top, cropWindow.right, cropWindow.top,
                        cropWindow.right, cropWindow.bottom, cropWindow.left, cropWindow.bottom};
                dragCorner = 0;
                // The loop does not stop at a match. When a small window puts several corners in
                // reach, the last matching one wins.
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(point[0] - corners[2 * i], point[1] - corners[2 * i + 1]) < radius) {
                        dragCorner = i + 1;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Edges are kept at least twice the touch radius apart, so the corners stay
                // separately reachable.
                float minSize = 2 * radius;
                // Corners 1 and 4 share the left edge, 2 and 3 the right, 1 and 2 the top, 3 and 4
                // the bottom. Each edge is held inside the bitmap and at least minSize from the
                // opposite edge.
                if (dragCorner == 1 || dragCorner == 4) {
                    cropWindow.left = Math.max(0, Math.min(point[0], cropWindow.right - minSize));
                }
                if (dragCorner == 2 || dragCorner == 3) {
                    cropWindow.right = Math.min(bitmap.getWidth(), Math.max(point[0], cropWindow.left + minSize));
                }
                if (dragCorner == 1 || dragCorner == 2) {
                    cropWindow.top = Math.max(0, Math.min(point[1], cropWindow.bottom - minSize));
                }
                if (dragCorner == 3 || dragCorner == 4) {
                    cropWindow.bottom = Math.min(bitmap.getHeight(), Math.max(point[1], cropWindow.top + minSize));
                }
                if (dragCorner == 0) {
                    // The move is cut so the window stays inside the bitmap: dx lies between -left
                    // and width - right. For example, left 50 and a drag of -80 give dx -50.
                    float dx = Math.max(-cropWindow.left, Math.min(point[0] - lastX, bitmap.getWidth() - cropWindow.right));
                    float dy = Math.max(-cropWindow.top, Math.min(point[1] - lastY, bitmap.getHeight() - cropWindow.bottom));
                    cropWindow.offset(dx, dy);
                }
                invalidate();
                break;
            default:
                break;
        }
        // The point is stored on every event, including the down, so the first move is measured
        // from where the finger went down.
        lastX = point[0];
        lastY = point[1];
        // Every touch is consumed. A down that is not near a corner, inside the window or outside
        // it, starts a window move.
        return true;
    }
}

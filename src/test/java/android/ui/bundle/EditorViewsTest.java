/*
 * Robolectric tests with native graphics that drive CropImageView through an asynchronous load and
 * three crops, and ThumbPlayerControllerView against a real ExoPlayer. The listeners append every
 * asynchronous result to the shared results list, and each step waits on the list's size, so the
 * order of the calls fixes each result's index. The show helper places a view in an activity and
 * blocks until layout has given it a width, because the checks that follow read measured sizes.
 */
package android.ui.bundle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.ui.bundle.cropper.CropImageView;
import android.view.MotionEvent;
import android.view.View;

import com.cn.quatator.downloader.TestSupport;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.cropper.task.CropOptions;
import app.cropper.task.CropResult;
import app.cropper.task.ImageLoadResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * CropImageView and ThumbPlayerControllerView, starting the first commit's tasks and listeners.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorViewsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Results in order of arrival: index 0 is the first load, 1 to 3 are the crops, and 4 is the
     * failed load.
     */
    private final List<Object> results = new ArrayList<>();

    private <T extends View> T show(Activity activity, T view) {
        activity.setContentView(view);
        // waitFor polls the condition; a width above zero means layout has run.
        TestSupport.waitFor(() -> view.getWidth() > 0);
        return view;
    }

    @Test
    public void cropsTheWindowOfAnImageSetByUri() throws Exception {
        Bitmap image = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        // The image is 200x100, red on the left half and blue on the right, so any crop of the
        // right half holds only blue pixels.
        canvas.clipRect(100, 0, 200, 100);
        canvas.drawColor(Color.BLUE);
        File file = folder.newFile("in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CropImageView view = show(activity, new CropImageView(activity, null));
        view.setOnSetImageCompleteListener((v, result) -> results.add(result));
        view.setOnCropCompleteListener((v, result) -> results.add(result));

        view.setImageUriAsync(Uri.fromFile(file));
        TestSupport.waitFor(() -> results.size() == 1);
        assertEquals(200, view.bitmap.getWidth());
        // Selects the blue half, a 100x100 window in source pixels.
        view.setCropRect(new Rect(100, 0, 200, 100));
        // RESIZE_EXACT is expected to give exactly 50x40 even though the window is square.
        view.getCroppedImageAsync(50, 40, CropOptions.RESIZE_EXACT, null, null, 0);
        TestSupport.waitFor(() -> results.size() == 2);
        Bitmap cropped = ((CropResult) results.get(1)).bitmap;
        assertEquals(50, cropped.getWidth());
        assertEquals(40, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        // RESIZE_INSIDE with a 100x100 limit on a 100x100 window is expected to keep the height at
        // 100.
        view.getCroppedImageAsync(100, 100, CropOptions.RESIZE_INSIDE, null, null, 0);
        TestSupport.waitFor(() -> results.size() == 3);
        assertEquals(100, ((CropResult) results.get(2)).bitmap.getHeight());

        Uri output = Uri.fromFile(new File(folder.getRoot(), "out.png"));
        // With an output Uri, the result is expected to carry that Uri and the PNG to be written.
        // NONE with zero sizes keeps the window's 100 pixels, as the saved width confirms.
        view.getCroppedImageAsync(0, 0, CropOptions.NONE, output, Bitmap.CompressFormat.PNG, 100);
        TestSupport.waitFor(() -> results.size() == 4);
        assertEquals(output, ((CropResult) results.get(3)).uri);
        Bitmap saved = BitmapFactory.decodeFile(output.getPath());
        assertEquals(100, saved.getWidth());
        assertEquals(Color.BLUE, saved.getPixel(99, 99));

        // A missing file is expected to reach the set-image listener with a non-null error, as the
        // fifth result.
        view.setImageUriAsync(Uri.fromFile(new File(folder.getRoot(), "missing.png")));
        TestSupport.waitFor(() -> results.size() == 5);
        assertNotNull(((ImageLoadResult) results.get(4)).error);
    }

    @Test
    public void timelineFollowsPlaybackStopsAtTheRangeAndSeeksWhereScrolled() throws Exception {
        // The checks below treat this clip as ten seconds long.
        File video = TestSupport.video(folder.newFile("v.mp4"), "-t", "10");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ThumbPlayerControllerView view = show(activity, new ThumbPlayerControllerView(activity, null));
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(activity).build();
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(video)));
        player.prepare();
        view.setPlayer(player, video.getAbsolutePath());
        // Touch positions map to times only once the duration and the strip width are both known.
        TestSupport.waitFor(() -> player.getContentDuration() > 0 && view.stripWidth > 0);

        // A press in the middle of the strip misses both handles and is not consumed. A press 5
        // pixels from the right edge grabs the right handle.
        assertFalse(view.rangeView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.stripWidth / 2f, 10, 0)));
        assertTrue(view.rangeView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, view.stripWidth - 5, 10, 0)));
        // Dragging to the middle sets rightInterval to half the strip, which puts the range end
        // near 5000 ms of the 10 s clip.
        view.rangeView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, view.stripWidth / 2f, 10, 0));
        assertEquals(view.stripWidth / 2f, view.rangeView.rightInterval, 0);
        view.playButton.performClick();
        assertTrue(view.playButton.isSelected());
        TestSupport.waitFor(() -> view.scrollView.getScrollX() > 0);
        TestSupport.waitFor(() -> !player.getPlayWhenReady());
        assertFalse(view.playButton.isSelected());
        assertTrue(player.getCurrentPosition() >= 4500);
        // getEndPosition is expected near 5000 ms: 5000 / 10 * 6 is 3000, checked within 1000.
        // Playback has stopped at no earlier than 4500 ms.
        assertEquals(3000, ThumbPlayerControllerView.getEndPosition(view) / 10 * 6, 1000);

        // Scrolling a tenth of the strip and releasing is expected to seek to 1000 ms of 10 s,
        // within 100 ms.
        view.scrollView.setScrollX(view.stripWidth / 10);
        view.scrollView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        TestSupport.waitFor(() -> Math.abs(player.getCurrentPosition() - 1000) < 100);

        // With the record view shown, its maximum set to the duration and the range widened to the
        // whole strip, playing again is expected to record from about the 1000 ms seek point until
        // past 2000 ms.
        view.recordView.setVisibility(View.VISIBLE);
        view.recordView.maxPosition = player.getContentDuration();
        view.rangeView.rightInterval = view.stripWidth;
        view.playButton.performClick();
        TestSupport.waitFor(() -> view.recordView.recordEnd > 2000);
        assertEquals(1000, view.recordView.recordStart, 200);
        assertNotNull(view.recordView.recorder);
    }
}

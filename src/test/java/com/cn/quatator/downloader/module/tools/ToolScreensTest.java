/*
 * Runs each tool action through the screen MyIntentModule would open, on a media file created in a
 * temporary folder. setUp records media-store writes, registers VideoConvertService's binder so
 * the screen's bindService connects, builds a test video and registers a 160x120 frame for it with
 * the metadata retriever. open() starts a screen with "file" and "action" extras and waits until
 * it has either bound the service or finished. run() presses start, waits for running to drop,
 * checks the saved toast and returns ffmpeg's description of the output, so each test asserts on
 * stream, size or duration.
 */
package com.cn.quatator.downloader.module.tools;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;

import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.service.VideoConvertService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each tool action through its screen as MyIntentModule opens it, on a file made here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File video;

    @Before
    public void setUp() throws Exception {
        TestSupport.MediaStoreRecorder.install();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric does not create bound services on its own. Registering the component with a
        // real service's binder lets the screen's bind succeed.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VideoConvertService.class),
                Robolectric.buildService(VideoConvertService.class).create().get().onBind(null));
        video = TestSupport.video(folder.newFile("in.mp4"));
        // Without a registered frame, the shadow retriever has no picture to give the screen for
        // this path.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getAbsolutePath()), 0,
                Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888));
    }

    private <T extends ToolActivity> T open(Class<T> screen, String file, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("file", file).putExtra("action", action);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Binding completes asynchronously. A screen that cannot read its file finishes instead of
        // binding, so either condition ends the wait.
        TestSupport.waitFor(() -> activity.isFinishing() || activity.convertService != null);
        return activity;
    }

    /**
     * Starts the action and returns what ffmpeg says of the saved file.
     */
    private String run(ToolActivity activity) throws Exception {
        activity.startButton.performClick();
        TestSupport.waitFor(() -> !activity.running);
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
        // Given only -i and no output file, ffmpeg describes the input's streams, which is the
        // text the tests search.
        return TestSupport.ffmpeg("-i", activity.output.getAbsolutePath());
    }

    @Test
    public void extractAudioKeepsTheAudioStreamOnly() throws Exception {
        String saved = run(open(VideoEditingActivity.class, video.getAbsolutePath(), "action_extract_audio"));
        assertTrue(saved.contains("Audio: aac"));
        // The result keeps only the AAC audio stream; no video stream may remain.
        assertFalse(saved.contains("Video:"));
    }

    @Test
    public void modifyMd5CopiesTheStreamsIntoDifferentBytes() throws Exception {
        VideoEditingActivity activity = open(VideoEditingActivity.class, video.getAbsolutePath(), "action_video_modify_md5");
        assertTrue(run(activity).contains("Video: h264"));
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        // The video stream is still h264, but the whole file's MD5 differs from the input's.
        assertFalse(Arrays.equals(md5.digest(Files.readAllBytes(video.toPath())), md5.digest(Files.readAllBytes(activity.output.toPath()))));
    }

    @Test
    public void sizeClippingCropsTheWholeVideoToTheWindow() throws Exception {
        VideoEditingActivity activity = open(VideoEditingActivity.class, video.getAbsolutePath(), "action_size_clipping");
        // The rectangle is 81 wide and 60 high. The expected 80x60 means an odd width comes out
        // one pixel narrower.
        activity.cropImageView.setCropRect(new Rect(10, 20, 91, 80));
        assertTrue(run(activity).contains(" 80x60"));
    }

    @Test
    public void videoGifMakesTheChosenPartAGif() throws Exception {
        VideoEditingActivity activity = open(VideoEditingActivity.class, video.getAbsolutePath(), "action_video_gif");
        // The range handles are placed in strip pixels, so the strip width and the player's
        // duration must both be known first.
        TestSupport.waitFor(() -> activity.thumbController.stripWidth > 0 && activity.player.getContentDuration() > 0);
        // Setting the right handle at half the strip should give a 0.5 s GIF, so half the strip
        // covers half the clip.
        activity.thumbController.rangeView.rightInterval = activity.thumbController.stripWidth / 2f;
        String saved = run(activity);
        assertTrue(saved.contains("Video: gif"));
        assertTrue(saved.contains("Duration: 00:00:00.5"));
    }

    @Test
    public void imageWatermarkRemoveSavesTheChosenPart() throws Exception {
        File image = folder.newFile("in.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 200x100 blank PNG serves as the image input.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        WatermarkRemoveActivity activity = open(WatermarkRemoveActivity.class, image.getAbsolutePath(), "action_image_watermark_remove");
        // The crop is set only after the screen has loaded its bitmap.
        TestSupport.waitFor(() -> activity.cropImageView.bitmap != null);
        activity.cropImageView.setCropRect(new Rect(0, 0, 150, 80));
        activity.startButton.performClick();
        // This screen is awaited on its toast, not on the running flag.
        TestSupport.waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        Bitmap saved = BitmapFactory.decodeFile(activity.output.getAbsolutePath());
        assertEquals(150, saved.getWidth());
        assertEquals(80, saved.getHeight());
    }

    @Test
    public void videoWatermarkRemoveChangesTheChosenAreaOnly() throws Exception {
        WatermarkRemoveActivity activity = open(WatermarkRemoveActivity.class, video.getAbsolutePath(), "action_video_watermark_remove");
        // The chosen area spans x 40 to 80 and y 30 to 60. Point (60,45) lies inside it and
        // (140,100) outside.
        activity.cropImageView.setCropRect(new Rect(40, 30, 80, 60));
        run(activity);
        Bitmap before = frame(video);
        Bitmap after = frame(activity.output);
        // Inside the area the colour must move by more than 60; outside it, by less than 30.
        assertTrue(distance(before.getPixel(60, 45), after.getPixel(60, 45)) > 60);
        assertTrue(distance(before.getPixel(140, 100), after.getPixel(140, 100)) < 30);
    }

    /**
     * ffmpeg writes the first video frame to a PNG next to the other temp files, and that PNG is
     * decoded.
     */
    private Bitmap frame(File file) throws Exception {
        File png = new File(folder.getRoot(), file.getName() + ".png");
        TestSupport.ffmpeg("-i", file.getAbsolutePath(), "-frames:v", "1", png.getAbsolutePath());
        return BitmapFactory.decodeFile(png.getAbsolutePath());
    }

    /**
     * The sum of absolute red, green and blue differences, ignoring alpha, in the range 0 to 765.
     * For example, pure red against black gives 255.
     */
    private static int distance(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
    }

    @Test
    public void aFailedRunShowsFfmpegsReason() throws Exception {
        // An empty file named .mp4 makes ffmpeg fail. The toast carries "处理失败: " followed by the
        // reason, and no output file is left behind.
        ToolActivity activity = open(VideoEditingActivity.class, folder.newFile("text.mp4").getAbsolutePath(), "action_extract_audio");
        activity.startButton.performClick();
        TestSupport.waitFor(() -> !activity.running);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("处理失败: "));
        assertFalse(activity.output.exists());
    }

    @Test
    public void aMissingFileShowsTheMessageAndCloses() {
        // A path that does not exist makes the screen finish while opening, which open() accepts
        // through isFinishing.
        ToolActivity activity = open(VideoEditingActivity.class, "/no/such.mp4", "action_extract_audio");
        assertTrue(activity.isFinishing());
        assertEquals("无法读取该文件", ShadowToast.getTextOfLatestToast());
    }
}

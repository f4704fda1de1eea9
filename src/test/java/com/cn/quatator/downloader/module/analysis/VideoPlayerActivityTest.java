/*
 * Opens the video player with no source, a local file or web addresses and checks how it starts,
 * fails and answers its controls. Screens are built through pathIntent and urlIntent. The
 * local-file test waits for a reported duration before touching speed, fullscreen and seeking.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.TestSupport;
import com.google.android.exoplayer2.Player;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VideoPlayerActivity open(Intent intent) {
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void noSourceShowsTheDialogThenCloses() {
        VideoPlayerActivity activity = open(new Intent());
        // Without a path or address no player is made; the dialog's positive button finishes the
        // screen, which the test waits for on the looper.
        assertNull(activity.player);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(activity::isFinishing);
    }

    @Test
    public void localVideoPlaysWithSpeedsFullscreenAndSwipeSeek() throws Exception {
        // -t 10 makes a ten-second file, so the reported duration is 10000 ms.
        File video = TestSupport.video(folder.newFile("v.mp4"), "-t", "10");
        VideoPlayerActivity activity = open(VideoPlayerActivity.pathIntent(RuntimeEnvironment.getApplication(), video.getAbsolutePath()));
        TestSupport.waitFor(() -> activity.duration > 0);
        assertEquals(10000, activity.duration);
        assertEquals(View.VISIBLE, activity.speedButton.getVisibility());

        activity.speedButton.performClick();
        assertEquals(View.VISIBLE, activity.speedSelectLayout.getVisibility());
        // Five speed choices; the fourth, at index 3, is 1.5X.
        assertEquals(5, activity.speedSelectLayout.getChildCount());
        assertEquals("1.5X", ((android.widget.TextView) activity.speedSelectLayout.getChildAt(3)).getText().toString());
        activity.speedSelectLayout.getChildAt(3).performClick();
        // Choosing it sets the playback speed, swaps the button icon and closes the list.
        assertEquals(1.5f, activity.player.getPlaybackParameters().speed, 0f);
        assertEquals(R.drawable.ic_player_speed_15, shadowOf(activity.speedButton.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, activity.speedSelectLayout.getVisibility());

        // Entering fullscreen sets FLAG_FULLSCREEN and shows the exit button; leaving clears the
        // flag.
        activity.fullscreenEnterButton.performClick();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.fullscreenExitButton.getVisibility());
        activity.fullscreenExitButton.performClick();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning to landscape alone also shows the exit button.
        activity.onConfigurationChanged(landscape);
        assertEquals(View.VISIBLE, activity.fullscreenExitButton.getVisibility());

        long before = activity.player.getCurrentPosition();
        // A horizontal swipe from x 100 to x 200 is 100 pixels to the right, so the position
        // should move by 100 times seekStep, within 100 ms.
        activity.playerView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 50, 0));
        activity.playerView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 200, 60, 0));
        assertEquals(before + 100 * activity.seekStep, activity.player.getCurrentPosition(), 100);
    }

    @Test
    public void addressesChooseTheirSource() {
        // An rtmp address hides the speed button, and its failure to load shows as a toast.
        VideoPlayerActivity rtmp = open(VideoPlayerActivity.urlIntent(RuntimeEnvironment.getApplication(), "rtmp://127.0.0.1/live"));
        assertEquals(View.GONE, rtmp.speedButton.getVisibility());
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("视频播放异常:Source error", ShadowToast.getTextOfLatestToast());
        // A plain http mp4 keeps the speed button.
        VideoPlayerActivity http = open(VideoPlayerActivity.urlIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/v.mp4"));
        assertEquals(View.VISIBLE, http.speedButton.getVisibility());
        // An m3u8 address hides it, as the rtmp one does.
        VideoPlayerActivity hls = open(VideoPlayerActivity.urlIntent(RuntimeEnvironment.getApplication(), "http://127.0.0.1:9/live.m3u8"));
        assertEquals(View.GONE, hls.speedButton.getVisibility());
    }
}

/*
 * Builds a video editing timeline around an ExoPlayer Player. The constructor inflates the layout
 * and wires one PlayerControlListener to the play and repeat buttons, and setPlayer wires it to
 * the player's events too. ThumbScrollView forwards its touches to a ScrollStateListener.
 * setPlayer defers buildStrip, which sizes the strip to twice the viewport, pads it by half a
 * viewport on each side, and fills it with frames decoded on a worker thread. The static helpers
 * let the listener classes read and drive the controller: updatePlayState starts or cancels the
 * animator that moves the strip during playback, and handleScrollStateChange pauses and schedules
 * a delayed seek.
 */
package android.ui.bundle.compat;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;

import app.drararia.listener.PlayerControlListener;
import app.drararia.listener.ProgressAnimatorListener;
import app.drararia.listener.ScrollStateListener;
import app.drararia.listener.SeekAnimatorListener;
import app.drararia.listener.SeekRunnable;
import app.util.MediaFileUtils;
import app.util.VideoDurationUtils;

/**
 * An editor's timeline for a Player: the video's frames in a strip that scrolls under a centre
 * line, a range over the strip whose handles choose a part, play and repeat buttons, the time, and
 * an AudioRecordView that stays hidden unless a screen shows it. Scroll 0 is the start and the
 * strip's width the end.
 */
public class ThumbPlayerControllerView extends LinearLayout {

    public static final String TAG = "ThumbPlayerController";
    /**
     * Number of thumbnails. Each is stripWidth / THUMB_COUNT wide and shows the frame at an equal
     * fraction of the duration.
     */
    public static final int THUMB_COUNT = 10;

    public Player player;
    public long endPosition;
    /**
     * Set by buildStrip to twice the viewport width and 0 until then. updatePlayState hands this
     * value to the animator listeners.
     */
    public int stripWidth;
    public ValueAnimator animator;
    public PlayerControlListener controlListener = new PlayerControlListener(this);
    public SeekRunnable seekRunnable = new SeekRunnable(this);

    public TextView playButton;
    public TextView timeView;
    public ThumbScrollView scrollView;
    public FrameLayout thumbContent;
    public LinearLayout thumbContainer;
    public RangeView rangeView;
    public AudioRecordView recordView;

    public ThumbPlayerControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_thumb_player_controller, this);
        playButton = findViewById(R.id.btn_play);
        timeView = findViewById(R.id.tv_time);
        scrollView = findViewById(R.id.thumb_scroll_view);
        thumbContent = findViewById(R.id.thumb_content);
        thumbContainer = findViewById(R.id.thumb_container);
        rangeView = findViewById(R.id.range_view);
        recordView = findViewById(R.id.record_view);
        playButton.setOnClickListener(controlListener);
        findViewById(R.id.btn_repeat).setOnClickListener(controlListener);
        scrollView.listener = new ScrollStateListener(this);
    }

    /**
     * Follows the player, and fills the strip with frames of the video at videoPath (none when
     * null) once the view has its width.
     */
    public void setPlayer(Player player, String videoPath) {
        this.player = player;
        player.addListener(controlListener);
        // Deferred through post, so that scrollView.getWidth() is read later on the UI thread,
        // after layout has given the scroll view its width.
        post(() -> buildStrip(videoPath));
    }

    private void buildStrip(String videoPath) {
        int viewport = scrollView.getWidth();
        // The strip is two viewports wide, with half a viewport of padding at each end. That puts
        // the strip's start under the centre line at scroll 0 and its end there at the largest
        // scroll. For example, a 1080 viewport gives a 2160 strip and 540 padding, and the maximum
        // scroll is 2160 + 1080 - 1080 = 2160.
        stripWidth = viewport * 2;
        thumbContent.setPadding(viewport / 2, 0, viewport / 2, 0);
        thumbContainer.setMinimumWidth(stripWidth);
        // The range starts out covering the whole strip: leftInterval stays 0 and rightInterval is
        // the strip width.
        rangeView.getLayoutParams().width = stripWidth;
        rangeView.rightInterval = stripWidth;
        rangeView.requestLayout();
        ImageView[] thumbs = new ImageView[THUMB_COUNT];
        for (int i = 0; i < THUMB_COUNT; i++) {
            thumbs[i] = new ImageView(getContext());
            thumbs[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The ImageViews are created and added on the UI thread before the worker starts, so
            // the worker only fills existing views. A 2160 strip gives thumbnails 216 wide.
            thumbContainer.addView(thumbs[i], new LayoutParams(stripWidth / THUMB_COUNT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Without a path, the strip keeps empty thumbnails and recordView.maxPosition stays 0, so
        // recording is refused.
        if (videoPath == null) {
            return;
        }
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(videoPath);
                // The metadata duration is in milliseconds and getFrameAtTime takes microseconds,
                // hence the factor 1000. A missing key makes parseLong throw, and the catch leaves
                // the thumbnails blank.
                long durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000;
                recordView.maxPosition = durationUs / 1000;
                for (int i = 0; i < THUMB_COUNT; i++) {
                    // Frame i is taken at i/10 of the duration. For example, in a 60 000 ms video
                    // thumbnail 3 shows 18 000 000 µs.
                    Bitmap frame = retriever.getFrameAtTime(durationUs * i / THUMB_COUNT);
                    ImageView thumb = thumbs[i];
                    // setImageBitmap must run on the UI thread, so it is posted. thumb and frame
                    // are locals of each loop pass, so every lambda keeps its own pair.
                    post(() -> thumb.setImageBitmap(frame));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // In finally, so the retriever is released after a failure as well as after
                // success.
                MediaFileUtils.releaseQuietly(retriever);
            }
        }).start();
    }

    public static String logTag() {
        return TAG;
    }

    /**
     * While the player plays, an animator keeps the strip, the time and the range stop in step.
     */
    public static void updatePlayState(ThumbPlayerControllerView controller) {
        Player player = controller.player;
        if (player.isPlaying()) {
            // A new animator is built only when none is running, so repeated play-state callbacks
            // don't stack animators.
            if (controller.animator == null || !controller.animator.isRunning()) {
                controller.animator = ValueAnimator.ofFloat(0f, 1f);
                // The duration is the remaining content time, kept at least 1 so a position at or
                // past the end still gives a valid duration. For example, content 10 000 and
                // position 4 000 give a 6 000 ms linear run from 0 to 1.
                controller.animator.setDuration(Math.max(1, player.getContentDuration() - player.getCurrentPosition()));
                controller.animator.setInterpolator(new LinearInterpolator());
                // The listeners receive stripWidth as it is now, which is 0 if the strip has not
                // been built yet.
                controller.animator.addUpdateListener(new ProgressAnimatorListener(controller, controller.stripWidth));
                controller.animator.addListener(new SeekAnimatorListener(controller, controller.stripWidth));
                controller.animator.start();
            }
        } else if (controller.animator != null) {
            // Cancelling stops the strip's motion. The cancelled animator no longer runs, so the
            // next play builds a fresh one.
            controller.animator.cancel();
        }
    }

    public static Player getPlayer(ThumbPlayerControllerView controller) {
        return controller.player;
    }

    public static RangeView getRangeView(ThumbPlayerControllerView controller) {
        return controller.rangeView;
    }

    public static void setEndPosition(ThumbPlayerControllerView controller, long endPosition) {
        controller.endPosition = endPosition;
    }

    public static long getEndPosition(ThumbPlayerControllerView controller) {
        return controller.endPosition;
    }

    public static HorizontalScrollView getScrollView(ThumbPlayerControllerView controller) {
        return controller.scrollView;
    }

    public static View getPlayButton(ThumbPlayerControllerView controller) {
        return controller.playButton;
    }

    public static AudioRecordView getRecordView(ThumbPlayerControllerView controller) {
        return controller.recordView;
    }

    public static View getThumbContainer(ThumbPlayerControllerView controller) {
        return controller.thumbContainer;
    }

    public static void updateProgress(ThumbPlayerControllerView controller) {
        // Shows "current / total" as formatted by VideoDurationUtils. Both values come from the
        // player, so this needs setPlayer to have run.
        controller.timeView.setText(VideoDurationUtils.getVideoDurationInMs(controller.player.getCurrentPosition()) + " / "
                + VideoDurationUtils.getVideoDurationInMs(controller.player.getContentDuration()));
    }

    /**
     * The user moves the strip: playback pauses, and the player seeks there once the strip rests.
     */
    public static void handleScrollStateChange(ThumbPlayerControllerView controller) {
        // The null check covers touches that arrive before setPlayer, and only a playing player is
        // paused.
        if (controller.player != null && controller.player.isPlaying()) {
            controller.player.setPlayWhenReady(false);
        }
        // Each touch removes the pending seek and posts it again 100 ms later. The seek therefore
        // runs only after 100 ms with no touch, so touches every 16 ms keep pushing it back.
        controller.removeCallbacks(controller.seekRunnable);
        controller.postDelayed(controller.seekRunnable, 100);
    }

    public static void onSeekPerformed(ThumbPlayerControllerView controller) {
        updateProgress(controller);
    }

    /**
     * The strip's scroll view, telling the listener of each touch.
     */
    public static class ThumbScrollView extends HorizontalScrollView {

        public OnScrollStateChangeListener listener;

        public ThumbScrollView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The scroll view handles the event first. The listener then sees every action,
            // including up and cancel, and the scroll view's own return value is kept.
            boolean handled = super.onTouchEvent(event);
            if (listener != null) {
                listener.OnScrollStateChange(this, event);
            }
            return handled;
        }
    }

    /**
     * The chosen part of the strip, from leftInterval to rightInterval in the strip's pixels; a drag
     * that starts within 24dp of a handle moves the nearer handle, other touches scroll the strip.
     */
    public static class RangeView extends View {

        /**
         * leftInterval and rightInterval are in this view's pixels, which span stripWidth.
         * onTouchEvent keeps leftInterval <= rightInterval.
         */
        public float leftInterval;
        public float rightInterval;
        private final Paint shadePaint = new Paint();
        private final Paint handlePaint = new Paint();

        public RangeView(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Translucent black shades the strip outside the chosen range.
            shadePaint.setColor(0x99000000);
            handlePaint.setColor(Color.WHITE);
            handlePaint.setStrokeWidth(6);
        }

        public float getLeftInterval() {
            return leftInterval;
        }

        public float getRightInterval() {
            return rightInterval;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, leftInterval, getHeight(), shadePaint);
            canvas.drawRect(rightInterval, 0, getWidth(), getHeight(), shadePaint);
            canvas.drawLine(leftInterval, 0, leftInterval, getHeight(), handlePaint);
            canvas.drawLine(rightInterval, 0, rightInterval, getHeight(), handlePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // x is clamped to [0, width], so a handle can't be dragged off the view.
            float x = Math.max(0, Math.min(event.getX(), getWidth()));
            float reach = 24 * getResources().getDisplayMetrics().density;
            // Returning false for such a down passes the gesture to the scroll view, and this view
            // then gets none of that gesture's later events.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                    && Math.min(Math.abs(x - leftInterval), Math.abs(x - rightInterval)) > reach) {
                return false;
            }
            // Once a handle is taken, the parents may not intercept, so the drag moves the handle
            // instead of scrolling the strip.
            getParent().requestDisallowInterceptTouchEvent(true);
            // The nearer handle moves, and a tie goes to the right one. For example, left 100,
            // right 500 and x 320 move the right handle to 320. Each handle is limited by the
            // other, so they can meet but not cross.
            if (Math.abs(x - leftInterval) < Math.abs(x - rightInterval)) {
                leftInterval = Math.min(x, rightInterval);
            } else {
                rightInterval = Math.max(x, leftInterval);
            }
            invalidate();
            return true;
        }
    }
}

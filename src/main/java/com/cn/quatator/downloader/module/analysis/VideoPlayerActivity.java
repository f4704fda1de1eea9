/*
 * Plays a single video given either a local file path or a URL passed as intent extras, using
 * ExoPlayer inside a PlayerView. onCreate checks the extras through hasVideoSource, which also
 * stores them in videoPath and videoUrl, and only then does setupPlayer build the media source,
 * the player and every control handler. With no source, a dialog whose button finishes the
 * activity is shown and no player is created. A horizontal swipe seeks by a step derived from clip
 * length and screen width once the player is first ready; fullscreen follows two controller
 * buttons and rotation.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.tencent.bugly.crashreport.BuglyLog;

import com.blankj.utilcode.util.ScreenUtils;
import app.util.MediaFileUtils;
import app.util.ToastLoadingUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 视频播放页面
 */
public class VideoPlayerActivity extends BaseActivity {

    /**
     * Intent extra keys; a non-empty URL takes precedence over a path in setupPlayer, so an intent
     * carrying both plays the URL.
     */
    public static final String EXTRA_VIDEO_PATH = "video_path";
    public static final String EXTRA_VIDEO_URL = "video_url";

    public static final String TAG = "VideoPlayerActivity";

    public PlayerView playerView;
    public SimpleExoPlayer player;

    public ImageButton fullscreenEnterButton;
    public ImageButton fullscreenExitButton;
    public ImageButton speedButton;
    public LinearLayout speedSelectLayout;

    /**
     * Set only by the fullscreen buttons, not by rotation, so onConfigurationChanged can tell a
     * fullscreen the user chose apart from one caused by turning the device.
     */
    public boolean isFullscreen;
    public String videoPath;
    public String videoUrl;

    /**
     * Clip length in milliseconds, captured at the first STATE_READY; zero means it is not known
     * yet.
     */
    public long duration;
    /**
     * Milliseconds of seek per pixel of horizontal swipe, derived from duration and screen width.
     */
    public long seekStep;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, used to measure the swipe on ACTION_UP.
     */
    public int touchDownX;
    public int touchDownY;

    /**
     * Builds an intent for a local file; setupPlayer later wraps the path with Uri.fromFile.
     */
    public static Intent pathIntent(Context packageContext, String videoPath) {
        Intent i = new Intent(packageContext, VideoPlayerActivity.class);
        i.putExtra(EXTRA_VIDEO_PATH, videoPath);
        return i;
    }

    /**
     * Builds an intent for a remote stream; the URL's scheme or extension picks the media source
     * type in setupPlayer.
     */
    public static Intent urlIntent(Context packageContext, String url) {
        Intent i = new Intent(packageContext, VideoPlayerActivity.class);
        i.putExtra(EXTRA_VIDEO_URL, url);
        return i;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape enters fullscreen if the user has not chosen it; any other orientation exits
        // only when fullscreen was not chosen by button, so a button-chosen fullscreen survives
        // rotation back to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isFullscreen) {
            enterFullscreen();
        } else if (!isFullscreen) {
            exitFullscreen();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题, 在setContentView前调用
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_player);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        // hasVideoSource also fills videoPath and videoUrl, which setupPlayer reads, so it must
        // run first; returning here leaves player null, which onDestroy checks.
        if (!hasVideoSource()) {
            TwoButtonDialog dialog = new TwoButtonDialog(this);
            dialog
                    .setTitle(getString(R.string.cannot_read_data))
                    .setPositiveButton("知道了", (v) -> finish())
                    .show();
            return;
        }

        playerView = findViewById(R.id.player);
        setupPlayer();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        fullscreenEnterButton.setVisibility(View.GONE);
        fullscreenExitButton.setVisibility(View.VISIBLE);
    }

    private void exitFullscreen() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // FLAG_FULLSCREEN is removed by editing the window attributes directly, then
        // FLAG_LAYOUT_NO_LIMITS is cleared too so the window no longer lays out beyond the screen
        // edges.
        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }

        fullscreenEnterButton.setVisibility(View.VISIBLE);
        fullscreenExitButton.setVisibility(View.GONE);
    }

    private boolean hasVideoSource() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return false;
        }

        // Missing keys default to an empty string, so later checks only need TextUtils.isEmpty and
        // no null test.
        videoPath = bundle.getString(EXTRA_VIDEO_PATH, "");
        videoUrl = bundle.getString(EXTRA_VIDEO_URL, "");

        return !TextUtils.isEmpty(videoPath) || !TextUtils.isEmpty(videoUrl);
    }

    private void setupPlayer() {

        BaseMediaSource mediaSource;
        // The user agent is passed to the HLS, HTTP and local data source factories.
        String userAgent = Util.getUserAgent(this, getString(R.string.google));
        // 普通文件或http视频才显示倍速按钮
        boolean speedSupported = false;
        if (!TextUtils.isEmpty(videoUrl) && videoUrl.startsWith("rtmp://")) {
            RtmpDataSourceFactory rtmpDataSourceFactory = new RtmpDataSourceFactory();
            mediaSource = new ProgressiveMediaSource.Factory(rtmpDataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        } else {
            if (!TextUtils.isEmpty(videoUrl) && "m3u8".equals(MediaFileUtils.getUrlExtension(videoUrl))) {
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
                HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(dataSourceFactory);
                mediaSource = hlsFactory.createMediaSource(Uri.parse(videoUrl));
            } else if (!TextUtils.isEmpty(videoUrl)) {
                speedSupported = true;
                // The final true lets redirects cross between http and https; the null argument
                // passes no transfer listener.
                DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, null,
                        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
                DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
                mediaSource = new ProgressiveMediaSource
                        .Factory(httpDataSourceFactory)
                        .setDrmSessionManager(drmSessionManager)
                        .createMediaSource(Uri.parse(videoUrl));
            } else {
                speedSupported = true;
                // Only the local-file branch attaches a bandwidth meter to its data source
                // factory.
                DefaultBandwidthMeter.Builder builder = new DefaultBandwidthMeter.Builder(this);
                DefaultBandwidthMeter bandwidthMeter = builder.build();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, userAgent, bandwidthMeter);
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(new File(videoPath)));
            }

        }


        // Playback starts by itself once the source is buffered, since playWhenReady is set right
        // after prepare.
        player = new SimpleExoPlayer.Builder(this).build();
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
        player.addListener(new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                if (playbackState == Player.STATE_READY) {
                    // duration is read only once, at the first READY state; later READY events
                    // after seeks or buffering leave it and seekStep unchanged.
                    if (duration == 0) {
                        duration = player.getDuration();
                        int screenWidth = ScreenUtils.getScreenWidth();
                        if (duration < screenWidth) {
                            // Under 1 ms per pixel, so the smallest whole step is used.
                            seekStep = 1;
                        } else {
                            // Example: a 120000 ms clip on a 1080-pixel-wide screen gives 111 ms
                            // per pixel, so a swipe across the full width moves through about the
                            // whole clip.
                            seekStep = duration / screenWidth;
                        }
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Errors are logged through BuglyLog and shown in a long toast; nothing here
                // retries playback.
                BuglyLog.e(TAG, error.toString());
                ToastLoadingUtils.longCenterToast(VideoPlayerActivity.this, "视频播放异常:" + error.getMessage());
            }

        });

        // The listener returns true for every event, so it consumes all touches on the view;
        // ACTION_DOWN therefore shows the controller by hand.
        playerView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) motionEvent.getRawX();
                    touchDownY = (int) motionEvent.getRawY();
                    playerView.showController();
                    break;
                case MotionEvent.ACTION_UP:
                    int touchUpX = (int) motionEvent.getRawX();
                    int touchUpY = (int) motionEvent.getRawY();
                    int moveX = touchUpX - touchDownX;
                    int moveY = touchUpY - touchDownY;
                    // A seek needs a swipe more horizontal than vertical and longer than 10
                    // pixels, so taps and vertical drags do not seek. Example: seekStep 111 and a
                    // 200-pixel swipe to the right add 22200 ms to the current position; a
                    // leftward swipe gives a negative moveX and seeks back.
                    if (Math.abs(moveX) > Math.abs(moveY) && Math.abs(moveX) > 10) {
                        long seekMs = seekStep * moveX;
                        long targetMs = player.getCurrentPosition() + seekMs;
                        // The target is clamped to 0..duration; before the first READY both
                        // duration and seekStep are 0, so a swipe then seeks to 0.
                        if (targetMs < 0) {
                            targetMs = 0;
                        } else if (targetMs > duration) {
                            targetMs = duration;
                        }
                        player.seekTo(targetMs);
                    }

                    break;
                default:
                    break;
            }
            return true;
        });

        // This artwork is what PlayerView falls back to when the media supplies no picture or
        // artwork of its own.
        Drawable defaultArtwork = getResources().getDrawable(R.drawable.ic_baseline_audiotrack_24);
        playerView.setDefaultArtwork(defaultArtwork);
        playerView.setUseArtwork(true);
        playerView.setPlayer(player);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setUseController(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerHideDuringAds(true);
        // The controller hides after 3000 ms without interaction.
        playerView.setControllerShowTimeoutMs(3000);

        // These buttons come from the controller layout inside playerView, so they exist only
        // after setupPlayer; enterFullscreen and exitFullscreen dereference them.
        fullscreenEnterButton = playerView.findViewById(R.id.exo_fullscreen_enter);
        fullscreenExitButton = playerView.findViewById(R.id.exo_fullscreen_exit);

        // Button presses update isFullscreen along with the window, unlike rotation in
        // onConfigurationChanged.
        fullscreenEnterButton.setOnClickListener((view) -> {
            enterFullscreen();
            isFullscreen = true;
        });

        fullscreenExitButton.setOnClickListener((view) -> {
            exitFullscreen();
            isFullscreen = false;
        });

        speedSelectLayout = playerView.findViewById(R.id.player_speed_select);
        speedButton = playerView.findViewById(R.id.exo_player_speed);
        // The speed button only toggles the selection list; the speed itself is set by the list
        // entries.
        speedButton.setOnClickListener((view) -> {
            if (speedSelectLayout.getVisibility() == View.VISIBLE) {
                speedSelectLayout.setVisibility(View.GONE);
            } else {
                speedSelectLayout.setVisibility(View.VISIBLE);
            }
        });

        // Only HTTP progressive and local files make the button visible here; for other sources
        // its visibility is whatever the layout gives.
        if (speedSupported) {
            speedButton.setVisibility(View.VISIBLE);
        }

        // A LinkedHashMap keeps insertion order, so the entries appear as 0.75, 1.0, 1.25, 1.5 and
        // 2.0; each value is the icon the speed button shows once that speed is picked.
        Map<Float, Integer> speedMap = new LinkedHashMap<>();
        speedMap.put(0.75f, R.drawable.ic_player_speed_075);
        speedMap.put(1.0f, R.drawable.ic_speed_player);
        speedMap.put(1.25f, R.drawable.ic_player_speed_125);
        speedMap.put(1.5f, R.drawable.ic_player_speed_15);
        speedMap.put(2.0f, R.drawable.ic_player_speed_20);
        // Existing children are removed first so the entries are not added to the layout twice.
        speedSelectLayout.removeAllViews();
        for (Map.Entry<Float, Integer> entry : speedMap.entrySet()) {
            View view = getLayoutInflater().inflate(R.layout.layout_player_speed_select_text, speedSelectLayout, false);
            TextView tvSpeed = view.findViewById(R.id.tv_speed_select);
            // Float concatenation gives labels such as 0.75X, 1.0X and 2.0X.
            tvSpeed.setText(entry.getKey() + "X");
            view.setOnClickListener((v) -> {
                // The one-argument PlaybackParameters sets the speed only; the list then closes.
                player.setPlaybackParameters(new PlaybackParameters(entry.getKey()));
                speedButton.setImageResource(entry.getValue());
                speedSelectLayout.setVisibility(View.GONE);
            });
            speedSelectLayout.addView(view);
        }

    }

}

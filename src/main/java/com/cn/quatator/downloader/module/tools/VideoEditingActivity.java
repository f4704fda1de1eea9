/*
 * Video tools chosen by the action extra, each wiring the start button to one FFmpeg run through
 * runFFmpeg. Extraction and MD5 change need only the file. Cropping first shows the video's
 * opening frame for a region to be chosen. GIF making plays the video in an ExoPlayer under a
 * thumbnail strip whose range picks the segment. The player is created only for the GIF action, so
 * onDestroy releases it only when it exists.
 */
package com.cn.quatator.downloader.module.tools;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.ui.bundle.cropper.CropImageView;
import android.view.View;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.DirInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import app.util.MediaFileUtils;
import app.util.StoragePathUtils;
import app.util.UuidUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/**
 * Video tools: the audio track into an audio file, a copy whose MD5 differs, the whole video cut
 * to a chosen window, or a chosen part made a GIF.
 */
public class VideoEditingActivity extends ToolActivity {

    public CropImageView cropImageView;
    public ThumbPlayerControllerView thumbController;
    public SimpleExoPlayer player;

    @Override
    public void setupAction() {
        File album = StoragePathUtils.getAlbumStoragePath(this);
        switch (action) {
            case "action_extract_audio":
                setTitleAndTip("提取音频", "提取视频中的音频，保存为音频文件");
                startButton.setOnClickListener(v -> {
                    DirInfo audioDir = StoragePathUtils.getAudioDir();
                    // Audio goes to the audio folder when one is available, otherwise into the
                    // album.
                    File dir = audioDir != null ? audioDir : album;
                    runFFmpeg(MediaFileUtils.genFinalFile(this, null, "audio.m4a", dir.getAbsolutePath()), Collections.emptyList(),
                            "-vn", "-c:a", "aac");
                });
                break;
            case "action_video_modify_md5":
                setTitleAndTip("修改MD5", "生成内容相同、MD5不同的视频");
                // -map 0 keeps every stream and -c copy leaves them unencoded. The fresh UUID in
                // the comment tag changes the file's bytes, and therefore its MD5, while the
                // content plays the same.
                startButton.setOnClickListener(v -> runFFmpeg(MediaFileUtils.genFinalFile(this, null, "video.mp4"), Collections.emptyList(),
                        "-map", "0", "-c", "copy", "-metadata", "comment=" + UuidUtils.genUUID()));
                break;
            case "action_size_clipping":
                // A null frame means unreadable() has already closed the screen, so setup stops.
                Bitmap frame = readableVideoFrame();
                if (frame == null) {
                    return;
                }
                setTitleAndTip("尺寸裁剪", "框选要保留的画面区域");
                cropImageView = findViewById(R.id.crop_image_view);
                cropImageView.setVisibility(View.VISIBLE);
                cropImageView.setImageBitmap(frame);
                startButton.setOnClickListener(v -> {
                    Rect rect = cropImageView.getCropRect();
                    // Width and height are rounded down to even numbers, e.g. a 301x199 selection
                    // becomes crop=300:198:left:top; the sound is copied unchanged.
                    runFFmpeg(MediaFileUtils.genFinalFile(this, null, "video.mp4"), Collections.emptyList(), "-vf",
                            "crop=" + rect.width() / 2 * 2 + ":" + rect.height() / 2 * 2 + ":" + rect.left + ":" + rect.top, "-c:a", "copy");
                });
                break;
            case "action_video_gif":
                setTitleAndTip("视频转GIF", "拖动两端选择片段");
                // The player is needed to show frames and report the duration; it is released in
                // onDestroy.
                player = new SimpleExoPlayer.Builder(this).build();
                player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(file))));
                player.prepare();
                PlayerView playerView = findViewById(R.id.player_view);
                playerView.setVisibility(View.VISIBLE);
                // The built-in controls are hidden because the thumbnail strip under the player is
                // what seeks within it.
                playerView.setUseController(false);
                playerView.setPlayer(player);
                thumbController = findViewById(R.id.thumb_controller);
                thumbController.setVisibility(View.VISIBLE);
                thumbController.setPlayer(player, file);
                startButton.setOnClickListener(v -> {
                    long duration = player.getContentDuration();
                    // The range handles' pixel offsets are scaled to milliseconds across the strip
                    // width. For example, a 60000 ms video on a 1000-wide strip with handles at
                    // 100 and 400 gives start 6000 and end 24000.
                    long start = (long) (duration * thumbController.rangeView.getLeftInterval() / thumbController.stripWidth);
                    long end = (long) (duration * thumbController.rangeView.getRightInterval() / thumbController.stripWidth);
                    runFFmpeg(MediaFileUtils.genFinalFile(this, null, "video.gif"),
                            Arrays.asList("-ss", String.valueOf(start / 1000.0), "-t", String.valueOf((end - start) / 1000.0)),
                            "-vf", "fps=10,scale=320:-1");
                });
                break;
            default:
                // An unknown action is treated like an unreadable file: a message, then the screen
                // closes.
                unreadable();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
        }
    }
}

/*
 * Shows one analysed video from the JSON in the "data" extra, with its cover, text, a play button
 * and a download button. mediaInfo() turns the result into the MediaInfo used for both online play
 * and queued downloads. Subclasses override it, so both buttons follow the subclass's choice. When
 * source_page_flag is "wx", the video already sits at videoPath: play opens that path, and
 * download copies the file into the album instead of queuing a task.
 */
package com.cn.quatator.downloader.module.analysis;

import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.AnalysisResult;
import com.cn.quatator.downloader.bean.MediaType;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.Lists;

import app.downloaddb.MediaInfo;
import app.json.JsonUtil;
import app.util.MediaFileUtils;
import app.util.StoragePathUtils;
import app.util.ToastLoadingUtils;

import java.io.File;

/**
 * One video of the "data" extra: its cover and text, play, and download. With source_page_flag
 * "wx" the video is a local file, which download copies into the album.
 */
public class SingleVideoDownloadActivity extends BaseDownloadActivity {

    public AnalysisResult result;
    /**
     * Chooses local-file handling over network handling for cover, play and download alike.
     */
    public boolean fromWx;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.activity_video_download, "视频下载");
        result = JsonUtil.fromJson(getIntent().getStringExtra("data"), AnalysisResult.class);
        fromWx = "wx".equals(getIntent().getStringExtra("source_page_flag"));
        SimpleDraweeView cover = findViewById(R.id.iv_cover);
        if (fromWx) {
            // The cover is read from a PNG in the thumbnail folder whose name is generated from
            // the video's path, so it must have been written there under the same naming.
            cover.setImageURI(Uri.fromFile(new File(StoragePathUtils.getAppWxVideoThumbDir(), MediaFileUtils.filenameGenerate(result.videoPath, "png"))));
        } else {
            cover.setImageURI(result.cover);
        }
        ((TextView) findViewById(R.id.tv_text)).setText(result.text);
        findViewById(R.id.btn_play).setOnClickListener(v -> startActivity(fromWx
                ? VideoPlayerActivity.pathIntent(this, result.videoPath)
                : VideoPlayerActivity.urlIntent(this, mediaInfo().getVideo())));
        findViewById(R.id.btn_download).setOnClickListener(v -> {
            // canDownload() comes from the base screen; when it says no, nothing is copied or
            // queued.
            if (!canDownload()) {
                return;
            }
            if (fromWx) {
                saveLocalVideo();
            } else {
                addTasks(Lists.newArrayList(mediaInfo()));
            }
        });
    }

    public MediaInfo mediaInfo() {
        // Headers and size travel with the task so the download service can send the same request
        // headers.
        MediaInfo mediaInfo = new MediaInfo(MediaType.VIDEO, result.video, result.text, result.cover);
        mediaInfo.vsize = result.size;
        mediaInfo.headers = result.headers;
        return mediaInfo;
    }

    private void saveLocalVideo() {
        // The album copy's name comes from the source path with an mp4 ending.
        File destFile = new File(StoragePathUtils.getAlbumStoragePath(this), MediaFileUtils.filenameGenerate(result.videoPath, "mp4"));
        // On a failed copy the method returns before the media-store notice and before any quota
        // time is recorded.
        if (!FileUtils.copy(new File(result.videoPath), destFile)) {
            ToastLoadingUtils.shortCenterToast(this, "保存失败");
            return;
        }
        MediaFileUtils.notifyVideoInsert(this, destFile);
        // Usage is recorded only after a successful save.
        freeQuota.updateUsedTime();
        ToastLoadingUtils.shortCenterToast(this, "已保存到相册");
    }
}

/*
 * Shows the images of one analysis result in a banner and queues them all as image downloads.
 * onCreate parses the "data" extra into an AnalysisResult and chooses the images. Tapping download
 * runs canDownload and then adds one MediaInfo per image.
 */
package com.cn.quatator.downloader.module.analysis;

import android.os.Bundle;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.AnalysisResult;
import com.cn.quatator.downloader.bean.MediaType;
import com.google.common.collect.Lists;
import com.youth.banner.Banner;

import app.download.ui.BannerImageAdapter;
import app.downloaddb.MediaInfo;
import app.json.JsonUtil;

import java.util.List;

/**
 * The images of the "data" extra (or its bare cover) in a carousel; download saves them all.
 */
public class ImagesDownloadActivity extends BaseDownloadActivity {

    public AnalysisResult result;
    public List<String> images;
    public Banner banner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.activity_images_download, "图集下载");
        // fromJson gives null for unreadable JSON, and the next line would then throw, so the
        // extra must hold a valid AnalysisResult.
        result = JsonUtil.fromJson(getIntent().getStringExtra("data"), AnalysisResult.class);
        // Missing or empty imgs fall back to a one-item list holding the cover, so a result with
        // only a cover still has one page to save.
        images = result.imgs != null && !result.imgs.isEmpty() ? result.imgs : Lists.newArrayList(result.cover);
        banner = findViewById(R.id.banner);
        // isAutoLoop(false) stops the banner from turning pages by itself; the lifecycle observer
        // ties the banner to this activity.
        banner.setAdapter(new BannerImageAdapter(images)).isAutoLoop(false).addBannerLifecycleObserver(this);
        findViewById(R.id.btn_download).setOnClickListener(v -> {
            if (!canDownload()) {
                return;
            }
            List<MediaInfo> mediaInfos = Lists.newArrayList();
            for (String image : images) {
                // Each image is both the download address and the cover. Every item shares the
                // result's text as its title and the same headers.
                MediaInfo mediaInfo = new MediaInfo(MediaType.IMAGE, image, result.text, image);
                mediaInfo.headers = result.headers;
                mediaInfos.add(mediaInfo);
            }
            // One call for the whole list, so the album counts as a single free use.
            addTasks(mediaInfos);
        });
    }
}

/*
 * A plain holder that Gson fills from JSON; ImagesDownloadActivity reads text, cover, imgs and
 * headers from it.
 */
package com.cn.quatator.downloader.bean;

import java.util.List;
import java.util.Map;

/**
 * The "data" of an analysis answer, as the download screens read it. videoPath is a local file.
 */
public class AnalysisResult {

    public String text;
    public String cover;
    public String video;
    public String videoPath;
    /**
     * May be null or empty; ImagesDownloadActivity then falls back to the cover alone.
     */
    public List<String> imgs;
    /**
     * Boxed, so it stays null when the JSON has no size.
     */
    public Long size;
    public Map<String, String> headers;

    public void setText(String text) {
        this.text = text;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }
}

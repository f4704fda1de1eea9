/*
 * Describes one item to fetch (type, source addresses, request headers, title, cover, quality,
 * size) and carries what the download produces: the local video and audio files, the final path,
 * its size and its duration. ImagesDownloadActivity fills the first group through the
 * four-argument constructor and the headers field, and DownloadListActivity reads filePath once a
 * task is COMPLETE. Until then the result fields are null.
 */
package app.downloaddb;

import com.cn.quatator.downloader.bean.MediaType;

import java.util.Map;

/**
 * What a task downloads, and what it has made so far: the downloaded video and audio files, then
 * the final file with its size and duration.
 */
public class MediaInfo {

    /**
     * VIDEO unless the four-argument constructor is given another type.
     */
    public MediaType mediaType = MediaType.VIDEO;
    public String video;
    public String audio;
    /**
     * The four-argument constructor leaves this null; callers set it afterwards when they have
     * headers.
     */
    public Map<String, String> headers;
    public String title;
    public String img;
    /**
     * Boxed, so a missing quality or size stays null instead of 0.
     */
    public Integer quality;
    public Long vsize;

    public String videoFile;
    public String audioFile;
    public String filePath;
    public Long finalFileSize;
    public Long videoDurationInSec;

    public MediaInfo() {
    }

    public MediaInfo(MediaType mediaType, String video, String title, String img) {
        this.mediaType = mediaType;
        this.video = video;
        this.title = title;
        this.img = img;
    }

    /**
     * A video whose audio comes from its own address.
     */
    public boolean isSeparate() {
        // Both null and "" mean there is no separate audio.
        return audio != null && !audio.isEmpty();
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getVideo() {
        return video;
    }

    public String getAudio() {
        return audio;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getTitle() {
        return title;
    }

    public String getImg() {
        return img;
    }

    public Integer getQuality() {
        return quality;
    }

    public Long getVsize() {
        return vsize;
    }

    public Long getFinalFileSize() {
        return finalFileSize;
    }

    public Long getVideoDurationInSec() {
        return videoDurationInSec;
    }
}

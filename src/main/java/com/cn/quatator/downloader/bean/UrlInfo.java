/*
 * Describes one entry in a media list. An entry is built either from server fields (address,
 * cover, title) or, through the three-argument constructor, from a local file whose type is
 * guessed from its name. added is a flag that callers toggle through setAdded.
 */
package com.cn.quatator.downloader.bean;

import java.net.URLConnection;

/**
 * One media item of a list: its address (or local path), cover, title and type.
 */
public class UrlInfo {

    public String video;
    public String img;
    public String title;
    /**
     * Stays VIDEO unless the local-file constructor finds an image name.
     */
    public MediaType type = MediaType.VIDEO;
    public long vSize;
    public long updateT;
    public boolean added;

    public UrlInfo() {
    }

    /**
     * A local file; a file named as an image counts as an image.
     */
    public UrlInfo(String video, long vSize, long updateT) {
        this.video = video;
        this.vSize = vSize;
        this.updateT = updateT;
        // Only the extension is examined: "a.jpg" gives "image/jpeg", and an unknown extension
        // gives null, which leaves the type as VIDEO.
        String mimeType = URLConnection.guessContentTypeFromName(video);
        if (mimeType != null && mimeType.startsWith("image")) {
            this.type = MediaType.IMAGE;
        }
    }

    public String getVideo() {
        return video;
    }

    public String getImg() {
        return img;
    }

    public String getTitle() {
        return title;
    }

    public MediaType getType() {
        return type;
    }

    public long getvSize() {
        return vSize;
    }

    public Long getUpdateT() {
        return updateT;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}

/*
 * Callbacks from one shared download. Progress, finish, cancel and error each name the stored task
 * ids and the address they concern; onPause names neither.
 */
package com.cn.quatator.downloader.download;

import java.io.File;
import java.util.Set;

/**
 * What app.download.DownloadTask reports. The ids are the stored tasks the download serves.
 */
public interface DownloadListner {

    /**
     * @param progress percent of the whole file
     * @param sizeText bytes so far and the total, as text
     * @param speed    bytes a second, as text; empty when unknown
     */
    void onProgress(Set<Long> taskIds, long progress, String sizeText, String speed);

    /**
     * file is the finished file on disk.
     */
    void onFinished(Set<Long> taskIds, String url, File file);

    void onPause();

    void onCancel(Set<Long> taskIds, String url);

    /**
     * e is the failure that ended the download.
     */
    void onError(Set<Long> taskIds, String url, Exception e);
}

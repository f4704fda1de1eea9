/*
 * Decides whether a new download may start at once by counting tasks in AUDIO_DOWNLOADING or
 * DOWNLOADING against a fixed limit of three; a null or empty list counts as zero. Only
 * separate-stream media or videos over 10 MB wait for a free slot; all other media starts at once.
 */
package app.download2;

import app.downloaddb.DownloadTask;
import app.downloaddb.MediaInfo;
import app.downloaddb.TaskStatus;
import app.util.MediaFileUtils;

import java.util.List;

public class DownloadScheduler {

    public final int maxConcurrentTasks = 3;

    public int getDownloadingTaskCount(List<DownloadTask> downloadTasks) {
        int count = 0;
        if (downloadTasks != null && !downloadTasks.isEmpty()) {
            for (DownloadTask task : downloadTasks) {
                if (TaskStatus.AUDIO_DOWNLOADING.getCode() == task.getTaskStatus() ||
                        TaskStatus.DOWNLOADING.getCode() == task.getTaskStatus()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean isStartNow(List<DownloadTask> downloadTasks, MediaInfo mediaInfo) {
        if (mediaInfo.isSeparate() || MediaFileUtils.greaterThan10MB(mediaInfo.getVsize())) {
            // With three tasks already downloading a large video gets false; with two it gets
            // true.
            return getDownloadingTaskCount(downloadTasks) < maxConcurrentTasks;
        }
        return true;
    }
}

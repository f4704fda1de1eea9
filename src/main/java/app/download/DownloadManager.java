/*
 * Keeps one DownloadTask per URL in a process-wide map and forwards start, status and cancel calls
 * to the matching task.
 */
package app.download;

import com.cn.quatator.downloader.download.DownloadListner;

import java.util.HashMap;
import java.util.Map;

public class DownloadManager {

    public final static String TAG = "MyDownloadManager";

    public static DownloadManager instance;

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    // 根据情况保存tasks
    public Map<String, DownloadTask> tasks = new HashMap<>();

    public void startDownload(String url, String filePath, String fileName, Map<String, String> header, Long businessTaskId, DownloadListner listener) {
        DownloadTask task = new DownloadTask(new DownloadInfo(url, filePath, fileName, header, businessTaskId), listener);
        // put replaces any task already stored for this URL, after which that earlier task can no
        // longer be reached through getTask or cancel.
        tasks.put(url, task);
        task.start();
    }

    public DownloadTask getTask(String downloadUrl) {
        return tasks.get(downloadUrl);
    }

    public boolean isDownloading(String... urls) {
        boolean result = false;
        for (String url : urls) {
            if (tasks.containsKey(url)) {
                // Each known URL overwrites result, so the answer comes from the last listed URL
                // that has a task; with a downloading and b idle, isDownloading(a, b) is false.
                result = tasks.get(url).isDownloading();
            }
        }
        return result;
    }

    // 取消下载任务
    public void cancel(String... urls) {
        for (String url : urls) {
            if (tasks.containsKey(url)) {
                // Cancelled tasks stay in the map, and URLs with no task are skipped.
                tasks.get(url).cancel();
            }
        }
    }


}

/*
 * Holds one stored download: its id, the status as a TaskStatus code, the MediaInfo it fetches,
 * progress text, why it failed and when it was made.
 */
package app.downloaddb;

/**
 * A stored download task.
 */
public class DownloadTask {

    public long id;
    /**
     * Kept as the int code, not the enum; TaskStatus.getByCode turns it back and maps an unknown
     * code to FAIL.
     */
    public int taskStatus = TaskStatus.WAITING.getCode();
    public MediaInfo taskData;
    public String taskProcess = "";
    public String failReason;
    /**
     * Milliseconds since the epoch, taken when the object is built.
     */
    public long createTime = System.currentTimeMillis();

    public DownloadTask(MediaInfo taskData) {
        this.taskData = taskData;
    }

    public long getId() {
        return id;
    }

    public int getTaskStatus() {
        return taskStatus;
    }

    public MediaInfo getTaskData() {
        return taskData;
    }

    public String getTaskProcess() {
        return taskProcess;
    }

    public String getFailReason() {
        return failReason;
    }

    public long getCreateTime() {
        return createTime;
    }
}

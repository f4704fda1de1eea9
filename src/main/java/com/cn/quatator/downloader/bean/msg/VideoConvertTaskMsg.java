/*
 * One event from the conversion service about a task. The two-argument constructor serves finish,
 * fail and cancel events, and setFilePath or setFailReason adds their detail. The three-argument
 * constructor builds a progress event.
 */
package com.cn.quatator.downloader.bean.msg;

/**
 * VideoConvertService's reply: eventType is "progress", "finish", "fail" or "cancel".
 */
public class VideoConvertTaskMsg {

    public long taskId;
    public String eventType;
    /**
     * progress and progressTime stay 0 on events that are not progress events.
     */
    public int progress;
    public long progressTime;
    public String failReason;
    public String filePath;

    public VideoConvertTaskMsg(long taskId, String eventType) {
        this.taskId = taskId;
        this.eventType = eventType;
    }

    public VideoConvertTaskMsg(long taskId, int progress, long progressTime) {
        // Delegates, so every event built here has the type "progress".
        this(taskId, "progress");
        this.progress = progress;
        this.progressTime = progressTime;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getTaskId() {
        return taskId;
    }

    public String getEventType() {
        return eventType;
    }

    public int getProgress() {
        return progress;
    }

    public String getFailReason() {
        return failReason;
    }

    public String getFilePath() {
        return filePath;
    }
}

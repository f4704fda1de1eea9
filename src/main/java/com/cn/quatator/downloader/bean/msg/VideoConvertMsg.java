/*
 * Carries one request to the conversion service: its type, the task id, the command arguments and
 * the output path. A cancel needs only msgType and taskId, so its other fields may be null.
 */
package com.cn.quatator.downloader.bean.msg;

/**
 * A request to VideoConvertService: "convert" runs cmd for the task and reports videoPath as the
 * result; "cancel" stops the task with that id.
 */
public class VideoConvertMsg {

    public String msgType;
    public Long taskId;
    /**
     * Holds the same array the caller passed in; the constructor does not copy it, so later
     * changes to that array show here.
     */
    public String[] cmd;
    public String videoPath;

    public VideoConvertMsg(String msgType, Long taskId, String[] cmd, String videoPath) {
        this.msgType = msgType;
        this.taskId = taskId;
        this.cmd = cmd;
        this.videoPath = videoPath;
    }

    public String getMsgType() {
        return msgType;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String[] getCmd() {
        return cmd;
    }

    public String getVideoPath() {
        return videoPath;
    }
}

/*
 * Stand-in for RxFFmpeg's progress item (io.microshow.rxffmpeg): percent done and the time
 * reached, or the mark of a run that exit() stopped.
 */
package io.microshow.rxffmpeg;

public class RxFFmpegProgress {

    public final int progress;
    public final long progressTime;
    public final boolean cancelled;

    public RxFFmpegProgress(int progress, long progressTime, boolean cancelled) {
        this.progress = progress;
        this.progressTime = progressTime;
        this.cancelled = cancelled;
    }
}

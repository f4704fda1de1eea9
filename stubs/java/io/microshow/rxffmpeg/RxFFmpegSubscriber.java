/*
 * Stand-in for RxFFmpeg's subscriber (io.microshow.rxffmpeg): turns the run's items into
 * onProgress, onCancel, onFinish and onError with ffmpeg's message.
 */
package io.microshow.rxffmpeg;

import io.reactivex.subscribers.DisposableSubscriber;

public abstract class RxFFmpegSubscriber extends DisposableSubscriber<RxFFmpegProgress> {

    private boolean cancelled;

    public abstract void onFinish();

    /**
     * @param progressTime the time ffmpeg has reached, in milliseconds
     */
    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    @Override
    public void onNext(RxFFmpegProgress item) {
        if (item.cancelled) {
            cancelled = true;
            onCancel();
        } else {
            onProgress(item.progress, item.progressTime);
        }
    }

    @Override
    public void onError(Throwable t) {
        onError(t.getMessage());
    }

    @Override
    public void onComplete() {
        if (!cancelled) {
            onFinish();
        }
    }
}

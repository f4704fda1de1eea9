/*
 * Turns the thumbnail strip's scroll offset into a playback position, seeks there and notifies the
 * controller. The share scrolled is measured against the thumb container's minimum width.
 */
package app.drararia.listener;

import android.ui.bundle.compat.ThumbPlayerControllerView;

public class SeekRunnable implements Runnable {

    public final ThumbPlayerControllerView controller;

    public SeekRunnable(ThumbPlayerControllerView controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        int width = ThumbPlayerControllerView.getThumbContainer(controller).getMinimumWidth();

        int scrollX = ThumbPlayerControllerView.getScrollView(controller).getScrollX();

        // A scroll of 150 over a width of 600 gives 0.25; with a duration of 8000 the seek goes to
        // 2000.
        float progress = (scrollX * 1.0F) / width;

        ThumbPlayerControllerView.logTag();

        // With no player attached, the run only logs.
        if (ThumbPlayerControllerView.getPlayer(controller) != null) {

            long seekPosition = (long) (ThumbPlayerControllerView.getPlayer(controller).getContentDuration() * progress);
            ThumbPlayerControllerView.getPlayer(controller).seekTo(seekPosition);

            ThumbPlayerControllerView.onSeekPerformed(controller);

        }
    }
}

/*
 * On each animator frame, brings the thumbnail strip into line with the playback position. It
 * scrolls the strip in proportion to position over duration, refreshes progress, and stops at the
 * end of a visible range. It also passes the position to a visible record view. lastUpdateTime
 * throttles the work between frames.
 */
package app.drararia.listener;

import android.animation.ValueAnimator;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.View;
import android.widget.Toast;

public class ProgressAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final ThumbPlayerControllerView controller;
    public final int scrollRange;
    /**
     * Time of the last processed frame in milliseconds; it starts at 0, so the first frame always
     * passes.
     */
    public long lastUpdateTime;

    public ProgressAnimatorListener(ThumbPlayerControllerView controller, int scrollRange) {
        this.controller = controller;
        this.scrollRange = scrollRange;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Throttle updates to roughly 30 per second
        if (System.currentTimeMillis() - lastUpdateTime < 33) {
            return;
        }

        long currentPosition = ThumbPlayerControllerView.getPlayer(controller).getCurrentPosition();
        ThumbPlayerControllerView.updateProgress(controller);
        // A position of 2500 in a duration of 10000 with a scrollRange of 800 gives 0.25 × 800 =
        // 200.
        int currentScrollX = (int) (((currentPosition * 1.0F) / ThumbPlayerControllerView.getPlayer(controller).getContentDuration()) * scrollRange);
        ThumbPlayerControllerView.getScrollView(controller).setScrollX(currentScrollX);
        if (ThumbPlayerControllerView.getRangeView(controller) != null && ThumbPlayerControllerView.getRangeView(controller).getVisibility() == View.VISIBLE) {

            // Stop playback once the end of the selected range is reached
            if (ThumbPlayerControllerView.getRangeView(controller).getRightInterval() > 0 && currentScrollX >= ThumbPlayerControllerView.getRangeView(controller).getRightInterval()) {
                ThumbPlayerControllerView.getPlayer(controller).setPlayWhenReady(false);
                ThumbPlayerControllerView.getPlayButton(controller).setSelected(false);
                animation.cancel();
            }
        }

        if (ThumbPlayerControllerView.getRecordView(controller) != null && ThumbPlayerControllerView.getRecordView(controller).getVisibility() == View.VISIBLE) {
            ThumbPlayerControllerView.getRecordView(controller).playRecord(currentPosition);

            // If updating the record fails, recording stops at the current position, playback
            // pauses and the message is shown as a toast.
            try {
                ThumbPlayerControllerView.getRecordView(controller).updateRecord(currentPosition);
            } catch (Exception e) {
                ThumbPlayerControllerView.getRecordView(controller).stopRecord(ThumbPlayerControllerView.getPlayer(controller).getCurrentPosition());
                ThumbPlayerControllerView.getPlayer(controller).setPlayWhenReady(false);
                Toast.makeText(controller.getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        // Set only after a frame is fully handled, so frames skipped by the throttle do not move
        // the window.
        lastUpdateTime = System.currentTimeMillis();
    }
}

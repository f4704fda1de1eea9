/*
 * Keeps the thumbnail strip and play button in step with an animator's lifecycle. On start the
 * play button is selected; on end or cancel it is deselected. Each of these steps scrolls the
 * strip to position over duration times scrollRange and refreshes progress. Repeat does nothing.
 */
package app.drararia.listener;

import android.animation.Animator;
import android.ui.bundle.compat.ThumbPlayerControllerView;

public class SeekAnimatorListener implements Animator.AnimatorListener {

    public final ThumbPlayerControllerView controller;
    public final int scrollRange;

    public SeekAnimatorListener(ThumbPlayerControllerView controller, int scrollRange) {
        this.controller = controller;
        this.scrollRange = scrollRange;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // With playback at 3000 of 12000 and a scrollRange of 400, the strip scrolls to 0.25 × 400
        // = 100.
        int currentScrollX = (int) (((ThumbPlayerControllerView.getPlayer(controller).getCurrentPosition() * 1.0F) / ThumbPlayerControllerView.getPlayer(controller).getContentDuration()) * scrollRange);
        ThumbPlayerControllerView.getScrollView(controller).setScrollX(currentScrollX);
        ThumbPlayerControllerView.getPlayButton(controller).setSelected(true);
        ThumbPlayerControllerView.updateProgress(controller);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // End and cancel do the same work, so the button ends up unselected however the animation
        // stops.
        int currentScrollX = (int) (((ThumbPlayerControllerView.getPlayer(controller).getCurrentPosition() * 1.0F) / ThumbPlayerControllerView.getPlayer(controller).getContentDuration()) * scrollRange);
        ThumbPlayerControllerView.getScrollView(controller).setScrollX(currentScrollX);
        ThumbPlayerControllerView.updateProgress(controller);
        ThumbPlayerControllerView.getPlayButton(controller).setSelected(false);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        int currentScrollX = (int) (((ThumbPlayerControllerView.getPlayer(controller).getCurrentPosition() * 1.0F) / ThumbPlayerControllerView.getPlayer(controller).getContentDuration()) * scrollRange);
        ThumbPlayerControllerView.getScrollView(controller).setScrollX(currentScrollX);
        ThumbPlayerControllerView.updateProgress(controller);
        ThumbPlayerControllerView.getPlayButton(controller).setSelected(false);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}

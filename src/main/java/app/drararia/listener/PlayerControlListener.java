/*
 * Connects an ExoPlayer to a ThumbPlayerControllerView. Playing, parameter and state changes
 * refresh the controller's play state, and clicks on the play and repeat buttons drive playback.
 * When the range view is visible, a click first turns its left and right intervals into a start
 * anchor and an end position, each as a share of the content duration. Playback then restarts from
 * that anchor. Controller fields are reached only through its static helpers.
 */
package app.drararia.listener;

import android.ui.bundle.R;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.View;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;

public final class PlayerControlListener implements Player.EventListener, View.OnClickListener {

    public final ThumbPlayerControllerView controller;

    public PlayerControlListener(ThumbPlayerControllerView controller) {
        this.controller = controller;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        ThumbPlayerControllerView.logTag();
        ThumbPlayerControllerView.updatePlayState(controller);
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        ThumbPlayerControllerView.logTag();
        ThumbPlayerControllerView.updatePlayState(controller);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        ThumbPlayerControllerView.logTag();
        ThumbPlayerControllerView.updatePlayState(controller);
    }

    @Override
    public void onSeekProcessed() {
        // Seeks are only logged; play state is not refreshed here.
        ThumbPlayerControllerView.logTag();
    }

    @Override
    public void onClick(View view) {
        ThumbPlayerControllerView.logTag();

        Player player = ThumbPlayerControllerView.getPlayer(controller);
        if (player == null) {
            // With no player attached, the click does nothing.
            return;
        }

        long duration = player.getContentDuration();
        boolean isRangeVisible = ThumbPlayerControllerView.getRangeView(controller) != null
                && ThumbPlayerControllerView.getRangeView(controller).getVisibility() == View.VISIBLE;
        // Stays 0 when no range is shown, so play and repeat restart from the beginning.
        long anchor = 0L;

        // Map the selected range onto playback positions
        if (isRangeVisible) {
            // The end position is the duration scaled by the right interval over the range view
            // width; a right edge at the full width gives an end equal to the duration.
            float endRatio = ThumbPlayerControllerView.getRangeView(controller).getRightInterval()
                    / ThumbPlayerControllerView.getRangeView(controller).getWidth();
            ThumbPlayerControllerView.setEndPosition(controller, (long) (duration * endRatio));

            float anchorRatio = ThumbPlayerControllerView.getRangeView(controller).getLeftInterval()
                    / ThumbPlayerControllerView.getRangeView(controller).getWidth();
            anchor = (long) (duration * anchorRatio);
        }

        if (view.getId() == R.id.btn_play) {
            if (player.isPlaying()) {
                player.setPlayWhenReady(false);
                // The button's selected state mirrors whether the player is playing.
                view.setSelected(false);
            } else {
                // Restart from the range start when at the end or outside the selected range
                if (Math.abs(player.getContentDuration() - player.getCurrentPosition()) < 500
                        || (isRangeVisible
                        && (player.getCurrentPosition() > ThumbPlayerControllerView.getEndPosition(controller)
                        || player.getCurrentPosition() - ThumbPlayerControllerView.getEndPosition(controller) > 0
                        || player.getCurrentPosition() < anchor))) {
                    player.seekTo(anchor);
                }

                player.setPlayWhenReady(true);
                view.setSelected(true);
            }
        }

        // Checked separately from the play button. Repeat pauses, seeks to the anchor and resumes,
        // whether or not playback was running.
        if (view.getId() == R.id.btn_repeat) {
            player.setPlayWhenReady(false);
            player.seekTo(anchor);
            player.setPlayWhenReady(true);
        }
    }
}

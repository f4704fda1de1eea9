/*
 * When the media player reaches the end of its media, tells the AudioRecordView to stop playing
 * the recording.
 */
package app.drararia.listener;

import android.media.MediaPlayer;
import android.ui.bundle.compat.AudioRecordView;

public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final AudioRecordView recordView;

    public PlaybackCompletionListener(AudioRecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        recordView.stopPlayRecord();
    }
}

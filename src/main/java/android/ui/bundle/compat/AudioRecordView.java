/*
 * Records microphone audio tied to positions on a video timeline and plays it back at those
 * positions. updateRecord is called again and again as the position moves. Its first call creates
 * and starts a MediaRecorder that writes an m4a file in the cache directory and fixes recordStart.
 * Later calls only move recordEnd, and stopRecord finishes the file. playRecord opens that file
 * with a MediaPlayer only while no recording runs, and stopPlayRecord releases the player. onDraw
 * maps the recorded span onto the view's width in proportion to maxPosition.
 */
package android.ui.bundle.compat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.View;

import app.drararia.listener.PlaybackCompletionListener;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone along the video's timeline, from the position where recording starts to
 * where it stops, and plays that part back at the same positions. It draws the recorded part as a
 * bar under the strip.
 */
public class AudioRecordView extends View {

    /**
     * Timeline end, in the same units as the positions (ThumbPlayerControllerView sets it in
     * milliseconds). While it is 0, updateRecord throws for every non-negative position and onDraw
     * draws nothing.
     */
    public long maxPosition;
    /**
     * -1 means nothing has been recorded yet; onDraw tests recordStart >= 0 to decide whether to
     * draw the bar.
     */
    public long recordStart = -1;
    public long recordEnd = -1;
    public File recordFile;
    public MediaRecorder recorder;
    public MediaPlayer mediaPlayer;

    private final Paint paint = new Paint();

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    /**
     * Starts recording at the position, or extends the recording to it.
     *
     * @throws IllegalStateException past the video's end, or when the microphone cannot record
     */
    public void updateRecord(long position) {
        if (position >= maxPosition) {
            throw new IllegalStateException("已到达视频末尾");
        }
        if (recorder == null) {
            // The file name carries the start position, so a recording started at another position
            // gets its own file.
            recordFile = new File(getContext().getCacheDir(), "record_" + position + ".m4a");
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordFile.getAbsolutePath());
            try {
                recorder.prepare();
            } catch (IOException e) {
                throw new IllegalStateException("录音失败", e);
            }
            // Recording starts only after prepare succeeded, and recordStart is set only then, so
            // a failed prepare leaves the previous recording's bounds unchanged.
            recorder.start();
            recordStart = position;
        }
        recordEnd = position;
        invalidate();
    }

    public void stopRecord(long position) {
        if (recorder == null) {
            return;
        }
        recordEnd = position;
        // The recorder is nulled after release, so the next updateRecord begins a new recording
        // and playRecord is allowed again.
        recorder.stop();
        recorder.release();
        recorder = null;
        invalidate();
    }

    /**
     * Plays the recording from the position when the position lies in the recorded part.
     */
    public void playRecord(long position) {
        // Plays nothing while recording, while a player already exists, before any file exists, or
        // when the position lies outside [recordStart, recordEnd).
        if (recorder != null || mediaPlayer != null || recordFile == null || position < recordStart || position >= recordEnd) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(this));
        try {
            mediaPlayer.setDataSource(recordFile.getAbsolutePath());
            mediaPlayer.prepare();
            // The offset into the file is the distance from recordStart. For example, recordStart
            // 2000 and position 3500 seek 1500 into the recording.
            mediaPlayer.seekTo((int) (position - recordStart));
            mediaPlayer.start();
        } catch (IOException e) {
            // Releases the half-built player so that a later playRecord can try again.
            stopPlayRecord();
        }
    }

    public void stopPlayRecord() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (maxPosition > 0 && recordStart >= 0) {
            // Positions map linearly to x. For example, width 1000, maxPosition 10000, recordStart
            // 2000 and recordEnd 5000 draw the bar from x=200 to x=500.
            canvas.drawRect(getWidth() * recordStart / (float) maxPosition, 0, getWidth() * recordEnd / (float) maxPosition, getHeight(), paint);
        }
    }
}

/*
 * Plain holder for the views of one download row, created by the list adapter when it inflates a
 * row and stored as that view's tag so recycled rows skip the view lookups. Every field is public
 * and also has a getter and setter that only read and write it.
 */
package app.download.ui;

import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class ChildViewHolder {
    /**
     * Gets a bundled icon for live and audio tasks and the task's image URI for any other media
     * type.
     */
    public SimpleDraweeView thumbImage;
    public TextView title;
    public TextView progress;
    public TextView status;
    /**
     * Shown instead of the delete button for a live download that is running or stopping.
     */
    public TextView btnStop;
    public TextView btnStart;
    public TextView btnPause;
    public TextView btnDelete;
    /**
     * Visible only when a task failed to convert or failed to download; a click retries that step.
     */
    public TextView btnRetry;

    public TextView getBtnDelete() {
        return btnDelete;
    }

    public void setBtnDelete(TextView btnDelete) {
        this.btnDelete = btnDelete;
    }

    public TextView getBtnPause() {
        return btnPause;
    }

    public void setBtnPause(TextView btnPause) {
        this.btnPause = btnPause;
    }

    public TextView getBtnStart() {
        return btnStart;
    }

    public void setBtnStart(TextView btnStart) {
        this.btnStart = btnStart;
    }

    public TextView getBtnStop() {
        return btnStop;
    }

    public void setBtnStop(TextView btnStop) {
        this.btnStop = btnStop;
    }

    public TextView getProgress() {
        return progress;
    }

    public void setProgress(TextView progress) {
        this.progress = progress;
    }

    public TextView getBtnRetry() {
        return btnRetry;
    }

    public void setBtnRetry(TextView btnRetry) {
        this.btnRetry = btnRetry;
    }

    public TextView getStatus() {
        return status;
    }

    public void setStatus(TextView status) {
        this.status = status;
    }

    public SimpleDraweeView getThumbImage() {
        return thumbImage;
    }

    public void setThumbImage(SimpleDraweeView thumbImage) {
        this.thumbImage = thumbImage;
    }

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }
}

/*
 * Plain holder for the three text views of a group header, stored in the header view's tag so a
 * recycled header skips the lookups; fields are public and the getters and setters only read and
 * write them.
 */
package app.download.ui;

import android.widget.TextView;

public class GroupViewHolder {
    public TextView title;
    public TextView titleTip;
    public TextView tvSavePathQuestion;

    public TextView getTitle() {
        return title;
    }

    public void setTitle(TextView title) {
        this.title = title;
    }

    public TextView getTitleTip() {
        return titleTip;
    }

    public void setTitleTip(TextView titleTip) {
        this.titleTip = titleTip;
    }

    public TextView getTvSavePathQuestion() {
        return tvSavePathQuestion;
    }

    public void setTvSavePathQuestion(TextView tvSavePathQuestion) {
        this.tvSavePathQuestion = tvSavePathQuestion;
    }
}

/*
 * Holds the three views of one save-location row so DirListAdapter can keep them in the row view's
 * tag and skip repeated lookups when a view is recycled. The text view is stored in dirNameView
 * but exposed as TvDirDisplayName.
 */
package app.dir.adapter;

import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

public class DirViewHolder {

    public SimpleDraweeView thumbImage;

    public TextView dirNameView;

    public CheckBox checkboxDir;

    public CheckBox getCheckboxDir() {
        return checkboxDir;
    }

    public SimpleDraweeView getThumbImage() {
        return thumbImage;
    }

    public TextView getTvDirDisplayName() {
        return dirNameView;
    }

    public void setCheckboxDir(CheckBox checkboxDir) {
        this.checkboxDir = checkboxDir;
    }

    public void setThumbImage(SimpleDraweeView thumbImage) {
        this.thumbImage = thumbImage;
    }

    public void setTvDirDisplayName(TextView tvDirDisplayName) {
        this.dirNameView = tvDirDisplayName;
    }
}

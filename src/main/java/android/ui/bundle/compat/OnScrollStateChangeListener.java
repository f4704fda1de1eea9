/*
 * Callback through which ThumbScrollView passes on every touch event it receives, together with
 * itself.
 */
package android.ui.bundle.compat;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told of each touch that scrolls the thumbnail strip.
 */
public interface OnScrollStateChangeListener {

    void OnScrollStateChange(View view, MotionEvent event);
}

/*
 * Forwards each scroll-state change from the thumbnail scroll view to the controller's
 * handleScrollStateChange; the view and motion event passed in are not used.
 */
package app.drararia.listener;

import android.ui.bundle.compat.OnScrollStateChangeListener;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.view.MotionEvent;
import android.view.View;

public class ScrollStateListener implements OnScrollStateChangeListener {

    public final ThumbPlayerControllerView controller;

    public ScrollStateListener(ThumbPlayerControllerView controller) {
        this.controller = controller;
    }

    @Override
    public void OnScrollStateChange(View view, MotionEvent event) {
        ThumbPlayerControllerView.handleScrollStateChange(controller);
    }
}

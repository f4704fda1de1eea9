/*
 * Binds two items in turn to one holder, as happens when a view is recycled. It checks that the
 * corner mark is hidden for an empty mark and shown with the text of a non-empty one, and that the
 * image request follows the second item.
 */
package app.banner;

import android.view.View;
import android.widget.FrameLayout;

import com.cn.quatator.downloader.bean.BannerItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BannerImageAdapterTest {

    /**
     * Only img and cornerMark are set; every other field keeps its default.
     */
    private static BannerItem item(String img, String cornerMark) {
        BannerItem item = new BannerItem();
        item.img = img;
        item.cornerMark = cornerMark;
        return item;
    }

    @Test
    public void showsTheCornerMarkAndHidesAnEmptyOneOnARecycledHolder() {
        BannerImageAdapter adapter = new BannerImageAdapter();
        BannerViewHolder holder = adapter.onCreateHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindView(holder, item("http://a/1.jpg", ""), 0, 2);
        assertEquals(View.INVISIBLE, holder.cornerMark.getVisibility());
        adapter.onBindView(holder, item("http://a/2.jpg", "热门"), 1, 2);
        assertEquals(View.VISIBLE, holder.cornerMark.getVisibility());
        assertEquals("热门", holder.cornerMark.getText().toString());
        // The controller's toString is the only place the test can see which URL was requested.
        assertTrue(holder.imageView.getController().toString().contains("http://a/2.jpg"));
    }
}

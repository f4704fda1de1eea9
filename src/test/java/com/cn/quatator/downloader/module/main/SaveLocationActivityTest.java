/*
 * Walks SaveLocationActivity's folder browser with DCIM/Camera holding two subfolders, a and b.
 * row() asks the adapter for a fresh view at a position and name() reads its display name, so
 * every read reflects the adapter's current contents. The test checks the starting list, steps
 * into Camera and into a, climbs back twice with the parent row, then opens Camera again, checks b
 * and confirms. After that the activity finishes and the album storage path points at Camera/b.
 */
package com.cn.quatator.downloader.module.main;

import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.DirInfo;

import app.util.StoragePathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveLocationActivityTest {

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String name(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_dir_display_name)).getText().toString();
    }

    @Test
    public void browsesIntoAFolderAndBackUpThenSavesTheCheckedOne() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        new File(camera, "b").mkdirs();
        new File(camera, "a").mkdirs();
        SaveLocationActivity activity = Robolectric.buildActivity(SaveLocationActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list_view);

        // The first level lists three entries: Camera first and checked, then a fixed entry named
        // "123XZW".
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(name(list, 0).endsWith("DCIM/Camera"));
        assertEquals("123XZW", name(list, 1));
        assertEquals(camera.getAbsolutePath(), ((DirInfo) list.getAdapter().getItem(0)).getAbsolutePath());
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.checkbox_dir)).isChecked());

        // Tapping a name opens that folder. The listing starts with the "上一级目录" parent row,
        // followed by the children.
        row(list, 0).findViewById(R.id.tv_dir_display_name).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("上一级目录", name(list, 0));
        assertEquals("a", name(list, 1));
        row(list, 1).findViewById(R.id.tv_dir_display_name).performClick();
        // a is empty, so only the parent row remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("上一级目录", name(list, 0));
        row(list, 0).findViewById(R.id.tv_dir_display_name).performClick();
        assertEquals("b", name(list, 2));
        // The second climb returns to the first level, where Camera is again item 0.
        row(list, 0).findViewById(R.id.tv_dir_display_name).performClick();
        assertEquals(camera.getAbsolutePath(), ((DirInfo) list.getAdapter().getItem(0)).getAbsolutePath());

        // Tapping Camera's thumbnail opens it again, which makes row 2 b, the box checked next.
        row(list, 0).findViewById(R.id.thumbnail_image).performClick();
        ((CheckBox) row(list, 2).findViewById(R.id.checkbox_dir)).setChecked(true);
        activity.findViewById(R.id.btn_action).performClick();
        assertTrue(activity.isFinishing());
        // Confirming stores the checked folder as the album storage path that StoragePathUtils
        // reports.
        assertEquals(new File(camera, "b").getAbsolutePath(), StoragePathUtils.getAlbumStoragePath(activity).getAbsolutePath());
    }
}

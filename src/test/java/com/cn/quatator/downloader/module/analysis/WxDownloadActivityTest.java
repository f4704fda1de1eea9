/*
 * Drives WxDownloadActivity under Robolectric against two video cache folders built on emulated
 * external storage: a newer layout under Android/data and an older layout under the MicroMsg path.
 * setUp fixes both paths for every test. file() plants files whose contents are their own names
 * and whose modified times set the expected order. open() runs the activity through setup, so its
 * first scan has already filled adapter, urls and summaryText before any assertion. The tests
 * cover listing and remembering the scanned folder, falling back when the remembered folder is
 * gone, sign-in and VIP gating of download-all, and a save cancelled after its list was cleared.
 */
package com.cn.quatator.downloader.module.analysis;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.bean.UrlInfo;
import com.google.common.util.concurrent.Uninterruptibles;

import app.util.MediaFileUtils;
import app.util.StoragePathUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WxDownloadActivityTest {

    /**
     * One user folder name is shared by both layouts, so every planted file sits at a path the
     * test can rebuild exactly.
     */
    private static final String USER = "0123456789abcdef0123456789abcdef";

    private File newer;
    private File older;

    @Before
    public void setUp() {
        // The state is set before any path is built, so the activity's scan sees storage as
        // mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        newer = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tencent.mm/cache/" + USER + "/finder/video");
        older = new File(Environment.getExternalStorageDirectory(), "tencent/MicroMsg/" + USER + "/finder/video");
    }

    private static File file(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(modified);
        return file;
    }

    /**
     * setup() runs the create, start and resume steps, so whatever the activity loads at start is
     * in place when this returns.
     */
    private WxDownloadActivity open() {
        return Robolectric.buildActivity(WxDownloadActivity.class).setup().get();
    }

    @Test
    public void listsTheNewerCacheNewestFirstAndRemembersIt() throws Exception {
        // The older cache also holds a file, yet only the three newer files are counted, so the
        // newer folder is listed without merging in the older one.
        file(older, "old", 1000);
        file(newer, "a", 1000000);
        file(newer, "b", 3000000);
        file(newer, "c.jpg", 2000000);
        // Going up three parents from .../USER/finder/video reaches the cache folder. An empty
        // sibling "short/finder/video" is created there, and it adds nothing to the count of 3.
        new File(newer.getParentFile().getParentFile().getParentFile(), "short/finder/video").mkdirs();
        WxDownloadActivity activity = open();
        assertEquals(3, activity.adapter.getItemCount());
        // b has the latest modified time (3000000), so it is first.
        assertEquals(new File(newer, "b").getAbsolutePath(), activity.urls.get(0).getVideo());
        // The second entry is c.jpg at 2000000, the only image name, and it is typed IMAGE.
        assertEquals(MediaType.IMAGE, activity.urls.get(1).getType());
        // The summary counts a and b as videos and c.jpg as the one image.
        assertEquals("2个视频、1张图片", activity.summaryText.getText().toString());
        assertEquals(newer.getAbsolutePath(), activity.getPreferences(Context.MODE_PRIVATE).getString(WxDownloadActivity.PREF_VIDEO_DIRS, null));

        // The refresh rescans off the main thread, so the test polls until the fourth file appears
        // instead of asserting at once.
        file(newer, "d", 4000000);
        activity.findViewById(R.id.btn_refresh_list).performClick();
        TestSupport.waitFor(() -> activity.adapter.getItemCount() == 4);

        // Clearing deletes the files from the folder itself, not only from the list, as the check
        // on newer.list() shows.
        activity.findViewById(R.id.btn_clear_list).performClick();
        TestSupport.waitFor(() -> activity.adapter.getItemCount() == 0);
        assertEquals(0, newer.list().length);
        assertEquals(View.VISIBLE, activity.emptyView.getVisibility());
        assertFalse(activity.downloadAllButton.isEnabled());

        activity.findViewById(R.id.btn_how_to_use_in_empty_view).performClick();
        assertEquals(App.SharedInstance().getConfigValue("wx_download_course"), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void aRememberedFolderThatHasGoneMakesItScanAgainDownToTheOlderCache() throws Exception {
        file(older, "old", 1000);
        // The first activity exists only to reach the activity's private preferences file.
        Activity first = open();
        // commit() writes synchronously, so the activity built next reads this path that no longer
        // exists.
        first.getPreferences(Context.MODE_PRIVATE).edit().putString(WxDownloadActivity.PREF_VIDEO_DIRS, "/gone/finder/video").commit();
        // With the remembered folder gone, the scan runs again and finds only the older cache's
        // single file.
        WxDownloadActivity activity = Robolectric.buildActivity(WxDownloadActivity.class).setup().get();
        assertEquals(new File(older, "old").getAbsolutePath(), activity.urls.get(0).getVideo());
        assertEquals("1个视频", activity.summaryText.getText().toString());
    }

    @Test
    public void downloadAllNeedsASignedInVipThenCopiesEveryFileIntoTheAlbum() throws Exception {
        file(newer, "a", 1000000);
        file(newer, "b", 3000000);
        WxDownloadActivity activity = open();
        // Not signed in, the button only shows the sign-in prompt.
        activity.downloadAllButton.performClick();
        assertEquals("您还未登录，登录后每天都可以免费使用哦~", dialogMessage());
        // Signed in without VIP, the button shows the VIP prompt instead.
        TestSupport.signIn(false);
        activity.downloadAllButton.performClick();
        assertEquals("[一键下载全部]需要VIP特权，开通会员立享特权！", dialogMessage());

        TestSupport.signIn(true);
        activity.downloadAllButton.performClick();
        // The copy runs in the background; the button text changing marks its end.
        TestSupport.waitFor(() -> "已全部保存到相册".equals(activity.downloadAllButton.getText().toString()));
        assertEquals("已保存2个视频到相册", ShadowToast.getTextOfLatestToast());
        // The saved name comes from MediaFileUtils.filenameGenerate applied to the source path
        // with an mp4 extension.
        File saved = new File(StoragePathUtils.getAlbumStoragePath(activity), MediaFileUtils.filenameGenerate(new File(newer, "a").getAbsolutePath(), "mp4"));
        assertArrayEquals("a".getBytes(), Files.readAllBytes(saved.toPath()));
        assertFalse(activity.downloadAllButton.isEnabled());
        assertEquals(100, activity.progressDialog.progressBar.getProgress());
    }

    @Test
    public void aSaveThatIsClearedUnderAndCancelledStopsWithoutCrashOrResult() throws Exception {
        file(newer, "a", 1000000);
        file(newer, "b", 3000000);
        TestSupport.signIn(true);
        WxDownloadActivity activity = open();
        CountDownLatch release = new CountDownLatch(1);
        // The newest entry is swapped for one whose isAdded blocks on the latch. This parks the
        // download thread on its first item while the list is cleared and the dialog's positive
        // button is pressed.
        activity.urls.set(0, new UrlInfo(activity.urls.get(0).getVideo(), 1, 3000000) {
            @Override
            public boolean isAdded() {
                Uninterruptibles.awaitUninterruptibly(release);
                return super.isAdded();
            }
        });
        activity.downloadAllButton.performClick();
        activity.findViewById(R.id.btn_clear_list).performClick();
        TestSupport.waitFor(() -> activity.adapter.getItemCount() == 0);
        List<Throwable> crashes = new ArrayList<>();
        // The handler is set before the latch opens, so an exception on the download thread lands
        // in crashes instead of being lost.
        activity.downloadThread.setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        activity.progressDialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled both before and after the thread resumes, so posted work from
        // the cancel and from the thread's end both run before the assertions.
        release.countDown();
        activity.downloadThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), crashes);
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}

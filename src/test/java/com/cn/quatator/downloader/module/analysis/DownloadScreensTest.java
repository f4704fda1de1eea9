/*
 * Opens each download screen with a data JSON string and checks what it plays, what it shows and
 * what its download button produces. A real DownloadService is created and made the answer to
 * binding, so a screen's downloads become tasks in that service's database, read back through
 * tasks(). The media-store recorder takes the media store's inserts, and the API server serves the
 * author list's next page.
 */
package com.cn.quatator.downloader.module.analysis;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.bean.AnalysisResult;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.service.DownloadService;

import app.download.ui.BannerViewHolder;
import app.json.JsonUtil;
import app.downloaddb.DownloadTask;
import app.downloaddb.MediaInfo;
import app.util.MediaFileUtils;
import app.util.StoragePathUtils;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static com.cn.quatator.downloader.TestSupport.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The download screens, opened with "data" as the analysis screens and the lists build it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockWebServer server;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.apiServer();
        TestSupport.MediaStoreRecorder.install();
        service = Robolectric.buildService(DownloadService.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Binding to DownloadService from any activity now returns this service's own binder, so
        // the screens and the test share one service and database.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private <T extends BaseDownloadActivity> T open(Class<T> screen, Intent intent) {
        // setClass points the given intent at the screen, so callers can pass intents without a
        // component.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        // Binding completes on the looper, so the screen is ready for downloads only once
        // downloadBinder is set.
        TestSupport.waitFor(() -> activity.downloadBinder != null);
        return activity;
    }

    private List<DownloadTask> tasks() {
        return service.database.list();
    }

    @Test
    public void singleVideoPlaysAndDownloadsBehindTheSignInAndTheFreeUses() {
        String data = "{\"text\":\"小猫\",\"cover\":\"http://a/c.jpg\",\"video\":\"http://a/v.mp4\",\"size\":12}";
        SingleVideoDownloadActivity activity = open(SingleVideoDownloadActivity.class, new Intent().putExtra("data", data));
        assertEquals("小猫", ((TextView) activity.findViewById(R.id.tv_text)).getText().toString());
        // Play starts the player with the remote address.
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals("http://a/v.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_URL));

        activity.findViewById(R.id.btn_download).performClick();
        // Without a user the download stops at the sign-in dialog and no task exists.
        assertEquals("您还未登录，登录后每天都可以免费使用哦~", dialogMessage());
        assertEquals(0, tasks().size());

        TestSupport.signIn(false);
        // free_times of 1 lets this non-VIP user download once; the second press below meets the
        // quota dialog and the task count stays 1.
        App.SharedInstance().config.setProperty("free_times", "1");
        activity.findViewById(R.id.btn_download).performClick();
        MediaInfo info = tasks().get(0).getTaskData();
        assertEquals("http://a/v.mp4", info.getVideo());
        assertEquals("小猫", info.getTitle());
        // The size field 12 becomes the task's vsize.
        assertEquals(Long.valueOf(12), info.getVsize());
        assertEquals("已添加到下载列表", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_download).performClick();
        assertEquals("今天的免费下载次数已经用完了，开通会员无限制下载哦~", dialogMessage());
        assertEquals(1, tasks().size());
    }

    @Test
    public void wxVideoPlaysFromItsPathAndIsCopiedIntoTheAlbum() throws Exception {
        File video = folder.newFile("wxvideo");
        Files.write(video.toPath(), "wx".getBytes());
        String data = "{\"videoPath\":\"" + video.getAbsolutePath() + "\"}";
        SingleVideoDownloadActivity activity = open(SingleVideoDownloadActivity.class,
                new Intent().putExtra("data", data).putExtra("source_page_flag", "wx"));
        activity.findViewById(R.id.btn_play).performClick();
        assertEquals(video.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_PATH));

        TestSupport.signIn(false);
        activity.findViewById(R.id.btn_download).performClick();
        // The copy lands in the album folder under the name MediaFileUtils makes from the source
        // path with an mp4 extension.
        File saved = new File(StoragePathUtils.getAlbumStoragePath(activity), MediaFileUtils.filenameGenerate(video.getAbsolutePath(), "mp4"));
        assertArrayEquals("wx".getBytes(), Files.readAllBytes(saved.toPath()));
        // Saving a local file adds no download task.
        assertEquals(0, tasks().size());
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imagesShowInTheCarouselAndAllAreSaved() {
        TestSupport.signIn(false);
        String data = "{\"text\":\"图集\",\"imgs\":[\"http://a/1.jpg\",\"http://a/2.jpg\"]}";
        ImagesDownloadActivity activity = open(ImagesDownloadActivity.class, new Intent().putExtra("data", data));
        BannerViewHolder holder = (BannerViewHolder) activity.banner.getAdapter().onCreateViewHolder(new FrameLayout(activity), 0);
        // Binding adapter position 2 shows the indicator 2/2, the second of two images.
        activity.banner.getAdapter().onBindViewHolder(holder, 2);
        assertEquals("2/2", holder.numIndicator.getText().toString());

        activity.findViewById(R.id.btn_download).performClick();
        // One task per image; each image's address is stored in the video field with type IMAGE.
        assertEquals(2, tasks().size());
        assertEquals(MediaType.IMAGE, tasks().get(1).getTaskData().getMediaType());
        assertEquals("http://a/2.jpg", tasks().get(1).getTaskData().getVideo());

        ImagesDownloadActivity cover = open(ImagesDownloadActivity.class, new Intent().putExtra("data", "{\"cover\":\"http://a/c.jpg\"}"));
        // A cover alone, with no imgs, still gives the carousel one real item.
        assertEquals(1, cover.banner.getRealCount());
    }

    @Test
    public void multiFormatDownloadsTheChosenQualityWithItsAudio() {
        TestSupport.signIn(false);
        String data = "{\"type\":\"multi_format_video\",\"text\":\"高清\",\"formats\":["
                + "{\"quality\":1080,\"video\":\"http://a/1080.mp4\",\"audio\":\"http://a/a.m4a\",\"size\":3000000},"
                + "{\"quality\":720,\"video\":\"http://a/720.mp4\",\"audio\":\"http://a/a.m4a\",\"size\":1000}]}";
        MultiFormatVideoDownloadActivity activity = open(MultiFormatVideoDownloadActivity.class, new Intent().putExtra("data", data));
        // Each quality gets a button labelled with its height and size; 3000000 bytes shows as 3.0
        // MB.
        assertEquals("1080p  3.0 MB", ((RadioButton) activity.qualityGroup.getChildAt(0)).getText().toString());
        // The second button picks the 720 format, whose video and size, along with the shared
        // audio, go into the task.
        activity.qualityGroup.getChildAt(1).performClick();
        activity.findViewById(R.id.btn_download).performClick();
        MediaInfo info = tasks().get(0).getTaskData();
        assertEquals("http://a/720.mp4", info.getVideo());
        assertEquals(Integer.valueOf(720), info.getQuality());
        assertEquals(Long.valueOf(1000), info.getVsize());
        assertEquals("http://a/a.m4a", info.getAudio());
    }

    @Test
    public void authorVideosLoadTheNextPageAtTheEnd() throws Exception {
        String page = "{\"video\":[{\"video\":\"http://a/1.mp4\",\"title\":\"一\"},{\"video\":\"http://a/2.jpg\",\"img\":\"http://a/2.jpg\",\"type\":\"IMAGE\"}],"
                + "\"cursor\":\"2\",\"hasMore\":true}";
        // The second page answers hasMore false, which is what ends paging below.
        server.enqueue(json("{\"code\":200,\"data\":{\"video\":[{\"video\":\"http://a/3.mp4\"}],\"cursor\":\"3\",\"hasMore\":false}}"));
        // authorVideoIntent carries the first page and the author link used for later requests.
        MultiVideoDownloadActivity activity = open(MultiVideoDownloadActivity.class,
                MultiVideoDownloadActivity.authorVideoIntent(RuntimeEnvironment.getApplication(), page, "http://u/a"));
        RecyclerView list = activity.findViewById(R.id.videos_recycler_view);
        // A plain video item opens the single-video screen with that item's data.
        list.getChildAt(0).performClick();
        Intent single = shadowOf(activity).getNextStartedActivity();
        assertEquals(SingleVideoDownloadActivity.class.getName(), single.getComponent().getClassName());
        assertEquals("http://a/1.mp4", JsonUtil.fromJson(single.getStringExtra("data"), AnalysisResult.class).video);
        // An item typed IMAGE opens the images screen instead.
        list.getChildAt(1).performClick();
        assertEquals(ImagesDownloadActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The first page does not reach the end of the screen, so the next one is asked for at once.
        TestSupport.waitFor(() -> activity.adapter.getItemCount() == 3);
        // The next request repeats the link and adds the first page's cursor, 2.
        assertEquals("/video/analysisAuthor?url=http%3A%2F%2Fu%2Fa&cursor=2", server.takeRequest().getPath());
        // With hasMore false after page two, scrolling asks for nothing more and the request count
        // stays 1.
        list.scrollBy(0, 100);
        TestSupport.waitFor(() -> true);
        assertEquals(1, server.getRequestCount());
    }
}

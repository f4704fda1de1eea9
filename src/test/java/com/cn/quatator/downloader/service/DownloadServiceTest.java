/*
 * Runs DownloadService end to end under Robolectric against a MockWebServer whose replies the
 * tests shape through files, status and slow. Each test adds a task through the service's binder
 * and polls the service database until the task reaches a status. It then builds
 * DownloadListActivity and checks group headers, row texts, dialogs and the retry and delete
 * buttons. The list reaches the same service because setUp registers this binder with the shadow
 * application. Every test gets a new server, service and MediaStore recorder.
 */
package com.cn.quatator.downloader.service;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.module.analysis.DownloadListActivity;
import com.cn.quatator.downloader.module.analysis.VideoPlayerActivity;

import app.downloaddb.DownloadTask;
import app.downloaddb.MediaInfo;
import app.downloaddb.TaskStatus;
import app.util.StoragePathUtils;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * DownloadService with the download list bound to it, from adding a task to COMPLETE.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Default body for any path not in files; it is 18 bytes, and the first test expects exactly
     * these bytes and this final size on disk.
     */
    private final byte[] content = "not really a video".getBytes();
    /**
     * Bodies per request path, such as "/v", that override content.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Volatile because MockWebServer calls the dispatcher on its own threads, while tests change
     * this between requests, for example from 404 to 200 before a retry.
     */
    private volatile int status = 200;
    /**
     * When true, bodies trickle out so downloads stay in DOWNLOADING long enough to check queueing
     * and deletion.
     */
    private volatile boolean slow;
    private DownloadService service;
    private DownloadService.DownloadBinder binder;
    private TestSupport.MediaStoreRecorder mediaStore;

    @Before
    public void setUp() throws Exception {
        // Every request gets the same status and a video/mp4 type, whatever its method.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setResponseCode(status).setHeader("Content-Type", "video/mp4")
                        .setBody(new Buffer().write(files.getOrDefault(request.getPath(), content)));
                // One byte per second, so the 18-byte content takes about 18 seconds to arrive.
                return slow ? response.throttleBody(1, 1, TimeUnit.SECONDS) : response;
            }
        });
        server.start();
        mediaStore = TestSupport.MediaStoreRecorder.install();
        service = Robolectric.buildService(DownloadService.class).create().get();
        binder = (DownloadService.DownloadBinder) service.onBind(null);
        Application app = RuntimeEnvironment.getApplication();
        // Makes a bindService call with this intent receive this service's binder instead of
        // creating a second DownloadService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, DownloadService.class),
                new ComponentName(app, DownloadService.class), binder);
        // A convert service built the same way answers binds to VideoConvertService, which the
        // merge test needs.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VideoConvertService.class),
                new ComponentName(app, VideoConvertService.class),
                Robolectric.buildService(VideoConvertService.class).create().get().onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues a VIDEO task for a server path with title "视频" plus the path, so add("/a", null)
     * gives the row title "视频/a". A null size leaves vsize unset, and the task id from addTask is
     * returned.
     */
    private long add(String path, Long size) {
        MediaInfo info = new MediaInfo(MediaType.VIDEO, server.url(path).toString(), "视频" + path, null);
        info.vsize = size;
        return binder.addTask(info);
    }

    /**
     * Polls the database row's status code until it matches, then reads the row again so the
     * returned task carries the state that was reached.
     */
    private DownloadTask waitFor(long id, TaskStatus status) {
        TestSupport.waitFor(() -> service.database.get(id).getTaskStatus() == status.getCode());
        return service.database.get(id);
    }

    /**
     * The adapter appears only after the activity has loaded its data, so this waits for it before
     * any test reads rows.
     */
    private DownloadListActivity openList() {
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        TestSupport.waitFor(() -> list.adapter != null);
        return list;
    }

    /**
     * Builds a child view straight from the adapter without a convertView; tests read its texts
     * and click its buttons.
     */
    private View row(DownloadListActivity list, int group, int child) {
        return list.adapter.getChildView(group, child, false, null, list.listView);
    }

    /**
     * The group must be expanded first, because a collapsed group's children have no flat list
     * position to click.
     */
    private void clickRow(DownloadListActivity list, int group, int child) {
        ExpandableListView view = list.listView;
        view.expandGroup(group);
        int position = view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        view.performItemClick(null, position, 0);
    }

    @Test
    public void addedVideoIsDownloadedIntoTheAlbumAndListedAsFinished() throws Exception {
        long id = add("/a", null);
        DownloadTask task = waitFor(id, TaskStatus.COMPLETE);
        File file = new File(task.getTaskData().filePath);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        // The file is written straight into the album folder, not into a subfolder.
        assertEquals(StoragePathUtils.getAlbumStoragePath(service).getAbsolutePath(), file.getParent());
        assertEquals(Long.valueOf(content.length), task.getTaskData().getFinalFileSize());
        // The first MediaStore insert records the downloaded file's path in the DATA column.
        assertEquals(file.getAbsolutePath(), mediaStore.inserted.get(0).getAsString(MediaStore.Video.Media.DATA));

        DownloadListActivity list = openList();
        // Group 1 holds finished tasks and group 0 active ones, as the header texts show.
        View header = list.adapter.getGroupView(1, true, null, list.listView);
        assertEquals("已完成(1)", ((TextView) header.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("正在下载(0)", ((TextView) list.adapter.getGroupView(0, true, null, list.listView)
                .findViewById(R.id.tv_title)).getText().toString());
        assertEquals("视频/a", ((TextView) row(list, 1, 0).findViewById(R.id.tv_title)).getText().toString());
        clickRow(list, 1, 0);
        // Clicking a finished row starts the player with the file's path.
        assertEquals(file.getAbsolutePath(), shadowOf(list).getNextStartedActivity().getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_PATH));
    }

    @Test
    public void separateAudioIsMergedByTheConversionServiceAndAFailedMergeRetries() throws Exception {
        // "/v" serves a real video with its audio removed and "/s" serves bytes that are not
        // audio. The merge therefore fails after the audio download.
        files.put("/v", Files.readAllBytes(TestSupport.video(folder.newFile("v.mp4"), "-an").toPath()));
        files.put("/s", "not audio".getBytes());
        MediaInfo info = new MediaInfo(MediaType.VIDEO, server.url("/v").toString(), "合并", null);
        info.audio = server.url("/s").toString();
        long id = binder.addTask(info);
        waitFor(id, TaskStatus.AUDIO_DOWNLOADING);
        DownloadTask task = waitFor(id, TaskStatus.CONVERT_FAIL);
        DownloadListActivity list = openList();
        View row = row(list, 0, 0);
        assertEquals("转码失败", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());

        // The status is written back by hand as WAITING_CONVERT so that the refreshed list shows
        // group 0's tip.
        task.taskStatus = TaskStatus.WAITING_CONVERT.getCode();
        service.database.update(task);
        list.refresh();
        TextView tip = list.adapter.getGroupView(0, true, null, list.listView).findViewById(R.id.tv_title_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        // REPLACE_EXISTING is needed because audioFile already holds the bad bytes that were
        // downloaded from "/s".
        Files.copy(TestSupport.video(folder.newFile("s.m4a"), "-vn").toPath(), new File(task.getTaskData().audioFile).toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The retry button on the row built earlier starts the merge again, which now finds a real
        // audio track.
        row.findViewById(R.id.btn_retry).performClick();
        task = waitFor(id, TaskStatus.COMPLETE);
        String streams = TestSupport.ffmpeg("-i", task.getTaskData().filePath);
        assertTrue(streams.contains("Video: h264"));
        assertTrue(streams.contains("Audio: aac"));
        // After a successful merge the separate video file is gone and only the merged file
        // remains.
        assertFalse(new File(task.getTaskData().videoFile).exists());
    }

    @Test
    public void failedDownloadShowsItsReasonAndRetries() {
        // Set before adding, so the very first request fails.
        status = 404;
        long id = add("/b", null);
        waitFor(id, TaskStatus.DOWNLOAD_FAIL);
        DownloadListActivity list = openList();
        View row = row(list, 0, 0);
        assertEquals("下载失败", ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("查看失败原因", ((TextView) row.findViewById(R.id.tv_detail_progress)).getText().toString());
        clickRow(list, 0, 0);
        // Clicking a failed row shows the failure reason, including the HTTP code.
        assertEquals("状态码非200:404", dialogMessage());

        // Reset before retry so the new request succeeds.
        status = 200;
        row.findViewById(R.id.btn_retry).performClick();
        waitFor(id, TaskStatus.COMPLETE);
        assertEquals("已完成(1)", ((TextView) list.adapter.getGroupView(1, true, null, list.listView)
                .findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void largeTasksWaitBeyondThreeAndDeleteStartsTheNext() {
        slow = true;
        // 11 * 1024 * 1024 = 11534336 bytes per task, given only as vsize. The server still sends
        // the 18-byte content, slowly.
        long tenMb = 11 * 1024 * 1024L;
        long first = add("/1", tenMb);
        add("/2", tenMb);
        add("/3", tenMb);
        long fourth = add("/4", tenMb);
        // Checked right after the four adds: the first is running and the fourth is queued behind
        // the three running ones.
        assertEquals(TaskStatus.DOWNLOADING.getCode(), service.database.get(first).getTaskStatus());
        assertEquals(TaskStatus.WAITING.getCode(), service.database.get(fourth).getTaskStatus());

        DownloadListActivity list = openList();
        // Row 3 of group 0 is the fourth task.
        assertEquals("正在等待", ((TextView) row(list, 0, 3).findViewById(R.id.tv_status)).getText().toString());
        row(list, 0, 0).findViewById(R.id.btn_delete).performClick();
        // Deleting a task that is still downloading asks for confirmation, and the positive button
        // confirms it.
        assertEquals("文件下载中，是否删除？", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> service.database.get(first) == null);
        // Removing one running task lets the queued fourth start, which leaves three rows in group
        // 0.
        assertEquals(TaskStatus.DOWNLOADING.getCode(), service.database.get(fourth).getTaskStatus());
        assertEquals(3, list.adapter.getChildrenCount(0));
        assertNull(service.database.get(first));
    }
}

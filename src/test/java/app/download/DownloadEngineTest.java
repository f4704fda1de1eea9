/*
 * Drives the DownloadManager singleton against a MockWebServer with an 11 MiB random body,
 * swapping the dispatcher per test. The listener pushes finished, cancel and error calls into a
 * blocking queue as arrays whose first element names the event, and each test takes the first
 * event with a 30-second wait. rangeRequests counts ranged requests while ranges are served, which
 * shows how many slices the engine asked for.
 */
package app.download;

import com.cn.quatator.downloader.download.DownloadListner;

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
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The download engine (DownloadManager, DownloadTask, DownloadHttpClient) against a server with
 * and without byte ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MockWebServer server = new MockWebServer();
    /**
     * Each entry holds the event name, then the task id set, then the file or the error message.
     * Progress and pause calls are dropped.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private final AtomicInteger rangeRequests = new AtomicInteger();
    private byte[] content;

    private final DownloadListner listener = new DownloadListner() {
        @Override
        public void onProgress(Set<Long> taskIds, long progress, String sizeText, String speed) {
        }

        @Override
        public void onFinished(Set<Long> taskIds, String url, File file) {
            events.add(new Object[]{"finished", taskIds, file});
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onCancel(Set<Long> taskIds, String url) {
            events.add(new Object[]{"cancel", taskIds});
        }

        @Override
        public void onError(Set<Long> taskIds, String url, Exception e) {
            events.add(new Object[]{"error", taskIds, e.getMessage()});
        }
    };

    /**
     * Serves content, with Accept-Ranges and 206 slices when ranges is true; slowly when slow is.
     */
    private void serve(boolean ranges, boolean slow) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = new MockResponse().setHeader("Content-Type", "video/mp4");
                // The header is parsed as bytes=from-to with both bounds inclusive, so to + 1 is
                // copyOfRange's exclusive end; bytes=0-99 returns 100 bytes.
                String range = request.getHeader("RANGE");
                if (ranges && range != null) {
                    rangeRequests.incrementAndGet();
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    int from = Integer.parseInt(bounds[0]);
                    int to = Integer.parseInt(bounds[1]);
                    response.setResponseCode(206).setBody(new Buffer().write(Arrays.copyOfRange(content, from, to + 1)));
                } else {
                    // Without ranges, or with no range header, the whole body comes back with
                    // status 200.
                    response.setBody(new Buffer().write(content));
                }
                if (ranges) {
                    response.setHeader("Accept-Ranges", "bytes");
                }
                if (slow) {
                    // 64 KiB per 100 ms, about 640 KiB a second per response, keeps the transfer
                    // running long enough for the cancel test to act.
                    response.throttleBody(64 * 1024, 100, TimeUnit.MILLISECONDS);
                }
                return response;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // Random(7) makes the body the same on every run. Its 11 MiB size lies between MB_10 and
        // MB_100, the band where getThreadNum gives 4, matching the four range requests expected
        // below.
        content = new byte[11 * 1024 * 1024];
        new Random(7).nextBytes(content);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Object[] download(String name) throws Exception {
        // Task id 9 is expected back as the event's id set. The name is given without an
        // extension.
        DownloadManager.getInstance().startDownload(server.url("/" + name).toString(), folder.getRoot().getAbsolutePath(), name,
                Collections.emptyMap(), 9L, listener);
        // Yields null when no event arrives within 30 seconds, and the test then fails on the
        // first index.
        return events.poll(30, TimeUnit.SECONDS);
    }

    @Test
    public void rangedServerIsFetchedInSeveralRangesAndSavedWhole() throws Exception {
        serve(true, false);
        Object[] event = download("ranged");
        assertEquals("finished", event[0]);
        assertEquals(Collections.singleton(9L), event[1]);
        // The .mp4 extension is expected to come from the video/mp4 content type.
        assertEquals(new File(folder.getRoot(), "ranged.mp4"), event[2]);
        assertArrayEquals(content, Files.readAllBytes(((File) event[2]).toPath()));
        // Four ranged requests and a folder that holds only the final file show that the slices
        // were joined and that nothing partial was left behind.
        assertEquals(4, rangeRequests.get());
        assertEquals(Collections.singletonList("ranged.mp4"), Arrays.asList(folder.getRoot().list()));
    }

    @Test
    public void aWholeFileAnsweredToALaterRangeIsAnError() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Advertises ranges but ignores the range header, so ranged requests get 200
                // instead of 206.
                return new MockResponse().setHeader("Accept-Ranges", "bytes").setBody(new Buffer().write(content));
            }
        });
        Object[] event = download("whole");
        assertEquals("error", event[0]);
        // The expected message names 206 as the status wanted and 200 as the one received.
        assertEquals("状态码非206:200", event[2]);
    }

    @Test
    public void serverWithoutRangesIsFetchedAsOneStream() throws Exception {
        serve(false, false);
        Object[] event = download("plain");
        assertEquals("finished", event[0]);
        assertArrayEquals(content, Files.readAllBytes(((File) event[2]).toPath()));
        assertEquals(0, rangeRequests.get());
        // Two requests in all, none of them ranged.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void cancelStopsAndRemovesThePartialFiles() throws Exception {
        serve(true, true);
        String url = server.url("/slow").toString();
        DownloadManager.getInstance().startDownload(url, folder.getRoot().getAbsolutePath(), "slow", Collections.emptyMap(), 3L, listener);
        // Waits up to five seconds (500 x 10 ms) for the task to switch to multi-threaded mode,
        // then 300 ms more before cancelling.
        for (int i = 0; i < 500 && !DownloadManager.getInstance().getTask(url).multiThread; i++) {
            Thread.sleep(10);
        }
        Thread.sleep(300);
        assertTrue(DownloadManager.getInstance().isDownloading(url));
        DownloadManager.getInstance().cancel(url);
        Object[] event = events.poll(30, TimeUnit.SECONDS);
        assertEquals("cancel", event[0]);
        // An empty folder means cancel removed the final file and every partial one.
        assertEquals(0, folder.getRoot().list().length);
    }

    @Test
    public void serverErrorReachesOnError() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(500);
            }
        });
        Object[] event = download("broken");
        assertEquals("error", event[0]);
        // Same message form as above: 200 wanted, 500 received.
        assertEquals("状态码非200:500", event[2]);
    }
}

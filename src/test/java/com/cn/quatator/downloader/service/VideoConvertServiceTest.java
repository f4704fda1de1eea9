/*
 * Sends JSON commands to VideoConvertService through its Messenger under Robolectric and collects
 * the service's replies in order. Each message carries a VideoConvertMsg as JSON under the bundle
 * key "msg", with replyTo set. The service answers that messenger with progress, finish, fail or
 * cancel events for the task id it was given. Tests also watch notification id 2, which shows the
 * conversion's progress and is removed when a run ends.
 */
package com.cn.quatator.downloader.service;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.bean.msg.VideoConvertMsg;
import com.cn.quatator.downloader.bean.msg.VideoConvertTaskMsg;

import app.json.JsonUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * VideoConvertService running FFmpeg commands sent to it, through the FFmpeg stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConvertServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Filled by the handler on the main looper, in the order the service replies.
     */
    private final List<VideoConvertTaskMsg> replies = new ArrayList<>();
    /**
     * Decodes each reply's "msg" string; returning true marks the message as handled.
     */
    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        replies.add(JsonUtil.fromJson(msg.getData().getString("msg"), VideoConvertTaskMsg.class));
        return true;
    }));
    private Messenger service;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // A fresh service for every test, reached only through its binder.
        service = new Messenger(Robolectric.buildService(VideoConvertService.class).create().get().onBind(null));
        notifications = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The key "msg" and replyTo are what the service reads, and the service answers to replyTo.
     */
    private void send(VideoConvertMsg convertMsg) throws Exception {
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putString("msg", JsonUtil.toJson(convertMsg));
        message.setData(bundle);
        message.replyTo = replyTo;
        service.send(message);
    }

    /**
     * Fails on an empty list, so callers check !replies.isEmpty() first.
     */
    private VideoConvertTaskMsg last() {
        return replies.get(replies.size() - 1);
    }

    @Test
    public void runsTheCommandAndRepliesProgressThenTheFile() throws Exception {
        File input = TestSupport.video(folder.newFile("in.mp4"));
        String output = new File(folder.getRoot(), "out.mkv").getAbsolutePath();
        // Task 5 copies the test video's streams into an mkv file.
        send(new VideoConvertMsg("convert", 5L, new String[]{"ffmpeg", "-y", "-i", input.getPath(), "-c", "copy", output}, output));
        // Waits for the first reply that is not progress, whether it is finish or fail.
        TestSupport.waitFor(() -> !replies.isEmpty() && !"progress".equals(last().getEventType()));
        assertEquals("progress", replies.get(0).getEventType());
        assertEquals(5L, replies.get(0).getTaskId());
        assertEquals("finish", last().getEventType());
        assertEquals(output, last().getFilePath());
        assertTrue(TestSupport.ffmpeg("-i", output).contains("Video: h264"));
        // The progress notification is removed once the run finishes.
        TestSupport.waitFor(() -> shadowOf(notifications).getNotification(2) == null);
    }

    @Test
    public void anEarlierRunRepliesWithItsOwnTaskAndPathToItsOwnSender() throws Exception {
        String first = new File(folder.getRoot(), "first.mp4").getAbsolutePath();
        String second = new File(folder.getRoot(), "second.mp4").getAbsolutePath();
        List<VideoConvertTaskMsg> others = new ArrayList<>();
        // Task 8 renders 2 seconds of a generated test pattern. Task 9, sent with its own reply
        // messenger, renders 1 second while task 8 is still running.
        send(new VideoConvertMsg("convert", 8L, new String[]{"ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc", "-t", "2", first}, first));
        VideoConvertService.send(service, new VideoConvertMsg("convert", 9L, new String[]{"ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc", "-t", "1", second}, second),
                VideoConvertService.replyMessenger(others::add));
        TestSupport.waitFor(() -> !replies.isEmpty() && "finish".equals(last().getEventType())
                && !others.isEmpty() && "finish".equals(others.get(others.size() - 1).getEventType()));
        // Both runs were in flight together, yet replyTo saw only task 8's replies and task 8's
        // output path.
        assertEquals(first, last().getFilePath());
        for (VideoConvertTaskMsg reply : replies) {
            assertEquals(8L, reply.getTaskId());
        }
    }

    @Test
    public void failedCommandRepliesFfmpegsReason() throws Exception {
        // The input file does not exist, so ffmpeg fails, and its error text becomes the reply's
        // reason.
        send(new VideoConvertMsg("convert", 6L, new String[]{"ffmpeg", "-i", "/nowhere.mp4", "/tmp/x.mp4"}, "/tmp/x.mp4"));
        TestSupport.waitFor(() -> !replies.isEmpty());
        assertEquals("fail", last().getEventType());
        assertTrue(last().getFailReason().contains("No such file"));
    }

    @Test
    public void cancelWithTheSameTaskIdStopsTheRun() throws Exception {
        String output = new File(folder.getRoot(), "long.mp4").getAbsolutePath();
        // -re makes ffmpeg read the input at its natural rate, so the 60-second render is still
        // running when the cancel arrives.
        send(new VideoConvertMsg("convert", 7L, new String[]{"ffmpeg", "-y", "-re", "-f", "lavfi", "-i", "testsrc", "-t", "60", output}, output));
        // Waits until the notification shows progress text, which proves the run has started.
        TestSupport.waitFor(() -> !replies.isEmpty() && shadowOf(shadowOf(notifications).getNotification(2))
                .getContentText().toString().startsWith("1个视频正在转码: "));
        assertEquals("progress", last().getEventType());

        // A cancel needs only the matching task id; the command and path are null.
        send(new VideoConvertMsg("cancel", 7L, null, null));
        TestSupport.waitFor(() -> "cancel".equals(last().getEventType()) && shadowOf(notifications).getNotification(2) == null);
    }
}

/*
 * Runs FFmpeg commands for clients bound through a Messenger and reports each run back to the
 * requesting client and in a foreground notification. A client makes a reply messenger with
 * replyMessenger and posts a VideoConvertMsg with send; both directions carry JSON under the
 * bundle key "msg". IncomingHandler decodes each request: a "cancel" naming the current taskId
 * stops FFmpeg, and any other request is recorded in the fields and run on a new thread. The
 * RxFFmpeg callbacks pass through sendToClient, which replies over that request's messenger and
 * then refreshes the notification.
 */
package com.cn.quatator.downloader.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cn.quatator.downloader.bean.msg.VideoConvertMsg;
import com.cn.quatator.downloader.bean.msg.VideoConvertTaskMsg;
import com.cn.quatator.downloader.module.analysis.DownloadListActivity;

import app.json.JsonUtil;
import app.util.AppConstants;
import app.util.NotificationHelper;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.util.function.Consumer;

public class VideoConvertService extends Service {

    /**
     * Used both for the foreground notification created in onCreate and for every update
     * sendNotify posts.
     */
    public static final String CHANNEL_ID = "channel_id_2";
    public static final String CHANNEL_NAME = "channel_name_2";
    /**
     * onBind hands this one messenger's binder to every client; its handler, built with no looper
     * argument, runs on the thread that creates the service.
     */
    public Messenger messenger = new Messenger(new IncomingHandler());
    /**
     * The replyTo of the latest request; a run replies through the messenger captured when its
     * request arrived, not through this field.
     */
    public Messenger replyMessenger;
    /**
     * The most recent request. Each run is handed its own request's values instead.
     */
    public long taskId;
    /**
     * Overwritten, like taskId, by each start request; a cancel compares only taskId.
     */
    public String[] commands;
    public String filePath;

    /**
     * Sends a request to the service behind the messenger; its replies go to replyTo.
     */
    public static void send(Messenger service, VideoConvertMsg convertMsg, Messenger replyTo) {
        // A RemoteException, such as from a dead service, is printed and swallowed, so the caller
        // gets no error back.
        Bundle bundle = new Bundle();
        bundle.putString("msg", JsonUtil.toJson(convertMsg));
        Message message = Message.obtain();
        message.setData(bundle);
        message.replyTo = replyTo;
        try {
            service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * A messenger for this service's replies, handing each one, decoded, to onReply on the main
     * thread.
     */
    public static Messenger replyMessenger(Consumer<VideoConvertTaskMsg> onReply) {
        // Returning true marks each reply as handled by this callback.
        return new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            onReply.accept(JsonUtil.fromJson(msg.getData().getString("msg"), VideoConvertTaskMsg.class));
            return true;
        }));
    }

    private void sendToClient(Messenger client, VideoConvertTaskMsg msg) {

        Bundle bundle = new Bundle();
        bundle.putString("msg", JsonUtil.toJson(msg));
        Message message = Message.obtain();
        message.setData(bundle);
        try {
            // client is the replyTo of the request this run belongs to.
            client.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // The notification is refreshed even when the client could not be reached.
        sendNotify(msg);
    }

    private void runFFmpegCommand(long taskId, String[] commands, String filePath, Messenger client) {

        // Each callback becomes one reply for this taskId: "cancel", "fail" with FFmpeg's message
        // as the reason, "finish" with the output filePath, or a progress update carrying the
        // percentage and progress time.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commands)
                .subscribe(new RxFFmpegSubscriber() {
                    @Override
                    public void onCancel() {

                        sendToClient(client, new VideoConvertTaskMsg(taskId, "cancel"));
                    }

                    @Override
                    public void onError(String message) {

                        VideoConvertTaskMsg msg = new VideoConvertTaskMsg(taskId, "fail");
                        msg.setFailReason(message);
                        sendToClient(client, msg);
                    }

                    @Override
                    public void onFinish() {

                        VideoConvertTaskMsg msg = new VideoConvertTaskMsg(taskId, "finish");
                        msg.setFilePath(filePath);
                        sendToClient(client, msg);
                    }

                    @Override
                    public void onProgress(int progress, long progressTime) {

                        sendToClient(client, new VideoConvertTaskMsg(taskId, progress, progressTime));
                    }
                });
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return messenger.getBinder();
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // sendNotify reuses this id, so its updates replace this notification.
        startForeground(AppConstants.VIDEO_CONVERT_NOTIFICATION_ID, NotificationHelper.createNotification(CHANNEL_ID, CHANNEL_NAME, "视频转码",
                "暂无转码任务", PendingIntent.getActivity(this, 1, new Intent(this, DownloadListActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    public void sendNotify(VideoConvertTaskMsg taskMsg) {

        // A progress event updates the text; for example, progress 40 shows "1个视频正在转码: 40%". Any
        // other event resets the text and then cancels the notification.
        if ("progress".equals(taskMsg.getEventType())) {
            NotificationHelper.sendNotification(AppConstants.VIDEO_CONVERT_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME, "视频转码",
                    "1个视频正在转码: " + taskMsg.getProgress() + "%",
                    PendingIntent.getActivity(this, 1, new Intent(this, DownloadListActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            NotificationHelper.sendNotification(AppConstants.VIDEO_CONVERT_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME, "视频转码",
                    "暂无转码任务", PendingIntent.getActivity(this, 1, new Intent(this,
                            DownloadListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationHelper.cancelNotification(AppConstants.VIDEO_CONVERT_NOTIFICATION_ID);
        }
    }

    public class IncomingHandler extends Handler {

        @Override
        public void handleMessage(@NonNull Message msg) {

            super.handleMessage(msg);
            // A run started below replies to the sender of its own request.
            replyMessenger = msg.replyTo;
            Bundle bundle = msg.getData();
            String msgStr = bundle.getString("msg");

            VideoConvertMsg videoConvertMsg = JsonUtil.fromJson(msgStr, VideoConvertMsg.class);
            // A request that decodes to null is dropped without any reply.
            if (videoConvertMsg == null) {
                return;
            }
            if ("cancel".equals(videoConvertMsg.getMsgType())) {
                // Only a cancel naming the most recently started task stops FFmpeg; for example,
                // after starts for tasks 7 and 8, a cancel for 7 is ignored. exit acts on the
                // instance getInstance returns.
                if (videoConvertMsg.getTaskId()
                        .equals(taskId)) {
                    RxFFmpegInvoke.getInstance()
                            .exit();
                }
                return;
            }
            taskId = videoConvertMsg.getTaskId();
            commands = videoConvertMsg.getCmd();
            filePath = videoConvertMsg.getVideoPath();
            // Copied into a local so this run keeps its own client even if a later request
            // replaces replyMessenger before the thread starts.
            Messenger client = replyMessenger;
            // Every start gets its own thread; nothing here waits for or stops an earlier run
            // first.
            new Thread(() -> runFFmpegCommand(videoConvertMsg.getTaskId(), videoConvertMsg.getCmd(),
                    videoConvertMsg.getVideoPath(), client)).start();
        }
    }


}

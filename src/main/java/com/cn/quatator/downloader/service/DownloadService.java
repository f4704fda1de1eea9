/*
 * Foreground service that runs the download tasks stored in DownloadDatabase and reports changes
 * through one listener. A task is downloaded into downloadDir through DownloadManager, whose
 * callbacks are posted to the main thread. If its video and audio come separately, both are
 * downloaded and then merged by VideoConvertService; an m3u8 address goes straight to conversion.
 * Conversions queue as WAITING_CONVERT, and convertNext sends them one at a time, binding the
 * service on first use. Each finished or failed step calls startWaitingTasks, so the scheduler can
 * start what it held back.
 */
package com.cn.quatator.downloader.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.bean.msg.VideoConvertMsg;
import com.cn.quatator.downloader.bean.msg.VideoConvertTaskMsg;
import com.cn.quatator.downloader.download.DownloadListner;
import com.cn.quatator.downloader.module.analysis.DownloadListActivity;

import app.download.DownloadManager;
import app.download2.DownloadScheduler;
import app.downloaddb.DownloadDatabase;
import app.downloaddb.DownloadTask;
import app.downloaddb.MediaInfo;
import app.downloaddb.TaskStatus;
import app.util.AppConstants;
import app.util.MediaFileUtils;
import app.util.NotificationHelper;
import app.util.StoragePathUtils;

import java.io.File;
import java.util.List;
import java.util.Set;

/**
 * Runs the stored download tasks: downloads through DownloadManager into the app's folder, merges
 * a separate audio track (or converts an m3u8 address) through VideoConvertService, then moves the
 * file into the album. Every state change happens on the main thread.
 */
public class DownloadService extends Service implements DownloadListner {

    public static final String CHANNEL_ID = "channel_id_1";
    public static final String CHANNEL_NAME = "channel_name_1";

    public DownloadDatabase database;
    /**
     * Decides from the current task list whether a new or waiting task may start now; tasks it
     * refuses stay WAITING.
     */
    public DownloadScheduler scheduler = new DownloadScheduler();
    public DownloadBinder binder = new DownloadBinder();
    /**
     * DownloadManager calls back on its own threads; every callback is posted here so task and
     * database updates stay on the main thread.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is kept; setting a new one replaces the old.
     */
    public Runnable tasksChangedListener;

    public Messenger convertMessenger;
    /**
     * True from a successful bindService call until disconnection; it keeps convertNext from
     * binding twice while the connection is still pending.
     */
    public boolean convertBinding;
    public Messenger replyMessenger = VideoConvertService.replyMessenger(this::onConvertReply);
    public ServiceConnection convertConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            convertMessenger = new Messenger(service);
            // Conversions queued before the service was bound are sent as soon as the connection
            // exists.
            convertNext();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            convertMessenger = null;
            convertBinding = false;
        }
    };

    public class DownloadBinder extends Binder {

        /**
         * Stores the task and starts it now or leaves it waiting, as the scheduler decides.
         */
        public long addTask(MediaInfo mediaInfo) {
            // The service is started in the foreground before the first task so it keeps running
            // once screens unbind.
            NotificationHelper.startForegroundService(DownloadService.this, DownloadService.class);
            DownloadTask task = new DownloadTask(mediaInfo);
            // The task is stored first, so the scheduler sees it in the list and getId() below
            // returns the id given on insert.
            database.insert(task);
            if (scheduler.isStartNow(database.list(), mediaInfo)) {
                startTask(task);
            }
            tasksChanged();
            return task.getId();
        }

        public List<DownloadTask> getTasks() {
            return database.list();
        }

        public void retryDownload(long id) {
            DownloadTask task = database.get(id);
            // A refused retry is marked WAITING and picked up later by startWaitingTasks.
            if (scheduler.isStartNow(database.list(), task.getTaskData())) {
                startTask(task);
            } else {
                setStatus(task, TaskStatus.WAITING);
            }
        }

        public void retryConvert(long id) {
            // The already downloaded files are reused; the task only rejoins the conversion queue.
            waitConvert(database.get(id));
        }

        /**
         * Stops the task's download or conversion, then forgets it. A finished file stays.
         */
        public void deleteTask(long id) {
            DownloadTask task = database.get(id);
            if (task == null) {
                return;
            }
            MediaInfo info = task.getTaskData();
            TaskStatus status = TaskStatus.getByCode(task.getTaskStatus());
            if (TaskStatus.DOWNLOADING.equals(status) || TaskStatus.AUDIO_DOWNLOADING.equals(status)) {
                // Both addresses are cancelled whichever half is running, so the second download
                // cannot start for a task that is gone.
                DownloadManager.getInstance().cancel(info.getVideo(), info.getAudio());
            } else if (TaskStatus.CONVERTING.equals(status)) {
                VideoConvertService.send(convertMessenger, new VideoConvertMsg("cancel", id, null, null), replyMessenger);
            }
            // The record goes even when no cancel was needed; a later reply for this id finds no
            // task, and onConvertReply only moves the queue on.
            database.delete(id);
            tasksChanged();
            // Removing an active task may free a slot, so waiting tasks get another chance.
            startWaitingTasks();
        }

        public void setOnTasksChangedListener(Runnable listener) {
            tasksChangedListener = listener;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        database = new DownloadDatabase(this);
        startForeground(AppConstants.DOWNLOAD_NOTIFICATION_ID, NotificationHelper.createNotification(CHANNEL_ID, CHANNEL_NAME,
                "视频下载", "暂无下载任务", listIntent()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (convertBinding) {
            // Unbinding happens only if a bind was made and not yet lost.
            unbindService(convertConnection);
        }
        stopForeground(true);
    }

    public PendingIntent listIntent() {
        // Every notification opens the download list, and FLAG_UPDATE_CURRENT reuses one pending
        // intent for all of them.
        return PendingIntent.getActivity(this, 0, new Intent(this, DownloadListActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public File downloadDir() {
        // Parts and merge outputs are named after the task id inside this folder, so tasks never
        // share files.
        return new File(StoragePathUtils.getAppStoragePath(this), "download");
    }

    private void tasksChanged() {
        if (tasksChangedListener != null) {
            tasksChangedListener.run();
        }
    }

    private void setStatus(DownloadTask task, TaskStatus status) {
        task.taskStatus = status.getCode();
        // Clearing the progress text means a new state never shows the old percentage.
        task.taskProcess = "";
        database.update(task);
        tasksChanged();
    }

    /**
     * An m3u8 address goes to FFmpeg as it is; anything else is downloaded first.
     */
    private void startTask(DownloadTask task) {
        MediaInfo info = task.getTaskData();
        if ("m3u8".equals(MediaFileUtils.getUrlExtension(info.getVideo()))) {
            // The address itself becomes the conversion input, so FFmpeg reads the stream
            // directly; later, the "://" check keeps this address from being deleted as a file.
            info.videoFile = info.getVideo();
            waitConvert(task);
            return;
        }
        setStatus(task, TaskStatus.DOWNLOADING);
        // The file base name is task_<id>, and the task id is passed along so callbacks can find
        // the record.
        DownloadManager.getInstance().startDownload(info.getVideo(), downloadDir().getAbsolutePath(), "task_" + task.getId(),
                info.getHeaders(), task.getId(), this);
    }

    private void startWaitingTasks() {
        for (DownloadTask task : database.list()) {
            // The list is re-read for each check, so a task started in this loop counts against
            // the next one.
            if (TaskStatus.WAITING.getCode() == task.getTaskStatus() && scheduler.isStartNow(database.list(), task.getTaskData())) {
                startTask(task);
            }
        }
    }

    private void waitConvert(DownloadTask task) {
        // The status is saved first, so convertNext finds this task in the database.
        setStatus(task, TaskStatus.WAITING_CONVERT);
        convertNext();
    }

    /**
     * VideoConvertService runs one command at a time: the next waiting conversion is sent when none
     * is running.
     */
    private void convertNext() {
        if (convertMessenger == null) {
            if (!convertBinding) {
                // The first call only binds; onServiceConnected calls convertNext again to send
                // the work.
                convertBinding = bindService(new Intent(this, VideoConvertService.class), convertConnection, Context.BIND_AUTO_CREATE);
            }
            return;
        }
        List<DownloadTask> tasks = database.list();
        for (DownloadTask task : tasks) {
            // Any conversion already running means the queue waits; its reply calls convertNext
            // again.
            if (TaskStatus.CONVERTING.getCode() == task.getTaskStatus()) {
                return;
            }
        }
        for (DownloadTask task : tasks) {
            // Waiting conversions are sent in the database's list order, one per call.
            if (TaskStatus.WAITING_CONVERT.getCode() == task.getTaskStatus()) {
                MediaInfo info = task.getTaskData();
                String output = new File(downloadDir(), "task_" + task.getId() + "_out.mp4").getAbsolutePath();
                String[] cmd = info.isSeparate()
                        ? new String[]{"ffmpeg", "-y", "-i", info.videoFile, "-i", info.audioFile, "-map", "0:v", "-map", "1:a", "-c", "copy", output}
                        : new String[]{"ffmpeg", "-y", "-i", info.videoFile, "-c", "copy", "-bsf:a", "aac_adtstoasc", output};
                // The CONVERTING status is stored before sending, so a call that comes in the
                // meantime sees the slot as busy.
                setStatus(task, TaskStatus.CONVERTING);
                VideoConvertService.send(convertMessenger, new VideoConvertMsg("convert", task.getId(), cmd, output), replyMessenger);
                return;
            }
        }
    }

    private void onConvertReply(VideoConvertTaskMsg msg) {
        DownloadTask task = database.get(msg.getTaskId());
        // The task was deleted, but its conversion no longer runs, so the next waiting one may
        // start.
        if (task == null) {
            convertNext();
            return;
        }
        switch (msg.getEventType()) {
            case "progress":
                // Progress alone does not end the conversion, so it returns before convertNext.
                task.taskProcess = msg.getProgress() + "%";
                database.update(task);
                tasksChanged();
                return;
            case "finish":
                FileUtils.delete(task.getTaskData().audioFile);
                // An m3u8 task's videoFile is a network address, so only real downloaded files are
                // deleted.
                if (!task.getTaskData().videoFile.contains("://")) {
                    FileUtils.delete(task.getTaskData().videoFile);
                }
                // The merged output is moved into the album like any directly downloaded file.
                complete(task, new File(msg.getFilePath()));
                break;
            default:
                // Every other event, including a cancel, marks the conversion failed with the
                // service's reason, and retryConvert can queue it again.
                task.failReason = msg.getFailReason();
                setStatus(task, TaskStatus.CONVERT_FAIL);
        }
        // The conversion slot is free after a finish or failure, so the next waiting task is sent.
        convertNext();
    }

    /**
     * Moves the file into the album, tells the media store, and starts what is waiting.
     */
    private void complete(DownloadTask task, File file) {
        MediaInfo info = task.getTaskData();
        // The final name is generated from the downloaded file's name, so the ending, such as
        // task_5_out.mp4 → .mp4, carries over.
        File finalFile = MediaFileUtils.genFinalFile(this, null, file.getName());
        FileUtils.move(file, finalFile);
        if (MediaType.IMAGE.equals(info.getMediaType())) {
            MediaFileUtils.notifyImageInsert(this, finalFile);
        } else if (MediaType.AUDIO.equals(info.getMediaType())) {
            MediaFileUtils.notifyAudioInsert(this, finalFile, "audio/*");
        } else {
            MediaFileUtils.notifyVideoInsert(this, finalFile);
            // The duration is read from the moved file, after the move.
            info.videoDurationInSec = (long) MediaFileUtils.getVideoDuration(finalFile.getAbsolutePath());
        }
        info.filePath = finalFile.getAbsolutePath();
        info.finalFileSize = finalFile.length();
        setStatus(task, TaskStatus.COMPLETE);
        NotificationHelper.sendNotification(AppConstants.DOWNLOAD_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME, "下载完成",
                info.getTitle(), listIntent());
        // The finished task frees a slot for the scheduler.
        startWaitingTasks();
    }

    @Override
    public void onProgress(Set<Long> taskIds, long progress, String sizeText, String speed) {
        mainHandler.post(() -> {
            // One download may belong to several tasks, so each id in the set gets the same
            // progress.
            for (Long id : taskIds) {
                DownloadTask task = database.get(id);
                if (task != null) {
                    // For example, 42, "3.1MB/7.4MB" and "512KB/s" give "42%  3.1MB/7.4MB
                    // 512KB/s".
                    task.taskProcess = progress + "%  " + sizeText + "  " + speed;
                    database.update(task);
                    NotificationHelper.sendProgressNotification(AppConstants.DOWNLOAD_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME,
                            "正在下载: " + task.getTaskData().getTitle(), (int) progress, listIntent());
                }
            }
            tasksChanged();
        });
    }

    /**
     * A separate video goes on to its audio, then to the merge; anything else is done.
     */
    @Override
    public void onFinished(Set<Long> taskIds, String url, File file) {
        mainHandler.post(() -> {
            for (Long id : taskIds) {
                DownloadTask task = database.get(id);
                if (task == null) {
                    continue;
                }
                MediaInfo info = task.getTaskData();
                // Which half finished is told by the URL: the video address means the audio
                // download must start next.
                if (info.isSeparate() && url.equals(info.getVideo())) {
                    info.videoFile = file.getAbsolutePath();
                    setStatus(task, TaskStatus.AUDIO_DOWNLOADING);
                    DownloadManager.getInstance().startDownload(info.getAudio(), downloadDir().getAbsolutePath(),
                            "task_" + id + "_audio", info.getHeaders(), id, this);
                } else if (info.isSeparate()) {
                    // Both halves are now local, so the task joins the conversion queue.
                    info.audioFile = file.getAbsolutePath();
                    waitConvert(task);
                    // The download slot used by this task is now free for waiting tasks.
                    startWaitingTasks();
                } else {
                    complete(task, file);
                }
            }
        });
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onCancel(Set<Long> taskIds, String url) {
    }

    @Override
    public void onError(Set<Long> taskIds, String url, Exception e) {
        mainHandler.post(() -> {
            for (Long id : taskIds) {
                DownloadTask task = database.get(id);
                if (task != null) {
                    // The exception's message is kept as the reason, and retryDownload can start
                    // the task again.
                    task.failReason = e.getMessage();
                    setStatus(task, TaskStatus.DOWNLOAD_FAIL);
                }
            }
            // A failed download frees its slot, so waiting tasks are checked once for all the ids.
            startWaitingTasks();
        });
    }
}

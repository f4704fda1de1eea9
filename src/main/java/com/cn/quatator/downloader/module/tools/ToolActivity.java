/*
 * Base for the tool screens that run one FFmpeg command on the file named in the "file" extra.
 * onCreate binds VideoConvertService and checks that the file can be read, then hands over to the
 * subclass's setupAction. A subclass calls runFFmpeg, which records output and a new taskId, opens
 * the progress dialog and sends the command. Replies come to onReply through replyMessenger, which
 * ignores other task ids, updates the dialog and, on finish, calls saved(). cancel() sends a
 * cancel for the running task, from the dialog button or from onDestroy.
 */
package com.cn.quatator.downloader.module.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.TextView;

import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.msg.VideoConvertMsg;
import com.cn.quatator.downloader.bean.msg.VideoConvertTaskMsg;
import com.cn.quatator.downloader.service.VideoConvertService;
import com.cn.quatator.downloader.utils.ProgressDialog;

import app.util.MediaFileUtils;
import app.util.ToastLoadingUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tool screen working on the picked "file" for its "action": FFmpeg runs through
 * VideoConvertService, followed in a progress dialog; the result goes into the album and the media
 * store is told. Leaving during a run cancels it.
 */
public abstract class ToolActivity extends BaseActivity {

    public String file;
    public String action;
    public TextView startButton;
    public Messenger convertService;
    /**
     * Set from the clock at each run, so replies belonging to an earlier run carry a different id
     * and are dropped in onReply.
     */
    public long taskId;
    /**
     * Set by runFFmpeg and cleared by any reply other than progress; cancel() sends nothing unless
     * it is set.
     */
    public boolean running;
    /**
     * The target of the latest run; onReply saves it or deletes it, and WatermarkRemoveActivity
     * also sets it for its crop output.
     */
    public File output;
    public ProgressDialog progressDialog;

    /**
     * The service answers through this messenger, which hands each reply to onReply.
     */
    public Messenger replyMessenger = VideoConvertService.replyMessenger(this::onReply);
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this callback runs, convertService is null, and it becomes null again if the
            // service goes away.
            convertService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            convertService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);
        setupToolbar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        startButton = findViewById(R.id.btn_action);
        startButton.setText("开始处理");
        file = getIntent().getStringExtra("file");
        action = getIntent().getStringExtra("action");
        // Binding happens before the readability check, so onDestroy's unbindService always has a
        // matching bind, even when the screen closes at once.
        bindService(new Intent(this, VideoConvertService.class), connection, Context.BIND_AUTO_CREATE);
        if (file == null || !new File(file).canRead()) {
            unreadable();
            return;
        }
        setupAction();
    }

    /**
     * Sets the screen up for its action, once the picked file is known to be readable.
     */
    public abstract void setupAction();

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving mid-run cancels the conversion before the connection is dropped, while the
        // cancel can still reach the service.
        cancel();
        unbindService(connection);
    }

    public void setTitleAndTip(String title, String tip) {
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        ((TextView) findViewById(R.id.tv_tip)).setText(tip);
    }

    /**
     * The picked file's first frame, or null, with the message shown and the screen closing, when
     * the file is missing or cannot be read.
     */
    public Bitmap readableVideoFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A missing or unsupported file makes setDataSource throw; that and a null frame both
            // fall through to unreadable().
            retriever.setDataSource(file);
            // Time 0 asks for the frame at the very start of the video.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame != null) {
                return frame;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The retriever is released on every path, whether a frame was returned or not.
            MediaFileUtils.releaseQuietly(retriever);
        }
        unreadable();
        return null;
    }

    public void unreadable() {
        ToastLoadingUtils.shortCenterToast(this, "无法读取该文件");
        finish();
    }

    /**
     * Runs ffmpeg on the picked file: ffmpeg -y [inputOptions] -i file [options] output.
     */
    public void runFFmpeg(File output, List<String> inputOptions, String... options) {
        this.output = output;
        // For example, inputOptions [-ss, 6.0] with options -vf and x give: ffmpeg -y -ss 6.0 -i
        // file -vf x output. Input options thus act on reading the input, and -y overwrites an
        // existing output.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y"));
        cmd.addAll(inputOptions);
        cmd.addAll(Arrays.asList("-i", file));
        cmd.addAll(Arrays.asList(options));
        cmd.add(output.getAbsolutePath());
        taskId = System.currentTimeMillis();
        running = true;
        // The dialog's cancel button and the lifecycle cancel both go through cancel(), which
        // sends a message and leaves closing the dialog to the reply.
        progressDialog = new ProgressDialog(this, "正在处理...").setProgressButton("取消", v -> cancel()).show();
        VideoConvertService.send(convertService, new VideoConvertMsg("convert", taskId, cmd.toArray(new String[0]), output.getAbsolutePath()), replyMessenger);
    }

    public void cancel() {
        // Only the current taskId is cancelled, and only while a run is in progress.
        if (running) {
            VideoConvertService.send(convertService, new VideoConvertMsg("cancel", taskId, null, null), replyMessenger);
        }
    }

    private void onReply(VideoConvertTaskMsg msg) {
        // Replies for other tasks, including late ones from an earlier run, are ignored.
        if (msg.getTaskId() != taskId) {
            return;
        }
        if ("progress".equals(msg.getEventType())) {
            progressDialog.updateProgress(msg.getProgress());
            return;
        }
        // Any event other than progress ends the run: finish, fail, or the answer to a cancel.
        running = false;
        progressDialog.dismissAllowingStateLoss();
        if ("finish".equals(msg.getEventType())) {
            saved(output);
        } else {
            // An unfinished output is removed; a message is shown only for "fail", so a cancelled
            // run ends silently.
            output.delete();
            if ("fail".equals(msg.getEventType())) {
                ToastLoadingUtils.longCenterToast(this, "处理失败: " + msg.getFailReason());
            }
        }
    }

    /**
     * Tells the media store of a file saved into the album.
     */
    public void saved(File file) {
        String name = file.getName();
        // The file's ending decides the media-store kind: .m4a is reported as audio/mp4, .mp4 as
        // video, and any other ending, such as .gif, as an image.
        if (name.endsWith(".m4a")) {
            MediaFileUtils.notifyAudioInsert(this, file, "audio/mp4");
        } else if (name.endsWith(".mp4")) {
            MediaFileUtils.notifyVideoInsert(this, file);
        } else {
            MediaFileUtils.notifyImageInsert(this, file);
        }
        ToastLoadingUtils.shortCenterToast(this, "已保存到相册");
    }
}

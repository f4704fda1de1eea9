/*
 * Shows every task of the bound DownloadService in two groups and reacts to taps. Binding is
 * asynchronous, so the adapter is made in onServiceConnected, which also registers refresh as the
 * binder's change listener and draws the first list. onDestroy removes that listener before
 * unbinding. refresh sorts the binder's tasks by status after each change. onTaskClick shows a
 * failure dialog, opens the finished file, or does nothing for tasks still in progress.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.ExpandableListView;

import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.service.DownloadService;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.common.collect.Lists;

import app.download.ui.DownloadListAdapter;
import app.downloaddb.DownloadTask;
import app.downloaddb.MediaInfo;
import app.downloaddb.TaskStatus;
import app.util.MediaFileUtils;

import java.io.File;
import java.util.List;

/**
 * The download list: tasks still running or failed under "正在下载", finished ones under "已完成".
 */
public class DownloadListActivity extends BaseActivity {

    public ExpandableListView listView;
    /**
     * Null until the service connects.
     */
    public DownloadListAdapter adapter;
    public DownloadService.DownloadBinder downloadBinder;

    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            downloadBinder = (DownloadService.DownloadBinder) service;
            // Built here, not in onCreate, because it needs the binder.
            adapter = new DownloadListAdapter(DownloadListActivity.this, downloadBinder);
            listView.setAdapter(adapter);
            // Every change in the service's tasks re-sorts and redraws the list.
            downloadBinder.setOnTasksChangedListener(DownloadListActivity.this::refresh);
            // Draws the current tasks at once instead of waiting for the first change.
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_list);
        setupToolbar(findViewById(R.id.toolbar));
        listView = findViewById(R.id.list_view);
        // Rows exist only once the adapter is set in onServiceConnected; returning true marks the
        // click as handled.
        listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            onTaskClick((DownloadTask) adapter.getChild(groupPosition, childPosition));
            return true;
        });
        bindService(new Intent(this, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so the service stops calling refresh on this screen; the binder is
        // null if the service never connected.
        if (downloadBinder != null) {
            downloadBinder.setOnTasksChangedListener(null);
        }
        unbindService(connection);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void refresh() {
        List<DownloadTask> running = Lists.newArrayList();
        List<DownloadTask> finished = Lists.newArrayList();
        // Only COMPLETE goes to the finished group; waiting, converting and failed tasks all stay
        // in the first group, e.g. a DOWNLOAD_FAIL task.
        for (DownloadTask task : downloadBinder.getTasks()) {
            (TaskStatus.COMPLETE.getCode() == task.getTaskStatus() ? finished : running).add(task);
        }
        // Titles and lists are passed in the same order, so group 0 holds unfinished tasks and
        // group 1 finished ones.
        adapter.setData(Lists.newArrayList("正在下载", "已完成"), Lists.newArrayList(running, finished));
        adapter.notifyDataSetChanged();
    }

    /**
     * A failed task shows why; a finished video plays, other finished files open in their app.
     */
    private void onTaskClick(DownloadTask task) {
        // getByCode turns an unknown stored code into FAIL, so such a task also shows the failure
        // dialog.
        TaskStatus status = TaskStatus.getByCode(task.getTaskStatus());
        MediaInfo info = task.getTaskData();
        // WAITING, DOWNLOADING, AUDIO_DOWNLOADING, LIVE_STOPPING, WAITING_CONVERT and CONVERTING
        // match no branch, so tapping them does nothing.
        if (TaskStatus.DOWNLOAD_FAIL.equals(status) || TaskStatus.CONVERT_FAIL.equals(status) || TaskStatus.FAIL.equals(status)) {
            new TwoButtonDialog(this)
                    .setTitle("失败原因")
                    .setMessage(task.getFailReason())
                    .setPositiveButton("知道了", null)
                    .show(true);
        } else if (TaskStatus.COMPLETE.equals(status)) {
            // Images and audio open through MediaFileUtils with a wildcard MIME type; VIDEO, LIVE
            // and any other type go to the in-app player with filePath.
            if (MediaType.IMAGE.equals(info.getMediaType())) {
                MediaFileUtils.openAnyFile(this, new File(info.filePath), "image/*");
            } else if (MediaType.AUDIO.equals(info.getMediaType())) {
                MediaFileUtils.openAnyFile(this, new File(info.filePath), "audio/*");
            } else {
                startActivity(VideoPlayerActivity.pathIntent(this, info.filePath));
            }
        }
    }
}

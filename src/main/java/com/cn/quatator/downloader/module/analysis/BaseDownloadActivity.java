/*
 * Base for screens that start downloads. Subclasses call setupScreen from onCreate; it sets the
 * layout and toolbar, wires the back and download-list buttons, and binds DownloadService, whose
 * binder arrives later through the connection. Before queueing, a subclass calls canDownload. It
 * then calls addTasks, which hands the MediaInfo items to the binder and records one free use.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.TextView;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.service.DownloadService;

import app.downloaddb.MediaInfo;
import app.quota.FreeQuota;
import app.util.ToastLoadingUtils;

import java.util.List;

/**
 * The download screens: their toolbar, the bound DownloadService, and the checks before a
 * download (signed in, free uses left).
 */
public abstract class BaseDownloadActivity extends BaseActivity {

    /**
     * Used below for the free-use check, the use count, and the login and VIP dialogs.
     */
    public FreeQuota freeQuota = new FreeQuota();
    /**
     * Null until onServiceConnected runs, and null again after a disconnect; binding is
     * asynchronous, so it is still null when setupScreen returns.
     */
    public DownloadService.DownloadBinder downloadBinder;
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service runs in the same process, so the IBinder is its DownloadBinder and can
            // be cast directly.
            downloadBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadBinder = null;
        }
    };

    public void setupScreen(int layoutResID, String title) {
        setContentView(layoutResID);
        setupToolbar(findViewById(R.id.toolbar));
        // Turns off the up arrow that setupToolbar showed; btn_action_back takes its place.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) findViewById(R.id.tv_title)).setText(title);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(v -> startActivity(new Intent(this, DownloadListActivity.class)));
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(new Intent(this, DownloadService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Needs setupScreen to have run, because unbinding a connection that was never bound
        // throws IllegalArgumentException.
        unbindService(connection);
    }

    /**
     * False, with the login or VIP dialog shown, when the download may not start.
     */
    public boolean canDownload() {
        // Sign-in is checked first, so a signed-out user sees the login dialog even with free uses
        // left.
        if (App.SharedInstance().getAuthContext() == null) {
            freeQuota.showLoginDialog(this);
            return false;
        }
        if (freeQuota.isFreeTimeUseUp()) {
            freeQuota.showVipDialog(this, "今天的免费下载次数已经用完了，开通会员无限制下载哦~");
            return false;
        }
        return true;
    }

    /**
     * Adds the tasks to the download list; one download counts as one use.
     */
    public void addTasks(List<MediaInfo> mediaInfos) {
        for (MediaInfo mediaInfo : mediaInfos) {
            // Needs the service to be connected already, because downloadBinder is null before
            // that.
            downloadBinder.addTask(mediaInfo);
        }
        // Counted once per call, e.g. a ten-image album costs one use; it is counted even when the
        // list is empty.
        freeQuota.updateUsedTime();
        ToastLoadingUtils.shortCenterToast(this, "已添加到下载列表");
    }
}

/*
 * Lists video files cached under external storage and lets the user copy them into the album.
 * refreshList fills the shared urls list from directories given by loadVideoDirs, which reuses a
 * ';'-joined path list saved in this activity's preferences or else scans two candidate roots for
 * 32-character user folders holding finder/video. updateList then pushes urls to the three-column
 * grid and the summary text. Refresh and clear run refreshList on a new thread and call updateList
 * back on the UI thread, while onCreate runs both on the UI thread. downloadAll, gated on login
 * and VIP status, copies a snapshot of urls on a worker thread behind a cancellable progress
 * dialog.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.bean.UrlInfo;
import com.cn.quatator.downloader.module.webview.WebActivity;
import com.cn.quatator.downloader.react.RnPayStackActivity;
import com.cn.quatator.downloader.utils.ProgressDialog;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.common.collect.Lists;

import com.blankj.utilcode.util.PathUtils;
import app.quota.FreeQuota;
import app.download.ui.VideoListAdapter;
import app.util.StoragePathUtils;
import app.util.MediaFileUtils;
import app.util.ToastLoadingUtils;

import io.reactivex.disposables.CompositeDisposable;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 微信视频下载页面
 *
 */
public class WxDownloadActivity extends BaseActivity {

    public static final String TAG = "WxDownloadActivity";
    /**
     * Preference key for the last directories found, stored as absolute paths joined by ';'.
     */
    public static final String PREF_VIDEO_DIRS = "wx_video_dirs";

    public SharedPreferences prefs;
    public TextView downloadAllButton;
    /**
     * Used only to show the login dialog when downloadAll finds no auth context.
     */
    public FreeQuota loginHelper = new FreeQuota();
    public ProgressDialog progressDialog;
    /**
     * The worker started by downloadAll; the dialog's cancel button interrupts it.
     */
    public Thread downloadThread;
    public CompositeDisposable disposables;

    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    public RelativeLayout emptyView;
    public TextView summaryText;
    public TextView emptyTipText;
    /**
     * Rebuilt by refreshList, on the UI thread at start and on worker threads for refresh and
     * clear, then read by updateList and snapshotted by downloadAll.
     */
    public List<UrlInfo> urls = Lists.newArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_download); // 绑定布局文件

        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        disposables = new CompositeDisposable();

        ActionBar actionBar = getSupportActionBar();
        // The default up arrow is turned off; btn_action_back below calls onBackPressed instead.
        actionBar.setDisplayHomeAsUpEnabled(false);

        findViewById(R.id.btn_action_back).setOnClickListener((v) -> {
            onBackPressed();
        });

        findViewById(R.id.btn_action).setOnClickListener((v) -> {
            startActivity(new Intent(this, DownloadListActivity.class));
        });

        emptyView = findViewById(R.id.empty_recycler_view);

        // 初始化RecyclerView和适配器
        recyclerView = findViewById(R.id.videos_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is given the WX source type defined in MultiVideoDownloadActivity.
        adapter = new VideoListAdapter(this, MultiVideoDownloadActivity.SourceType.WX);
        recyclerView.setAdapter(adapter);

        // getPreferences gives a file private to this activity, so the saved directories are not
        // shared with other screens.
        prefs = getPreferences(Context.MODE_PRIVATE);
        summaryText = findViewById(R.id.tv_summary);
        emptyTipText = findViewById(R.id.empty_recycler_view_qq_service_tip);

        downloadAllButton = findViewById(R.id.btn_download_all);
        downloadAllButton.setOnClickListener((v) -> downloadAll());

        findViewById(R.id.btn_refresh_list).setOnClickListener(view -> {
            ToastLoadingUtils.showLoadingDialog(this, "正在刷新列表...", "列表已刷新");
            new Thread(() -> {
                // true skips the saved directories and rescans, so a changed folder is picked up;
                // views are only touched back on the main thread.
                refreshList(true);
                runOnUiThread(() -> {
                    updateList();
                    ToastLoadingUtils.successLoadingDialog();
                });
            }).start();
        });

        findViewById(R.id.btn_clear_list).setOnClickListener(view -> {
            ToastLoadingUtils.showLoadingDialog(this, "正在清空列表...", "列表已清空");
            new Thread(() -> {
                // Every listed file is deleted from disk before the list is rebuilt, so the rescan
                // finds none of them again.
                for (UrlInfo url : urls) {
                    FileUtils.delete(url.getVideo());
                }
                // false reuses the saved directories, since deleting the files leaves the folders
                // in place.
                refreshList(false);
                runOnUiThread(() -> {
                    updateList();
                    ToastLoadingUtils.successLoadingDialog();
                });

            }).start();
        });

        findViewById(R.id.btn_how_to_use).setOnClickListener(view -> {
            startActivity(WebActivity.createIntent(this, "使用教程", App.SharedInstance().getConfigValue("wx_download_course")));
        });

        findViewById(R.id.btn_how_to_use_in_empty_view).setOnClickListener(view -> {
            startActivity(WebActivity.createIntent(this, "使用教程", App.SharedInstance().getConfigValue("wx_download_course")));
        });

        refreshList(false);
        updateList();
    }

    private void updateList() {
        adapter.setData(urls);
        adapter.notifyDataSetChanged();
        // Items of type IMAGE count as pictures and any other type as a video. Example: 3 videos
        // and 2 images give 3个视频、2张图片; with no items the summary is empty.
        int videoCount = 0;
        int imageCount = 0;
        for (UrlInfo info : urls) {
            if (MediaType.IMAGE.equals(info.getType())) {
                imageCount += 1;
            } else {
                videoCount += 1;
            }
        }

        StringBuilder builder = new StringBuilder();
        if (videoCount > 0) {
            builder.append(videoCount).append("个视频");
        }
        if (imageCount > 0 && videoCount > 0) {
            builder.append("、");
        }
        if (imageCount > 0) {
            builder.append(imageCount).append("张图片");
        }
        summaryText.setText(builder.toString());
        // The label is reset here because a finished batch replaces it with a done message.
        downloadAllButton.setText("一键下载全部");

        if (urls.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            // With nothing listed the empty view shows and batch save is disabled.
            downloadAllButton.setEnabled(false);
        } else {
            emptyView.setVisibility(View.GONE);
            downloadAllButton.setEnabled(true);
        }
    }

    /**
     * Posts to the UI thread because refreshList, its only caller, may run on a worker thread.
     */
    private void showTip(String text) {
        runOnUiThread(() -> {
            emptyTipText.setText(text);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    private void saveVideoDirs(List<File> videoDirs) {
        // An empty result is never written, so a scan that finds nothing keeps the previous saved
        // value.
        if (CollectionUtils.isEmpty(videoDirs)) {
            return;
        }

        List<String> dirs = Lists.newArrayList();
        for (File file : videoDirs) {
            dirs.add(file.getAbsolutePath());
        }
        // Paths are joined with ';', which loadSavedVideoDirs splits on.
        String videoDirsStr = TextUtils.join(";", dirs);
        prefs.edit().putString(PREF_VIDEO_DIRS, videoDirsStr).apply();
    }

    private List<File> findWeChatVideoDirs(String homeDir) {
        List<File> videoDirs = Lists.newArrayList();
        File dir = new File(homeDir);
        // A missing or non-directory root, or one with no matching children, gives an empty list
        // rather than null.
        if (!dir.exists() || !dir.isDirectory()) {
            return videoDirs;
        }

        File[] files = dir.listFiles(child -> {
            // 微信的用户目录是名称长度为32的文件夹，视频位于其下的finder/video目录
            return child.isDirectory() && child.getName().length() == 32;
        });

        if (files == null || files.length <= 0) {
            return videoDirs;
        }

        for (File file : files) {
            // Only user folders that actually contain finder/video are returned.
            File videoDir = new File(file, "finder/video");
            if (videoDir.exists() && videoDir.isDirectory()) {
                videoDirs.add(videoDir);
            }
        }

        return videoDirs;
    }

    private void downloadAll() {
        // Checks run in order: sign-in, then VIP status, then a non-empty list; each failure
        // returns before the progress dialog opens.
        if (App.SharedInstance().getAuthContext() == null) {
            loginHelper.showLoginDialog(this);
            return;
        }

        if (!App.SharedInstance().isVip()) {
            TwoButtonDialog dialog = new TwoButtonDialog(this);
            dialog.setTitle("温馨提示")
                    .setMessage("[一键下载全部]需要VIP特权，开通会员立享特权！")
                    .setPositiveButton(getString(R.string.to_buy_vip), v -> {
                        // 开通VIP
                        startActivity(new Intent(this, RnPayStackActivity.class));
                    })
                    .setNegativeButton(getString(R.string.reject_to), null)
                    .show();
            return;
        }

        if (urls.isEmpty()) {
            return;
        }

        // 批量保存素材并显示进度条
        downloadAllButton.setEnabled(false);
        progressDialog = new ProgressDialog(this, "正在批量保存...")
                .setProgressButton("取消保存", (v) -> {
                    if (downloadThread != null) {
                        downloadThread.interrupt();
                    }
                    downloadAllButton.setEnabled(true);
                    progressDialog.dismissAllowingStateLoss();
                }).show();
        // A copy, so a refresh or clear during the save does not change the list being saved.
        List<UrlInfo> items = Lists.newArrayList(urls);
        downloadThread = new Thread(() -> {
            int progress = 0;
            int failureCount = 0;
            for (UrlInfo urlInfo : items) {
                // Cancel interrupts the thread, which then stops before its next item.
                if (Thread.currentThread().isInterrupted()) {
                    // Returning here skips the summary at the end, since the cancel handler has
                    // already closed the dialog.
                    return;
                }
                // Items already marked added count toward progress without being copied again.
                // Example: with 4 items, the third one counted gives 100 * 3 / 4 = 75 percent.
                if (urlInfo.isAdded()) {
                    ++progress;
                    int finalProgress = 100 * progress / items.size();
                    runOnUiThread(() -> {
                        progressDialog.updateProgress(finalProgress);
                    });
                    continue;
                }
                // The target name comes from MediaFileUtils.filenameGenerate on the source path
                // with an mp4 extension; if that file already exists no copy is made, yet the item
                // is still marked added.
                File destFile = new File(StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(), MediaFileUtils.filenameGenerate(urlInfo.getVideo(), "mp4"));
                if (!destFile.exists()) {
                    File srcFile = new File(urlInfo.getVideo());
                    boolean result = FileUtils.copy(srcFile, destFile);
                    // A failed copy adds to failureCount without advancing progress, so the bar
                    // then stops short of 100.
                    if (!result) {
                        ++failureCount;
                        continue;
                    }
                }
                // The flag is set on the shared UrlInfo objects, since the snapshot copies only
                // the list, so a later batch skips them until refreshList builds new objects.
                urlInfo.setAdded(true);

                ++progress;
                int finalProgress = 100 * progress / items.size();

                runOnUiThread(() -> {
                    // 通知媒体库更新文件夹
                    MediaFileUtils.notifyImageInsert(this, destFile);
                    progressDialog.updateProgress(finalProgress);
                });
            }
            int finalFailureCount = failureCount;
            int finalProgress = progress;
            // The success count includes items added before this batch; with failures the button
            // is re-enabled for a retry, otherwise it stays disabled under the done label.
            runOnUiThread(() -> {
                progressDialog.dismissAllowingStateLoss();
                if (finalFailureCount > 0) {
                    downloadAllButton.setEnabled(true);
                    ToastLoadingUtils.shortBottomToast(this, "成功保存数目:" + finalProgress + "，失败数目:" + finalFailureCount);
                } else {
                    downloadAllButton.setText("已全部保存到相册");
                    ToastLoadingUtils.shortBottomToast(this, "已保存" + finalProgress + "个视频到相册");
                }
            });
        });
        downloadThread.start();

    }

    private List<File> loadVideoDirs(boolean refresh) {
        List<File> videoDirs = Lists.newArrayList();
        // Without refresh the saved directories are tried first; any result, saved or scanned, is
        // returned as soon as it is non-empty.
        if (!refresh) {
            videoDirs = loadSavedVideoDirs();
        }

        if (!videoDirs.isEmpty()) {
            return videoDirs;
        }

        String externalStorage = PathUtils.getExternalStoragePath();
        // The app-specific cache root is scanned first and the second root only if it yields
        // nothing; the first non-empty result is saved and used.
        videoDirs = findWeChatVideoDirs(externalStorage + "/Android/data/com.tencent.mm/cache/");
        if (!CollectionUtils.isEmpty(videoDirs)) {
            saveVideoDirs(videoDirs);
            return videoDirs;
        }

        videoDirs = findWeChatVideoDirs(externalStorage + "/tencent/MicroMsg/");
        if (!CollectionUtils.isEmpty(videoDirs)) {
            saveVideoDirs(videoDirs);
            return videoDirs;
        }

        // Both scans empty give an empty list, which refreshList treats as no directories found.
        return videoDirs;
    }

    private List<File> loadSavedVideoDirs() {
        List<File> videoDirs = Lists.newArrayList();
        String videoDirsStr = prefs.getString(PREF_VIDEO_DIRS, null);
        // No saved value, or an empty one, gives an empty list.
        if (TextUtils.isEmpty(videoDirsStr)) {
            return videoDirs;
        }

        String[] videoDirsPath = videoDirsStr.split(";");
        for (String dirPath : videoDirsPath) {
            File videoDir = new File(dirPath);
            // All or nothing: if any saved path is no longer a directory the whole list is
            // discarded, forcing a full rescan. Example: saved a;b where b was deleted gives an
            // empty list.
            if (!videoDir.exists() || !videoDir.isDirectory()) {
                videoDirs = Lists.newArrayList();
                break;
            } else {
                videoDirs.add(videoDir);
            }
        }
        return videoDirs;
    }

    private void refreshList(boolean refresh) {
        // Cleared first, so a failed lookup leaves an empty list rather than stale entries.
        urls.clear();
        List<File> videoDirs = loadVideoDirs(refresh);
        if (CollectionUtils.isEmpty(videoDirs)) {
            // The tip wording differs depending on whether any directory was found.
            showTip("如有疑问，请咨询在线客服");
            return;
        }
        showTip("如仍有疑问，请进入个人中心咨询客服");

        for (File videoDir : videoDirs) {
            // Hidden files are skipped by the filter and subdirectories by the check below; each
            // remaining file becomes one UrlInfo with its path, size and modification time.
            File[] files = videoDir.listFiles(file -> !file.isHidden());
            if (files == null) {
                continue;
            }

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                if (!file.isDirectory()) {
                    urls.add(new UrlInfo(file.getAbsolutePath(), file.length(), file.lastModified()));
                }
            }
        }

        // Comparing second to first sorts by getUpdateT in descending order, so the newest entries
        // come first.
        Comparator<UrlInfo> cmp = (first, second) -> second.getUpdateT().compareTo(first.getUpdateT());
        Collections.sort(urls, cmp);
    }
}

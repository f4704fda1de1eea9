/*
 * Drives an expandable list of download tasks grouped under titles, where groupTitles and
 * childTasks are parallel lists indexed by group position and replaced together through setData.
 * getGroupView shows each title with its child count and an optional conversion tip, and
 * getChildView maps each task's status code and media type to a thumbnail, status text and which
 * of the retry, stop and delete buttons appear. Button clicks go to the download service binder,
 * with a confirm dialog before deleting a task that is downloading, converting or failed to
 * download.
 */
package app.download.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentActivity;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.service.DownloadService;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.liulishuo.okdownload.core.Util;

import com.blankj.utilcode.util.TimeUtils;
import app.downloaddb.DownloadTask;
import app.downloaddb.TaskStatus;
import app.util.VideoDurationUtils;

import java.util.ArrayList;
import java.util.List;

public class DownloadListAdapter extends BaseExpandableListAdapter {

    /**
     * Titles by group position; it must be at least as long as childTasks, because group counts
     * come from childTasks while titles are read at the same index.
     */
    public List<String> groupTitles = new ArrayList<>();
    /**
     * One list of tasks per group, in display order; an empty inner list gives a header with a
     * count of zero.
     */
    public List<List<DownloadTask>> childTasks = new ArrayList<>();
    public FragmentActivity activity;
    /**
     * Receives the retry and delete requests from row buttons, so it must be non-null before any
     * of them is clicked.
     */
    public DownloadService.DownloadBinder downloadBinder;

    public DownloadListAdapter(FragmentActivity activity, DownloadService.DownloadBinder downloadBinder) {
        this.activity = activity;
        this.downloadBinder = downloadBinder;
    }

    /**
     * Returns true as soon as one task is converting or waiting to convert, comparing raw status
     * codes; an empty list returns false.
     */
    private boolean hasConvertingTask(List<DownloadTask> downloadTasks) {
        for (DownloadTask downloadTask : downloadTasks) {
            if ((TaskStatus.CONVERTING.getCode() == downloadTask.getTaskStatus())
                    || (TaskStatus.WAITING_CONVERT.getCode() == downloadTask.getTaskStatus())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getGroupCount() {
        return childTasks.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childTasks.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the group's task list, not its title.
        return childTasks.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childTasks.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the task's database id, while group ids are just the position.
        return childTasks.get(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpand, View view, ViewGroup parent) {
        GroupViewHolder holder;
        //复用view
        if (view == null) {
            // The header is inflated with no parent, and its holder is stored as the tag for later
            // reuse.
            view = LayoutInflater.from(activity).inflate(R.layout.layout_download_list_header, null);
            holder = new GroupViewHolder();
            holder.setTitle(view.findViewById(R.id.tv_title));
            holder.setTitleTip(view.findViewById(R.id.tv_title_tip));
            holder.setTvSavePathQuestion(view.findViewById(R.id.tv_save_path_question));
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder) view.getTag();
        }
        String title = groupTitles.get(groupPosition);
        // Both tips are hidden first because a recycled header may still show them from another
        // group; only the conversion tip can be turned back on below.
        holder.getTitleTip().setVisibility(View.GONE);
        holder.getTvSavePathQuestion().setVisibility(View.GONE);
        // The tip appears only for the group whose title is exactly 正在下载 and that holds a
        // converting or waiting-to-convert task.
        if ("正在下载".equals(title)) {
            if (hasConvertingTask(childTasks.get(groupPosition))) {
                holder.getTitleTip().setText("转码时不要锁屏、停留在此页面能够提高转码速度");
                holder.getTitleTip().setVisibility(View.VISIBLE);
            }
        }
        // The count is appended after the title check, so a group of 3 tasks shows its title
        // followed by (3).
        title = title + "(" + getChildrenCount(groupPosition) + ")";
        holder.getTitle().setText(title);
        ((ExpandableListView) parent).expandGroup(groupPosition);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        ChildViewHolder holder;
        //复用view
        if (view == null) {
            // Only the stop, delete and retry buttons are looked up here; start and pause are left
            // unassigned in this row's holder.
            view = LayoutInflater.from(activity).inflate(R.layout.layout_download_list_item, null);
            holder = new ChildViewHolder();
            holder.setThumbImage(view.findViewById(R.id.thumbnail_image));
            holder.setTitle(view.findViewById(R.id.tv_title));
            holder.setProgress(view.findViewById(R.id.tv_detail_progress));
            holder.setStatus(view.findViewById(R.id.tv_status));
            holder.setBtnDelete(view.findViewById(R.id.btn_delete));
            holder.setBtnStop(view.findViewById(R.id.btn_stop));
            holder.setBtnRetry(view.findViewById(R.id.btn_retry));
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder) view.getTag();
        }
        DownloadTask downloadTask;
        // A position outside the current lists is caught and logged, and the view is returned
        // without being bound to any task.
        try {
            downloadTask = childTasks.get(groupPosition).get(childPosition);
        } catch (Exception e) {
            e.printStackTrace();
            return view;
        }

        if (MediaType.LIVE.equals(downloadTask.getTaskData().getMediaType())) {
            holder.getThumbImage().setImageResource(R.mipmap.live_1);
        } else if (MediaType.AUDIO.equals(downloadTask.getTaskData().getMediaType())) {
            holder.getThumbImage().setImageResource(R.mipmap.audio);
        } else {
            holder.getThumbImage().setImageURI(downloadTask.getTaskData().getImg());
        }

        String quality = "";
        // Quality is prefixed only when it is positive, so 720 puts [720p] before the title; a
        // null or zero quality adds nothing.
        if (downloadTask.getTaskData().getQuality() != null && downloadTask.getTaskData().getQuality() > 0) {
            quality = "[" + downloadTask.getTaskData().getQuality() + "p]";
        }

        String title;
        // A null or empty title falls back to a generic video label, still behind the quality
        // prefix.
        if (!TextUtils.isEmpty(downloadTask.getTaskData().getTitle())) {
            title = quality + downloadTask.getTaskData().getTitle();
        } else {
            title = quality + "视频";
        }
        holder.getTitle().setText(title);
        // The stored integer code is turned into the enum so the switch and the button rules below
        // can work on it.
        TaskStatus taskStatus = TaskStatus.getByCode(downloadTask.getTaskStatus());
        // Each listed case sets both the status and the progress text, since a recycled row still
        // carries the previous task's text.
        switch (taskStatus) {
            case AUDIO_DOWNLOADING:
                holder.getStatus().setText("音频下载中");
                holder.getProgress().setText(downloadTask.getTaskProcess());
                break;
            // Live downloads also reset the stop button label, which the LIVE_STOPPING case
            // changes to a loading label.
            case DOWNLOADING:
                if (MediaType.LIVE.equals(downloadTask.getTaskData().getMediaType())) {
                    holder.getStatus().setText("直播下载中");
                    holder.getBtnStop().setText(R.string.stop);
                } else if (MediaType.AUDIO.equals(downloadTask.getTaskData().getMediaType())) {
                    holder.getStatus().setText("音频下载中");
                } else {
                    holder.getStatus().setText("视频下载中");
                }
                holder.getProgress().setText(downloadTask.getTaskProcess());
                break;
            case LIVE_STOPPING:
                holder.getStatus().setText("直播下载中");
                holder.getProgress().setText(downloadTask.getTaskProcess());
                holder.getBtnStop().setText(R.string.loading);
                break;
            case WAITING_CONVERT:
                holder.getStatus().setText("等待转码");
                holder.getProgress().setText("");
                break;
            case CONVERTING:
                holder.getStatus().setText("转码中");
                holder.getProgress().setText(downloadTask.getTaskProcess());
                break;
            case CONVERT_FAIL:
                holder.getStatus().setText("转码失败");
                holder.getProgress().setText("被系统中断");
                break;
            case WAITING:
                holder.getStatus().setText("正在等待");
                holder.getProgress().setText("");
                break;
            // Completed tasks show their creation time in place of a status, and the progress line
            // shows the readable file size plus two spaces and then the duration in brackets;
            // either part is dropped when its value is null.
            case COMPLETE:
                String createTime = TimeUtils.millis2String(downloadTask.getCreateTime(), "yyyy/MM/dd HH:mm");
                holder.getStatus().setText(createTime);
                String finalSize = "";
                if (downloadTask.getTaskData().getFinalFileSize() != null) {
                    finalSize += Util.humanReadableBytes(downloadTask.getTaskData().getFinalFileSize(), true) + "  ";
                }
                String sizeAndDuration = finalSize;
                if (downloadTask.getTaskData().getVideoDurationInSec() != null) {
                    sizeAndDuration += "(" + VideoDurationUtils.getVideoDurationInSec(downloadTask.getTaskData().getVideoDurationInSec()) + ")";
                }
                holder.getProgress().setText(sizeAndDuration);
                break;
            // Both failure codes share the same text, but only DOWNLOAD_FAIL gets a retry button
            // below.
            case DOWNLOAD_FAIL:
            case FAIL:
                holder.getStatus().setText("下载失败");
                holder.getProgress().setText("查看失败原因");
                break;
        }

        // Retry targets conversion or download depending on which step failed; in every other
        // status the button is hidden, so a listener left from an earlier bind cannot be clicked.
        if (TaskStatus.CONVERT_FAIL.equals(taskStatus)) {
            //重做失败状态
            holder.getBtnRetry().setVisibility(View.VISIBLE);
            holder.getBtnRetry().setOnClickListener(v -> {
                downloadBinder.retryConvert(downloadTask.getId());
            });
        } else if (TaskStatus.DOWNLOAD_FAIL.equals(taskStatus)) {
            holder.getBtnRetry().setVisibility(View.VISIBLE);
            holder.getBtnRetry().setOnClickListener(v -> {
                downloadBinder.retryDownload(downloadTask.getId());
            });
        } else {
            holder.getBtnRetry().setVisibility(View.GONE);
        }

        // Stop and delete are exclusive: a live task that is downloading or stopping shows only
        // stop, and every other task shows only delete.
        if (MediaType.LIVE.equals(downloadTask.getTaskData().getMediaType())
                && (TaskStatus.DOWNLOADING.equals(taskStatus) || TaskStatus.LIVE_STOPPING.equals(taskStatus))) {
            //直播停止按钮
            holder.getBtnStop().setVisibility(View.VISIBLE);
            holder.getBtnDelete().setVisibility(View.GONE);
        } else {
            //删除按钮
            holder.getBtnStop().setVisibility(View.GONE);
            holder.getBtnDelete().setVisibility(View.VISIBLE);
        }

        holder.getBtnStop().setOnClickListener(v -> {
        });
        // The message is chosen from the task's status when the button is clicked; the three
        // checks test codes that cannot match at once, so at most one message is set.
        holder.getBtnDelete().setOnClickListener(v -> {
            String message = null;
            if ((TaskStatus.AUDIO_DOWNLOADING.getCode() == downloadTask.getTaskStatus())
                    || (TaskStatus.DOWNLOADING.getCode() == downloadTask.getTaskStatus())) {
                message = "文件下载中，是否删除？";
            }

            if (TaskStatus.CONVERTING.getCode() == downloadTask.getTaskStatus()) {
                message = "转码中，是否删除？";
            }

            if (TaskStatus.DOWNLOAD_FAIL.getCode() == downloadTask.getTaskStatus()) {
                message = "文件还未成功下载，是否删除？";
            }

            // With no message, as for a completed or waiting task, the task is deleted at once;
            // otherwise deletion waits for the positive dialog button.
            if (null != message) {
                TwoButtonDialog dialog = new TwoButtonDialog(activity);
                dialog.setTitle("温馨提示")
                        .setMessage(message)
                        .showMessageCenter()
                        .setPositiveButton("确定", v2 -> {
                            downloadBinder.deleteTask(downloadTask.getId());
                        })
                        .setNegativeButton("取消", null)
                        .show();
            } else {
                downloadBinder.deleteTask(downloadTask.getId());
            }
        });

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Replaces both lists by reference and does not call notifyDataSetChanged, so a redraw has to
     * be requested separately.
     */
    public void setData(List<String> groupTitles, List<List<DownloadTask>> childTasks) {
        this.groupTitles = groupTitles;
        this.childTasks = childTasks;
    }
}

/*
 * Drives a folder-picker list. At the top level it shows the given root entries; inside a folder
 * it shows that folder's non-hidden subdirectories, sorted by name, after a synthetic "up" row.
 * Tapping a row's name or icon goes through onDirItemClick to loadDirData, which replaces
 * displayDirs and redraws. Checking a row's box makes that path defaultSaveDir and redraws, so
 * only the matching row stays checked. currentDir, displayDirs and defaultSaveDir are shared
 * across these calls. displayDirs starts empty, so nothing shows until loadDirData is called, for
 * example with TOP_LEVEL_DIR.
 */
package app.dir.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.DirInfo;
import com.cn.quatator.downloader.module.main.SaveLocationActivity;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileFilter;
import java.util.Collections;
import java.util.List;

public class DirListAdapter extends BaseAdapter {

    /**
     * The root entries, replaced by the constructor's list. containsDir checks against them to
     * tell a root from a deeper folder.
     */
    public List<DirInfo> allDirs = Lists.newArrayList();
    public List<DirInfo> displayDirs = Lists.newArrayList();

    /**
     * A marker meaning "show allDirs", not a real path. UP_LEVEL_DIR is the path given to the
     * synthetic up row.
     */
    public static final String TOP_LEVEL_DIR = ".";
    public static final String UP_LEVEL_DIR = "..";

    public SaveLocationActivity activity;

    public String currentDir;
    public String defaultSaveDir;

    public DirListAdapter(SaveLocationActivity activity, String defaultDir, List<DirInfo> dirInfos) {
        this.activity = activity;
        this.defaultSaveDir = defaultDir;
        this.allDirs = dirInfos;
    }

    /**
     * Linear search by exact absolute-path string equality. It is true only when dir is one of the
     * root entries.
     */
    private boolean containsDir(String dir) {
        for (DirInfo info : allDirs) {
            if (info.getAbsolutePath().equals(dir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return displayDirs.size();
    }

    public String getDefaultSaveDir() {
        return defaultSaveDir;
    }

    @Override
    public Object getItem(int i) {
        return displayDirs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DirViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(this.activity).inflate(R.layout.layout_save_location_list_item, null);
            holder = new DirViewHolder();
            holder.setThumbImage(view.findViewById(R.id.thumbnail_image));
            holder.setTvDirDisplayName(view.findViewById(R.id.tv_dir_display_name));
            holder.setCheckboxDir(view.findViewById(R.id.checkbox_dir));
            view.setTag(holder);
        } else {
            holder = (DirViewHolder) view.getTag();
        }

        // detach the listener of a recycled row before resetting its state
        holder.getCheckboxDir().setOnCheckedChangeListener(null);
        // Every state the branches below may change is reset first, so a recycled row does not
        // keep an earlier row's disabled box, check or up icon.
        holder.getCheckboxDir().setEnabled(true);
        holder.getCheckboxDir().setChecked(false);
        holder.getThumbImage().setActualImageResource(R.mipmap.folder);

        DirInfo info = displayDirs.get(i);

        holder.getTvDirDisplayName().setText(info.getDisplayDirName());

        // The branches are checked in order: up row, then the current default, then any other root
        // entry. At the top level every row is a root entry, so every row except the default is
        // shown disabled.
        if (info.getAbsolutePath().equals(UP_LEVEL_DIR)) {
            holder.getCheckboxDir().setEnabled(false);
            holder.getThumbImage().setActualImageResource(R.mipmap.up_folder);
        } else if (info.getAbsolutePath().equals(this.defaultSaveDir)) {
            holder.getCheckboxDir().setChecked(true);
        } else if (containsDir(info.getAbsolutePath())) {
            holder.getCheckboxDir().setEnabled(false);
        }

        // Reacts only to a check on a path other than the current default. notifyDataSetChanged
        // rebinds every row, so the previous default's box is cleared by the reset above.
        holder.getCheckboxDir().setOnCheckedChangeListener((v, checked) -> {
            if (checked && !info.getAbsolutePath().equals(defaultSaveDir)) {
                defaultSaveDir = info.getAbsolutePath();
                notifyDataSetChanged();
            }
        });

        holder.getTvDirDisplayName().setOnClickListener(v -> {
            onDirItemClick(info.getAbsolutePath());
        });

        holder.getThumbImage().setOnClickListener(v -> {
            onDirItemClick(info.getAbsolutePath());
        });

        return view;
    }

    public void loadDirData(String dir) {
        this.currentDir = dir;
        // The top level reuses the allDirs list instance itself and has no up row.
        if (TOP_LEVEL_DIR.equals(dir)) {
            this.displayDirs = this.allDirs;
            notifyDataSetChanged();
            return;
        }

        File topDir = new File(this.currentDir);
        List<DirInfo> tmpList = Lists.newArrayList();
        // The cast picks the FileFilter overload of listFiles. listFiles returns null when the
        // path cannot be listed, and then only the up row is shown.
        File[] files = topDir.listFiles((FileFilter) file -> {
            return file.isDirectory() && !file.isHidden();
        });

        if (files != null && files.length > 0) {
            for (File file : files) {
                tmpList.add(new DirInfo(file.getAbsolutePath(), file.getName()));
            }

            // Plain case-sensitive String order, so "Zeta" sorts before "alpha".
            Collections.sort(tmpList, (o1, o2) -> {
                return o1.getDisplayDirName().compareTo(o2.getDisplayDirName());
            });
        }
        // Inserted at index 0 after sorting so the up row always stays first.
        tmpList.add(0, new DirInfo(UP_LEVEL_DIR, "上一级目录"));
        this.displayDirs = tmpList;
        notifyDataSetChanged();

    }

    /**
     * From a root entry, "up" returns to the top level. From a deeper folder it loads the parent:
     * for example, currentDir "/sdcard/Download/a" loads "/sdcard/Download". Any other path is
     * opened directly.
     */
    public void onDirItemClick(String dir) {
        if (UP_LEVEL_DIR.equals(dir)) {
            // 判断上一级
            if (containsDir(currentDir)) {
                loadDirData(TOP_LEVEL_DIR);
            } else {
                File file = new File(currentDir);
                loadDirData(file.getParent());
            }
        } else {
            loadDirData(dir);
        }
    }
}

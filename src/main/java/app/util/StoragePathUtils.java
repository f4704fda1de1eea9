/*
 * Resolves directories where the app stores files, each returned as a DirInfo of absolute path
 * plus a path relative to external storage. getAlbumStoragePath picks media output in order: the
 * location saved with setDefaultStoragePath, DCIM/Camera, an app folder in external storage, then
 * the app's external files directory. The helpers return null when a directory is missing or can't
 * be written, so the caller falls through to the next choice.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.bean.DirInfo;

import com.blankj.utilcode.util.PathUtils;

import java.io.File;

/**
 * 路径统一管理，以便后续修改便捷地生效
 */
public class StoragePathUtils {

    /**
     * Shared by setDefaultStoragePath, which writes the path, and getAlbumStoragePath, which reads
     * it.
     */
    public static final String DEFAULT_SAVE_LOCATION_KEY = "default_save_location";

    /**
     * 优选外部存储的自定义应用文件夹
     *
     * @return DirInfo
     */
    public static DirInfo getExternalAppDirInfo() {
        String externalPath = PathUtils.getExternalStoragePath();

        if (TextUtils.isEmpty(externalPath)) {
            return null;
        } else {
            File folder = new File(externalPath, AppConstants.APP_DIR_NAME);
            // mkdir creates one level only; the folder must end up existing and writable,
            // otherwise null.
            if (folder.exists() || folder.mkdir()) {
                if (folder.canWrite()) {
                    // 可写路径
                    return new DirInfo(folder.getAbsolutePath(), AppConstants.APP_DIR_NAME);
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * 默认在内存卡下Android/data/packagename/files
     *
     * @param context context
     * @return DirInfo
     */
    public static DirInfo getAppFilesDirInfo(Context context) {
        String path = context.getExternalFilesDir(null).getAbsolutePath();
        // The second part strips the external storage root:
        // /storage/emulated/0/Android/data/pkg/files becomes Android/data/pkg/files.
        return new DirInfo(path, path.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ""));
    }

    public static DirInfo getDcimCameraDirInfo() {
        String dcimPath = PathUtils.getExternalDcimPath();
        if (TextUtils.isEmpty(dcimPath)) {
            return null;
        }
        File folder = new File(dcimPath, "Camera");
        if (folder.exists() || folder.mkdir()) {
            if (folder.canWrite()) {
                // 可写路径
                return new DirInfo(folder.getAbsolutePath(), folder.getAbsolutePath().replace(PathUtils.getExternalStoragePath() + "/", ""));
            }
        }
        return null;
    }

    /**
     * 获取相册存储器所在的根目录
     *
     * @param context context
     * @return DirInfo
     */
    public static DirInfo getAlbumStoragePath(Context context) {

        // 保存位置优先级：默认位置配置 -> Camera目录 -> 外部存储的应用目录 -> 应用的files目录.

        // 用保存的默认保存位置
        SharedPreferences preferences = App.SharedInstance().getSharedPreferences();
        String defaultSaveLocation = preferences.getString(StoragePathUtils.DEFAULT_SAVE_LOCATION_KEY, null);
        if (!TextUtils.isEmpty(defaultSaveLocation)) {
            File localLocation = new File(defaultSaveLocation);
            // The saved location is used only while it exists as a directory; its writability is
            // not checked here.
            if (localLocation.exists() && localLocation.isDirectory()) {
                return new DirInfo(localLocation.getAbsolutePath(),
                        localLocation.getAbsolutePath().replace(PathUtils.getExternalStoragePath() + "/", ""));
            }
        }

        DirInfo dirInfo = getDcimCameraDirInfo();
        if (dirInfo != null) {
            return dirInfo;
        }

        DirInfo appDirInfo = getExternalAppDirInfo();
        if (appDirInfo != null) {
            return appDirInfo;
        }
        // Last choice, used when neither the Camera folder nor the app folder is usable.
        return getAppFilesDirInfo(context);
    }

    /**
     * 获取程序文件的根目录
     *
     * @param context context
     * @return DirInfo
     */
    public static DirInfo getAppStoragePath(Context context) {
        // Skips the saved location and Camera folder that album output prefers.
        DirInfo dirInfo = getExternalAppDirInfo();
        if (dirInfo != null) {
            return dirInfo;
        } else {
            return getAppFilesDirInfo(context);
        }
    }

    public static File getAppWxVideoThumbDir() {
        // Created on first use under the app's external cache directory.
        File wxVideoThumbDir = new File(App.SharedInstance().getExternalCacheDir(), "wx_video_thumb");
        if (!wxVideoThumbDir.exists()) {
            wxVideoThumbDir.mkdirs();
        }
        return wxVideoThumbDir;
    }

    /**
     * 获取音频存储目录
     *
     * @return DirInfo
     */
    public static DirInfo getAudioDir() {
        // No fallback to the app files directory: without the external app folder there is no
        // audio directory.
        DirInfo dirInfo = getExternalAppDirInfo();
        if (dirInfo == null) {
            return null;
        }
        File audioDir = new File(dirInfo.getAbsolutePath(), "Audio");
        // Audio is created inside the app folder and must be writable.
        if (audioDir.exists() || audioDir.mkdir()) {
            if (audioDir.canWrite()) {
                // 可写路径
                return new DirInfo(audioDir.getAbsolutePath(), AppConstants.APP_DIR_NAME + "/Audio");
            }
        }
        return null;
    }

    public static void setDefaultStoragePath(String path) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getAlbumStoragePath call already sees the new path.
        App.SharedInstance().getSharedPreferences().edit()
                .putString(StoragePathUtils.DEFAULT_SAVE_LOCATION_KEY, path).apply();
    }

}

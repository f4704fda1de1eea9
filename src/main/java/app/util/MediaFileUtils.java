/*
 * Collects file and media helpers used around downloading: naming and placing output files,
 * picking a thread count by size, copying, reading video metadata, making thumbnails and merged
 * bitmaps, registering finished files with MediaStore and the media scanner, and opening a file in
 * another app. The methods are independent statics; genFinalFile finds its default directory
 * through StoragePathUtils, and every MediaMetadataRetriever is released through releaseQuietly in
 * a finally block. Most helpers print or log failures and return null, 0 or an empty string
 * instead of throwing.
 */
package app.util;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.App;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class MediaFileUtils {

    public final static String TAG = "FileUtil";
    /**
     * Binary units; every product fits in int before widening, the largest being G_1 at
     * 1,073,741,824.
     */
    public static final long MB_1 = 1 * 1024 * 1024;
    public static final long MB_10 = 10 * 1024 * 1024;
    public static final long MB_100 = 100 * 1024 * 1024;
    public static final long MB_200 = 200 * 1024 * 1024;
    public static final long MB_400 = 400 * 1024 * 1024;
    public static final long G_1 = 1024 * 1024 * 1024;
    /**
     * One year in seconds: 365 × 24 × 3600 = 31,536,000.
     */
    public final static int CACHE_1_YEAR = 365 * 24 * 3600;

    /**
     * 使用文件流的方式复制文件
     *
     * @param s 源文件
     * @param t 复制到的新文件
     */
    public static void copy(File s, File t) throws IOException {
        // Both streams close when the block exits, including after a break or an IOException,
        // which propagates to the caller.
        try (FileInputStream fi = new FileInputStream(s);
             FileOutputStream fo = new FileOutputStream(t)) {

            byte[] buf = new byte[1024];// 1K的数据缓冲
            int bytesRead;// 读取到的数据长度
            // read returns -1 at end of file, which ends the loop.
            while (0 < (bytesRead = fi.read(buf))) {
                // An interrupted thread stops the copy without an exception, so the target may
                // hold only part of the source.
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                fo.write(buf, 0, bytesRead);// 将读取的数据写出到文件流
            }
        }
    }

    public static void createVideoThumb(String inputFile, File dest) {
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            // A null thumbnail, e.g. for an unreadable video, is logged rather than thrown.
            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(inputFile, MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } else {
                BuglyLog.e(TAG, "生成视频缩略图异常, thumbnail为null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            BuglyLog.e(TAG, "生成视频缩略图异常", e);
        }
    }

    public static String filenameGenerate(String content, String extension) {
        StringBuffer sb = null;
        try {
            // The name is the MD5 hex of content, so equal content always maps to the same name.
            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(content.getBytes());

            // 返回摘要字节数组
            byte[] b = md.digest();
            sb = new StringBuffer();
            int i = 0;
            for (int count = 0; count <= b.length - 1; count++) {
                i = b[count];
                // Each byte is moved into 0–255 and printed without zero padding: 0x05 gives "5"
                // and -1 gives "ff", so the hex part is 16 to 32 characters long.
                if (i < 0) {
                    i += 256;
                }
                sb.append(Integer.toHexString(i));
            }
            if (TextUtils.isEmpty(extension)) {
                return sb.toString();
            } else {
                return sb.toString() + "." + extension;
            }
        } catch (NoSuchAlgorithmException e) {
            // Without MD5 the current time in milliseconds is used as the name.
            if (TextUtils.isEmpty(extension)) {
                return System.currentTimeMillis() + "";
            } else {
                return System.currentTimeMillis() + "." + extension;
            }
        }
    }

    public static File genFinalFile(Context context, String gId, File file, String destFilePath) {
        // Only the extension of the file's name is used; see the four-argument overload.
        return genFinalFile(context, gId, file.getName(), destFilePath);
    }

    public static String getExtension(String contentType, String defaultExt) {
        // MimeTypeMap covers common types, e.g. "video/mp4" gives "mp4".
        String filenameExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        if (!TextUtils.isEmpty(filenameExtension)) {
            return filenameExtension;
        } else {
            String linkFileProbeContentType = getExtensionFromContentType(contentType);
            // Next the raw subtype is tried, unless it is "octet-stream", which names no format;
            // then defaultExt.
            if (!TextUtils.isEmpty(linkFileProbeContentType) && !"octet-stream".equals(linkFileProbeContentType)) {
                return linkFileProbeContentType;
            } else {
                return defaultExt;
            }
        }
    }

    public static String getExtensionFromContentType(String contentType) {
        if (!TextUtils.isEmpty(contentType) && contentType.contains("/")) {
            // Takes the subtype and drops parameters: "audio/mpeg; charset=x" gives "mpeg".
            return contentType.split("/")[1].split(";")[0].trim();
        } else {
            return "";
        }
    }

    /**
     * 根据反射，获取SD卡设备路径
     * 如果removable=true，获取的是外置SD卡路径
     *
     * @param mContext     mContext
     * @param removable 是否可移动的
     * @return String
     */
    public static String getExternalStoragePath(Context mContext, boolean removable) {
        StorageManager sm = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz = null;
        try {
            // StorageVolume is reached by reflection; any failure is printed and ends in null.
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = sm.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(sm);
            final int length = Array.getLength(result);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean isRemovableResult = (Boolean) isRemovable.invoke(storageVolumeElement);
                // Returns the first volume whose removable flag matches the request.
                if (removable == isRemovableResult) {
                    return path;
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int getThreadNum(Long fileTotalSize) {
        // Bands are half-open: null or under 10 MB gets 1 thread, exactly 10 MB gets 4, 150 MB
        // gets 6, 400 MB and above gets 10.
        if (fileTotalSize == null || fileTotalSize < MB_10) {
            return 1;
        } else if (fileTotalSize < MB_100) {
            return 4;
        } else if (fileTotalSize < MB_200) {
            return 6;
        } else if (fileTotalSize < MB_400) {
            return 8;
        } else {
            return 10;
        }
    }

    public static String getUrlExtension(String mediaUrl) {
        try {
            // Only the URL path is used, so query and fragment never affect the extension; a
            // malformed URL gives "".
            String url = new URL(mediaUrl).getPath();
            return FileUtils.getFileExtension(url);
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Releases the retriever, ignoring a failure to do so.
     */
    public static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            // Called from finally blocks so a release failure can't replace the caller's result or
            // exception.
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    public static int getVideoDuration(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // Milliseconds truncated to seconds: 125,900 ms gives 125; a missing or non-numeric
            // value throws and gives 0.
            return (int) (Long.parseLong(duration) / 1000);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            releaseQuietly(retriever);
        }
    }

    public static boolean greaterThan10MB(Long vSize) {
        // Strictly greater and null-safe: exactly 10 MB or an unknown size gives false;
        // DownloadScheduler uses this to decide throttling.
        return vSize != null && vSize > MB_10;
    }

    public static String humanReadableBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, negatives included, print as plain bytes.
        if (bytes < unit) return bytes + " B";
        // exp is the floor of the log in the chosen base and picks the prefix: 1536 bytes with si
        // false gives exp 1, "Ki" and "1.5 KiB"; with si true, "1.5 kB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * 判断文件是否存在
     *
     * @param path path
     * @return boolean
     */
    public static boolean isFileExists(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        } else {
            return new File(path).exists();
        }
    }

    /**
     * 合图
     *
     * @param left  图片1
     * @param right 图片2
     * @param bl    是否等比自动放大
     * @return Bitmap
     */
    public static Bitmap mergeBitmapLR(Bitmap left, Bitmap right, boolean bl) {
        // Null or recycled input gives null instead of drawing.
        if (left == null || left.isRecycled() || right == null || right.isRecycled()) {
            return null;
        }
        int w;
        int h;
        int retW, retH;
        int ht = left.getHeight();
        int hb = right.getHeight();

        if (bl) {
            // h is the taller height when scaling up, the shorter otherwise; since h equals one of
            // the two heights, at most one bitmap is scaled below.
            h = ht > hb ? ht : hb;
        } else {
            h = ht < hb ? ht : hb;
        }

        // Width follows the aspect ratio: with bl true, a 50×100 right image next to a 100×200
        // left one becomes 100×200, and the result is 200×200.
        if (left.getHeight() != h) {
            float bili = 1.0f * left.getWidth() / left.getHeight();
            w = (int) (bili * h);
            left = Bitmap.createScaledBitmap(left, w, h, false);// 设置宽高
        } else if (right.getHeight() != h) {
            float bili = 1.0f * right.getWidth() / right.getHeight();
            w = (int) (bili * h);
            right = Bitmap.createScaledBitmap(right, w, h, false);
        }
        retW = left.getWidth() + right.getWidth();
        retH = h;

        Bitmap front = left;
        Bitmap end = right;

        Bitmap bitmap = Bitmap.createBitmap(retW, retH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect rt = new Rect(0, 0, front.getWidth(), front.getHeight());
        Rect rb = new Rect(0, 0, end.getWidth(), end.getHeight());
        // The right image fills the strip starting at the left image's width; both are drawn
        // unscaled because their heights now equal h.
        Rect rb2 = new Rect(front.getWidth(), 0, retW, retH);
        canvas.drawBitmap(front, rt, rt, null);
        canvas.drawBitmap(end, rb, rb2, null);
        return bitmap;
    }

    public static void notifyAudioInsert(Context activity, File file, String mimeType) {
        // Duration is added only if it can be read; the row is inserted either way, with DATA
        // holding the absolute path.
        ContentValues values = new ContentValues(4);
        values.put(MediaStore.Audio.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, AppConstants.APP_DIR_NAME);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.DURATION, Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseQuietly(retriever);
        }
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        activity.getContentResolver().insert(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

        // After the direct insert, a scan broadcast also asks the scanner to index the file.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    public static void notifyImageInsert(Context context, File file) {
        // The callback runs once the scan finishes and rebroadcasts with the content URI the
        // scanner assigned.
        MediaScannerConnection.scanFile(
                context,
                new String[]{file.getAbsolutePath()},
                null,
                (path1, uri) -> {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    context.sendBroadcast(mediaScanIntent);
                }
        );
    }

    public static void notifyMediaScanFile(String path) {
        // Uses the application context from App, so callers need no Context and the callback holds
        // no activity.
        MediaScannerConnection.scanFile(
                App.SharedInstance().getApplicationContext(),
                new String[]{path},
                null,
                (path1, uri) -> {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    App.SharedInstance().getApplicationContext().sendBroadcast(mediaScanIntent);
                }
        );
    }

    public static void notifyVideoInsert(Context activity, File file) {
        ContentValues values = new ContentValues(5);
        // The MIME type is always video/mp4, whatever the file's format.
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            // Duration, width and height share one try: if one parse fails the later ones are
            // skipped, but the row is still inserted.
            values.put(MediaStore.Video.Media.DURATION, Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            values.put(MediaStore.Video.Media.WIDTH, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
            values.put(MediaStore.Video.Media.HEIGHT, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            releaseQuietly(retriever);
        }
        values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
        activity.getContentResolver().insert(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

        // The file is announced twice: a direct scan broadcast, then a MediaScannerConnection scan
        // whose callback broadcasts again with the resolved URI.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

        MediaScannerConnection.scanFile(
                activity,
                new String[]{file.getAbsolutePath()},
                null,
                (path, uri) -> {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    mediaScanIntent.setData(uri);
                    activity.sendBroadcast(mediaScanIntent);
                }
        );
    }

    /**
     * 打开一个文件，最通用的方法
     *
     * @param context  context
     * @param file     file
     * @param mimeType mimeType
     */
    public static void openAnyFile(Context context, File file, String mimeType) {
        try {
            Uri contentUri;
            // From Android N a file URI can't be handed to other apps, so a FileProvider URI is
            // built; the authority must match a provider the app declares, or getUriForFile
            // throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file);
            } else {
                contentUri = Uri.fromFile(file);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(contentUri, mimeType);
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastLoadingUtils.shortCenterToast(context, "暂不支持打开该类型文件");
        }
    }


    public static void saveBitmap(Bitmap bitmap, File saveFile) {
        // 自带关闭功能
        try (FileOutputStream out = new FileOutputStream(saveFile)) {
            // PNG is lossless, so the quality value 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成文件路径
     *
     * @param context context
     * @param gId     gId
     * @param name    name
     * @return File
     */
    public static File genFinalFile(Context context, String gId, String name) {
        // The default directory comes from StoragePathUtils.getAlbumStoragePath and follows its
        // order of choices.
        return genFinalFile(context, gId, name, StoragePathUtils.getAlbumStoragePath(context).getAbsolutePath());
    }

    /**
     * 生成文件路径
     *
     * @param context context
     * @param gId     gId
     * @param name    name
     * @return File
     */
    public static File genFinalFile(Context context, String gId, String name, String destFilePath) {

        // Only name's extension is kept; the base name is gId.
        String extRaw = FileUtils.getFileExtension(name);
        if (TextUtils.isEmpty(gId)) {
            gId = UuidUtils.genUUID();
        }
        // Slashes would create subdirectories, so they become underscores.
        gId = gId.replace("/", "_");
        File file = new File(destFilePath, gId + "." + extRaw);
        int count = 0;
        // Adds a counter until the name is free: if "abc.mp4" exists, "abc(1).mp4", then
        // "abc(2).mp4".
        while (file.exists()) {
            count++;
            file = new File(destFilePath, gId + "(" + count + ")" + "." + extRaw);
        }
        return file;
    }
}

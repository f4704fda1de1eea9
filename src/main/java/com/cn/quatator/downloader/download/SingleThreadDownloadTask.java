/*
 * Streams one HTTP response into a file in the album folder and reports to a
 * SingleThreadDownloadListener. download blocks the calling thread while it works. It builds the
 * request with the given headers and fails on a non-2xx status. It chooses the extension from
 * Content-Type, then copies the body in 4 KB chunks and reports progress after each chunk. Each
 * call ends with onFinished, onCancel or onError.
 */
package com.cn.quatator.downloader.download;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.bean.MediaType;

import app.download.DownloadHttpClient;
import app.util.MediaFileUtils;
import app.util.StoragePathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one address on the calling thread into the album folder, as the given name with the
 * extension that the answer's Content-Type gives. Interrupting the thread cancels it.
 */
public class SingleThreadDownloadTask {

    /**
     * urlId is the name given to download, so callers match events by that name; onError gets the
     * address instead.
     */
    public interface SingleThreadDownloadListener {

        /**
         * @param contentLength the bytes saved so far
         */
        void onProgress(String urlId, long contentLength, String url, String path);

        void onFinished(String urlId, File file);

        void onCancel(String urlId, String url);

        void onError(String url, Exception e);
    }

    public void download(String url, Map<String, String> headers, String name, MediaType mediaType, SingleThreadDownloadListener listener) {
        Request.Builder builder = new Request.Builder().url(url);
        // headers must not be null, since its entrySet is read directly.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        // try-with-resources closes the response, and with it the body, on every path, cancel
        // included.
        try (Response response = DownloadHttpClient.getInstance().doSync(builder.build())) {
            // Only 200 to 299 counts as success; any other status, e.g. 404, becomes an
            // IOException reported through onError.
            if (!response.isSuccessful()) {
                throw new IOException("状态码错误:" + response.code());
            }
            // The empty default avoids null when the header is missing; splitting "" still yields
            // one empty element.
            String contentType = response.header("Content-Type", "");
            // Parameters are dropped first, e.g. "image/png; charset=x" becomes "image/png"; "jpg"
            // for IMAGE and "mp4" for every other type go to MediaFileUtils.getExtension with it.
            String ext = MediaFileUtils.getExtension(contentType.split(";")[0].trim(), MediaType.IMAGE.equals(mediaType) ? "jpg" : "mp4");
            // The name is used as given, so a later download with the same name and extension
            // overwrites this file.
            File file = new File(StoragePathUtils.getAlbumStoragePath(App.SharedInstance()), name + "." + ext);
            long saved = 0;
            try (InputStream is = response.body().byteStream(); OutputStream os = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    // Checked once per chunk and only read, never cleared. A cancel takes effect
                    // before the next write: the partial file is deleted and onFinished is
                    // skipped.
                    if (Thread.currentThread().isInterrupted()) {
                        file.delete();
                        listener.onCancel(name, url);
                        return;
                    }
                    os.write(buffer, 0, len);
                    // A running byte count, e.g. 12288 after three full 4096-byte reads.
                    saved += len;
                    // Sent after every chunk on the downloading thread, so a large file produces
                    // many calls.
                    listener.onProgress(name, saved, url, file.getAbsolutePath());
                }
            }
            listener.onFinished(name, file);
        } catch (Exception e) {
            // Everything is caught, exceptions thrown by the listener's own callbacks included, so
            // a throwing onProgress or onFinished also leads to onError.
            listener.onError(url, e);
        }
    }
}

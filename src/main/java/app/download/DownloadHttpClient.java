/*
 * Wraps one shared OkHttpClient (10 s connect, 60 s read and write timeouts) and builds GET
 * requests for a whole file, a byte range or a header probe. Each builder copies the optional
 * header map onto the request and hands it to doAsync. The response therefore arrives later on an
 * OkHttp background thread through the given Callback, not as a return value.
 */
package app.download;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadHttpClient {

    // 连接 读取 写入 超时
    public static final long CONNECT_TIMEOUT = 10L;
    public static final long WRITE_TIMEOUT = 60L;
    public static final long READ_TIMEOUT = 60L;


    public OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
            .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
            .build();


    public static DownloadHttpClient instance;

    /**
     * Creates the shared object lazily; the second null check inside the lock stops two threads
     * that both saw null from each building one.
     */
    public static DownloadHttpClient getInstance() {
        if (instance == null) {
            synchronized (DownloadHttpClient.class) {
                if (instance == null) {
                    instance = new DownloadHttpClient();
                }
            }
        }
        return instance;
    }

    // 异步请求
    public void doAsync(Request request, Callback responseCallback) {
        // enqueue returns at once; OkHttp later calls onFailure or onResponse on its dispatcher
        // thread, and the callback has to close the response body.
        httpClient.newCall(request).enqueue(responseCallback);
    }

    // 同步请求
    public Response doSync(Request request) throws IOException {
        return httpClient.newCall(request).execute();
    }

    // 下载文件
    public void downloadFile(String url, Map<String, String> headerMap, Callback responseCallback) throws IOException {
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // 增加headerMap
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        doAsync(requestBuilder.build(), responseCallback); // 异步访问网络
    }

    // 根据片段下载文件
    public void downloadFileByRange(String url, Map<String, String> headerMap, long rangeStart, long rangeEnd, Callback responseCallback) throws IOException {
        // The header asks for an inclusive byte span, e.g. rangeStart 0 and rangeEnd 999 request
        // the first 1000 bytes; a RANGE entry in headerMap is appended beside it rather than
        // replacing it.
        Request.Builder requestBuilder = new Request.Builder()
                .header("RANGE", "bytes=" + rangeStart + "-" + rangeEnd)
                .url(url);
        // 增加headerMap
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        doAsync(requestBuilder.build(), responseCallback);
    }

    // 获取Content-Length
    public void getContentLength(String url, Map<String, String> headerMap, Callback responseCallback) throws IOException {
        // Sends an ordinary GET, not a HEAD, so the callback gets a body it must close even though
        // only status and headers are used.
        Request.Builder requestBuilder = new Request.Builder().url(url);
        // 增加headerMap
        if (headerMap != null) {
            for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }

        doAsync(requestBuilder.build(), responseCallback);
    }
}

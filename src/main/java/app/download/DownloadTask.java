/*
 * Downloads one URL into a .tmp file beside the target name and moves it to that name when done.
 * start first sends a probe GET; if the server reports Accept-Ranges bytes and a positive length,
 * the file is split into byte ranges fetched in parallel, each writing at its own offset and
 * recording its position in a per-range .cache file so a later start resumes. Otherwise a single
 * stream is written from scratch. Network callbacks run on OkHttp threads, poll the volatile
 * paused and cancelled flags once per buffer, and report per-range states to a Handler on a
 * private looper thread, which combines them and calls the listener.
 */
package app.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.download.DownloadListner;

import app.util.FileTypeUtils;
import app.util.MediaFileUtils;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DownloadTask {

    /**
     * These codes are both message types for handler and the per-range states kept in
     * threadStates; a running range holds 1, the same value as MSG_PROGRESS, so it never counts as
     * finished, paused or cancelled.
     */
    public static final int MSG_PROGRESS = 1;
    public static final int MSG_FINISHED = 2;
    public static final int MSG_PAUSE = 3;
    public static final int MSG_CANCEL = 4;
    public static final int MSG_ERROR = 5;

    public final int kind = 1;

    public File tempFile;
    public File[] partFiles;

    public int threadCount = 4;
    public long contentLength;
    /**
     * Bytes each range has written, counted from that range's own start; the handler sums them for
     * overall progress. Allocated only by initThreads.
     */
    public long[] threadProgress;
    public String totalSizeText = "未知";
    public long lastBytes;
    public long lastTime;

    public volatile boolean cancelled;
    public volatile boolean paused;
    public volatile boolean downloading = false;
    public volatile boolean complete = false;

    /**
     * Maps range index to its latest state code; concurrent because OkHttp threads write it while
     * the handler thread reads it.
     */
    public Map<Integer, Integer> threadStates = new ConcurrentHashMap<>();

    public DownloadHttpClient httpClient;
    public DownloadInfo info;
    public DownloadListner listener;


    public DownloadTask(DownloadInfo info, DownloadListner listener) {
        this.info = info;
        this.listener = listener;
        httpClient = DownloadHttpClient.getInstance();
        // The looper thread must be running before any worker posts a message, since handler is
        // assigned inside it: wait for it, as a request can fail at once.
        new MessageThread().start();
        // handler is volatile, so this spin sees the assignment made on the looper thread.
        while (handler == null) {
            Thread.yield();
        }

    }

    /**
     * 新建的线程，处理相应信息
     */
    public class MessageThread extends Thread {
        /**
         * Prepares a looper on this new thread, builds handler bound to it, then loops forever, so
         * every listener call happens on this thread.
         */
        @Override
        public void run() {
            Looper.prepare();

            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // With no listener every message is dropped, including MSG_FINISHED, so the
                    // temp file is then not moved.
                    if (listener == null) return;

                    switch (msg.what) {
                        case MSG_PROGRESS:
                            long now = SystemClock.uptimeMillis();
                            // 是否在下载 && 时间间隔大于800
                            if (downloading && now - lastTime > 800) {
                                long sum = 0;
                                int len = threadProgress.length;
                                for (int i = 0; i < len; i++) sum += threadProgress[i];
                                // Integer percent: 2,500,000 of 10,000,000 bytes gives 25; an
                                // unknown length reports 0.
                                long progress = (contentLength > 0) ? (100 * sum / contentLength) : 0;
                                String speed = "";

                                // 与上次更新的时间小于2s
                                if (now - lastTime < 2000) {
                                    long ms = now - lastTime;
                                    // Divides before multiplying. E.g. 450000 bytes over 900 ms
                                    // gives 500 * 1000 = 500000 B/s.
                                    long bps = ((sum - lastBytes) / ms) * 1000; // 每秒的下载数据大小
                                    speed = MediaFileUtils.humanReadableBytes(bps, true) + "/s";// 计算下载速度
                                }
                                lastTime = now;
                                lastBytes = sum;

                                String totalSizeTextInProgressMsg = MediaFileUtils.humanReadableBytes(sum, true) + "/" + totalSizeText;
                                listener.onProgress(info.getBusinessTaskIdList(), progress, totalSizeTextInProgressMsg, speed);
                            }
                            break;

                        case MSG_FINISHED:
                            // Every range sends this message when it ends, so the temp file is
                            // moved only once each entry in threadStates is MSG_FINISHED.
                            if (!isAllThreadsFinished()) return;
                            File targetFile = new File(info.getFilePath(), info.getFileName());
                            FileUtils.move(tempFile, targetFile);// 移动临时文件至最终文件
                            // Removes the range position files so a later download of the same
                            // name does not resume from stale offsets.
                            deleteFiles(partFiles);
                            // 重置相关标志
                            resetFlags();
                            complete = true;
                            listener.onFinished(info.getBusinessTaskIdList(), info.getUrl(), targetFile);
                            break;

                        case MSG_PAUSE:
                            // A pause is reported only when every range has stopped as paused or
                            // already finished; resetFlags then clears paused so start can resume.
                            if (matchesAllThreads(MSG_PAUSE)) {
                                resetFlags();
                                listener.onPause();
                            }
                            break;

                        case MSG_CANCEL:
                            if (matchesAllThreads(MSG_CANCEL)) {
                                resetFlags();
                                threadProgress = new long[threadCount];
                                listener.onCancel(info.getBusinessTaskIdList(), info.getUrl());
                            }
                            break;

                        case MSG_ERROR:
                            // resetFlags clears downloading first, so ranges that fail afterwards
                            // do not retry; pause then sets paused, which the other ranges' read
                            // loops notice and stop on.
                            resetFlags();
                            pause(); // 重置其它线程
                            listener.onError(info.getBusinessTaskIdList(), info.getUrl(), ((Exception) msg.obj));
                            break;
                    }
                }
            };

            Looper.loop();
        }
    }

    /**
     * 重置相关标志
     */
    private void resetFlags() {
        paused = false;
        cancelled = false;
        downloading = false;
    }


    /**
     * 线程处理url开启下载
     * @throws IOException
     */
    private void downloadMultiThread() throws IOException {

        for (int i = 0; i < threadCount; i++) {
            // Every range starts as running, so the finished, paused and cancelled checks wait for
            // all of them.
            threadStates.put(i, 1);
        }

        // 临时文件
        tempFile = new File(info.getFilePath(), info.getFileName() + ".tmp");

        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }

        // 首先创建一个临时文件 以保证有足够空间给我们下载
        RandomAccessFile tempRaf = new RandomAccessFile(tempFile, "rw");
        // Preallocates the full length so each range can seek to its own offset; on a resume the
        // same length leaves bytes already written in place.
        tempRaf.setLength(contentLength);
        tempRaf.close();

        // Example: contentLength 10 with threadCount 4 gives blockSize 2 and ranges 0-1, 2-3, 4-5
        // and 6-9, the last range taking the remainder.
        long blockSize = contentLength / threadCount;

        // 开启多个线程下载
        for (int index = 0; index < threadCount; index++) {

            long startPos = index * blockSize;
            long endPos = (index + 1) * blockSize - 1;
            if (index == (threadCount - 1)) {
                // 最后一个线程下载至文件末尾
                endPos = contentLength - 1;
            }

            // 处理当前线程的下载数据
            downloadRangeWithRetry(startPos, endPos, index, 0);
        }
    }

    /**
     * 重试下载
     * @param start 下载开始
     * @param end 下载结束
     * @param index 下载至第几个线程
     * @param retry 重试次数
     */
    private void downloadRangeWithRetry(final long start, final long end, final int index, final int retry) {
        // Synchronous IOExceptions from opening or reading the cache file land here; one retry is
        // allowed (retry < 1), and only while downloading is set.
        try {
            downloadRange(start, end, index, retry);

        } catch (IOException e) {
            if (retry < 1 && downloading) {
                downloadRangeWithRetry(start, end, index, retry + 1);
            } else {
                sendError(e);
            }

        } catch (Exception e) {
            // 下载的是其它异常，非IO异常，直接报错
            sendError(e);
        }
    }


    private void downloadRange(final long start, final long end, final int index, final int retry) throws IOException {

        // 分片文件
        final File partFile = new File(info.getFilePath(), "thread" + index + "_" + info.getFileName() + ".cache");
        // partFiles must already be sized by initThreads; keeping the file here lets the handler
        // delete every cache once all ranges finish.
        partFiles[index] = partFile;

        // 断点续传
        final RandomAccessFile partRaf = new RandomAccessFile(partFile, "rwd");

        // 如果文件存在 从上次保存的位置下载，防止文件下载不完整
        long resumePos;
        if (partFile.exists()) {

            // A fresh empty file gives null, which parseLong rejects, so the range starts from its
            // beginning.
            String startPos = partRaf.readLine();// 读一行文本
            try {
                // 从上次保存的位置开始
                resumePos = Long.parseLong(startPos);
            } catch (NumberFormatException e) {
                resumePos = start;
            }
        } else {
            resumePos = start;
        }

        // 当前线程下载的数据已经超过结束数据
        if (resumePos >= end) {
            closeQuietly(partRaf);
            setThreadState(index, MSG_FINISHED);
            return;
        }

        final long from = resumePos;
        httpClient.downloadFileByRange(info.getUrl(), info.getRequestHeaderMap(), from, end, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (retry < 1 && downloading) {
                    // 重试
                    downloadRangeWithRetry(start, end, index, retry + 1);
                } else {
                    sendError(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                RandomAccessFile raf = null;
                try {
                    // A 200 body is the whole file, so it is accepted only for a range that
                    // starts at 0.
                    if (response.code() != 206 && (response.code() != 200 || from > 0)) {
                        closeQuietly(partRaf, response.body());
                        sendError(new Exception("状态码非206:" + response.code()));
                        return;
                    }

                    // 保存到缓存数据
                    InputStream is = response.body().byteStream();
                    raf = new RandomAccessFile(tempFile, "rw");
                    raf.seek(from);

                    byte[] buffer = new byte[4096];
                    int len;
                    int diff = 0;
                    // 复制数据
                    while ((len = is.read(buffer)) > 0) {

                        // The flags are checked once per 4096-byte read, so a stop takes effect
                        // after the read in progress returns.
                        if (cancelled) {
                            // 这里停止取消
                            closeQuietly(partRaf, raf, is, response.body());
                            // Cancelling deletes this range's position, so the next start fetches
                            // the range from its beginning.
                            deleteFiles(partFile);
                            setThreadState(index, MSG_CANCEL);
                            return;
                        }

                        if (paused) {
                            // 这里暂停
                            closeQuietly(partRaf, raf, is, response.body());
                            // Pausing keeps the cache file, so the next start resumes from the
                            // recorded offset.
                            setThreadState(index, MSG_PAUSE);
                            return;
                        }

                        raf.write(buffer, 0, len);
                        diff += len;
                        long currentPos = from + diff;

                        partRaf.seek(0);
                        // Overwrites the start of the cache file with the absolute offset just
                        // past the bytes written so far.
                        partRaf.write((currentPos + "").getBytes("UTF-8"));// 记录文件的当前位置

                        // 更新进度
                        threadProgress[index] = currentPos - start;
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }

                    // 下载完成后关闭流
                    closeQuietly(partRaf, raf, is, response.body());
                    setThreadState(index, MSG_FINISHED);

                } catch (Exception e) {
                    closeQuietly(partRaf, raf, response.body());
                    // Only IOExceptions are retried, once and only while downloading; other
                    // failures go straight to the error path.
                    if (e instanceof  IOException && retry < 1 && downloading) {
                        // 重试
                        downloadRangeWithRetry(start, end, index, retry + 1);
                    } else {
                        sendError(e);
                    }
                }
            }
        });
    }


    /**
     * 单线程下载流程
     */
    private void tryDownloadSingle() {
        try {
            downloadSingle();
        } catch (Exception e) {
            sendError(e);
        }
    }

    /**
     * 服务器地址不支持，不支持多线程下载
     * @throws IOException
     */
    private void downloadSingle() throws IOException {

        // A single stream is tracked as range 0, so the same finished, paused and cancelled checks
        // apply.
        threadStates.put(0, 1);

        tempFile = new File(info.getFilePath(), info.getFileName() + ".tmp");

        if (!tempFile.getParentFile().exists()) {
            tempFile.getParentFile().mkdirs();
        }

        // Without range support there is nothing to resume from, so any earlier partial temp file,
        // including one left by a pause, is discarded and the download restarts at zero.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        httpClient.downloadFile(info.getUrl(), info.getRequestHeaderMap(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                sendError(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BufferedOutputStream bos = null;
                try {

                    if (response.code() != 200 && response.code() != 206) {
                        // 请求出错
                        sendError(new Exception("状态码错误:" + response.code()));
                        return;
                    }

                    InputStream is = response.body().byteStream();
                    bos = new BufferedOutputStream(new FileOutputStream(tempFile));

                    long total = 0;

                    byte[] buffer = new byte[4096];
                    int len;
                    // 复制数据
                    while ((len = is.read(buffer)) > 0) {

                        if (cancelled) {
                            // 这里停止取消
                            closeQuietly(bos, is, response.body());
                            deleteFiles(tempFile);
                            setThreadState(0, MSG_CANCEL);
                            return;
                        }
                        if (paused) {
                            // 这里暂停
                            closeQuietly(bos, is, response.body());
                            setThreadState(0, MSG_PAUSE);
                            return;
                        }

                        bos.write(buffer, 0, len);

                        total += len;

                        // total covers this response only, matching a temp file that always starts
                        // empty.
                        threadProgress[0] = total;
                        handler.sendEmptyMessage(MSG_PROGRESS);
                    }
                    closeQuietly(bos, is, response.body());

                    setThreadState(0, MSG_FINISHED);

                } catch (Exception e) {
                    closeQuietly(bos, response.body());
                    sendError(e);
                }
            }
        });
    }

    private void closeQuietly(Closeable... cs) {
        try {
            for (Closeable c : cs) {
                if (c != null) c.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            int len = cs.length;
            for (int i = 0; i < len; i++) cs[i] = null;
        }
    }

    /**
     * 判断是否为pause或cancel
     * @param msgCode
     * @return
     */
    private boolean matchesAllThreads(int msgCode) {
        // True when each state is finished or equals msgCode, e.g. states {0: 2, 1: 3} with
        // MSG_PAUSE; an empty map also gives true.
        for (Integer state : threadStates.values()) {
            if (!state.equals(MSG_FINISHED) && !state.equals(msgCode)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否全部线程下载完成
     * @return
     */
    private boolean isAllThreadsFinished() {
        for (Integer state : threadStates.values()) {
            if (!state.equals(MSG_FINISHED)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 线程初始化
     * @param len
     */
    private void initThreads(int len) {
        threadCount = len;
        threadProgress = new long[len];
        partFiles = new File[len];
        if (contentLength > 0)
            totalSizeText = MediaFileUtils.humanReadableBytes(contentLength, true);
    }


    /**
     * 删除文件
     *
     * @param files
     */
    private void deleteFiles(File... files) {
        if (files == null) return;

        int len = files.length;
        for (int i = 0; i < len; i++) {
            if (files[i] != null && files[i].exists()) {
                files[i].delete();
            }
        }
    }

    /**
     * 发出信息
     *
     * @param threadId
     * @param state
     */
    private void setThreadState(int threadId, int state) {
        // The state is stored before the message is sent, so the handler sees it when it checks
        // all ranges.
        threadStates.put(threadId, state);
        handler.sendEmptyMessage(state);
    }


    public volatile Handler handler;

    private void sendError(Exception e) {
        Message msg = handler.obtainMessage();
        msg.what = MSG_ERROR;
        msg.obj = e;
        handler.sendMessage(msg);
    }


    /**
     * Set once the probe succeeds; later starts then reuse contentLength, multiThread and the
     * thread count instead of probing again.
     */
    public volatile boolean lengthFetched;
    public boolean multiThread;


    public DownloadInfo getDownloadInfo() {
        return info;
    }


    public void cancel() {
        // The temp file is deleted at once. While downloading, each running stream notices
        // cancelled and reports, and the handler calls onCancel once all match; otherwise the
        // callback below fires right away.
        cancelled = true;// 取消

        deleteFiles(tempFile);

        if (!downloading) {// 已暂停的，回调
            if (listener != null) {
                // partFiles is null before the first probe; deleteFiles accepts a null array.
                deleteFiles(partFiles);
                resetFlags();
                listener.onCancel(info.getBusinessTaskIdList(), info.getUrl());
            }
        }
    }


    public boolean isComplete() {
        return this.complete;
    }


    public boolean isDownloading() {
        return this.downloading;
    }


    public void pause() {
        // Only raises the flag; the read loops stop on their next buffer and the handler calls
        // onPause once every range is paused or finished.
        paused = true;// 暂停
    }

    /**
     * start 是同步方法，防止出现并发问题
     */
    public synchronized void start() {
        try {
            // A second start while running is ignored; resetFlags clears any leftover paused or
            // cancelled so the new run does not stop at its first buffer.
            if (downloading) return;

            resetFlags();
            downloading = true;

            if (lengthFetched) {
                // 已经请求过Http数据，直接下载
                if (multiThread) {
                    downloadMultiThread();
                } else {
                    // 单线程下载
                    tryDownloadSingle();
                }
                return;
            }

            // 获取文件大小
            httpClient.getContentLength(info.getUrl(), info.getRequestHeaderMap(), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    sendError(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (response.code() != 200) {
                            // 请求出错
                            closeQuietly(response.body());
                            sendError(new Exception("状态码非200:" + response.code()));
                            return;
                        }

                        // 获取文件名称，如果文件名称中没有后缀
                        if (FileTypeUtils.indexOfExtension(info.getFileName()) == -1) {

                            String headerContentType = response.header("Content-Type");

                            String ext = MediaFileUtils.getExtension(headerContentType, "");

                            info.setFileName(info.getFileName() + ("." + ext));
                        }

                        // 获取文件大小
                        contentLength = response.body().contentLength();
                        // 获取是否支持断点下载
                        String acceptRange = response.header("Accept-Ranges");
                        // Only headers are needed, so the probe body is closed unread.
                        closeQuietly(response.body());

                        if (!TextUtils.isEmpty(acceptRange) && acceptRange.equalsIgnoreCase("bytes") && contentLength > 0) {
                            // 服务器支持断点续传
                            multiThread = true;
                            // 初始化线程数量
                            int threadCount = MediaFileUtils.getThreadNum(contentLength);
                            // 初始化多线程参数
                            initThreads(threadCount);
                            downloadMultiThread();

                        } else {
                            // 不支持断点续传
                            initThreads(1);
                            tryDownloadSingle();
                        }

                        lengthFetched = true;// 已经获取到http里的数据

                    } catch (Exception e) {
                        sendError(e);
                    }
                }
            });
        } catch (IOException e) {
            sendError(e);
            e.printStackTrace();
        }
    }
}

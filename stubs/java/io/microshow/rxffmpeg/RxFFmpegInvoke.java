/*
 * Stand-in for RxFFmpeg (io.microshow.rxffmpeg), which no registry serves: runs the command with
 * the machine's ffmpeg binary (cmd[0] is "ffmpeg") and reports the progress that ffmpeg itself
 * prints. One command runs at a time; exit() stops it.
 */
package io.microshow.rxffmpeg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class RxFFmpegInvoke {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+\\.\\d+)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+\\.\\d+)");

    private static final RxFFmpegInvoke INSTANCE = new RxFFmpegInvoke();

    private volatile Process process;
    private volatile boolean exited;

    public static RxFFmpegInvoke getInstance() {
        return INSTANCE;
    }

    /**
     * Emits one RxFFmpegProgress for each progress line ffmpeg prints, and one with the cancel flag
     * when exit() stopped it; completes when ffmpeg succeeds, fails with its last lines otherwise.
     */
    public Flowable<RxFFmpegProgress> runCommandRxJava(String[] cmd) {
        return Flowable.create(emitter -> {
            exited = false;
            // A separate ffmpeg process runs here, while RxFFmpeg runs its bundled native ffmpeg
            // inside the app.
            Process running = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            process = running;
            Deque<String> lastLines = new ArrayDeque<>();
            long durationMs = 0;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(running.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (lastLines.size() == 5) {
                        lastLines.removeFirst();
                    }
                    lastLines.addLast(line);
                    Matcher duration = DURATION.matcher(line);
                    if (durationMs == 0 && duration.find()) {
                        durationMs = millis(duration);
                    }
                    Matcher time = TIME.matcher(line);
                    if (time.find()) {
                        long timeMs = millis(time);
                        int percent = durationMs > 0 ? (int) Math.min(100, 100 * timeMs / durationMs) : 0;
                        emitter.onNext(new RxFFmpegProgress(percent, timeMs, false));
                    }
                }
            } catch (IOException e) {
                // exit() closes ffmpeg's output as it stops it.
                if (!exited) {
                    throw e;
                }
            }
            int exitCode = running.waitFor();
            if (exited) {
                emitter.onNext(new RxFFmpegProgress(0, 0, true));
                emitter.onComplete();
            } else if (exitCode == 0) {
                emitter.onComplete();
            } else {
                emitter.onError(new RuntimeException(String.join("\n", lastLines)));
            }
        }, BackpressureStrategy.BUFFER);
    }

    private static long millis(Matcher matcher) {
        return (long) ((Integer.parseInt(matcher.group(1)) * 3600 + Integer.parseInt(matcher.group(2)) * 60
                + Double.parseDouble(matcher.group(3))) * 1000);
    }

    public void exit() {
        Process running = process;
        if (running != null && running.isAlive()) {
            exited = true;
            running.destroy();
        }
    }
}

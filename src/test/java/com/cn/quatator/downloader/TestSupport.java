/*
 * Gives the tests a local server in the API's place, canned JSON answers, a recording media-store
 * provider, ffmpeg-made sample videos, a stored sign-in and a way to run the main looper until a
 * condition holds. apiServer has to run before a screen makes requests, since it writes
 * api_base_url and clears ApiClient.instance. signIn writes under App.AUTH_CONTEXT_KEY.
 */
package com.cn.quatator.downloader;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.widget.TextView;

import app.network.ApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API server's place taken by a MockWebServer, a signed-in user, and
 * waiting on the main looper.
 */
public final class TestSupport {

    /**
     * A MockWebServer that the app's api_base_url setting points at.
     */
    public static MockWebServer apiServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        App.SharedInstance().config.setProperty("api_base_url", server.url("/").toString());
        // Cleared after the setting is written, so a client built earlier against another server's
        // URL is not reused.
        ApiClient.instance = null;
        return server;
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Takes the media store's place (Robolectric's own refuses the _data column that the app
     * sets) and keeps what the app tells it.
     */
    public static class MediaStoreRecorder extends ContentProvider {

        public final List<ContentValues> inserted = new ArrayList<>();

        public static MediaStoreRecorder install() {
            // Registers under MediaStore.AUTHORITY, so resolver calls to the media store reach
            // this recorder instead of Robolectric's provider.
            return Robolectric.setupContentProvider(MediaStoreRecorder.class, MediaStore.AUTHORITY);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids follow the insert count: the first insert returns the given uri with /1
            // appended, the second with /2.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Runs the machine's ffmpeg with the arguments and returns what it printed.
     */
    public static String ffmpeg(String... args) throws Exception {
        // -y overwrites an existing output file and -hide_banner keeps the banner out of the
        // returned text; the caller's arguments follow.
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-y"));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The merged output is read to the end before waiting, so the process cannot stall on a
        // full pipe while this thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /**
     * A tiny video made by ffmpeg: a test picture, with a tone unless "-an" is among the options.
     */
    public static File video(File file, String... options) throws Exception {
        // Two generated inputs, a 160x120 test pattern at 10 frames a second and a 440 Hz sine,
        // cut to one second in yuv420p.
        List<String> args = new ArrayList<>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440", "-t", "1", "-pix_fmt", "yuv420p"));
        // Options go after the defaults and before the output path, so they can repeat a default;
        // the player test passes -t 10 and gets a 10000 ms video.
        args.addAll(Arrays.asList(options));
        args.add(file.getAbsolutePath());
        ffmpeg(args.toArray(new String[0]));
        return file;
    }

    /**
     * Stores a user as the login flow does; only a test makes one VIP.
     */
    public static void signIn(boolean vip) {
        // commit() writes synchronously, so the user is stored before the next click; signIn(true)
        // stores {"userId":1,"token":"t","vip":true}.
        App.SharedInstance().getSharedPreferences().edit()
                .putString(App.AUTH_CONTEXT_KEY, "{\"userId\":1,\"token\":\"t\",\"vip\":" + vip + "}").commit();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, until the condition holds, for
     * at most 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Each round advances the looper clock 10 ms and runs what is due, then sleeps 10 ms of
        // real time so background threads progress; after 2001 failed checks the test fails.
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The check comes after the looper has run, so waitFor(() -> true) runs one 10 ms
            // round of main-thread work.
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 2000) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The message of the dialog shown last, or null when none is showing.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // Reads the framework's android.R.id.message view, where an AlertDialog puts its message
        // text.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

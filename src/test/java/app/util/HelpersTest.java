/*
 * Robolectric tests of the static helpers in app.util, with each test pinning down inputs, outputs
 * and edge cases by example. The tests are independent of each other. Inside
 * albumFolderOrderOfChoice, the storage state and the default path are changed step by step, so
 * its assertions depend on their order.
 */
package app.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import com.cn.quatator.downloader.App;
import com.google.common.collect.Sets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first commit's helpers that no screen reaches in full.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void desRoundTripsAndRefusesEmptyInput() {
        // Eight bytes, the key length DES uses.
        byte[] key = "12345678".getBytes();
        String secret = DesUtils.encryptDES2Base64("分享链接 abc", key);
        assertNotEquals("分享链接 abc", secret);
        assertEquals("分享链接 abc", DesUtils.decryptBase64DES(secret, key));
        // Empty data, an empty key or an empty Base64 string is each expected to give null rather
        // than throw.
        assertNull(DesUtils.encrypt(new byte[0], key));
        assertNull(DesUtils.decrypt("x".getBytes(), new byte[0]));
        assertNull(DesUtils.decryptBase64DES("", key));
    }

    @Test
    public void urlsAreParsedAndTheirDomainsNamed() {
        // With two links in the text the later one is returned. A link placed directly after
        // Chinese text, with no space, is still found, and the trailing text is left out.
        assertEquals("https://v.b.com/2", UrlUtils.parseLink("看 http://a.com/1 再看https://v.b.com/2 复制打开"));
        assertEquals("http://a.com/1", UrlUtils.parseLink("复制 http://a.com/1"));
        assertNull(UrlUtils.parseLink("没有网址"));
        assertNull(UrlUtils.parseLink(""));
        assertEquals("example", UrlUtils.getDomainNameFromLink("https://www.Example.com/x"));
        assertNull(UrlUtils.getDomainNameFromLink("http://localhost/x"));
        assertNull(UrlUtils.getDomainNameFromLink("not a url"));
        assertEquals("www.example", UrlUtils.getSubDomainNameFromLink("https://m.www.example.com/x"));
        assertNull(UrlUtils.getSubDomainNameFromLink("https://example.com/x"));
        assertEquals("v.example.com", UrlUtils.getHost("https://v.example.com/x"));
        // Unparseable input gives an empty string, not null.
        assertEquals("", UrlUtils.getHost("::"));
        // Matches when either the subdomain name or the domain name is in the set.
        assertTrue(UrlUtils.isUploadHtmlSite("https://v.www.example.com/x", Sets.newHashSet("www.example")));
        assertTrue(UrlUtils.isUploadHtmlSite("https://example.com/x", Sets.newHashSet("example")));
        assertFalse(UrlUtils.isUploadHtmlSite("https://other.com/x", Sets.newHashSet("example")));
    }

    @Test
    public void mediaFileHelpers() throws Exception {
        // Null or a size under MB_10 gives 1 thread. From MB_10, MB_100, MB_200 and MB_400 upward
        // it gives 4, 6, 8 and 10.
        assertEquals(1, MediaFileUtils.getThreadNum(null));
        assertEquals(1, MediaFileUtils.getThreadNum(MediaFileUtils.MB_10 - 1));
        assertEquals(4, MediaFileUtils.getThreadNum(MediaFileUtils.MB_10));
        assertEquals(6, MediaFileUtils.getThreadNum(MediaFileUtils.MB_100));
        assertEquals(8, MediaFileUtils.getThreadNum(MediaFileUtils.MB_200));
        assertEquals(10, MediaFileUtils.getThreadNum(MediaFileUtils.MB_400));
        // true uses 1000-based units, so 1500 is 1.5 kB; false uses 1024-based units, so 1536 is
        // 1.5 KiB.
        assertEquals("999 B", MediaFileUtils.humanReadableBytes(999, true));
        assertEquals("1.5 kB", MediaFileUtils.humanReadableBytes(1500, true));
        assertEquals("1.5 KiB", MediaFileUtils.humanReadableBytes(1536, false));
        // The same input always gives the same name, and an empty extension adds no dot.
        assertEquals(MediaFileUtils.filenameGenerate("/a/b", "mp4"), MediaFileUtils.filenameGenerate("/a/b", "mp4"));
        assertTrue(MediaFileUtils.filenameGenerate("/a/b", "mp4").endsWith(".mp4"));
        assertFalse(MediaFileUtils.filenameGenerate("/a/b", "").contains("."));
        // The extension is the MIME subtype. An empty type falls back to the default given, and a
        // type with no slash gives an empty string.
        assertEquals("mp4", MediaFileUtils.getExtension("video/mp4", "bin"));
        assertEquals("x-new", MediaFileUtils.getExtension("video/x-new", "bin"));
        assertEquals("bin", MediaFileUtils.getExtension("", "bin"));
        assertEquals("webp", MediaFileUtils.getExtensionFromContentType("image/webp"));
        assertEquals("", MediaFileUtils.getExtensionFromContentType("text"));
        // The comparison is strict: exactly MB_10 is false.
        assertFalse(MediaFileUtils.greaterThan10MB(null));
        assertFalse(MediaFileUtils.greaterThan10MB(MediaFileUtils.MB_10));
        assertTrue(MediaFileUtils.greaterThan10MB(MediaFileUtils.MB_10 + 1));

        String dir = folder.getRoot().getAbsolutePath();
        // The final name is the given name plus the second argument's extension. When g.mp4 and
        // g(1).mp4 exist, the next free name, g(2).mp4, is chosen.
        assertEquals(new File(dir, "g.mp4"), MediaFileUtils.genFinalFile(App.SharedInstance(), "g", "x.mp4", dir));
        new File(dir, "g.mp4").createNewFile();
        new File(dir, "g(1).mp4").createNewFile();
        assertEquals(new File(dir, "g(2).mp4"), MediaFileUtils.genFinalFile(App.SharedInstance(), "g", "x.mp4", dir));
        assertTrue(MediaFileUtils.isFileExists(new File(dir, "g.mp4").getPath()));
        assertFalse(MediaFileUtils.isFileExists(null));

        File source = folder.newFile("source");
        Files.write(source.toPath(), new byte[3000]);
        MediaFileUtils.copy(source, new File(dir, "whole"));
        assertEquals(3000, new File(dir, "whole").length());
        // With the interrupt flag set, copy is expected to write nothing and leave the flag set.
        // Thread.interrupted then reads the flag and clears it, so later code in the test is
        // unaffected.
        Thread.currentThread().interrupt();
        MediaFileUtils.copy(source, new File(dir, "stopped"));
        assertTrue(Thread.interrupted());
        assertEquals(0, new File(dir, "stopped").length());

        Bitmap left = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
        Bitmap right = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        // true scales the shorter image up to the taller height: right becomes 60x20, so 10 + 60 =
        // 70 wide. false scales down to the shorter height: left becomes 5x10, so 5 + 30 = 35.
        Bitmap up = MediaFileUtils.mergeBitmapLR(left, right, true);
        assertEquals(70, up.getWidth());
        assertEquals(20, up.getHeight());
        Bitmap down = MediaFileUtils.mergeBitmapLR(left, right, false);
        assertEquals(35, down.getWidth());
        assertEquals(10, down.getHeight());
    }

    @Test
    public void durationsAndUuids() {
        // 3725 s is 1 h 2 min 5 s. Under an hour the hours field is dropped, and a negative value
        // gives 00:00.
        assertEquals("01:02:05", VideoDurationUtils.getVideoDurationInSec(3725));
        assertEquals("02:05", VideoDurationUtils.getVideoDurationInSec(125));
        assertEquals("00:00", VideoDurationUtils.getVideoDurationInSec(-1));
        // Milliseconds and microseconds are cut to whole seconds, so 125999 ms still shows 02:05.
        assertEquals("02:05", VideoDurationUtils.getVideoDurationInMs(125999));
        assertEquals("02:05", VideoDurationUtils.getVideoDurationInUs(125000000));
        // 32 lowercase hex digits, the form of a UUID without dashes; two calls differ.
        assertTrue(UuidUtils.genUUID().matches("[0-9a-f]{32}"));
        assertNotEquals(UuidUtils.genUUID(), UuidUtils.genUUID());
    }

    @Test
    public void albumFolderOrderOfChoice() {
        Context context = App.SharedInstance();
        // With storage removed, the album and app paths fall back to getExternalFilesDir and the
        // audio folder is null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        String files = context.getExternalFilesDir(null).getAbsolutePath();
        assertEquals(files, StoragePathUtils.getAlbumStoragePath(context).getAbsolutePath());
        assertEquals(files, StoragePathUtils.getAppStoragePath(context).getAbsolutePath());
        assertNull(StoragePathUtils.getAudioDir());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(StoragePathUtils.getAlbumStoragePath(context).getAbsolutePath().endsWith("DCIM/Camera"));
        assertTrue(StoragePathUtils.getAppStoragePath(context).getAbsolutePath().endsWith("/123XZW"));
        assertTrue(StoragePathUtils.getAudioDir().getAbsolutePath().endsWith("/123XZW/Audio"));
        // A default path that exists takes precedence. One that does not exist is ignored, and
        // DCIM/Camera is used again.
        StoragePathUtils.setDefaultStoragePath(folder.getRoot().getAbsolutePath());
        assertEquals(folder.getRoot().getAbsolutePath(), StoragePathUtils.getAlbumStoragePath(context).getAbsolutePath());
        StoragePathUtils.setDefaultStoragePath("/gone");
        assertTrue(StoragePathUtils.getAlbumStoragePath(context).getAbsolutePath().endsWith("DCIM/Camera"));
    }

    @Test
    public void notificationsArePostedUpdatedAndCancelled() {
        NotificationManager manager = (NotificationManager) App.SharedInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper.sendNotification(7, "c", "n", "标题", "内容", null);
        assertEquals("内容", shadowOf(shadowOf(manager).getNotification(7)).getContentText().toString());
        // The same id 7 updates the posted notification instead of adding one, so the manager
        // still holds one entry.
        NotificationHelper.sendProgressNotification(7, "c", "n", "标题", 45, null);
        Notification updated = shadowOf(manager).getNotification(7);
        assertEquals(45, updated.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1, shadowOf(manager).size());
        NotificationHelper.cancelNotification(7);
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void aNewToastOrLoadingDialogReplacesTheLast() {
        // With no dialog showing, success and close are expected to do nothing rather than throw.
        ToastLoadingUtils.successLoadingDialog();
        ToastLoadingUtils.closeLoadingDialog();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToastLoadingUtils.shortBottomToast(activity, "一");
        // App keeps the latest toast, and the next toast cancels it.
        Toast first = App.SharedInstance().getToast();
        ToastLoadingUtils.longCenterToast(activity, "二");
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("二", ShadowToast.getTextOfLatestToast());

        ToastLoadingUtils.showLoadingDialog(activity, "正在提取...");
        // The second loading dialog is expected to close the first, so only the latest one is
        // showing.
        ToastLoadingUtils.showLoadingDialog(activity, "正在刷新列表...", "列表已刷新");
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ToastLoadingUtils.successLoadingDialog();
        // successLoadingDialog may close the dialog later, so waitFor polls until it is no longer
        // showing.
        com.cn.quatator.downloader.TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }
}

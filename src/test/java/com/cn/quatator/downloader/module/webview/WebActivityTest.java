/*
 * Exercises WebActivity against a MockWebServer from TestSupport.apiServer, shut down after each
 * test, with media-store writes recorded. open() builds the screen from createIntent with a title
 * and address. saveImage() imitates a long press on an image and the choice of the dialog's first
 * item, then waits for the resulting toast. The tests cover loading and saving http, data and
 * unsupported image addresses, handling of non-http links in the WebViewClient, and polling of an
 * order's pay status when the screen comes back.
 */
package com.cn.quatator.downloader.module.webview;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.cn.quatator.downloader.TestSupport;

import app.util.StoragePathUtils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static com.cn.quatator.downloader.TestSupport.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.apiServer();
        TestSupport.MediaStoreRecorder.install();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private WebActivity open(String url) {
        return Robolectric.buildActivity(WebActivity.class, WebActivity.createIntent(RuntimeEnvironment.getApplication(), "标题", url))
                .setup().get();
    }

    /**
     * A long press on an image whose address is src, then "保存图片到本地".
     */
    private void saveImage(WebActivity activity, String src) {
        // HitTestResult's constructor and setters are not public, so they are reached by
        // reflection.
        WebView.HitTestResult result = ReflectionHelpers.callConstructor(WebView.HitTestResult.class);
        ReflectionHelpers.callInstanceMethod(result, "setType", ReflectionHelpers.ClassParameter.from(int.class, WebView.HitTestResult.IMAGE_TYPE));
        ReflectionHelpers.callInstanceMethod(result, "setExtra", ReflectionHelpers.ClassParameter.from(String.class, src));
        shadowOf(activity.webView).setHitTestResult(result);
        // Clearing toasts first makes the wait at the end stop on this save's toast rather than an
        // earlier one.
        ShadowToast.reset();
        // The long-click listener must report the press as handled before the dialog is read.
        assertTrue(shadowOf(activity.webView).getOnLongClickListener().onLongClick(activity.webView));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the dialog list is the save action.
        dialog.getListView().performItemClick(null, 0, 0);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void loadsTheAddressAndSavesHttpAndDataImages() throws Exception {
        WebActivity activity = open("example.com/page");
        assertEquals("http:/example.com/page", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("标题", activity.titleView.getText().toString());

        byte[] image = {1, 2, 3, 4};
        // The server answers with a PNG content type and four bytes. They are saved unchanged as a
        // .png file whose name starts with "web_img_".
        server.enqueue(new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(image)));
        saveImage(activity, server.url("/a.png").toString());
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        File[] saved = StoragePathUtils.getAlbumStoragePath(activity).listFiles((dir, name) -> name.endsWith(".png"));
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
        assertTrue(saved[0].getName().startsWith("web_img_"));

        // The fixed PNG is re-encoded into a data: URL below; that case is saved as a .jpg, and
        // exactly one such file must exist.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");
        saveImage(activity, "data:image/png;base64," + Base64.getEncoder().encodeToString(png));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, StoragePathUtils.getAlbumStoragePath(activity).listFiles((dir, name) -> name.endsWith(".jpg")).length);

        // An ftp address is neither http nor data, so it gets the unknown-format toast.
        saveImage(activity, "ftp://host/a.png");
        assertEquals("未知的图片格式", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nonHttpLinksOpenTheirAppOrNameThePayTool() {
        // The page address is never fetched; only the WebViewClient's link handling is driven.
        WebActivity activity = open("http://127.0.0.1:1/pay");
        // A pay scheme with no app to handle it is consumed (true) and shows the
        // screenshot-and-scan dialog.
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "alipays://platformapi/pay"));
        assertEquals("无法自动跳转支付宝，可能手机上未安装支付宝。请截屏保存图片后使用扫码支付！", dialogMessage());

        Intent app = new Intent(Intent.ACTION_VIEW, Uri.parse("weixin://wxpay/1"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.pay";
        info.activityInfo.name = "Pay";
        // Registering a resolvable activity for the weixin intent means the link is launched with
        // its own data string.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(app, info);
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "weixin://wxpay/1"));
        assertEquals("weixin://wxpay/1", shadowOf(activity).getNextStartedActivity().getDataString());
        // An https link is not overridden, so the WebView loads it itself.
        assertFalse(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, "https://a/b"));
    }

    @Test
    public void comingBackPollsThePayStatusAndClosesWhenPaid() throws Exception {
        Intent intent = WebActivity.createIntent(RuntimeEnvironment.getApplication(), "支付", "http://127.0.0.1:1/order")
                .putExtra("order_id", "12");
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        // Setup alone sends no status request, even with order_id present.
        assertEquals(0, server.getRequestCount());

        server.enqueue(json("{\"code\":200,\"data\":{\"status\":0}}"));
        // A pause followed by a resume triggers one status request for order 12. Status 0 leaves
        // the page open.
        controller.pause().resume();
        TestSupport.waitFor(() -> server.getRequestCount() == 1);
        assertEquals("/pay/status?orderId=12", server.takeRequest().getPath());
        // The always-true wait gives the reply one pass before checking that the page did not
        // finish.
        TestSupport.waitFor(() -> true);
        assertFalse(controller.get().isFinishing());

        // Status 1 on the next resume finishes the page.
        server.enqueue(json("{\"code\":200,\"data\":{\"status\":1}}"));
        controller.pause().resume();
        TestSupport.waitFor(() -> controller.get().isFinishing());

        WebActivity page = open("http://127.0.0.1:1/pay");
        // A page without an order id also finishes when notifyPayResult is called.
        page.notifyPayResult("ok");
        TestSupport.waitFor(page::isFinishing);
    }
}

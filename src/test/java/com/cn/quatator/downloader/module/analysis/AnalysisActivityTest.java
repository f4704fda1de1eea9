/*
 * Drives the single-link analysis screen through its input box and button against a MockWebServer,
 * checking the request sent, the screen each kind of answer opens, and the dialogs and toasts for
 * failure codes and bad input. The analyse helper clicks once, waits for the button to come back,
 * consumes one recorded request and returns the next started activity, so answers are enqueued one
 * per call and in order.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.react.RnExpeStackActivity;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static com.cn.quatator.downloader.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalysisActivityTest {

    private MockWebServer server;
    private ActivityController<AnalysisActivity> controller;
    private AnalysisActivity activity;

    @Before
    public void setUp() throws Exception {
        // The server comes first so the activity built next already sees its base URL; the
        // pageType extra sets the title and support tip checked later.
        server = TestSupport.apiServer();
        controller = Robolectric.buildActivity(AnalysisActivity.class,
                new Intent().putExtra("pageType", "IMAGES_DOWNLOADER")).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Sends the box's text and returns the screen the answer opened, or null.
     */
    private Intent analyse(String text, String answer) throws Exception {
        activity.linkInput.setText(text);
        server.enqueue(json(answer));
        activity.analyseButton.performClick();
        // The button is disabled while a request is in flight; its return to enabled is how the
        // helper knows the answer was handled.
        assertTrue(!activity.analyseButton.isEnabled());
        TestSupport.waitFor(() -> activity.analyseButton.isEnabled());
        // Takes one recorded request per call; takeRequest blocks while the queue is empty.
        RecordedRequest request = server.takeRequest();
        assertEquals("/video/analysis?url=https%3A%2F%2Fv.example.com%2Fabc", request.getPath());
        // getNextStartedActivity removes the intent it returns, so each call sees only what its
        // own answer started, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void answersOpenTheirDownloadScreens() throws Exception {
        assertEquals("图集批量下载", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(App.SharedInstance().getConfigValue("ImagesDownloaderSupportTip"),
                ((TextView) activity.findViewById(R.id.tv_support_tip)).getText().toString());
        TestSupport.signIn(false);
        String text = "看看这个 https://v.example.com/abc 复制打开";

        // A type of multi_format_video opens the multi-format screen, with the data object passed
        // on as its JSON text.
        Intent intent = analyse(text, "{\"code\":200,\"data\":{\"type\":\"multi_format_video\",\"video\":\"http://a/v.mp4\"}}");
        assertEquals(MultiFormatVideoDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"type\":\"multi_format_video\",\"video\":\"http://a/v.mp4\"}", intent.getStringExtra("data"));

        // multi_video opens the multi-video screen, marked with source_type MULTI_VIDEO.
        intent = analyse(text, "{\"code\":200,\"data\":{\"type\":\"multi_video\",\"video\":[{\"video\":\"http://a/1.mp4\"}]}}");
        assertEquals(MultiVideoDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("MULTI_VIDEO", intent.getStringExtra("source_type"));

        // With no type, a video wins over images and opens the single-video screen.
        intent = analyse(text, "{\"code\":200,\"data\":{\"video\":\"http://a/v.mp4\",\"imgs\":[\"http://a/1.jpg\"]}}");
        assertEquals(SingleVideoDownloadActivity.class.getName(), intent.getComponent().getClassName());

        intent = analyse(text, "{\"code\":200,\"data\":{\"imgs\":[\"http://a/1.jpg\"]}}");
        assertEquals(ImagesDownloadActivity.class.getName(), intent.getComponent().getClassName());

        // Empty imgs still open the images screen when a cover is present.
        intent = analyse(text, "{\"code\":200,\"data\":{\"cover\":\"http://a/c.jpg\",\"imgs\":[]}}");
        assertEquals(ImagesDownloadActivity.class.getName(), intent.getComponent().getClassName());

        // Data with no video, images or cover opens nothing and shows a toast.
        assertNull(analyse(text, "{\"code\":200,\"data\":{\"text\":\"nothing\"}}"));
        assertEquals("提取失败，请检查输入的链接地址是否正确", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codesShowTheirDialogsAndToasts() throws Exception {
        TestSupport.signIn(false);
        String text = "https://v.example.com/abc";

        assertNull(analyse(text, "{\"code\":-100}"));
        assertEquals("今天的免费提取次数已经用完了，开通会员无限制提取哦~", dialogMessage());

        analyse(text, "{\"code\":-102}");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(RnExpeStackActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        analyse(text, "{\"code\":-101}");
        assertEquals("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~", dialogMessage());

        // -99 gives a fixed toast, while other codes such as 500 show the server's msg followed by
        // the same closing text.
        analyse(text, "{\"code\":-99}");
        assertEquals("抱歉，本次提取失败，可能暂不支持此类链接。\n\n如有疑问，请联系客服反馈!", ShadowToast.getTextOfLatestToast());

        analyse(text, "{\"code\":500,\"msg\":\"服务器忙\"}");
        assertEquals("服务器忙\n\n如有疑问，请联系客服反馈!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mistakesAndTheSignInStopTheClickBeforeAnyRequest() {
        // Each check stops the click before any request: no user shows a dialog, an empty box and
        // text without an address show toasts, and the request count stays zero.
        activity.linkInput.setText("https://v.example.com/abc");
        activity.analyseButton.performClick();
        assertEquals("您还未登录，登录后每天都可以免费使用哦~", dialogMessage());

        TestSupport.signIn(false);
        activity.linkInput.setText("");
        activity.analyseButton.performClick();
        assertEquals("请将复制的链接粘贴到输入框", ShadowToast.getTextOfLatestToast());

        activity.linkInput.setText("没有网址的文字");
        activity.analyseButton.performClick();
        assertEquals("请检查您输入的内容里是否包含网址", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // btn_action opens the download list screen.
        activity.findViewById(R.id.btn_action).performClick();
        assertEquals(DownloadListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clipboardFillsTheBoxOnceAndClearEmptiesIt() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "复制 https://v.example.com/abc"));
        // Pausing with focus lost, then resuming with focus regained, imitates coming back to the
        // app, which is when the clipboard is read.
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        TestSupport.waitFor(() -> activity.linkInput.getText().length() > 0);
        assertEquals("复制 https://v.example.com/abc", activity.linkInput.getText().toString());
        assertEquals(View.VISIBLE, activity.clearButton.getVisibility());

        activity.clearButton.performClick();
        assertEquals("", activity.linkInput.getText().toString());
        assertEquals(View.GONE, activity.clearButton.getVisibility());

        // A second return with the same clip leaves the box empty, so one clip fills it only once.
        controller.pause().windowFocusChanged(false).resume().windowFocusChanged(true);
        TestSupport.waitFor(() -> true);
        assertEquals("", activity.linkInput.getText().toString());
    }
}

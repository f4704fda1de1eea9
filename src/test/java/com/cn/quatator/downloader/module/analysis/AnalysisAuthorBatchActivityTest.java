/*
 * Checks the author batch screen: sign-in and then VIP are required before any request, and each
 * answer to the analysisAuthor call either opens the author video list or shows why not. setUp
 * fixes the box text, so every request carries the same encoded address.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Intent;

import com.cn.quatator.downloader.TestSupport;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.cn.quatator.downloader.TestSupport.dialogMessage;
import static com.cn.quatator.downloader.TestSupport.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalysisAuthorBatchActivityTest {

    private MockWebServer server;
    private AnalysisAuthorBatchActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.apiServer();
        activity = Robolectric.buildActivity(AnalysisAuthorBatchActivity.class).setup().get();
        activity.linkInput.setText("作者主页 https://u.example.com/author/7");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Intent analyse(String answer) throws Exception {
        server.enqueue(json(answer));
        activity.analyseButton.performClick();
        TestSupport.waitFor(() -> activity.analyseButton.isEnabled());
        // The address is cut from the text and sent percent-encoded as url.
        assertEquals("/video/analysisAuthor?url=https%3A%2F%2Fu.example.com%2Fauthor%2F7", server.takeRequest().getPath());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInThenVipAreChecked() {
        // Sign-in is checked first; a signed-in non-VIP user then meets the VIP dialog, and
        // neither sends a request.
        activity.analyseButton.performClick();
        assertEquals("您还未登录，登录后每天都可以免费使用哦~", dialogMessage());
        TestSupport.signIn(false);
        activity.analyseButton.performClick();
        assertEquals("该功能仅限VIP用户使用，开通会员立享特权~", dialogMessage());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void videosOpenTheAuthorListAndOtherAnswersTellWhy() throws Exception {
        TestSupport.signIn(true);
        String data = "{\"video\":[{\"video\":\"http://a/1.mp4\",\"title\":\"一\"}],\"cursor\":\"1\",\"hasMore\":true}";
        // The data object is passed on unchanged, with source_type AUTHOR_VIDEO and the bare
        // address as link, which the list later uses for further pages.
        Intent intent = analyse("{\"code\":200,\"data\":" + data + "}");
        assertEquals(MultiVideoDownloadActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(data, intent.getStringExtra("data"));
        assertEquals("AUTHOR_VIDEO", intent.getStringExtra("source_type"));
        assertEquals("https://u.example.com/author/7", intent.getStringExtra("link"));

        // An empty video list opens nothing and shows a toast.
        assertNull(analyse("{\"code\":200,\"data\":{\"video\":[]}}"));
        assertEquals("提取失败，请检查粘贴的分享链接是否包含视频", ShadowToast.getTextOfLatestToast());

        analyse("{\"code\":-101}");
        assertEquals("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~", dialogMessage());

        // Here -100 does not bring the single-link screen's quota dialog; its msg is shown as a
        // toast with the closing text added.
        analyse("{\"code\":-100,\"msg\":\"次数已用完\"}");
        assertEquals("次数已用完\n\n如有疑问，请联系客服反馈!", ShadowToast.getTextOfLatestToast());
    }
}

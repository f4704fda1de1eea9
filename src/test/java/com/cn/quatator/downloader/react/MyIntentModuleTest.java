/*
 * Obtains MyIntentModule the way the app's React Native host does. It reads App's package list by
 * reflection, picks MyReactPackage and takes its first native module, built on a
 * ReactApplicationContext whose current activity is a plain Robolectric activity. Promises from
 * promise() append resolved values and rejection errors to two lists in call order, so assertions
 * index them by call position. The tests cover opening listed screens from JS, picking a file and
 * then opening a tool, build config and moving media to the album, popping and QQ-group links with
 * events and upgrade, and push messages forwarded to the intent service.
 */
package com.cn.quatator.downloader.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.TestSupport;
import com.cn.quatator.downloader.module.analysis.AnalysisActivity;
import com.cn.quatator.downloader.module.tools.VideoEditingActivity;
import com.cn.quatator.downloader.module.tools.WatermarkRemoveActivity;
import com.cn.quatator.downloader.service.AppIntentService;
import com.cn.quatator.downloader.service.AppPushService;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.igexin.sdk.PushService;
import com.tencent.bugly.crashreport.CrashReport;

import app.react.MyReactPackage;
import app.util.StoragePathUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge as React Native joins it: App's host lists MyReactPackage, whose MyIntentModule runs
 * on a ReactApplicationContext whose current activity is set.
 */
@RunWith(RobolectricTestRunner.class)
public class MyIntentModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> resolved = new ArrayList<>();
    private final List<Object> rejected = new ArrayList<>();
    private Application app;
    private Activity activity;
    private MyIntentModule module;

    /**
     * A promise whose reject keeps the error (PromiseImpl's own needs React Native's native code).
     */
    private PromiseImpl promise() {
        return new PromiseImpl(args -> resolved.add(args[0]), null) {
            @Override
            public void reject(Throwable throwable) {
                rejected.add(throwable);
            }
        };
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // onHostResume makes this activity current, so screens the module starts are recorded on
        // this activity's shadow.
        context.onHostResume(activity);
        // getPackages is protected on ReactNativeHost, hence the reflective call.
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(App.SharedInstance().getReactNativeHost(), "getPackages");
        ReactPackage myPackage = packages.stream().filter(p -> p instanceof MyReactPackage).findFirst().get();
        // The cast below depends on IntentModule being the package's first module.
        NativeModule nativeModule = myPackage.createNativeModules(context).get(0);
        assertEquals("IntentModule", nativeModule.getName());
        module = (MyIntentModule) nativeModule;
    }

    @Test
    public void startActivityFromJsOpensListedScreensWithStringExtras() {
        for (String name : MyIntentModule.NATIVE_ACTIVITY_MAP.keySet()) {
            // Every value becomes a string extra. The number 12 arrives as "12.0", the string form
            // of a double.
            module.startActivityFromJS(name, JavaOnlyMap.of("pageType", "HD_VIDEO_DOWNLOADER", "orderId", 12));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(MyIntentModule.NATIVE_ACTIVITY_MAP.get(name).getName(), intent.getComponent().getClassName());
            assertEquals("HD_VIDEO_DOWNLOADER", intent.getStringExtra("pageType"));
            assertEquals("12.0", intent.getStringExtra("orderId"));
        }
        assertEquals(AnalysisActivity.class, MyIntentModule.NATIVE_ACTIVITY_MAP.get("AnalysisActivity"));
        // A name missing from NATIVE_ACTIVITY_MAP throws, and the message names it.
        try {
            module.startActivityFromJS("DownloadListActivity", null);
            fail();
        } catch (JSApplicationIllegalArgumentException e) {
            assertEquals("No Such Native Activity: DownloadListActivity", e.getMessage());
        }
    }

    @Test
    public void toolPagePicksThenOpensTheToolWithThePickedFile() {
        // Each tool constant serves as its own request code and picks an image or a video through
        // ACTION_GET_CONTENT.
        module.startToolPageFromJS(MyIntentModule.REMOVE_IMAGE_WATERMARK);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(MyIntentModule.REMOVE_IMAGE_WATERMARK, pick.requestCode);
        module.startToolPageFromJS(MyIntentModule.VIDEO_EDITING_VIDEO_GIF);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        assertEquals(MyIntentModule.VIDEO_EDITING_VIDEO_GIF, pick.requestCode);

        // Clearing the recorded starts leaves only the tool launches for the checks that follow.
        shadowOf(activity).clearNextStartedActivities();
        Intent picked = new Intent().setData(Uri.fromFile(new File("/sdcard/a.png")));
        // An OK result carrying a file URI opens the matching tool with the path and its action
        // name.
        module.onActivityResult(activity, MyIntentModule.REMOVE_IMAGE_WATERMARK, Activity.RESULT_OK, picked);
        Intent tool = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatermarkRemoveActivity.class.getName(), tool.getComponent().getClassName());
        assertEquals("/sdcard/a.png", tool.getStringExtra("file"));
        assertEquals("action_image_watermark_remove", tool.getStringExtra("action"));
        module.onActivityResult(activity, MyIntentModule.VIDEO_MODIFY_MD5, Activity.RESULT_OK, picked);
        assertEquals(VideoEditingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A cancelled result, or an OK result without data, starts nothing.
        module.onActivityResult(activity, MyIntentModule.VIDEO_MODIFY_MD5, Activity.RESULT_CANCELED, picked);
        module.onActivityResult(activity, MyIntentModule.VIDEO_MODIFY_MD5, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buildConfigAndMoveToAlbumAnswerThePromise() throws Exception {
        // Three keys resolve in order: 151, "1.5.1" and null. An unknown key rejects.
        module.getBuildConfig("VERSION_CODE", promise());
        module.getBuildConfig("VERSION_NAME", promise());
        module.getBuildConfig("UPGRADE_VERSION_NAME", promise());
        assertEquals(3, resolved.size());
        assertEquals(151, resolved.get(0));
        assertEquals("1.5.1", resolved.get(1));
        assertNull(resolved.get(2));
        module.getBuildConfig("OTHER", promise());
        assertEquals(1, rejected.size());

        File file = folder.newFile("edited.mp4");
        Files.write(file.toPath(), "v".getBytes());
        module.moveMediaToAlbum(file.getAbsolutePath(), promise());
        // Index 3 holds the move's result because the three build-config values came first.
        File moved = new File((String) resolved.get(3));
        assertEquals(StoragePathUtils.getAlbumStoragePath(app).getAbsolutePath(), moved.getParent());
        // The moved file gets a 32-hex-character name with the source's extension, in the album
        // folder. It keeps the same bytes, the source is gone, and the new path is passed to the
        // media scanner.
        assertTrue(moved.getName().matches("[0-9a-f]{32}\\.mp4"));
        assertArrayEquals("v".getBytes(), Files.readAllBytes(moved.toPath()));
        assertFalse(file.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.getAbsolutePath()));

        // A missing source rejects and adds no resolved value.
        module.moveMediaToAlbum("/no/such/file.mp4", promise());
        assertEquals(2, rejected.size());
        assertEquals(4, resolved.size());
    }

    @Test
    public void popToQqAndEvents() {
        module.popCurrentActivity();
        assertTrue(activity.isFinishing());

        // With activity checking on, an intent that nothing resolves fails, and the module shows
        // the not-installed toast.
        shadowOf(app).checkActivities(true);
        module.toQQGroup("k1");
        assertEquals("未安装手机QQ或安装的版本不支持", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);
        module.toQQGroup("k1");
        // With checking off, the start is recorded, and its data ends with the URL-encoded form of
        // "&k=k1".
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("%26k%3Dk1"));

        List<Object[]> events = new ArrayList<>();
        // The static emitter is swapped for one that records each name and payload.
        MyIntentModule.eventEmitter = (name, data) -> events.add(new Object[]{name, data});
        JavaOnlyMap params = JavaOnlyMap.of("a", 1);
        MyIntentModule.sendEvent("refresh", params);
        assertArrayEquals(new Object[]{"refresh", params}, events.get(0));

        // App starts Bugly with the configured id. Beta's check needs the process name, which
        // Robolectric's pid 0 does not give ("current process: 0"), so here it shows no toast.
        module.upgradeApp();
        assertEquals(App.SharedInstance().getConfigValue("bugly_app_id"), CrashReport.getAppID());
    }

    @Test
    public void pushMessagesReachTheIntentServiceAndAnEmptyOneIsDropped() {
        // App start has already started AppPushService, so it is the first recorded service.
        assertEquals(AppPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        ReflectionHelpers.setStaticField(com.tencent.bugly.b.class, "c", true);
        for (String message : new String[]{"hello", ""}) {
            // Each message is delivered to the push service, which forwards an intent to
            // AppIntentService; that intent is then run by hand.
            Robolectric.buildService(AppPushService.class, new Intent().putExtra(PushService.EXTRA_MESSAGE, message)).create().startCommand(0, 1);
            Intent forwarded = shadowOf(app).getNextStartedService();
            assertEquals(AppIntentService.class.getName(), forwarded.getComponent().getClassName());
            Robolectric.buildService(AppIntentService.class, forwarded).create().startCommand(0, 1);
        }
        // The intent service works off the main thread, so the test waits for two log lines and
        // sorts them, because their order is not fixed.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag(AppIntentService.TAG).size() > 1);
        List<String> logged = new ArrayList<>();
        ShadowLog.getLogsForTag(AppIntentService.TAG).forEach(log -> logged.add(log.msg));
        logged.sort(null);
        assertEquals(Arrays.asList("接收到透传消息:hello", "透传消息为空"), logged);
    }
}

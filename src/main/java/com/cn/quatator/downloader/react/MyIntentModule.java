/*
 * Exposes native Android actions to JavaScript as the React Native module "IntentModule": opening
 * a fixed set of activities, moving media into the album, reading build values, opening a deep
 * link and triggering upgrade checks. Tool pages take two steps: startToolPageFromJS opens the
 * Matisse picker under a request code, and onActivityResult, registered as a listener in the
 * constructor, opens the editor matching that code for the first picked path. initialize stores
 * the event emitter that sendEvent uses.
 */
package com.cn.quatator.downloader.react;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.CollectionUtils;
import com.blankj.utilcode.util.FileUtils;
import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.module.analysis.AnalysisActivity;
import com.cn.quatator.downloader.module.analysis.AnalysisAuthorBatchActivity;
import com.cn.quatator.downloader.module.analysis.WxDownloadActivity;
import com.cn.quatator.downloader.module.main.SaveLocationActivity;
import com.cn.quatator.downloader.module.tools.VideoEditingActivity;
import com.cn.quatator.downloader.module.tools.WatermarkRemoveActivity;
import com.cn.quatator.downloader.module.webview.WebActivity;
import com.facebook.common.internal.Sets;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.common.collect.Maps;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import app.util.MediaFileUtils;
import app.util.UuidUtils;
import e.r.a.e.a.a_2;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyIntentModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Request codes shared by startToolPageFromJS, which hands the code to Matisse, and
     * onActivityResult, which maps it back to a tool; only REMOVE_IMAGE_WATERMARK picks images.
     */
    public static final int REMOVE_VIDEO_WATERMARK = 100;
    public static final int REMOVE_IMAGE_WATERMARK = 101;
    public static final int VIDEO_MODIFY_MD5 = 102;
    public static final int VIDEO_EXTRACT_AUDIO = 103;
    public static final int VIDEO_EDITING_SIZE_CLIPPING = 104;
    public static final int VIDEO_EDITING_VIDEO_GIF = 105;
    /**
     * Null until initialize runs; being static, it is shared by every instance and holds whatever
     * the latest initialize assigned.
     */
    public static DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;
    /**
     * Allow-list for startActivityFromJS: the name JavaScript passes on the left, the activity it
     * opens on the right; names not in this map are rejected.
     */
    public static Map<String, Class<?>> NATIVE_ACTIVITY_MAP = Maps.newHashMap();

    static {

        NATIVE_ACTIVITY_MAP.put("SaveLocationActivity", SaveLocationActivity.class);
        NATIVE_ACTIVITY_MAP.put("AnalysisActivity", AnalysisActivity.class);
        NATIVE_ACTIVITY_MAP.put("AnalysisAuthorBatchActivity", AnalysisAuthorBatchActivity.class);
        NATIVE_ACTIVITY_MAP.put("WxDownloadActivity", WxDownloadActivity.class);
        NATIVE_ACTIVITY_MAP.put("WebActivity", WebActivity.class);
    }

    public MyIntentModule(@Nullable ReactApplicationContext reactContext) {

        super(reactContext);
        // Registering here is what lets onActivityResult see the picker's result once
        // startToolPageFromJS has opened it.
        reactContext.addActivityEventListener(this);
    }


    /**
     * Each tool helper opens an editor for the picked file, passing its path as the "file" extra
     * and the operation as "action"; VideoEditingActivity serves four actions and
     * WatermarkRemoveActivity two.
     */
    private void extractAudio(String file) {

        Intent intent = new Intent(getCurrentActivity(), VideoEditingActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_extract_audio");
        getCurrentActivity().startActivity(intent);
    }

    private void imageWatermarkRemove(String file) {

        Intent intent = new Intent(getCurrentActivity(), WatermarkRemoveActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_image_watermark_remove");
        getCurrentActivity().startActivity(intent);
    }

    private void modifyMD5(String file) {

        Intent intent = new Intent(getCurrentActivity(), VideoEditingActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_video_modify_md5");
        getCurrentActivity().startActivity(intent);
    }

    /**
     * Works only after initialize has set eventEmitter; params may be null for an event without
     * data.
     */
    public static void sendEvent(String eventName, @Nullable WritableMap params) {

        eventEmitter.emit(eventName, params);
    }

    private void sizeClipping(String file) {

        Intent intent = new Intent(getCurrentActivity(), VideoEditingActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_size_clipping");
        getCurrentActivity().startActivity(intent);
    }

    private void videoGif(String file) {

        Intent intent = new Intent(getCurrentActivity(), VideoEditingActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_video_gif");
        getCurrentActivity().startActivity(intent);
    }

    private void videoWatermarkRemove(String file) {

        Intent intent = new Intent(getCurrentActivity(), WatermarkRemoveActivity.class);
        intent.putExtra("file", file);
        intent.putExtra("action", "action_video_watermark_remove");
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void getBuildConfig(String key, Promise promise) {

        // VERSION_CODE and VERSION_NAME resolve values fixed in this code; UPGRADE_VERSION_NAME
        // resolves the version Beta reports, or null when it has no upgrade info.
        switch (key) {
            case "VERSION_CODE":
                promise.resolve(151);
                return;
            case "VERSION_NAME":
                promise.resolve("1.5.1");
                return;
            case "UPGRADE_VERSION_NAME":
                UpgradeInfo info = Beta.getUpgradeInfo();
                if (info != null) {
                    promise.resolve(info.versionName);
                    return;
                }
                promise.resolve(null);
                return;
        }
        promise.reject(new Exception("请指定Key值"));
    }

    @Override
    public void initialize() {

        super.initialize();
        eventEmitter = getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @ReactMethod
    public void moveMediaToAlbum(final String oldFilePath, final Promise promise) {

        // The destination is built from a fresh UUID name together with the old path.
        String fileName = UuidUtils.genUUID();
        File newFile = MediaFileUtils.genFinalFile(App.SharedInstance()
                .getApplicationContext(), fileName, oldFilePath);
        File oldFile = new File(oldFilePath);
        // On a failed move the promise is rejected and the insert notification is skipped.
        if (!FileUtils.move(oldFile, newFile)) {
            promise.reject(new Exception("移动目标文件到相册失败"));
            return;
        }
        // Notifying only after the move succeeds means the new path already holds the file;
        // JavaScript receives that absolute path.
        MediaFileUtils.notifyImageInsert(App.SharedInstance()
                .getApplicationContext(), newFile);
        promise.resolve(newFile.getAbsolutePath());
    }

    @NonNull
    @Override
    public String getName() {

        // JavaScript reaches this module as NativeModules.IntentModule.
        return "IntentModule";
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {

        // Results for any activity started from this React context arrive here, so cancelled ones
        // are dropped and codes outside 100 to 105 fall through the switch.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        List<String> pathResult = Matisse.obtainPathResult(intent);

        String file = null;
        if (CollectionUtils.isNotEmpty(pathResult)) {
            // Only the first path is used; startToolPageFromJS limits the picker to one item, and
            // an empty or missing result ends below.
            file = pathResult.get(0);
        }
        if (file == null) {
            return;
        }
        // For example, a video picked under code 104 reaches sizeClipping, which opens
        // VideoEditingActivity with action "action_size_clipping".
        switch (requestCode) {
            case REMOVE_VIDEO_WATERMARK:
                videoWatermarkRemove(file);
                break;
            case REMOVE_IMAGE_WATERMARK:
                imageWatermarkRemove(file);
                break;
            case VIDEO_MODIFY_MD5:
                modifyMD5(file);
                break;
            case VIDEO_EXTRACT_AUDIO:
                extractAudio(file);
                break;
            case VIDEO_EDITING_SIZE_CLIPPING:
                sizeClipping(file);
                break;
            case VIDEO_EDITING_VIDEO_GIF:
                videoGif(file);
                break;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @ReactMethod
    public void popCurrentActivity() {

        App.SharedInstance().popCurrentActivity();
    }

    @ReactMethod
    public void startActivityFromJS(String activityName, ReadableMap params) {

        // An unknown name throws before any Intent is built.
        if (!NATIVE_ACTIVITY_MAP.containsKey(activityName)) {
            throw new JSApplicationIllegalArgumentException("No Such Native Activity: " + activityName);
        }
        try {
            Activity currentActivity = getCurrentActivity();
            // With no current activity nothing is started and no error is raised.
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, NATIVE_ACTIVITY_MAP.get(activityName));
                if (params != null) {
                    // Every value becomes a String extra through toString, so the target reads
                    // each param as a string; a null value makes toString throw, which the catch
                    // reports.
                    Iterator<Map.Entry<String, Object>> iterator = params.getEntryIterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Object> entry = iterator.next();
                        intent.putExtra(entry.getKey(), entry.getValue()
                                .toString());
                    }
                }
                currentActivity.startActivity(intent);
            }
        } catch (Exception e) {
            // Any failure inside, including one from startActivity, is rethrown as
            // JSApplicationIllegalArgumentException carrying the original message.
            throw new JSApplicationIllegalArgumentException("Start Native Activity Error: " + e.getMessage());
        }
    }

    @ReactMethod
    public void startToolPageFromJS(Integer code) {

        Set<MimeType> mimeTypeSet;
        // Only code 101 opens the picker on images; for example, 100 or 104 show videos only.
        if (REMOVE_IMAGE_WATERMARK == code) {
            mimeTypeSet = Sets.newHashSet(MimeType.ofImage());
        } else {
            mimeTypeSet = Sets.newHashSet(MimeType.ofVideo());
        }
        // One uncounted selection, only the chosen media type shown, and the result returned under
        // code for onActivityResult to dispatch on.
        Matisse.from(getCurrentActivity())
                .choose(mimeTypeSet)
                .countable(false)
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new a_2())
                .theme(R.style.Matisse_Dracula)
                .showPreview(true)
                .showSingleMediaType(true)
                .forResult(code);
    }

    @ReactMethod
    public void toQQGroup(String key) {

        Intent intent = new Intent();
        // key is appended, as given, to the end of this deep-link URI.
        intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq" +
                ".com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
        try {
            getCurrentActivity().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getCurrentActivity(), "未安装手机QQ或安装的版本不支持", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @ReactMethod
    public void upgradeApp() {

        // Asks Beta to check for an upgrade; nothing is reported back to JavaScript here.
        Beta.checkAppUpgrade();
    }
}

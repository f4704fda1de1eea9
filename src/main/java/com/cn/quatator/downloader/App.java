/*
 * The Application subclass that starts the app's libraries and holds app-wide state. onCreate
 * first sets the static instance, then loads config.properties from assets, then starts crash
 * reporting and push. Crash reporting takes its app id from that config, so the config is loaded
 * before it. The activity stack is filled and emptied by lifecycle callbacks. The signed-in user
 * is read from the package's private preferences on every call. The React Native host serves the
 * bundled "index" module with two packages.
 */
package com.cn.quatator.downloader;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.blankj.utilcode.util.Utils;
import com.cn.quatator.downloader.bean.AuthContext;
import com.cn.quatator.downloader.service.AppIntentService;
import com.cn.quatator.downloader.service.AppPushService;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.BuglyLog;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import app.react.MyReactPackage;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: settings from assets/config.properties, the signed-in user from the
 * preferences, the last toast and loading dialog, the stack of open activities, and the React
 * Native host.
 */
public class App extends Application implements ReactApplication {

    public static final String TAG = "App";
    public static final String CONFIG_FILE = "config.properties";
    /**
     * The login flow stores the signed-in user here as JSON.
     */
    public static final String AUTH_CONTEXT_KEY = "auth_context";

    /**
     * Null until onCreate runs, so SharedInstance callers such as ApiClient must run after it.
     */
    public static App instance;

    /**
     * Stays empty if the asset cannot be read; every getConfigValue then returns null.
     */
    public Properties config = new Properties();
    public String lastNotice;
    /**
     * Shared slots that other screens read and replace through the getters and setters below.
     */
    public Toast toast;
    public LoadingDialog loadingDialog;
    /**
     * Three fixed worker threads, handed out by getWxThumbThreadPool.
     */
    public ExecutorService wxThumbThreadPool = Executors.newFixedThreadPool(3);
    /**
     * Open activities in creation order, so the last entry is the newest one.
     */
    public LinkedList<Activity> activities = new LinkedList<>();

    public final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host loads the packaged JS bundle instead of a
            // development server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // MainReactPackage supplies React Native's core native modules; MyReactPackage adds
            // more.
            return Arrays.<ReactPackage>asList(new MainReactPackage(), new MyReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            // Name of the JS entry module inside the bundle.
            return "index";
        }
    };

    public static App SharedInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else, so code started later in this method can already call
        // SharedInstance.
        instance = this;
        Utils.init(this);
        Fresco.initialize(this);
        // The reader is closed by try-with-resources. Reading as UTF-8 keeps non-ASCII values
        // intact, which Properties.load on a bare stream would read as ISO-8859-1.
        try (InputStreamReader reader = new InputStreamReader(getAssets().open(CONFIG_FILE), StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (Exception e) {
            // A missing or broken file is only logged; startup carries on with an empty config.
            BuglyLog.e(TAG, "读取配置失败", e);
        }
        // Has to follow the config load because the app id comes from it; a missing key passes
        // null.
        Bugly.init(this, getConfigValue("bugly_app_id"), false);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Added here and removed on destroy, so the list holds only live activities, in
                // creation order.
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
        // Push starts with AppPushService, and AppIntentService is registered as its intent
        // service.
        PushManager.getInstance().initialize(this, AppPushService.class);
        PushManager.getInstance().registerPushIntentService(this, AppIntentService.class);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    public String getConfigValue(String key) {
        return config.getProperty(key);
    }

    public SharedPreferences getSharedPreferences() {
        // One private preferences file named after the package; the sign-in JSON is stored in it.
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user, or null when nobody has signed in.
     */
    public AuthContext getAuthContext() {
        String json = getSharedPreferences().getString(AUTH_CONTEXT_KEY, null);
        // A missing key (null default) and an empty value both count as signed out.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // A new Gson is built on each call; malformed stored JSON throws JsonSyntaxException to
        // the caller instead of returning null.
        return new Gson().fromJson(json, AuthContext.class);
    }

    public boolean isVip() {
        AuthContext authContext = getAuthContext();
        // A signed-out user is never VIP.
        return authContext != null && authContext.isVip();
    }

    public String getLastNotice() {
        return lastNotice;
    }

    public void setLastNotice(String lastNotice) {
        this.lastNotice = lastNotice;
    }

    public Toast getToast() {
        return toast;
    }

    public void setToast(Toast toast) {
        this.toast = toast;
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }

    public void setLoadingDialog(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }

    public ExecutorService getWxThumbThreadPool() {
        return wxThumbThreadPool;
    }

    /**
     * Finishes the activity on top of the stack.
     */
    public void popCurrentActivity() {
        if (!activities.isEmpty()) {
            // finish only starts the close; the entry stays in the list until onActivityDestroyed
            // removes it.
            activities.getLast().finish();
        }
    }
}

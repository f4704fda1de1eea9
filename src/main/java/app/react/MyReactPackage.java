/*
 * Registers native code with React Native: createNativeModules exposes a single MyIntentModule
 * bound to the given context, and createViewManagers contributes no custom views.
 */
package app.react;

import com.cn.quatator.downloader.react.MyIntentModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MyReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // A new module instance is built on every call.
        return Arrays.<NativeModule>asList(
                new MyIntentModule(reactApplicationContext)
        );
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}

/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves; no push server is
 * rebuilt. initialize() starts the app's PushService, which hands the client id and each message
 * sent to it to the registered GTIntentService.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    Class<? extends GTIntentService> intentServiceClass;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /**
     * Only starts the given service here, while the Getui SDK also registers with its push
     * servers.
     */
    public void initialize(Context context, Class<? extends PushService> pushServiceClass) {
        context.startService(new Intent(context, pushServiceClass));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentServiceClass) {
        this.intentServiceClass = intentServiceClass;
    }
}

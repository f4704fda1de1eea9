/*
 * Stand-in for the Getui push SDK's service (com.igexin.sdk). Started plainly it hands this
 * install's client id to the registered GTIntentService; started with a "message" extra it hands
 * that message on as a transparent message (an empty one has no payload).
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushService extends Service {

    public static final String EXTRA_MESSAGE = "message";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Class<? extends GTIntentService> target = PushManager.getInstance().intentServiceClass;
        if (target == null) {
            return START_NOT_STICKY;
        }
        Intent forward = new Intent(this, target);
        if (intent != null && intent.hasExtra(EXTRA_MESSAGE)) {
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            forward.setAction(GTIntentService.ACTION_MESSAGE)
                    .putExtra(GTIntentService.EXTRA_PAYLOAD, TextUtils.isEmpty(message) ? null : message.getBytes(StandardCharsets.UTF_8));
        } else {
            forward.setAction(GTIntentService.ACTION_CLIENT_ID)
                    .putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId());
        }
        startService(forward);
        return START_NOT_STICKY;
    }

    private String clientId() {
        SharedPreferences preferences = getSharedPreferences("push_stand_in", MODE_PRIVATE);
        String clientId = preferences.getString("client_id", null);
        if (clientId == null) {
            // The client id is made on the device here rather than issued by Getui's servers, so
            // no push backend knows it.
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("client_id", clientId).apply();
        }
        return clientId;
    }
}

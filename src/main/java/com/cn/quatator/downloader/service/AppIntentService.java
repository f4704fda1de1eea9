/*
 * Receives callbacks from the push SDK through GTIntentService; only the client id and
 * pass-through message callbacks do anything, each logging through BuglyLog under TAG, while the
 * rest are left empty.
 */
package com.cn.quatator.downloader.service;

import android.content.Context;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.tencent.bugly.crashreport.BuglyLog;

public class AppIntentService extends GTIntentService {

    public static final String TAG = "AppIntentService";

    @Override
    public void onReceiveClientId(Context context, String clientId) {

        String msg = "接收到pushId: " + clientId;
        BuglyLog.i(TAG, msg);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {

        byte[] payload = msg.getPayload();
        // A message with no payload is logged as an error and skipped.
        if (payload == null) {
            BuglyLog.e(TAG, "透传消息为空");
            return;
        }
        // new String(payload) decodes the bytes with the platform default charset.
        String data = "接收到透传消息:" + new String(payload);
        BuglyLog.i(TAG, data);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {

    }

    @Override
    public void onReceiveServicePid(Context context, int pid) {

    }
}

package com.cn.quatator.downloader;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import app.network.ApiClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the API server's place taken by a MockWebServer, a signed-in user, and
 * waiting on the main looper.
 */
public final class TestSupport {

    /**
     * A MockWebServer that the app's api_base_url setting points at.
     */
    public static MockWebServer apiServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.start();
        App.SharedInstance().config.setProperty("api_base_url", server.url("/").toString());
        ApiClient.instance = null;
        return server;
    }

    public static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /**
     * Stores a user as the login flow does; only a test makes one VIP.
     */
    public static void signIn(boolean vip) {
        App.SharedInstance().getSharedPreferences().edit()
                .putString(App.AUTH_CONTEXT_KEY, "{\"userId\":1,\"token\":\"t\",\"vip\":" + vip + "}").commit();
    }

    /**
     * Runs the main looper until the condition holds, for at most 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; ; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (i == 2000) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The message of the dialog shown last, or null when none is showing.
     */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

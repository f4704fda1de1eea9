/*
 * Turns two system properties into a launched, settled activity and then into pixels. The name
 * picks a class from MyIntentModule.NATIVE_ACTIVITY_MAP and the extras become string intent
 * extras. Drawing happens only after setup and a drained main looper, so work the screen posted is
 * in the picture.
 */
package com.cn.quatator.downloader;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cn.quatator.downloader.react.MyIntentModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: plays the phone's part. It opens the native screen named by -Dscreen (one of
 * MyIntentModule's screens) with the string extras of -Dextras (key=value,key=value), lets it
 * settle, and writes a picture of its window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // Without -Dscreen the key AnalysisActivity is used; asSubclass makes a mapped class that
        // is not an Activity fail here with a ClassCastException.
        Class<? extends Activity> screen = MyIntentModule.NATIVE_ACTIVITY_MAP.get(System.getProperty("screen", "AnalysisActivity"))
                .asSubclass(Activity.class);
        Intent intent = new Intent(App.SharedInstance(), screen);
        // An empty extras property splits into one empty string, which has no '=' and is skipped;
        // each pair splits at its first '=', so a=b=c gives key a and value b=c.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs the tasks the screen posted during setup before anything is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The decor view's laid-out size sets the bitmap size, so the image covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file.getAbsolutePath());
    }
}

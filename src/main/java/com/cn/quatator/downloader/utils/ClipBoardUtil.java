/*
 * Hands the text of the clipboard's first item to a callback, reading at once when the activity's
 * window already has focus and otherwise through a focus listener on the decor view. No callback
 * runs when the clip is absent or empty, or when its first item yields no text.
 */
package com.cn.quatator.downloader.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Reads the clipboard's text. Android 10 and later hand it only to the focused window, so the read
 * waits until the screen has focus.
 */
public class ClipBoardUtil {

    public interface Callback {
        void onText(String text);
    }

    public static void getClipBoardText(Activity activity, Callback callback) {
        View decorView = activity.getWindow().getDecorView();
        if (decorView.hasWindowFocus()) {
            readClipBoard(activity, callback);
            return;
        }
        // The listener removes itself the first time focus is gained, so one call reads the
        // clipboard at most once. A loss of focus is ignored and leaves it waiting.
        decorView.getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver.OnWindowFocusChangeListener() {
            @Override
            public void onWindowFocusChanged(boolean hasFocus) {
                if (hasFocus) {
                    decorView.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
                    readClipBoard(activity, callback);
                }
            }
        });
    }

    private static void readClipBoard(Activity activity, Callback callback) {
        ClipboardManager manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = manager.getPrimaryClip();
        // Returns without calling back, so the caller gets no signal that the clipboard was empty.
        if (clip == null || clip.getItemCount() == 0) {
            return;
        }
        // coerceToText also turns a URI or intent item into text; items after the first are never
        // read.
        CharSequence text = clip.getItemAt(0).coerceToText(activity);
        if (text != null) {
            callback.onText(text.toString());
        }
    }
}

/*
 * Stand-in for LoadingDialog (com.xiasuhuei321.loadingdialog), which no registry serves: a dialog
 * with a spinner and the loading text; loadSuccess() shows the success text, then closes.
 */
package com.xiasuhuei321.loadingdialog.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class LoadingDialog {

    public static final long SUCCESS_SHOWN_MILLIS = 1000;

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView textView;
    private String successText = "";

    public LoadingDialog(Context context) {
        progressBar = new ProgressBar(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(progressBar);
        layout.addView(textView);
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    public LoadingDialog setLoadingText(String text) {
        textView.setText(text);
        return this;
    }

    public LoadingDialog setSuccessText(String text) {
        successText = text;
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void loadSuccess() {
        // Shows only the success text, without the library's drawn success mark.
        progressBar.setVisibility(View.GONE);
        textView.setText(successText);
        new Handler(Looper.getMainLooper()).postDelayed(this::close, SUCCESS_SHOWN_MILLIS);
    }

    public void close() {
        dialog.dismiss();
    }
}

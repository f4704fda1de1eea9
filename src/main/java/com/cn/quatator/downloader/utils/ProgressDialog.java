/*
 * Wraps an AlertDialog whose content is a horizontal progress bar. The constructor and
 * setProgressButton configure the builder, and show creates the dialog. updateProgress and
 * dismissAllowingStateLoss act on what show created.
 */
package com.cn.quatator.downloader.utils;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title, a progress bar (0 to 100) and one button. Only the button closes it.
 */
public class ProgressDialog {

    public AlertDialog.Builder builder;
    public AlertDialog dialog;
    public ProgressBar progressBar;

    public ProgressDialog(Context context, String title) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(progressBar)
                .setCancelable(false);
    }

    public ProgressDialog setProgressButton(String text, View.OnClickListener listener) {
        // The lambda reads the dialog field when clicked, so it depends on show having set it. It
        // looks up the pressed Button from which.
        builder.setPositiveButton(text, (d, which) -> listener.onClick(dialog.getButton(which)));
        return this;
    }

    public ProgressDialog show() {
        dialog = builder.show();
        return this;
    }

    public void updateProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void dismissAllowingStateLoss() {
        // Needs show to have run first, since dialog is only assigned there.
        dialog.dismiss();
    }
}

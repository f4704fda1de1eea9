/*
 * Chained setters collect the title, message, labels, listeners and a centering flag, and every
 * show builds a new AlertDialog from them. Setters called after show therefore only affect the
 * next show. A button is added only when its label is non-null. Its click passes through
 * onButtonClick, which gives the listener the Button of the dialog that was last shown.
 */
package com.cn.quatator.downloader.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a title, a message and up to two buttons. A button closes the dialog after its
 * listener runs; a null listener only closes.
 */
public class TwoButtonDialog {

    public Context context;
    public AlertDialog dialog;
    public String title;
    public String message;
    public String positiveText;
    public String negativeText;
    public View.OnClickListener positiveListener;
    public View.OnClickListener negativeListener;
    /**
     * Read only in show and only after the dialog is visible, because the message TextView does
     * not exist before then.
     */
    public boolean messageCenter;

    public TwoButtonDialog(Context context) {
        this.context = context;
    }

    public TwoButtonDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public TwoButtonDialog setMessage(String message) {
        this.message = message;
        return this;
    }

    public TwoButtonDialog setPositiveButton(String text, View.OnClickListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        return this;
    }

    public TwoButtonDialog setNegativeButton(String text, View.OnClickListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        return this;
    }

    public TwoButtonDialog showMessageCenter() {
        this.messageCenter = true;
        return this;
    }

    /**
     * Shows a dialog that only its buttons close.
     */
    public TwoButtonDialog show() {
        return show(false);
    }

    /**
     * @param cancelable whether back and a touch outside close the dialog too
     */
    public TwoButtonDialog show(boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable);
        // A null label leaves that slot out. A dialog with neither label has no buttons, and with
        // cancelable false the user then has no way to close it.
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, (d, which) -> onButtonClick(positiveListener, which));
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, (d, which) -> onButtonClick(negativeListener, which));
        }
        dialog = builder.show();
        // findViewById finds the message view only because builder.show has already created the
        // content; android.R.id.message is the alert layout's standard message view.
        if (messageCenter) {
            ((TextView) dialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
        }
        return this;
    }

    private void onButtonClick(View.OnClickListener listener, int which) {
        if (listener != null) {
            // dialog is the one from the latest show, so the Button passed belongs to the visible
            // dialog. AlertDialog closes itself after this returns.
            listener.onClick(dialog.getButton(which));
        }
    }
}

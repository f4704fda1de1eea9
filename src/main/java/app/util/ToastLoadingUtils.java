/*
 * Shows toasts and a loading dialog, keeping the current instance of each on the App singleton.
 * Each toast method cancels the stored toast, shows a new one and stores it, so rapid calls
 * replace the message instead of queueing behind it. The styled variants swap in a TextView with
 * the bg_toast background and white text, and differ only in duration and centre placement. The
 * dialog methods close any stored dialog before showing a new one, and later close it or switch it
 * to success.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.xiasuhuei321.loadingdialog.view.LoadingDialog;

import app.common.DisplayUtils;

public class ToastLoadingUtils {
    /**
     * Plain system toast; cancelling the stored one first hides the previous message at once.
     */
    public static void shortCommonToast(Context context, CharSequence charSequence){
        if(App.SharedInstance().getToast() != null){
            App.SharedInstance().getToast().cancel();
        }

        Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_SHORT);
        toast.show();

        App.SharedInstance().setToast(toast);
    }

    public static void shortBottomToast(Context context, CharSequence charSequence){
        if(App.SharedInstance().getToast() != null){
            App.SharedInstance().getToast().cancel();
        }

        Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_SHORT);
        // The custom view replaces the default toast layout, so the background and text styling
        // come from this TextView alone.
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(DisplayUtils.dp2px(6.0F));
        textView.setText(charSequence);
        toast.setView(textView);
        toast.show();

        App.SharedInstance().setToast(toast);
    }

    public static void shortCenterToast(Context context, CharSequence charSequence){
        if(App.SharedInstance().getToast() != null){
            App.SharedInstance().getToast().cancel();
        }

        Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_SHORT);
        // Centre gravity with zero offsets overrides the default bottom placement.
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(DisplayUtils.dp2px(6.0F));
        textView.setText(charSequence);
        toast.setView(textView);
        toast.show();

        App.SharedInstance().setToast(toast);
    }

    public static void longBottomToast(Context context, CharSequence charSequence){
        if(App.SharedInstance().getToast() != null){
            App.SharedInstance().getToast().cancel();
        }

        Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_LONG);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(DisplayUtils.dp2px(6.0F));
        textView.setText(charSequence);
        toast.setView(textView);
        toast.show();

        App.SharedInstance().setToast(toast);
    }

    public static void longCenterToast(Context context, CharSequence charSequence){
        if(App.SharedInstance().getToast() != null){
            App.SharedInstance().getToast().cancel();
        }

        Toast toast = Toast.makeText(context, charSequence, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        TextView textView = new TextView(context);
        textView.setBackgroundResource(R.drawable.bg_toast);
        textView.setTextColor(Color.parseColor("#ffffff"));
        textView.setTextSize(DisplayUtils.dp2px(6.0F));
        textView.setText(charSequence);
        toast.setView(textView);
        toast.show();

        App.SharedInstance().setToast(toast);
    }

    /**
     * Closing the stored dialog before replacing the reference keeps an earlier dialog from
     * staying on screen with nothing left to close it.
     */
    public static void showLoadingDialog(Context context, String loadingText){
        if(App.SharedInstance().getLoadingDialog() != null){
            App.SharedInstance().getLoadingDialog().close();
        }

        LoadingDialog loadingDialog = new LoadingDialog(context)
                .setLoadingText(loadingText);

        loadingDialog.show();

        App.SharedInstance().setLoadingDialog(loadingDialog);
    }

    /**
     * Same as above, and also sets the success text for the dialog that successLoadingDialog later
     * switches to its success state.
     */
    public static void showLoadingDialog(Context context, String loadingText, String successText){
        if(App.SharedInstance().getLoadingDialog() != null){
            App.SharedInstance().getLoadingDialog().close();
        }

        LoadingDialog loadingDialog = new LoadingDialog(context)
                .setLoadingText(loadingText)
                .setSuccessText(successText);

        loadingDialog.show();

        App.SharedInstance().setLoadingDialog(loadingDialog);
    }

    /**
     * Closes the stored dialog but leaves the reference set, so a second call calls close on the
     * same dialog again.
     */
    public static void closeLoadingDialog(){
        if(App.SharedInstance().getLoadingDialog() == null){
            return;
        }

        App.SharedInstance().getLoadingDialog().close();
    }

    /**
     * Switches the stored dialog to its success state; does nothing when no dialog was ever shown.
     */
    public static void successLoadingDialog(){
        if(App.SharedInstance().getLoadingDialog() == null){
            return;
        }

        App.SharedInstance().getLoadingDialog().loadSuccess();
    }
}

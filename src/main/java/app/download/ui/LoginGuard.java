/*
 * Gates features behind sign-in and VIP status read from the app singleton. Each check returns
 * true when the condition holds; otherwise it shows a two-button prompt whose positive button
 * opens the login or payment screen, and returns false at once without waiting for the user's
 * choice.
 */
package app.download.ui;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.react.RnLoginStackActivity;
import com.cn.quatator.downloader.react.RnPayStackActivity;
import com.cn.quatator.downloader.utils.TwoButtonDialog;

import com.blankj.utilcode.util.StringUtils;

public class LoginGuard {

    /**
     * Signed in means the app holds a non-null auth context; the cancel button only closes the
     * prompt.
     */
    public boolean checkAuthContext(FragmentActivity activity) {
        if (App.SharedInstance().getAuthContext() != null) {
            return true;
        }
        TwoButtonDialog dialog = new TwoButtonDialog(activity);
        dialog.setTitle("温馨提示")
                .setMessage("您还未登录，登录后每天都可以免费使用哦~")
                .setPositiveButton("立即登录", v -> {
                    Intent intent = new Intent(activity, RnLoginStackActivity.class);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
        return false;
    }

    /**
     * The VIP prompt takes its button labels from string resources, unlike the literal labels of
     * the login prompt.
     */
    public boolean checkVip(FragmentActivity activity) {
        if (App.SharedInstance().isVip()) {
            return true;
        }
        TwoButtonDialog dialog = new TwoButtonDialog(activity);
        dialog.setTitle("温馨提示")
                .setMessage("该功能仅限VIP用户使用，开通会员立享特权~")
                .setPositiveButton(StringUtils.getString(R.string.to_buy_vip), v -> {
                    Intent intent = new Intent(activity, RnPayStackActivity.class);
                    activity.startActivity(intent);
                })
                .setNegativeButton(StringUtils.getString(R.string.reject_to), null)
                .show();

        return false;
    }


}

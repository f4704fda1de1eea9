/*
 * Counts how many times a non-VIP user has used a feature today, keeping the count as JSON in
 * shared preferences under one key, and compares it with a daily limit. isFreeTimeUseUp and
 * updateUsedTime both load through loadUsedTimes, which starts a fresh record when the stored day
 * is not today, so the limit resets each local day without any cleanup. VIP users skip both the
 * check and the counting. The two dialog methods only offer the login or payment screens.
 */
package app.quota;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.bean.UsedTimesBO;
import com.cn.quatator.downloader.react.RnLoginStackActivity;
import com.cn.quatator.downloader.react.RnPayStackActivity;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.gson.Gson;

import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.GsonUtils;

public class FreeQuota {

    public static final String freeTimeKey = "free_time_key";

    private UsedTimesBO loadUsedTimes() {
        // Today's local date formatted as yyyyMMdd is both the key of a new record and the day a
        // stored record must match to be kept.
        String format = "yyyyMMdd";
        String key = TimeUtils.millis2String(System.currentTimeMillis(), format);
        UsedTimesBO usedTimesBO = new UsedTimesBO(key);
        SharedPreferences sharedPreferences = App.SharedInstance().getSharedPreferences();
        // With nothing stored yet, a new record for today is returned.
        String value = sharedPreferences.getString(freeTimeKey, null);
        if (value != null) {
            Gson gson = new Gson();
            usedTimesBO = gson.fromJson(value, UsedTimesBO.class);
            String day = usedTimesBO.getDay();
            if (!key.equals(day)) {
                //如果日期不一样，重新初始化
                usedTimesBO = new UsedTimesBO(key);
            }
        }
        return usedTimesBO;
    }

    public boolean isFreeTimeUseUp() {
        if (App.SharedInstance().isVip()) {
            return false;
        }
        // The limit defaults to 5 and is replaced by the free_times config value only when it
        // parses as a long; a missing or non-numeric value keeps 5.
        long freeTimesLong = 5;
        try {
            String freeTimes = App.SharedInstance().getConfigValue("free_times");
            freeTimesLong = Long.parseLong(freeTimes);
        } catch (Exception e) {
            // use default value
        }
        UsedTimesBO usedTimesBO = loadUsedTimes();
        // With the default limit, a stored count of 5 or more makes this true while 0 to 4 do not.
        return usedTimesBO.getUsedTimes() >= freeTimesLong;
    }

    public void showLoginDialog(FragmentActivity activity) {
        TwoButtonDialog dialog = new TwoButtonDialog(activity);
        dialog.setTitle("温馨提示")
                .setMessage("您还未登录，登录后每天都可以免费使用哦~")
                .setPositiveButton("立即登录", v -> {
                    Intent intent = new Intent(activity, RnLoginStackActivity.class);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", v -> {
                    Intent intent = new Intent(activity, RnPayStackActivity.class);
                    activity.startActivity(intent);
                })
                .show();
    }

    public void showVipDialog(FragmentActivity activity, String message) {
        TwoButtonDialog twoButtonDialog = new TwoButtonDialog(activity);
        twoButtonDialog.setTitle("温馨提示")
                .setMessage(message)
                .setPositiveButton("现在开通", v -> {
                    Intent intent = new Intent(activity, RnPayStackActivity.class);
                    activity.startActivity(intent);
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Loads today's record, which replaces any earlier day's, increments it through incrTimes and
     * saves it with apply, which writes to disk asynchronously.
     */
    public void updateUsedTime() {
        if (App.SharedInstance().isVip()) {
            return;
        }
        UsedTimesBO usedTimesBO = loadUsedTimes();
        usedTimesBO.incrTimes();
        SharedPreferences sharedPreferences = App.SharedInstance().getSharedPreferences();
        sharedPreferences.edit()
                .putString(freeTimeKey, GsonUtils.toJson(usedTimesBO))
                .apply();
    }

}

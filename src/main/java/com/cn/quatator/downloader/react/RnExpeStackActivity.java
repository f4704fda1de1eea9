/*
 * Hosts, as an activity, the React Native component registered in JavaScript as
 * "RnExpeStackActivity".
 */
package com.cn.quatator.downloader.react;

import androidx.annotation.Nullable;

import com.facebook.react.ReactActivity;

public class RnExpeStackActivity extends ReactActivity {

    @Nullable
    @Override
    public String getMainComponentName() {
        return "RnExpeStackActivity";
    }
}

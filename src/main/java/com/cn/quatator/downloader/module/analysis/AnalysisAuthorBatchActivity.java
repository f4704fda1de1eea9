/*
 * Takes a pasted author share link, asks the author-analysis API for that author's videos and,
 * when the JSON holds a non-empty "video" array, opens the multi-video download screen with that
 * JSON and the extracted link. A click must pass LoginGuard's login check and then its VIP check
 * before the input is examined. The extracted link is stored in parsedLink between the click and
 * the response, because the success path passes it on. Clipboard prefill, the clear button, the
 * loading dialog and re-enabling the button work as on the single-link analysis screen.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.SimpleResponse;
import com.cn.quatator.downloader.utils.ClipBoardUtil;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.download.ui.LoginGuard;
import app.network.ApiClient;
import app.util.JsonUtils;
import app.util.ToastLoadingUtils;
import app.util.UrlUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class AnalysisAuthorBatchActivity extends BaseActivity {

    public EditText linkInput;
    public TextView analyseButton;
    public TextView clearButton;
    /**
     * Written on every click before the request is sent, and read in handleResponse to build the
     * author video intent.
     */
    public String        parsedLink;
    public LoginGuard permissionChecker;
    public CompositeDisposable disposables;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any click listener is attached, because onAnalyseClick relies on it.
        permissionChecker = new LoginGuard();
        setContentView(R.layout.activity_auth_batch_analysis);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(v -> startActivity(new Intent(this, DownloadListActivity.class)));
        TextView tvSupportTip = findViewById(R.id.tv_support_tip);
        tvSupportTip.setText(App.SharedInstance().getConfigValue("AuthorBatchSupportTip"));
        linkInput = findViewById(R.id.et_link);
        clearButton = findViewById(R.id.et_link_clear);
        analyseButton = findViewById(R.id.btn_analyse);
        analyseButton.setOnClickListener(this::onAnalyseClick);
        linkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });
        clearButton.setOnClickListener(v -> {
            linkInput.setText("");
        });
        disposables = new CompositeDisposable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending author request so its callbacks never reach a destroyed activity.
        disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ClipBoardUtil.getClipBoardText(this, this::handleClipboardText);
    }

    /**
     * Called on error and on completion, so the button comes back however the request ends.
     */
    private void resetAnalyseButton() {
        analyseButton.setEnabled(true);
        ToastLoadingUtils.closeLoadingDialog();
    }

    private void showError(Throwable e) {
        resetAnalyseButton();
        ToastLoadingUtils.longCenterToast(this, e.getMessage());
    }

    private void handleResponse(SimpleResponse response) {
        if (response.getCode() == 200) {
            JsonObject jsonObject = response.getData().getAsJsonObject();
            // Here "video" is read as a JSON array, one entry per video. A missing or empty array
            // falls into the error branch.
            JsonArray videoUrl = JsonUtils.getAsJsonArraySafety(jsonObject, "video");
            if (videoUrl != null && videoUrl.size() > 0) {
                startActivity(MultiVideoDownloadActivity.authorVideoIntent(this, jsonObject.toString(), parsedLink));
            } else {
                showError(new Throwable("提取失败，请检查粘贴的分享链接是否包含视频"));
            }
        } else if (response.getCode() == -101) {
            new TwoButtonDialog(this)
                    .setMessage("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~")
                    .setPositiveButton("我知道了", null)
                    .show(true);
        } else {
            showError(new Throwable(response.getMsg() + "\n\n如有疑问，请联系客服反馈!"));
        }
    }

    private void onAnalyseClick(View v) {
        // The login check runs first and the VIP check second, and either one stops the click when
        // it returns false.
        if (!permissionChecker.checkAuthContext(this)) {
            return;
        }
        if (!permissionChecker.checkVip(this)) {
            return;
        }
        if (TextUtils.isEmpty(linkInput.getText().toString())) {
            ToastLoadingUtils.shortCenterToast(this, "请将复制的链接粘贴到输入框");
            return;
        }
        // Kept in the field instead of a local variable, because the response handler needs the
        // same link later.
        parsedLink = UrlUtils.parseLink(linkInput.getText().toString());
        if (TextUtils.isEmpty(parsedLink)) {
            ToastLoadingUtils.shortCenterToast(this, "请检查您输入的内容里是否包含网址");
            return;
        }
        // Disabling the button prevents a second request while this one is pending.
        analyseButton.setEnabled(false);
        ToastLoadingUtils.showLoadingDialog(this, "正在提取...");
        // The request runs on the IO scheduler and results come back on the main thread. Adding it
        // to disposables lets onDestroy cancel it.
        disposables.add(ApiClient.getInstance().video().analysisAuthor(parsedLink, null)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::showError, this::resetAnalyseButton));
    }

    private void handleClipboardText(String text) {
        if (TextUtils.isEmpty(UrlUtils.parseLink(text))) {
            return;
        }
        // Clipboard text equal to the last one applied is ignored, so returning to the screen does
        // not refill a field the user cleared.
        if (text.equals(App.SharedInstance().getLastNotice())) {
            return;
        }
        linkInput.setText(text);
        App.SharedInstance().setLastNotice(text);
    }

}

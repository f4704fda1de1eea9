/*
 * Lets the user paste a share link, sends the URL extracted from it to the analysis API, and opens
 * a download screen chosen from the JSON that comes back. onCreate picks the page variant from the
 * "pageType" intent extra; the variant sets the title, the tip text read from app config and the
 * input hint. Each time the screen resumes, clipboard text that contains a link is copied into the
 * input once, tracked through the app-wide last-notice value. A click runs the login and input
 * checks, disables the button, shows a loading dialog and subscribes to the request through the
 * shared CompositeDisposable. handleResponse then routes the result, and showError or the
 * completion callback re-enables the button.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.ClipboardManager;
import android.content.Context;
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
import com.cn.quatator.downloader.bean.AuthContext;
import com.cn.quatator.downloader.bean.SimpleResponse;
import com.cn.quatator.downloader.react.RnExpeStackActivity;
import com.cn.quatator.downloader.react.RnPayStackActivity;
import com.cn.quatator.downloader.utils.ClipBoardUtil;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import app.network.ApiClient;
import app.quota.FreeQuota;
import app.util.JsonUtils;
import app.util.ToastLoadingUtils;
import app.util.UrlUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class AnalysisActivity extends BaseActivity {

    public EditText   linkInput;
    public TextView   analyseButton;
    public TextView   clearButton;
    /**
     * Created in onCreate and disposed in onDestroy, so a request still running when the screen
     * closes is cancelled and cannot call back into dead views.
     */
    public CompositeDisposable disposables;
    public ClipboardManager    clipboardManager;
    public FreeQuota dialogHelper = new FreeQuota();
    /**
     * Reassigned by ensureLoggedIn on every analyse click; it stays null when the user is not
     * logged in.
     */
    public AuthContext authContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // The system up arrow is turned off because btn_action_back below provides the back
        // action.
        actionBar.setDisplayHomeAsUpEnabled(false);
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btn_action).setOnClickListener(v -> startActivity(new Intent(this, DownloadListActivity.class)));
        TextView tvSupportTip = findViewById(R.id.tv_support_tip);
        linkInput = findViewById(R.id.et_link);
        clearButton = findViewById(R.id.et_link_clear);
        String type = getIntent().getStringExtra("pageType");
        // A missing extra falls back to the short-video variant. An unrecognised value also
        // reaches the default branch of the switch below.
        if (type == null) {
            type = "SHORT_VIDEO_DOWNLOADER";
        }
        TextView tvTitle = findViewById(R.id.tv_title);
        switch (type) {
            case "IMAGES_DOWNLOADER":
                tvTitle.setText("图集批量下载");
                tvSupportTip.setText(App.SharedInstance().getConfigValue("ImagesDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴图集页面分享链接");
                break;
            case "HD_VIDEO_DOWNLOADER":
                tvTitle.setText("高清视频下载");
                tvSupportTip.setText(App.SharedInstance().getConfigValue("HDDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴视频页面分享链接");
                break;
            default:
                tvTitle.setText("短视频去水印");
                tvSupportTip.setText(App.SharedInstance().getConfigValue("ShortVideoDownloaderSupportTip"));
                linkInput.setHint("请在此粘贴视频页面分享链接");
        }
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
                // Shows the clear button only while the input holds text, so clearing the field
                // hides it again.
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
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels every request added in onAnalyseClick that has not finished yet.
        disposables.dispose();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a link copied in another app shows up when the user switches
        // back.
        ClipBoardUtil.getClipBoardText(this, this::handleClipboardText);
    }

    /**
     * Shared by the error path and the completion callback, so the button and the loading dialog
     * are restored however the request ends.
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
            String cover = JsonUtils.getAsStringSafety(jsonObject, "cover");
            String video = JsonUtils.getAsStringSafety(jsonObject, "video");
            JsonArray imgs = JsonUtils.getAsJsonArraySafety(jsonObject, "imgs");
            String type = JsonUtils.getAsStringSafety(jsonObject, "type");
            // The "type" field is checked before any media field. A "multi_format_video" or
            // "multi_video" response is routed by its type even if it also carries a video or
            // images.
            if (!TextUtils.isEmpty(type) && "multi_format_video".equals(type)) {
                Intent intent = new Intent(this, MultiFormatVideoDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
            } else if (!TextUtils.isEmpty(type) && "multi_video".equals(type)) {
                startActivity(MultiVideoDownloadActivity.multiVideoIntent(this, jsonObject.toString()));
            } else if (!TextUtils.isEmpty(video)) {
                Intent intent = new Intent(this, SingleVideoDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
            } else if (imgs != null && imgs.size() > 0) {
                Intent intent = new Intent(this, ImagesDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
            } else if (!TextUtils.isEmpty(cover)) {
                Intent intent = new Intent(this, ImagesDownloadActivity.class);
                intent.putExtra("data", jsonObject.toString());
                startActivity(intent);
            } else {
                showError(new Throwable("提取失败，请检查输入的链接地址是否正确"));
            }
        } else if (response.getCode() == -100) {
            dialogHelper.showVipDialog(this, "今天的免费提取次数已经用完了，开通会员无限制提取哦~");
        } else if (response.getCode() == -102) {
            new TwoButtonDialog(this)
                    .setTitle("温馨提示")
                    .setMessage("您目前是注册用户，可免费升级为体验用户，体验用户可每天享受额外的免费提取次数。")
                    .setPositiveButton("升级体验用户", v -> {
                        startActivity(new Intent(this, RnExpeStackActivity.class));
                    })
                    .setNegativeButton("直接开通VIP", v -> {
                        startActivity(new Intent(this, RnPayStackActivity.class));
                    })
                    .show();
        } else if (response.getCode() == -101) {
            new TwoButtonDialog(this)
                    .setMessage("您今天的提取操作太频繁，不像人类的行为，请明天再来吧~")
                    .setPositiveButton("我知道了", null)
                    .show(true);
        } else if (response.getCode() == -99) {
            showError(new Throwable("抱歉，本次提取失败，可能暂不支持此类链接。\n\n如有疑问，请联系客服反馈!"));
        } else {
            showError(new Throwable(response.getMsg() + "\n\n如有疑问，请联系客服反馈!"));
        }
    }

    /**
     * Stores the current auth context in the field as a side effect and shows the login dialog
     * when it is null.
     */
    private boolean ensureLoggedIn() {
        authContext = App.SharedInstance().getAuthContext();
        if (authContext == null) {
            dialogHelper.showLoginDialog(this);
            return false;
        }
        return true;
    }

    private void onAnalyseClick(View v) {
        if (!ensureLoggedIn()) {
            return;
        }
        if (TextUtils.isEmpty(linkInput.getText().toString())) {
            ToastLoadingUtils.shortCenterToast(this, "请将复制的链接粘贴到输入框");
            return;
        }
        // Pasted share text may wrap the URL in other words. Only the link that parseLink extracts
        // is sent, and text without one is rejected.
        String url = UrlUtils.parseLink(linkInput.getText().toString());
        if (TextUtils.isEmpty(url)) {
            ToastLoadingUtils.shortCenterToast(this, "请检查您输入的内容里是否包含网址");
            return;
        }
        // Disabling the button before the request starts prevents duplicate submissions while one
        // is in flight.
        analyseButton.setEnabled(false);
        ToastLoadingUtils.showLoadingDialog(this, "正在提取...");
        // subscribeOn runs the request on the IO scheduler, while results, errors and completion
        // are delivered on the main thread, where they touch views.
        disposables.add(ApiClient.getInstance().video().analysis(url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handleResponse, this::showError, this::resetAnalyseButton));
    }

    private void handleClipboardText(String text) {
        if (TextUtils.isEmpty(UrlUtils.parseLink(text))) {
            return;
        }
        // Text that matches the last one applied is skipped, so clearing the field is not undone
        // on the next resume while the clipboard is unchanged.
        if (text.equals(App.SharedInstance().getLastNotice())) {
            return;
        }
        linkInput.setText(text);
        // Recording the text app-wide means the same clipboard content is applied once only.
        App.SharedInstance().setLastNotice(text);
    }

}

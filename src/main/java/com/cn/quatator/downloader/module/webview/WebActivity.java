/*
 * Shows a web page in a WebView with a toolbar title and a progress bar, and keeps the user inside
 * the page flow for payments. Links that are not http(s) are handed to other installed apps; if
 * none can open them and the link matches a configured pay-tool prefix, a dialog names the missing
 * tool. A long press on an image saves it, from a URL or an inline base64 data URI, on a worker
 * thread, and reports back on the UI thread. When an order id was passed in, each return to the
 * activity after the first polls the server for that order's payment status and closes the page
 * once it is paid; page script can also close it through the "clubhouse" bridge.
 */
package com.cn.quatator.downloader.module.webview;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cn.quatator.downloader.App;
import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.MediaType;
import com.cn.quatator.downloader.bean.SimpleResponse;
import com.cn.quatator.downloader.download.SingleThreadDownloadTask;
import com.cn.quatator.downloader.utils.TwoButtonDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import app.network.ApiClient;
import app.util.MediaFileUtils;
import app.util.StoragePathUtils;
import app.util.ToastLoadingUtils;
import app.util.UserAgentUtils;
import app.util.UuidUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class WebActivity extends BaseActivity implements Toolbar.OnMenuItemClickListener {

    public TextView titleView;
    public WebView webView;
    public ProgressBar progressBar;
    /**
     * Zero means no order was passed in, so onResume never polls.
     */
    public int orderId;
    /**
     * Holds the payment-status request in flight, so a new poll or onDestroy can cancel it first.
     */
    public Disposable disposable;
    /**
     * Maps a link prefix to the pay-tool name shown in the missing-app dialog; filled once in
     * onCreate from config.
     */
    public Map<String, String> payToolMap = new HashMap<>();
    public static final String TAG = "WebActivity";

    //第一次打开页面进来不触发查询
    public boolean skipNextResume = true;


    /**
     * Page to load, parsed from the "url" extra; it stays null when there are no extras, and then
     * nothing is loaded.
     */
    public Uri url = null;

    /**
     * Fills only the "title" and "url" extras; "order_id", which enables payment polling, is read
     * in onCreate but not set here.
     */
    public static Intent createIntent(final Context context, final String title, final String url) {
        final Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        return intent;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setupToolbar(findViewById(R.id.toolbar));
        try {
            // The config value is a ";"-separated list of "prefix:name" pairs, e.g.
            // "abc:ToolA;xyz:ToolB" gives {abc=ToolA, xyz=ToolB}. A malformed pair throws inside
            // the loop, and the catch keeps the pairs added before it.
            String payToolUrlPrefix = App.SharedInstance().getConfigValue("payToolUrlPrefix");
            if (!TextUtils.isEmpty(payToolUrlPrefix)) {
                for (String payPrefix : payToolUrlPrefix.split(";")) {
                    String tool[] = payPrefix.split(":");
                    payToolMap.put(tool[0], tool[1]);
                }
            }
        } catch (Exception e) {
            BuglyLog.e(TAG, "初始化支付工具名称失败", e);
        }

        webView = findViewById(R.id.web_view);
        titleView = findViewById(R.id.title);
        progressBar = findViewById(R.id.progress);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            titleView.setText(extras.getString("title"));
            url = Uri.parse(extras.getString("url"));

            String orderIdStr = extras.getString("order_id");
            if (!TextUtils.isEmpty(orderIdStr)) {
                // Parsed through BigDecimal so a text such as "42" or "42.0" both become 42.
                orderId = new BigDecimal(orderIdStr).intValue();
            }
        }


        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setUseWideViewPort(true);// 适应屏幕大小
        webView.getSettings().setLoadWithOverviewMode(true);// 自适应屏幕大小
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 10; zh-cn; OXF-AN10 Build/HUAWEIOXF-DQE) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/66.0.3359.126 MQQBrowser/10.4 Mobile Safari/537.36");

        // Exposes this activity's @JavascriptInterface methods, here notifyPayResult, to page
        // script as the object "clubhouse".
        webView.addJavascriptInterface(this, "clubhouse");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView view, final String url) {
                // Fades the bar out over 400 ms instead of hiding it; onPageStarted sets the alpha
                // back to 1 for the next load.
                progressBar.animate().alpha(0f).setDuration(400).start();
                titleView.setText(view.getTitle());

                super.onPageFinished(view, url);
            }


            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                progressBar.setProgress(0);
                progressBar.setAlpha(1f);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                // Overwrites the failed page with a heading and the error description, written
                // into the document through a javascript: URL.
                view.loadUrl("javascript:document.write(\"" + "<h3>无法打开</h3>" + "\n" + "因为:" + description + "\");");
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // "https" also starts with "http", so both web schemes go to the false branch and
                // the WebView loads them itself.
                if (!url.startsWith("http")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // Asks whether any installed activity handles the non-web link with the
                    // default category, before trying to start it.
                    boolean canOpen = getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                    if (!canOpen) {
                        String payTool = null;
                        // Takes the first prefix that matches; since the map is a HashMap, the
                        // order in which prefixes are tried is not fixed when several match.
                        for (Map.Entry<String, String> entry : payToolMap.entrySet()) {
                            if (url.startsWith(entry.getKey())) {
                                payTool = entry.getValue();
                                break;
                            }
                        }
                        if (payTool != null) {
                            new TwoButtonDialog(WebActivity.this)
                                    .setTitle("温馨提示")
                                    .setMessage("无法自动跳转" + payTool + "，可能手机上未安装" + payTool + "。请截屏保存图片后使用扫码支付！")
                                    .setPositiveButton("我知道啦", null)
                                    .show();
                        }
                    } else {
                        startActivity(intent);
                    }
                    // Returning true stops the WebView from loading the non-web link, whether it
                    // was handed off, explained in a dialog or silently dropped because no prefix
                    // matched.
                    return true;
                } else {
                    return false;
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(final WebView view, final int newProgress) {
                progressBar.setProgress(newProgress);
            }

        });

        webView.setOnLongClickListener(view -> {
            WebView.HitTestResult result = webView.getHitTestResult();

            // For these two hit types getExtra gives the image source: an http(s) URL or a data:
            // URI.
            if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                String extra = result.getExtra();

                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setItems(new String[]{"保存图片到本地"}, (dialog, which) -> {
                    if (which == 0) {
                        // Saving runs off the UI thread because the base64 branch decodes and
                        // writes the file synchronously inside saveImageFromUrl.
                        new Thread(() -> {
                            saveImageFromUrl(extra);
                        }).start();

                    }
                });
                adb.show();
                // Returning true consumes the long press, so the WebView's own long-press handling
                // does not also run.
                return true;
            }

            return false;
        });
        if (url != null) {

            final Uri.Builder finalUrl = url.buildUpon();

            // Gives a scheme-less address the http scheme before loading it.
            if (TextUtils.isEmpty(url.getScheme())) {
                finalUrl.scheme("http");
            }

            webView.loadUrl(finalUrl.build().toString());

        }


    }

    /**
     * Runs on the worker thread started by the long-press handler, so every toast and media-store
     * update is posted with runOnUiThread. URLs go through the download task with this app's user
     * agent, data URIs are decoded and written here, and any other source only shows an
     * unknown-format toast.
     */
    private void saveImageFromUrl(String extra) {
        if (extra.startsWith("http")) {
            Map<String, String> headers = new HashMap<>();
            headers.put("user-agent", UserAgentUtils.getUserAgent(WebActivity.this));
            SingleThreadDownloadTask task = new SingleThreadDownloadTask();
            task.download(extra, headers, "web_img_" + UuidUtils.genUUID(), MediaType.IMAGE, new SingleThreadDownloadTask.SingleThreadDownloadListener() {
                @Override
                public void onProgress(String urlId, long contentLength, String url, String path) {

                }

                @Override
                public void onFinished(String urlId, File file) {
                    runOnUiThread(() -> {

                        MediaFileUtils.notifyImageInsert(WebActivity.this, file);
                        ToastLoadingUtils.shortCenterToast(WebActivity.this, "保存成功");
                    });
                }

                @Override
                public void onCancel(String urlId, String url) {

                }

                @Override
                public void onError(String url, Exception e) {
                    runOnUiThread(() -> {

                        BuglyLog.e(TAG, "保存网络图片失败", e);
                        ToastLoadingUtils.shortCenterToast(WebActivity.this, "保存失败");
                    });
                }
            });
        } else if (extra.startsWith("data:image")) {
            // A data URI with no comma throws in webData2bitmap; this catch turns that into the
            // failure toast as well.
            try {
                // 此处为base64转化为图片并保存的相关逻辑
                Bitmap bitmap = webData2bitmap(extra);
                if (bitmap != null) {
                    saveBitmap(bitmap, "web_img_" + UuidUtils.genUUID() + ".jpg");
                } else {
                    runOnUiThread(() -> {
                        ToastLoadingUtils.shortCenterToast(WebActivity.this, "保存失败");
                    });
                }
            } catch (Exception e) {

                runOnUiThread(() -> {
                    ToastLoadingUtils.shortCenterToast(WebActivity.this, "保存失败");
                });

                e.printStackTrace();
            }


        } else {
            runOnUiThread(() -> {
                ToastLoadingUtils.shortCenterToast(WebActivity.this, "未知的图片格式");
            });
        }
    }

    /**
     * Invoked by page script through the "clubhouse" object; the result text is ignored, and
     * finish is posted to the UI thread because bridge calls do not arrive on it.
     */
    @JavascriptInterface
    public void notifyPayResult(String result) {
        // 由网页 JS 调用，关闭当前页面
        runOnUiThread(() -> {
            finish();
        });
    }


    /**
     * Takes everything after the first comma as base64, e.g. "data:image/png;base64,AAAA" decodes
     * "AAAA". Returns null when the bytes are not a decodable image, which the caller reports as a
     * failed save.
     */
    public Bitmap webData2bitmap(String imgSourceStr) {
        String[] imgSourceArray = imgSourceStr.split(",");
        byte[] imgBytes = Base64.decode(imgSourceArray[1],
                Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(imgBytes, 0,
                imgBytes.length);
    }

    /**
     * 保存图片
     */
    private void saveBitmap(Bitmap bitmap, String bitName) {
        // Writes a full-quality JPEG into the album directory and tells the media store about the
        // new file, so galleries can show it.
        File dir = StoragePathUtils.getAlbumStoragePath(this);
        File file = new File(dir.getAbsolutePath(), bitName);
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            runOnUiThread(() -> {
                MediaFileUtils.notifyImageInsert(WebActivity.this, file);
                ToastLoadingUtils.shortCommonToast(this, "保存成功");
            });

        } catch (Exception e) {

            runOnUiThread(() -> {
                ToastLoadingUtils.shortCommonToast(WebActivity.this, "保存失败");
            });

            e.printStackTrace();
            BuglyLog.e(TAG, "webview图片保存失败", e);
        } finally {
            try {
                fOut.close();
            } catch (Exception e) {
            }
        }


    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first and closes the activity only when there is
        // nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate; skipping that first call means polling starts
        // only when the user comes back, for example from a pay app.
        if(skipNextResume) {
            //第一次打开页面进来不触发查询
            skipNextResume = false;
            return;
        }

        if (orderId != 0) {
            //通知查询订单支付状态
            pollPayStatus();
        }
    }

    /**
     * Cancels any earlier request so only one poll is in flight. retry(3) resubscribes after each
     * error, for at most four attempts, before handlePayError runs; both handlers run on the main
     * thread.
     */
    private void pollPayStatus() {
        if (disposable != null) {
            disposable.dispose();
        }

        disposable = ApiClient.getInstance().video()
                .checkPayStatus(orderId)
                .retry(3)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(data -> WebActivity.this.handlePayResponse(data), e -> WebActivity.this.handlePayError(e));
    }

    private void handlePayError(Throwable e) {
        BuglyLog.e(TAG, "WebView检测支付状态失败");
    }

    private void handlePayResponse(SimpleResponse data) {
        if(data.ok()) {
            // Only status 1 closes the page; any other status, or a response that is not ok,
            // leaves it open until the next resume polls again.
            int status = data.getData().getAsJsonObject().get("status").getAsInt();
            if(status == 1) {
                //支付成功
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending poll so its handler cannot call finish after the activity is
        // destroyed.
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public boolean onMenuOpened(final int featureId, final Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's home arrow behaves like the back key, so it also walks back through page
        // history first.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        // Toolbar menu clicks get the same home-as-back handling; any other item is left
        // unhandled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}

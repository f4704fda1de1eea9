/*
 * Shows a two-column grid of videos whose first page comes as JSON in the "data" extra. addPage
 * appends each page's "video" array to urlInfos and replaces cursor and hasMore with the values
 * from that page. Author lists also listen for scrolling: reaching the bottom calls loadNextPage,
 * which asks analysisAuthor for the page after cursor and feeds the answer back into addPage. The
 * loading flag lets only one request run at a time. Requests are held in disposables, which are
 * disposed when the screen is destroyed.
 */
package com.cn.quatator.downloader.module.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.UrlInfo;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import app.download.ui.VideoListAdapter;
import app.json.JsonUtil;
import app.network.ApiClient;
import app.util.JsonUtils;
import app.util.ToastLoadingUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Arrays;
import java.util.List;

/**
 * The videos of the "data" extra in a grid. An author's videos come a page at a time: reaching
 * the end asks for the next page while the answer says there are more.
 */
public class MultiVideoDownloadActivity extends BaseDownloadActivity {

    public enum SourceType {
        WX,
        AUTHOR_VIDEO,
        MULTI_VIDEO
    }

    public VideoListAdapter adapter;
    public List<UrlInfo> urlInfos = Lists.newArrayList();
    public String link;
    /**
     * The server's position for the next page; it is replaced by each page and sent back unchanged
     * with the following request.
     */
    public String cursor;
    public boolean hasMore;
    /**
     * True while a page request is in flight; loadNextPage returns early then, so repeated scroll
     * events at the bottom do not send duplicate requests.
     */
    public boolean loading;
    public CompositeDisposable disposables = new CompositeDisposable();

    public static Intent multiVideoIntent(Context context, String data) {
        Intent intent = new Intent(context, MultiVideoDownloadActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("source_type", SourceType.MULTI_VIDEO.name());
        return intent;
    }

    public static Intent authorVideoIntent(Context context, String data, String link) {
        Intent intent = new Intent(context, MultiVideoDownloadActivity.class);
        intent.putExtra("data", data);
        intent.putExtra("source_type", SourceType.AUTHOR_VIDEO.name());
        intent.putExtra("link", link);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupScreen(R.layout.activity_multi_video_download, "视频列表");
        // Both intent builders store the enum's name, which valueOf turns back into the constant;
        // an intent without this extra would make valueOf throw.
        SourceType sourceType = SourceType.valueOf(getIntent().getStringExtra("source_type"));
        // Only authorVideoIntent puts a link, so it is null for the other source types, which
        // never page.
        link = getIntent().getStringExtra("link");
        RecyclerView recyclerView = findViewById(R.id.videos_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new VideoListAdapter(this, sourceType);
        recyclerView.setAdapter(adapter);
        // The first page arrives with the intent; for author lists its cursor and hasMore decide
        // whether scrolling will fetch more.
        addPage(JsonParser.parseString(getIntent().getStringExtra("data")).getAsJsonObject());
        if (SourceType.AUTHOR_VIDEO.equals(sourceType)) {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
                    // canScrollVertically(1) is false once the list cannot move further down.
                    // onScrolled fires on every scroll step, so loadNextPage must filter out the
                    // repeats.
                    if (!view.canScrollVertically(1)) {
                        loadNextPage();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing the subscriptions stops an answer that arrives after the screen closed from
        // touching the adapter or showing a toast.
        disposables.dispose();
    }

    private void addPage(JsonObject page) {
        // Pages are appended, never replaced; the adapter is handed the same growing list each
        // time and fully redrawn.
        urlInfos.addAll(Arrays.asList(JsonUtil.GSON.fromJson(JsonUtils.getAsJsonArraySafety(page, "video"), UrlInfo[].class)));
        cursor = JsonUtils.getAsStringSafety(page, "cursor");
        // Only the exact string "true" counts; a missing or different value ends paging.
        hasMore = "true".equals(JsonUtils.getAsStringSafety(page, "hasMore"));
        adapter.setData(urlInfos);
        adapter.notifyDataSetChanged();
    }

    public void loadNextPage() {
        // With hasMore false nothing is requested, so the last page ends scrolling-triggered loads
        // for good.
        if (loading || !hasMore) {
            return;
        }
        loading = true;
        disposables.add(ApiClient.getInstance().video().analysisAuthor(link, cursor)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(response -> {
                    // The flag is cleared on every outcome, including failure, so the next scroll
                    // to the bottom retries the same cursor.
                    loading = false;
                    if (response.ok()) {
                        addPage(response.getData().getAsJsonObject());
                    } else {
                        ToastLoadingUtils.shortCenterToast(this, response.getMsg());
                    }
                }, e -> {
                    // A network error leaves cursor and hasMore unchanged, and only the message is
                    // shown.
                    loading = false;
                    ToastLoadingUtils.shortCenterToast(this, e.getMessage());
                }));
    }
}

/*
 * Lets the user pick the folder where finished files go. The screen offers the available storage
 * roots as the top level of a DirListAdapter, with the current album folder marked. Saving stores
 * whatever folder the adapter reports as the default, and then closes the screen.
 */
package com.cn.quatator.downloader.module.main;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.cn.quatator.downloader.BaseActivity;
import com.cn.quatator.downloader.R;
import com.cn.quatator.downloader.bean.DirInfo;
import com.google.common.collect.Lists;

import app.dir.adapter.DirListAdapter;
import app.util.StoragePathUtils;
import app.util.ToastLoadingUtils;

import java.util.List;

/**
 * Chooses the album folder: the storage roots, browsed through DirListAdapter, the current album
 * folder checked; saving keeps the checked folder as the default.
 */
public class SaveLocationActivity extends BaseActivity {

    public DirListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_location);
        setupToolbar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        ((TextView) findViewById(R.id.tv_title)).setText("保存位置");
        findViewById(R.id.btn_action_back).setOnClickListener(v -> onBackPressed());
        TextView saveButton = findViewById(R.id.btn_action);
        saveButton.setText("保存");
        saveButton.setOnClickListener(v -> {
            // The adapter is created further down, but this lambda reads the field only when
            // clicked, by which time it is set.
            StoragePathUtils.setDefaultStoragePath(adapter.getDefaultSaveDir());
            ToastLoadingUtils.shortCenterToast(this, "保存成功");
            finish();
        });

        List<DirInfo> roots = Lists.newArrayList();
        // Each getter may return null when that location is unavailable; only the non-null ones
        // become roots, in this order.
        for (DirInfo dirInfo : new DirInfo[]{StoragePathUtils.getDcimCameraDirInfo(), StoragePathUtils.getExternalAppDirInfo(),
                StoragePathUtils.getAppFilesDirInfo(this)}) {
            if (dirInfo != null) {
                roots.add(dirInfo);
            }
        }
        // The current album path lets the adapter mark which folder is selected at the start.
        adapter = new DirListAdapter(this, StoragePathUtils.getAlbumStoragePath(this).getAbsolutePath(), roots);
        ((ListView) findViewById(R.id.list_view)).setAdapter(adapter);
        // Browsing starts at the level that lists the roots rather than inside any one folder.
        adapter.loadDirData(DirListAdapter.TOP_LEVEL_DIR);
    }
}

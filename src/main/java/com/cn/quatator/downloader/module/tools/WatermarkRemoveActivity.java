package com.cn.quatator.downloader.module.tools;

import com.cn.quatator.downloader.BaseActivity;

public class WatermarkRemoveActivity extends BaseActivity {
}

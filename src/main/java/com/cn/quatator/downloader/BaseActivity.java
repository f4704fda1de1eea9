/*
 * Base activity that installs a layout's Toolbar as the action bar, hides the bar's own title and
 * shows the up arrow.
 */
package com.cn.quatator.downloader;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the native screens: each layout holds its own toolbar and title.
 */
public class BaseActivity extends AppCompatActivity {

    public void setupToolbar(Toolbar toolbar) {
        // setSupportActionBar must come first; without it getSupportActionBar returns null and the
        // following lines throw.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}

/*
 * Lists the qualities listed under "formats" in the "data" extra as radio buttons above the
 * single-video screen, with the first one checked. Every later play or download asks mediaInfo(),
 * which reads the checked button at that moment. The chosen format's video, audio, quality and
 * size then replace those the single-video screen took from the same extra.
 */
package com.cn.quatator.downloader.module.analysis;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cn.quatator.downloader.R;
import com.google.gson.JsonParser;

import app.downloaddb.MediaInfo;
import app.json.JsonUtil;
import app.util.MediaFileUtils;

/**
 * A video offered in several qualities ("formats" of the "data" extra); the chosen one is played
 * and downloaded, with its separate audio when it has one.
 */
public class MultiFormatVideoDownloadActivity extends SingleVideoDownloadActivity {

    /**
     * Gson fills each element of the "formats" array into this class by field name; a size missing
     * from the JSON stays null and is then left out of the button label.
     */
    public static class VideoFormat {
        public Integer quality;
        public String video;
        public String audio;
        public Long size;
    }

    public VideoFormat[] formats;
    public RadioGroup qualityGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formats = JsonUtil.GSON.fromJson(JsonParser.parseString(getIntent().getStringExtra("data"))
                .getAsJsonObject().get("formats"), VideoFormat[].class);
        qualityGroup = findViewById(R.id.rg_quality);
        qualityGroup.setVisibility(View.VISIBLE);
        for (int i = 0; i < formats.length; i++) {
            RadioButton button = new RadioButton(this);
            // Ids start at 1 so that mediaInfo() can subtract one to get back the index into
            // formats; check(1) below therefore selects formats[0].
            button.setId(i + 1);
            // For example, quality 720 with a size gives the label "720p" followed by two spaces
            // and the readable size; with no size it is just "720p".
            String size = formats[i].size == null ? "" : "  " + MediaFileUtils.humanReadableBytes(formats[i].size, true);
            button.setText(formats[i].quality + "p" + size);
            qualityGroup.addView(button);
        }
        qualityGroup.check(1);
    }

    @Override
    public MediaInfo mediaInfo() {
        // The checked button's id minus one is the format's index, e.g. the third button (id 3)
        // picks formats[2].
        VideoFormat format = formats[qualityGroup.getCheckedRadioButtonId() - 1];
        // The base object keeps the title, cover and headers from the extra; only the fields below
        // are overwritten with the chosen format's values.
        MediaInfo mediaInfo = super.mediaInfo();
        mediaInfo.video = format.video;
        mediaInfo.audio = format.audio;
        mediaInfo.quality = format.quality;
        mediaInfo.vsize = format.size;
        return mediaInfo;
    }
}

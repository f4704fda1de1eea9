package com.cn.quatator.downloader.bean;

import java.io.File;

/**
 * A folder with the name shown for it.
 */
public class DirInfo extends File {

    public String displayDirName;

    public DirInfo(String absolutePath, String displayDirName) {
        super(absolutePath);
        this.displayDirName = displayDirName;
    }

    public String getDisplayDirName() {
        return displayDirName;
    }
}

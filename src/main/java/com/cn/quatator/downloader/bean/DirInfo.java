/*
 * A File that also carries the name shown for it.
 */
package com.cn.quatator.downloader.bean;

import java.io.File;

/**
 * A folder with the name shown for it. Its path is kept as given: DirListAdapter marks its up row
 * with the path "..".
 */
public class DirInfo extends File {

    public String displayDirName;

    public DirInfo(String absolutePath, String displayDirName) {
        super(absolutePath);
        this.displayDirName = displayDirName;
    }

    @Override
    public String getAbsolutePath() {
        // Returns the path exactly as given instead of resolving it against the working directory,
        // so ".." stays ".." rather than becoming an absolute path.
        return getPath();
    }

    public String getDisplayDirName() {
        return displayDirName;
    }
}

/*
 * A banner's image and its corner mark, each read through a getter.
 */
package com.cn.quatator.downloader.bean;

public class BannerItem {

    public String img;
    public String cornerMark;

    public String getImg() {
        return img;
    }

    public String getCornerMark() {
        return cornerMark;
    }
}

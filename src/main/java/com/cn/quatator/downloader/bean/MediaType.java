/*
 * The kinds of media a task or list item can hold; VIDEO is the default.
 */
package com.cn.quatator.downloader.bean;

public enum MediaType {
    VIDEO,
    IMAGE,
    AUDIO,
    LIVE
}

/*
 * The Gson target for every API answer.
 */
package com.cn.quatator.downloader.bean;

import com.google.gson.JsonElement;

/**
 * The API server's answer: a code (200 for success), a message and the data.
 */
public class SimpleResponse {

    public int code;
    public String msg;
    /**
     * Kept as a raw JsonElement so it can hold any shape; callers convert it into their own types.
     */
    public JsonElement data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public JsonElement getData() {
        return data;
    }

    public boolean ok() {
        return code == 200;
    }
}

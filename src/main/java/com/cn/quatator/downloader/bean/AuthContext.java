/*
 * The signed-in user's id, token and VIP flag, which App.getAuthContext parses from JSON.
 */
package com.cn.quatator.downloader.bean;

/**
 * The signed-in user, as the login flow stores it.
 */
public class AuthContext {

    public long userId;
    public String token;
    public boolean vip;

    public boolean isVip() {
        return vip;
    }
}

/*
 * An empty subclass of the push SDK's PushService; all behavior is inherited.
 */
package com.cn.quatator.downloader.service;

import com.igexin.sdk.PushService;

public class AppPushService extends PushService {

}

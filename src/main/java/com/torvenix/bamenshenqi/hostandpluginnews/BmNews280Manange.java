/*
 * Static relay from plugin to host for login results and account switches. The host registers one
 * login listener and one switch listener, and the plugin's loginNews and switchAccount calls
 * forward to them synchronously on the caller's thread. Each slot holds a single listener, so
 * registering again replaces the earlier one.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 2.8.0 接口的登录(code)与切换账号消息
 */
public final class BmNews280Manange {
    private static SDKCallBackListener loginListener;
    private static BMSwitchAccountCallBackListener switchListener;

    public static void logininit(SDKCallBackListener listener) {
        loginListener = listener;
    }

    public static void switchAccountInit(BMSwitchAccountCallBackListener listener) {
        switchListener = listener;
    }

    /**
     * 插件把登录结果交给宿主
     */
    public static void loginNews(Object news) {
        // With no listener registered the message is dropped, not queued for later.
        if (loginListener != null) {
            loginListener.onSccueess(news);
        }
    }

    /**
     * 插件内切换了账号
     */
    public static void switchAccount(BMSwitchResultListener resultListener) {
        if (switchListener != null) {
            // The result listener is passed through untouched so the host can report back when its
            // switch is done.
            switchListener.onBmSwitchAccount(resultListener);
        }
    }
}

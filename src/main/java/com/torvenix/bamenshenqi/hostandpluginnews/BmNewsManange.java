/*
 * Static relay carrying login and payment results from plugin to host through two single-listener
 * slots. Both slots use the same callback type, so the host tells the messages apart only by which
 * slot it registered in.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 宿主与插件之间的登录、支付消息
 */
public final class BmNewsManange {
    private static SDKCallBackListener loginListener;
    private static SDKCallBackListener payListener;

    public static void logininit(SDKCallBackListener listener) {
        loginListener = listener;
    }

    public static void payInit(SDKCallBackListener listener) {
        payListener = listener;
    }

    /**
     * 插件把登录结果交给宿主
     */
    public static void loginNews(Object news) {
        // Messages sent before logininit or payInit are lost, since nothing stores them.
        if (loginListener != null) {
            loginListener.onSccueess(news);
        }
    }

    /**
     * 插件把支付结果交给宿主
     */
    public static void payNews(Object news) {
        if (payListener != null) {
            payListener.onSccueess(news);
        }
    }
}

/*
 * Host-side hook the plugin calls when the player switches account, passing the listener to
 * answer.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 插件内切换账号时回调宿主
 */
public interface BMSwitchAccountCallBackListener {
    void onBmSwitchAccount(BMSwitchResultListener bmSwitchResultListener);
}

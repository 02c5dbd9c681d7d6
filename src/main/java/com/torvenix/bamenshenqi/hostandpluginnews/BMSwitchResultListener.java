/*
 * Callback the host fires once it has finished handling an account switch.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 宿主处理完切换账号后告知插件
 */
public interface BMSwitchResultListener {
    void onSwitchSuccess();
}

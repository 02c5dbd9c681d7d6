package com.torvenix.bamenshenqi.hostandpluginnews;

/**
 * 插件 -> 宿主 的消息回调
 */
public interface SDKCallBackListener {
    void onSccueess(Object object);
}

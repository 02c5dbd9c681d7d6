/*
 * Starts the plugin platform by handing the Application to the plugin manager's shared instance
 * and initialising it.
 */
package com.torvenix.sdk;

import android.app.Application;

import com.torvenix.didi.virtualapk.PluginManager;

/**
 * 初始化八门神器插件平台
 */
public final class BmHostInit {

    public static void initBm(Application application) {
        PluginManager.getInstance(application).init();
    }
}

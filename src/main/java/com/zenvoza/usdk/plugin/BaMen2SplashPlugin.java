/*
 * Splash plugin that adds no behaviour and only passes its Context to AbsSplashPlugin.
 */
package com.zenvoza.usdk.plugin;

import android.content.Context;

import com.zenvoza.usdk.bridge.AbsSplashPlugin;

public class BaMen2SplashPlugin extends AbsSplashPlugin {

    public BaMen2SplashPlugin(Context context) {
        super(context);
    }
}

/*
 * Stand-in for the game framework's splash plugin base: a channel that adds nothing keeps its
 * defaults.
 */
package com.zenvoza.usdk.bridge;

import android.content.Context;

public abstract class AbsSplashPlugin {
    protected Context mContext;

    public AbsSplashPlugin(Context context) {
        mContext = context;
    }
}

/*
 * Stand-in for the plugin framework's loaded plugin: the host's resources stand in for the
 * plugin's own.
 */
package com.torvenix.didi.virtualapk;

import android.content.Context;
import android.content.res.Resources;

public class LoadedPlugin {
    private final Context mHostContext;

    LoadedPlugin(Context hostContext) {
        mHostContext = hostContext;
    }

    public Resources getResources() {
        return mHostContext.getResources();
    }
}

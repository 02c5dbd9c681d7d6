/*
 * Stand-in for the plugin framework (VirtualAPK-style PluginManager). It registers a plugin APK by
 * the package name read from it, and loads no code or resources from it: the pay plugin's classes
 * come from stubs/java and the host's resources stand in for its own.
 */
package com.torvenix.didi.virtualapk;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PluginManager {
    private static PluginManager sInstance;

    private final Context mContext;
    private final Application mApplication;
    private final Map<String, LoadedPlugin> mPlugins = new HashMap<>();

    private PluginManager(Context context) {
        mContext = context.getApplicationContext();
        mApplication = (Application) mContext;
    }

    public static synchronized PluginManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginManager(context);
        }
        return sInstance;
    }

    public void init() {
        android.util.Log.i("VA", "PluginManager init: " + mContext.getPackageName());
    }

    public void loadPlugin(File apk) throws Exception {
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (info == null) {
            throw new Exception("not a plugin apk: " + apk);
        }
        mPlugins.put(info.packageName, new LoadedPlugin(mContext));
    }

    public LoadedPlugin getLoadedPlugin(String packageName) {
        return mPlugins.get(packageName);
    }

    public Context getHostContext() {
        return mContext;
    }

    public Application getApplication() {
        return mApplication;
    }
}

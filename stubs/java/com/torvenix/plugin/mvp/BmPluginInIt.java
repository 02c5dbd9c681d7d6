/*
 * Stand-in for the pay plugin's (com.torvenix.bamenshenqi.pluginpaysdk) entry point, a sign-in and
 * billing service that is not rebuilt: it keeps what the host initialises it with.
 */
package com.torvenix.plugin.mvp;

import android.content.Context;
import android.util.Log;

public class BmPluginInIt {
    public static int appId;
    /** channel id, or the download URL of a newer plugin */
    public static String channel;
    public static boolean testEnvironment;

    public void init(Context context, int appId, String channel) {
        BmPluginInIt.appId = appId;
        BmPluginInIt.channel = channel;
        Log.i("pluginpaysdk", "init appId=" + appId + " channel=" + channel);
    }

    public void init(Context context, int appId, String channel, boolean testEnvironment) {
        init(context, appId, channel);
        BmPluginInIt.testEnvironment = testEnvironment;
    }
}

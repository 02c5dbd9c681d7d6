/*
 * Builds a non-cancelable update prompt from the shared PluginConfig: the version name goes in the
 * title and the update text in the message. Its two buttons report the player's choice through a
 * Boolean callback.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 插件更新提示：立即更新回调 true，下次再说回调 false
 */
public class HotUpdateDialog {
    private final AlertDialog dialog;

    public HotUpdateDialog(Context context, final Callback<Boolean> callback) {
        // The config is read once here, so values filled in after construction are not shown.
        PluginConfig config = PluginConfig.getInstance();
        // Back presses and outside taps can't dismiss the dialog, so the player can only close it
        // with a button, and each button answers the callback.
        dialog = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + config.packageVersionName)
                .setMessage(config.updateContent)
                .setCancelable(false)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onResult(true);
                    }
                })
                .setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        callback.onResult(false);
                    }
                })
                .create();
    }

    /**
     * Showing is left to the caller, after construction.
     */
    public void show() {
        dialog.show();
    }
}

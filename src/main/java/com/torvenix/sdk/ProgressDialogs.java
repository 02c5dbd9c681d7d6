/*
 * Builds, without showing, a dialog holding a spinning progress bar and a message; the caller
 * shows and dismisses it.
 */
package com.torvenix.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * 加载中对话框
 */
public final class ProgressDialogs {

    public static AlertDialog create(Context context, String text) {
        return new AlertDialog.Builder(context).setView(new ProgressBar(context)).setMessage(text).create();
    }
}

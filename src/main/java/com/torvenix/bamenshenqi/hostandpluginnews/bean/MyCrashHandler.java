/*
 * Catches uncaught exceptions process-wide and turns each into a crash record with device, app
 * version and stack trace. The record is saved with Java serialization to one file in the app's
 * files directory, then the exception goes on to the handler installed before. getInstance must be
 * called and init run with a context before a crash can be recorded. deSerialization later reads
 * the saved record once and deletes the file.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 未捕获异常保存为崩溃日志，再交给原来的处理器
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler instance;
    private int gameId;
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Lazily creates one shared handler. Every call overwrites gameId, so a crash records the last
     * caller's id: getInstance(1) then getInstance(2) records 2.
     */
    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler();
        }
        instance.gameId = gameId;
        return instance;
    }

    public void init(Context context) {
        // The application context is kept because the handler outlives any activity passed in.
        this.context = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Checking for itself stops a second init from saving this handler as its own predecessor,
        // which would make uncaughtException call itself without end. The first previous handler
        // is kept.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Any failure while saving is logged and swallowed, including a null context when init
        // never ran, so the crash still reaches the previous handler.
        try {
            CarshReportEntity entity = new CarshReportEntity();
            entity.source = context.getPackageName();
            entity.gameId = gameId;
            entity.deviceModel = Build.MODEL;
            entity.deviceSystem = "Android " + Build.VERSION.RELEASE;
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            entity.version = info.versionName;
            entity.versionCode = String.valueOf(info.versionCode);
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            entity.logInfo = trace.toString();
            entity.platformId = 1;
            entity.productId = 4;
            entity.statisticsNo = "35";
            entity.terminal = "android";
            // Each crash overwrites the one file, so only the latest unread crash survives.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(crashFile()));
            out.writeObject(entity);
            out.close();
        } catch (Exception e) {
            Log.e("com.torvenix.bm", "保存崩溃日志失败", e);
        }
        // Forwarding keeps the platform's normal crash behaviour; with no previous handler the
        // exception stops here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 读出上次保存的崩溃日志并删除，没有时返回 null
     */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        // context is checked first because crashFile needs it.
        if (context == null || !crashFile().exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(crashFile()));
        try {
            return (CarshReportEntity) in.readObject();
        } finally {
            in.close();
            crashFile().delete();
        }
    }

    private File crashFile() {
        return new File(context.getFilesDir(), "bmcrash.log");
    }
}

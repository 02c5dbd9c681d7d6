/*
 * Gets a payment plugin APK onto the device and loads it into the host through the VirtualAPK
 * PluginManager, reporting the outcome through a Callback<Integer>. loadPlugin makes sure a copy
 * exists in the app's files directory, copying it out of assets if needed. It then asks the server
 * whether a newer package exists, and either stores the update details in PluginConfig with result
 * 0 or installs the local copy with result 1 or -1. downloadPlugin later fetches the update,
 * checks its MD5 against PluginConfig, and installs it or falls back to the local copy.
 * checkPluginVersion reconciles copies of the APK in the files directory, assets, a host temp file
 * and external storage by version code and signature, while the static baseUrl is shared by the
 * update check and the crash upload.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.CarshReportEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.didi.virtualapk.PluginManager;
import com.torvenix.didi.virtualapk.utils.Reflector;
import com.torvenix.sdk.http.ApiCallbacks;
import com.torvenix.sdk.http.AsyncRequest;
import com.torvenix.sdk.http.HttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 插件加载器
 */
@SuppressWarnings({"unchecked", "WeakerAccess", "UnusedReturnValue"})
public final class PluginLoader {
    // Base address for the update check and crash report requests. It is static, so setApiHost
    // changes it for every instance and must run before those requests build their URLs.
    private static String baseUrl = "https://api.plugin-host.example/";
    //是否加载插件成功
    public static boolean pluginLoaded = false;
    // Both read and write external storage must be granted, as checked by hasPermissions, before
    // checkPluginVersion touches the cache copy on external storage.
    public static final String[] storagePermissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // The private copy lives at files/BmPlugin.apk and is created from the asset pluginpaysdk.apk
    // on first run. Either way the result arrives through checkPluginUpdate, so the callback may
    // get 0 (update available, nothing loaded), 1 (loaded) or -1 (load threw).
    public final void loadPlugin(Context context, Callback<Integer> callback) {
        String defaultPath = context.getFilesDir() + "/BmPlugin.apk";
        File defaultFile = new File(defaultPath);
        if (defaultFile.exists()) {
            checkPluginUpdate(context, defaultPath, defaultFile, callback);
            // Logged right after checkPluginUpdate returns, which is usually before the network
            // answer arrives; the real outcome is only known in the callback.
            Log.i("com.torvenix.bm", "插件加载成功_1");
        } else {
            // If the copy fails, copyAssets deletes the target, so checkPluginUpdate finds no
            // parsable archive and goes straight to installPlugin.
            copyAssets(context, "pluginpaysdk.apk", defaultPath);
            Log.i("com.torvenix.bm", defaultPath);
            checkPluginUpdate(context, defaultPath, new File(defaultPath), callback);
            Log.i("com.torvenix.bm", "插件加载成功_4");
        }
    }

    // Only the values 1 and 2 change the host: 1 selects the plain-HTTP host and 2 restores the
    // default HTTPS host. Any other number leaves the current value in place.
    public static void setApiHost(int environment) {
        if (environment == 1) {
            baseUrl = "http://api.plugin-test.example/";
        } else if (environment == 2) {
            baseUrl = "https://api.plugin-host.example/";
        }
    }


    /**
     * 拷贝assets文件夹下的apk，保存在指定地址
     *
     * @param context         上下文对象
     * @param assetsSourceDir asset中apk路径
     * @param apkPath         需要生成的文件路径
     */
    private void copyAssets(Context context, String assetsSourceDir, String apkPath) {
        // Handles both a single file and a directory tree: listing a directory returns its
        // children, and an empty listing is taken to mean the name is a file. For a directory, the
        // target path is created as a directory and each child is copied recursively into the
        // matching sub-path, e.g. dir/a.apk goes to apkPath/a.apk.
        try {
            String[] paths = context.getAssets().list(assetsSourceDir);
            if (paths.length <= 0) {
                // Streams in 1 KB chunks. Writing only j bytes per read keeps the last, partial
                // chunk from adding stale buffer bytes.
                try (InputStream inputStream = context.getAssets().open(assetsSourceDir);
                     FileOutputStream fos = new FileOutputStream(new File(apkPath))) {
                    byte[] b = new byte[1024];
                    int j;
                    while ((j = inputStream.read(b)) != -1) {
                        fos.write(b, 0, j);
                    }
                    fos.flush();
                }
                Log.i("com.torvenix.bm", "copyAssets_成功");
            } else {
                File file = new File(apkPath);
                file.mkdirs();
                for (String path : paths) {
                    copyAssets(context, assetsSourceDir + "/" + path, apkPath + "/" + path);
                }
            }
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "copyAssets_失败");
            // On any failure the target is deleted, so later existence checks do not take a
            // half-written file for a usable plugin.
            new File(apkPath).delete();
            e.printStackTrace();
        }
    }

    // Searches the app processes that ActivityManager reports for the given pid and returns that
    // process's name. It returns null if the list is null or no entry matches.
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps != null) {
            for (ActivityManager.RunningAppProcessInfo app : runningApps) {
                if (app.pid == pid) {
                    return app.processName;
                }
            }
        }
        return null;
    }

    // Reads the plugin archive's own versionCode and sends it to the update endpoint. Every
    // outcome other than a complete update record with a packageUrl ends in installPlugin with the
    // existing file. If getPackageArchiveInfo cannot parse the file, the network step is skipped
    // and the file is handed straight to installPlugin.
    private void checkPluginUpdate(final Context context, String pluginPath, final File pluginFile, final Callback<Integer> callback) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(pluginPath, PackageManager.GET_ACTIVITIES);
        if (info != null) {
            final String versionName = info.versionName;
            final int versionCode = info.versionCode;
            Log.i("com.torvenix.bm", "versionName:" + versionName + "&&versionCode:" + versionCode);
            Map<String, String> params = new HashMap<>();
            // The platform, product, statistics and host version values are fixed strings. Only
            // packageVersionCode varies; for example, a plugin with versionCode 12 sends "12".
            params.put("platformId", "1");//平台编号
            params.put("productId", "4");//产品编号
            params.put("statisticsNo", "35");//统计编号
            params.put("terminal", "android");//终端类型
            params.put("versionCode", "2.8.0");//主版本编号
            params.put("packageVersionCode", String.valueOf(versionCode));//插件版本编号
            // Guards against overlapping checks. While a loading dialog from this instance is
            // open, the call returns without a request, so the callback is not invoked for that
            // call.
            if (loadingDialog == null) {
                showLoading(context, "加载中...请稍候");
                HttpClient.request(baseUrl + "api/platform/v1/sdk-version/check-update-package", params, new ApiCallbacks.Listener() {
                    @Override
                    public void onSuccess(Object data) {
                        String result = (String) data;
                        // The dialog is dismissed before any branch, so installPlugin and the
                        // callback run with no dialog open and loadingDialog reset to null.
                        dismissLoading();
                        Log.i("com.torvenix.bm", result);
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                JSONObject value = new JSONObject(result);
                                if (value.has("status")) {
                                    // Only status 1 counts as an update. Any other status, a
                                    // missing status, an empty body or a parse error falls through
                                    // to installing the current file.
                                    if (value.getInt("status") == 1) {
                                        if (value.has("content")) {
                                            // The content field is parsed a second time, as a JSON
                                            // object built from its string form.
                                            JSONObject contentObject = new JSONObject(value.getString("content"));
                                            Log.i("com.torvenix.bm", contentObject.toString());
                                            PluginConfig pluginConfig = PluginConfig.getInstance();
                                            // packageUrl alone decides the outcome. Without it
                                            // nothing new is stored in PluginConfig and the local
                                            // plugin is installed instead.
                                            if (contentObject.has("packageUrl")) {
                                                pluginConfig.downloadUrl = contentObject.getString("packageUrl");
                                            } else {
                                                Log.i("com.torvenix.bm", "插件加载9");
                                                installPlugin(context, pluginFile, callback);
                                                return;
                                            }
                                            // The optional fields overwrite the shared
                                            // PluginConfig singleton, and absent fields keep their
                                            // earlier values. The md5 stored here is what
                                            // downloadPlugin later compares against, so this step
                                            // must happen before a download.
                                            if (contentObject.has("mD5")) {
                                                pluginConfig.md5 = contentObject.getString("mD5");
                                            }
                                            if (contentObject.has("packageSize")) {
                                                pluginConfig.packageSize = contentObject.getInt("packageSize");
                                            }
                                            if (contentObject.has("updateContent")) {
                                                pluginConfig.updateContent = contentObject.getString("updateContent");
                                            }
                                            if (contentObject.has("updateType")) {
                                                pluginConfig.updateType = contentObject.getInt("updateType");
                                            }
                                            if (contentObject.has("packageVersionName")) {
                                                pluginConfig.packageVersionName = contentObject.getString("packageVersionName");
                                            }
                                            // Result 0 means an update was found and its details
                                            // stored. Nothing is loaded here, which leaves the
                                            // caller to call downloadPlugin with
                                            // pluginConfig.downloadUrl.
                                            if (callback != null) {
                                                callback.onResult(0);
                                            }
                                            Log.i("com.torvenix.bm", pluginConfig.toString());
                                        } else {
                                            Log.i("com.torvenix.bm", "插件加载7");
                                            installPlugin(context, pluginFile, callback);
                                        }
                                    } else {
                                        Log.i("com.torvenix.bm", "插件加载6");
                                        installPlugin(context, pluginFile, callback);
                                    }
                                } else {
                                    Log.i("com.torvenix.bm", "插件加载5");
                                    installPlugin(context, pluginFile, callback);
                                }
                            } catch (Exception e) {
                                // A JSONException from getInt or getString, or a failed cast,
                                // lands here and still loads the local plugin.
                                Log.i("com.torvenix.bm", "插件加载4：" + e.getMessage());
                                installPlugin(context, pluginFile, callback);
                            }
                        } else {
                            Log.i("com.torvenix.bm", "插件加载3");
                            installPlugin(context, pluginFile, callback);
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        // A network failure is treated like "no update": the existing file is
                        // installed.
                        dismissLoading();
                        Log.i("com.torvenix.bm", "插件加载2:" + code + "->" + msg);
                        installPlugin(context, pluginFile, callback);
                    }
                });
            }
        } else {
            Log.i("com.torvenix.bm", "插件加载1");
            installPlugin(context, pluginFile, callback);
        }
    }


    // Loads the APK through PluginManager only if no plugin with that package name is loaded yet,
    // so repeated calls report success without loading twice. The callback, which may be null,
    // gets 1 when the block finishes without an exception and -1 when loadPlugin or a lookup
    // throws.
    static void installPlugin(Context context, File plugin, Callback<Integer> callback) {
        boolean isSuccess;
        try {
            if (PluginManager.getInstance(context).getLoadedPlugin("com.torvenix.bamenshenqi.pluginpaysdk") == null) {
                PluginManager.getInstance(context).loadPlugin(plugin);
                // When called with an Activity, its base context's resources and the Activity's
                // resources and theme are replaced by reflection with the plugin's Resources, so
                // that Activity resolves the plugin's resources. The new theme is created from the
                // plugin Resources and copied from the current theme, and the Activity's own theme
                // resource is applied over it with force before the fields are swapped.
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    // Below Lollipop the swap always runs. From Lollipop on it is skipped when the
                    // Activity's Resources class is named VivoResources.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            Context base = activity.getBaseContext();
                            Resources res = PluginManager.getInstance(activity).getLoadedPlugin("com.torvenix.bamenshenqi.pluginpaysdk").getResources();
                            if (res != null) {
                                Reflector.with(base).field("mResources").set(res);
                                Resources.Theme theme = res.newTheme();
                                theme.setTo(activity.getTheme());
                                Reflector activityRef = Reflector.with(activity);
                                theme.applyStyle((Integer) activityRef.field("mThemeResource").get(), true);
                                activityRef.field("mTheme").set(theme);
                                activityRef.field("mResources").set(res);
                            }
                        } catch (Exception e) {
                            // A failed resource swap is only logged. It does not turn the load
                            // into a failure, because loadPlugin has already returned.
                            Log.w("VA", e);
                        }
                    } else {
                        if (!activity.getResources().getClass().getName().equals("android.content.res.VivoResources")) {
                            try {
                                Context base = activity.getBaseContext();
                                Resources res = PluginManager.getInstance(activity).getLoadedPlugin("com.torvenix.bamenshenqi.pluginpaysdk").getResources();
                                if (res != null) {
                                    Reflector.with(base).field("mResources").set(res);
                                    Resources.Theme theme = res.newTheme();
                                    theme.setTo(activity.getTheme());
                                    Reflector activityRef = Reflector.with(activity);
                                    theme.applyStyle((Integer) activityRef.field("mThemeResource").get(), true);
                                    activityRef.field("mTheme").set(theme);
                                    activityRef.field("mResources").set(res);
                                }
                            } catch (Exception e) {
                                Log.w("VA", e);
                            }
                        }
                    }
                }
            }
            // Also reached when the plugin was already loaded or the context is not an Activity.
            pluginLoaded = true;
            isSuccess = true;
            Log.i("com.torvenix.bm", "插件加载成功_5");
        } catch (Exception e) {
            Log.i("com.torvenix.bm", "插件加载失败_6：" + e.getMessage());
            isSuccess = false;
        }
        if (callback != null) {
            callback.onResult(isSuccess ? 1 : -1);
        }
    }

    // Loads without contacting the server, using files/BmPlugin.apk and copying it from assets
    // first if it is absent. The callback is invoked before this method returns, with 1 or -1 from
    // installPlugin.
    public final void initPlugin(Context context, Callback<Integer> callback) {
        String apkPath = context.getFilesDir() + "/BmPlugin.apk";
        File defaultFile = new File(apkPath);
        if (defaultFile.exists()) {
            Log.i("com.torvenix.bm", "插件加载9");
            installPlugin(context, defaultFile, callback);
        } else {
            Log.i("com.torvenix.bm", "插件加载10");
            copyAssets(context, "pluginpaysdk.apk", apkPath);
            installPlugin(context, defaultFile, callback);
        }
    }

    /**
     * 下载插件
     *
     * @param downloadUrl 插件下载地址
     * @param context     上下文对象
     * @param callback    回调
     */
    public final void downloadPlugin(String downloadUrl, final Context context, final Callback<Integer> callback) {
        // If a dialog is already open, showLoading keeps the existing one and its text.
        showLoading(context, "正在下载中...，请耐心等待1-3分钟时间...");
        // The result handler is given the files directory and the name BmPlugin.apk, and delivers
        // a File as the success data.
        HttpClient.request(downloadUrl, null, new ApiCallbacks.ResultHandler(context.getFilesDir().getAbsolutePath(), "BmPlugin.apk") {
            @Override
            public void onSuccess(Object data) {
                File plugin = (File) data;
                String md5 = PluginConfig.getInstance().md5;
                // A download is accepted only when PluginConfig holds an MD5 that matches the
                // file's hex digest, ignoring case; for example, a stored "AB12…" matches a
                // computed "ab12…". A null stored MD5, a mismatch or an unreadable file (md5
                // returns null) all delete the file.
                if (plugin != null && (md5 == null || !md5.equalsIgnoreCase(md5(plugin)))) {
                    Log.i("com.torvenix.bm", "MD5校验失败...");
                    plugin.delete();
                    plugin = null;
                }
                dismissLoading();
                // Any rejected download falls back to the local copy, re-copying it from assets if
                // files/BmPlugin.apk is missing. The callback therefore ends with 1 or -1 from
                // installPlugin.
                if (plugin != null) {
                    Log.i("com.torvenix.bm", "下载成功...");
                    installPlugin(context, plugin, callback);
                } else {
                    Log.i("com.torvenix.bm", "下载失败...");
                    String defaultPath = context.getFilesDir() + "/BmPlugin.apk";
                    File defaultFile = new File(defaultPath);
                    if (defaultFile.exists()) {
                        installPlugin(context, defaultFile, callback);
                    } else {
                        copyAssets(context, "pluginpaysdk.apk", defaultPath);
                        installPlugin(context, defaultFile, callback);
                    }
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                // Same fallback as a rejected download: the local copy is installed, recreated
                // from assets if absent.
                dismissLoading();
                Log.i("com.torvenix.bm", "下载失败：" + code + "&&" + msg);
                String defaultPath = context.getFilesDir() + "/BmPlugin.apk";
                File defaultFile = new File(defaultPath);
                if (defaultFile.exists()) {
                    installPlugin(context, defaultFile, callback);
                } else {
                    copyAssets(context, "pluginpaysdk.apk", defaultPath);
                    installPlugin(context, defaultFile, callback);
                }
            }
        });
    }

    // Owned by one PluginLoader instance. Null means no dialog is up, which checkPluginUpdate also
    // uses as its busy flag.
    protected AlertDialog loadingDialog;

    // Creates and shows a dialog that can't be cancelled, but only when none is held. A second
    // call while one is held changes neither the dialog nor its text, and an empty or null text is
    // replaced by a default message.
    private void showLoading(Context context, String loadingText) {
        if (TextUtils.isEmpty(loadingText)) {
            loadingText = "载入中，请稍候...";
        }
        if (loadingDialog == null) {
            loadingDialog = ProgressDialogs.create(context, loadingText);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }

    // Can be called when nothing is showing. It always clears the field, so the next showLoading
    // builds a fresh dialog.
    protected final void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    // Tries to leave files/BmPlugin.apk as the newest copy available, comparing versionCode values
    // read from the archives. With a private copy present, the bundled asset replaces it if newer,
    // otherwise files/hostTemp.apk does if newer. Then, with storage permission, the private copy
    // and the external bmsdk cache copy are synchronised in whichever direction holds the newer
    // version. Without a private copy only the cache and the asset are compared, and all failures
    // are logged and swallowed.
    public static void checkPluginVersion(Context context) {
        String apkPath = context.getFilesDir() + "/BmPlugin.apk";
        File defaultFile = new File(apkPath);
        if (defaultFile.exists()) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(defaultFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                Log.i("com.torvenix.bm", "获取中");
                // The asset is written out to bmtemp.apk because getPackageArchiveInfo reads
                // archives from a file path.
                File tempApk = new File(context.getFilesDir() + "/bmtemp.apk");
                File hostTemp = new File(context.getFilesDir() + "/hostTemp.apk");
                //读取assets中的pluginpaysdk.apk拷贝到bmtemp.apk
                try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
                     FileOutputStream fos = new FileOutputStream(tempApk)) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                    fos.flush();
                }

                PackageInfo info2 = pm.getPackageArchiveInfo(tempApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    int versionCode = info.versionCode;
                    int versionCode2 = info2.versionCode;
                    Log.i("com.torvenix.bm", "assets:" + versionCode2 + ":::versionCode:" + versionCode);
                    // For example, a private versionCode 5 with asset 7 replaces the private copy
                    // with the asset and deletes the temp file. With asset 5 and hostTemp 6,
                    // hostTemp replaces it instead and is deleted after the copy.
                    if (versionCode2 > versionCode) {//assets中的版本较新
                        boolean b = copyFile(tempApk.getAbsolutePath(), defaultFile.getAbsolutePath());
                        tempApk.delete();
                        Log.i("com.torvenix.bm", "copy:" + b);
                    } else {
                        if (hostTemp.exists()) {
                            PackageInfo info1 = pm.getPackageArchiveInfo(hostTemp.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                            if (info1 != null && info1.versionCode > versionCode) {//hostTemp中的版本较新
                                boolean b = copyFile(hostTemp.getAbsolutePath(), defaultFile.getAbsolutePath());
                                hostTemp.delete();
                                Log.i("com.torvenix.bm", "Hostcopy:" + b);
                            }
                        }
                    }
                }
                if (hasPermissions(context, storagePermissions)) {
                    Log.i("com.torvenix.bm", "权限检测sdk");
                    // The private copy is read again because the step above may have replaced it.
                    info = pm.getPackageArchiveInfo(defaultFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bmsdk/.bmsdk/BmPlugin.apk";
                        File cacheFile = new File(cacheFilePath);
                        if (cacheFile.exists()) {
                            info2 = pm.getPackageArchiveInfo(cacheFilePath, PackageManager.GET_ACTIVITIES);
                            if (info2 != null) {
                                int version2 = info2.versionCode;
                                int version = info.versionCode;
                                // Equal versions copy nothing. Copying from the cache into private
                                // storage also requires hasSameSignatures, so a cache file with a
                                // different package name or signatures is not copied in; the
                                // opposite direction has no such check.
                                if (version > version2) {//本地->缓存
                                    boolean b = copyFile(defaultFile.getAbsolutePath(), cacheFilePath);
                                    Log.i("com.torvenix.bm", "缓存->本地1:" + b);
                                } else if (version2 > version) {//缓存->本地
                                    if (hasSameSignatures(pm, cacheFilePath, defaultFile.getAbsolutePath())) {
                                        boolean b = copyFile(cacheFilePath, defaultFile.getAbsolutePath());
                                        Log.i("com.torvenix.bm", "本地->缓存1:" + b);
                                    }
                                }
                            }
                        } else {
                            // With no cache file yet, the directory is created and the private
                            // copy is written out as the first cache copy.
                            String cacheDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bmsdk" + File.separator + ".bmsdk";
                            File cacheDir = new File(cacheDirPath);
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            boolean b = copyFile(defaultFile.getAbsolutePath(), cacheFilePath);
                            Log.i("com.torvenix.bm", "sdcopy:" + b);
                        }
                    }
                }

            } catch (Exception e) {
                Log.i("com.torvenix.bm", "检测版本失败..." + e.getMessage());
            }
        } else {
            // With no private copy, nothing happens unless storage permission is granted and a
            // cache file already exists.
            if (hasPermissions(context, storagePermissions)) {
                Log.i("com.torvenix.bm", "权限检测sdk");
                String cacheFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/bmsdk/.bmsdk/BmPlugin.apk";
                File cacheFile = new File(cacheFilePath);
                if (cacheFile.exists()) {
                    try {
                        PackageManager pm = context.getPackageManager();
                        PackageInfo info = pm.getPackageArchiveInfo(cacheFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        Log.i("com.torvenix.bm", "获取中");
                        File tempApk = new File(context.getFilesDir() + "/bmtemp.apk");

                        //读取assets中的pluginpaysdk.apk拷贝到bmtemp.apk
                        try (InputStream is = context.getAssets().open("pluginpaysdk.apk");
                             FileOutputStream fos = new FileOutputStream(tempApk)) {
                            byte[] buffer = new byte[1024];
                            int count;
                            while ((count = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, count);
                            }
                            fos.flush();
                        }

                        PackageInfo info2 = pm.getPackageArchiveInfo(tempApk.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
                        // If either the cache archive or the extracted asset cannot be parsed,
                        // nothing is copied.
                        if (info != null && info2 != null) {
                            int version2 = info2.versionCode;
                            int version = info.versionCode;
                            // The cache copy must match the asset's package name and signatures
                            // before it is copied into private storage. A newer asset is written
                            // to the cache instead, and equal versions copy nothing.
                            if (version > version2) {//缓存->私有目录
                                if (hasSameSignatures(pm, cacheFile.getAbsolutePath(), tempApk.getAbsolutePath())) {
                                    String destPath = context.getFilesDir() + "/BmPlugin.apk";
                                    boolean b = copyFile(cacheFile.getAbsolutePath(), destPath);
                                    Log.i("com.torvenix.bm", "本地->缓存:" + b);
                                }
                            } else if (version < version2) {//assets->缓存
                                boolean b = copyFile(tempApk.getAbsolutePath(), cacheFile.getAbsolutePath());
                                Log.i("com.torvenix.bm", "缓存->本地:" + b);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("com.torvenix.bm", "检测版本失败..." + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * 判断两个apk的包名与签名是否一致
     */
    private static boolean hasSameSignatures(PackageManager pm, String apkPath, String referencePath) {
        // Returns false when either archive cannot be parsed, has no signatures or an empty
        // signature array, or when the package names differ. Otherwise both signature arrays must
        // be equal element by element and in the same order.
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo ref = pm.getPackageArchiveInfo(referencePath, PackageManager.GET_SIGNATURES);
        if (info == null || ref == null || info.signatures == null || ref.signatures == null
                || info.signatures.length == 0 || !TextUtils.equals(info.packageName, ref.packageName)) {
            return false;
        }
        return Arrays.equals(info.signatures, ref.signatures);
    }

    /**
     * 文件的MD5(十六进制)，读取失败时为null
     */
    private static String md5(File file) {
        // Hashes the file in 1 KB chunks and renders each of the 16 digest bytes as two lowercase
        // hex digits, giving a 32-character string; for example, byte -1 becomes "ff" and 10
        // becomes "0a". Any error returns null, which downloadPlugin treats as a mismatch.
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldPath$Name String 原文件路径+文件名 如：data/user/0/com.test/files/abc.txt
     * @param newPath$Name String 复制后路径+文件名 如：data/user/0/com.test/cache/abc.txt
     * @return <code>true</code> if and only if the file was copied;
     * <code>false</code> otherwise
     */
    private static boolean copyFile(String oldPath$Name, String newPath$Name) {
        // Returns false for a missing, non-regular or unreadable source before opening anything.
        // The destination is created or truncated and then overwritten. If its parent directory is
        // missing, the open throws and the method returns false.
        try {
            File oldFile = new File(oldPath$Name);
            if (!oldFile.exists()) {
                Log.e("--Method--", "copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                Log.e("--Method--", "copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                Log.e("--Method--", "copyFile:  oldFile cannot read.");
                return false;
            }

            try (FileInputStream fileInputStream = new FileInputStream(oldFile);
                 FileOutputStream fileOutputStream = new FileOutputStream(newPath$Name)) {
                byte[] buffer = new byte[1024];
                int byteRead;
                while ((byteRead = fileInputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteRead);
                }
                fileOutputStream.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Check that all given permissions have been granted by verifying that each entry in the
     * given array is of the value {@link PackageManager#PERMISSION_GRANTED}.
     *
     * @see Activity#onRequestPermissionsResult(int, String[], int[])
     */
    private static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // Below Marshmallow the method returns true without checking. From Marshmallow on it
        // returns false at the first permission not granted, and an empty list yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                boolean granted = ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    return false;
                }
            }
        }
        return true;
    }

    // Loads the stored crash record for the given platform ID. When one exists with a non-zero
    // game ID, its fields are posted to the exception-report endpoint under the current baseUrl,
    // and the outcome of that asynchronous upload is only logged. IOException and
    // ClassNotFoundException from loading the record are printed, and nothing is sent.
    public static void reportCrashLog(int platformID) {
        try {
            CarshReportEntity carshReportEntity = MyCrashHandler.getInstance(platformID).deSerialization();
            if (carshReportEntity != null && carshReportEntity.getGameId() != 0) {
                Map<String, String> params = new HashMap<>();
                params.put("source", carshReportEntity.getSource());
                params.put("deviceModel", carshReportEntity.getDeviceModel());
                params.put("deviceSystem", carshReportEntity.getDeviceSystem());
                // Numeric fields are sent as decimal strings, e.g. a terminalType of 2 as "2".
                params.put("terminalType", String.valueOf(carshReportEntity.getTerminalType()));
                params.put("userId", String.valueOf(carshReportEntity.getUserId()));
                params.put("gameId", String.valueOf(carshReportEntity.getGameId()));
                params.put("version", carshReportEntity.getVersion());
                params.put("versionCode", carshReportEntity.getVersionCode());
                params.put("edition", String.valueOf(carshReportEntity.getEdition()));
                params.put("errorCode", String.valueOf(carshReportEntity.getErrorCode()));
                params.put("logInfo", carshReportEntity.getLogInfo());
                params.put("platformId", String.valueOf(carshReportEntity.getPlatformId()));
                params.put("productId", String.valueOf(carshReportEntity.getProductId()));
                params.put("statisticsNo", carshReportEntity.getStatisticsNo());
                params.put("terminal", carshReportEntity.getTerminal());
                String reportUrl = baseUrl + "api/temporary/v1/exception/report";
                ApiCallbacks.Listener reportListener = new ApiCallbacks.Listener() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i("com.torvenix.bm", "异常日志上传成功");
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.i("com.torvenix.bm", "code:" + code + ":::" + msg);
                    }
                };
                AsyncRequest reportRequest = new AsyncRequest("POST", reportUrl, params, reportListener);
                reportRequest.execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
}

package com.torvenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.torvenix.didi.virtualapk.PluginManager;
import com.torvenix.plugin.dialog.BmLoginDialog;
import com.torvenix.plugin.mvp.BmPluginInIt;
import com.torvenix.plugin.mvp.ui.activity.PayActivity;
import com.torvenix.sdk.BMApi;
import com.torvenix.server.PlatformServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.res.android.ApkAssetsCache;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

/** Shared steps of the tests. */
public final class TestSupport {
    public static final String[] PERMISSIONS = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    /** Robolectric keeps the app's statics between tests: clear the plugins' as a new process would. */
    public static void freshProcess() throws Exception {
        Field manager = PluginManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        Field api = BMApi.class.getDeclaredField("bmApi");
        api.setAccessible(true);
        api.set(null, null);
        BmPluginInIt.appId = 0;
        BmPluginInIt.channel = null;
        PayActivity.setAnswerPaid(false);
    }

    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
    }

    /** Answers the permission request that XXPermissions made, as the system would. */
    public static void answerPermissions(Activity activity, boolean grant) {
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        String[] asked = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Robolectric keeps each APK it parsed by path for the whole run; a device reads a replaced file anew. */
    public static void forgetParsedApks() throws Exception {
        Field parsed = ApkAssetsCache.class.getDeclaredField("cachedApkAssetsPtrs");
        parsed.setAccessible(true);
        ((Map<?, ?>) parsed.get(null)).clear();
    }

    public static int version(File apk) throws Exception {
        forgetParsedApks();
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).versionCode;
    }

    /** Runs the main looper until the condition holds: requests answer on it from their own threads. */
    public static void await(String what, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static BmLoginDialog awaitLoginDialog() throws Exception {
        await("the login dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof BmLoginDialog && dialog.isShowing();
        });
        return (BmLoginDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the account into the plugin's login dialog and logs in. */
    public static void logIn(BmLoginDialog dialog, String account) {
        dialog.account.setText(account);
        dialog.login.performClick();
    }

    /** Points the app's requests at a closed port, as when the platform server can't be reached. */
    public static void unreachable() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "1");
    }

    public static void reachable() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public static PlatformServer server(int updateType) throws Exception {
        return new PlatformServer(updateType).start();
    }
}

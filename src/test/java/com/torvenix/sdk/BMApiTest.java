/*
 * Robolectric tests that drive the host SDK entry points of BMApi (setup, login, code login, two
 * pay entry points, account switch, crash upload) and check what reaches the game's callbacks.
 * Callbacks are fed either through the plugin-side BmNewsManange or through dialogs and pay
 * screens the code opens. The update check runs against a local PlatformServer whose answer type
 * is chosen per test. Plugin copies are placed by hand to check which APK version ends up
 * installed. Every callback appends one line to heard, and payListener forwards to the same
 * listener, so results from both pay entry points compare as one list. setUp resets process state
 * before picking API host 1 and building the Activity. tearDown stops any server and restores
 * reachability.
 */
package com.torvenix.sdk;

import static com.torvenix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.plugin.dialog.BmLoginDialog;
import com.torvenix.plugin.mvp.BmPluginInIt;
import com.torvenix.plugin.mvp.ui.activity.PayActivity;
import com.torvenix.server.PlatformServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BMApiTest {
    /**
     * The download address the test server gives. A shown update prompt stores it in PluginConfig.
     * Installing the present plugin after a declined or silent update passes it on as
     * BmPluginInIt.channel; otherwise channel stays "".
     */
    static final String UPDATE_URL = PlatformServer.HOST + PlatformServer.DOWNLOAD_PATH;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The private plugin copy in the app's files dir, whose version tells which APK a login flow
     * installed.
     */
    final File local = new File(app.getFilesDir(), "BmPlugin.apk");
    /**
     * Each callback adds one line, so a test compares heard.toString(), e.g. "[login tk 5 false
     * 1990-02-03]", to check both content and order at once.
     */
    final List<String> heard = new ArrayList<>();
    final CallbackListener listener = new CallbackListener() {
        @Override
        public void onLoginSuccess(Bundle bundle) {
            // Reads the token and uid under the SDK's keys plus isAuthenticated and birthday, so
            // BmInfoEntity("tk", 5, false, "1990-02-03") yields "login tk 5 false 1990-02-03".
            heard.add("login " + bundle.getString("com.torvenix.sdk.TOKEN") + " " + bundle.getInt("com.torvenix.sdk.UID")
                    + " " + bundle.getBoolean("isAuthenticated") + " " + bundle.getString("birthday"));
        }

        @Override
        public void onPaymentSuccess(int status, String message, String data) {
            heard.add("paid " + status + " " + message + " " + data);
        }

        @Override
        public void onPaymentError(int status, String message, String data) {
            heard.add("error " + status + " " + message + " " + data);
        }

        @Override
        public void onPayCancel(String data) {
            heard.add("cancel " + data);
        }
    };
    /**
     * The 280 pay entry takes this listener type; forwarding to listener lets its results land in
     * heard with the same wording as openPayActivity's.
     */
    final BMPaymentCallbackListener payListener = new BMPaymentCallbackListener() {
        @Override
        public void onPaymentSuccess(int status, String message, String orderNum) {
            listener.onPaymentSuccess(status, message, orderNum);
        }

        @Override
        public void onPaymentError(int status, String message, String orderNum) {
            listener.onPaymentError(status, message, orderNum);
        }

        @Override
        public void onPayCancel(String orderNum) {
            listener.onPayCancel(orderNum);
        }
    };
    Activity activity;
    PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // Process state is reset first, so the host choice below and the new Activity are not
        // overwritten by the reset.
        freshProcess();
        PluginLoader.setApiHost(1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Tests that run without a server or call unreachable() leave server null.
        if (server != null) {
            server.stop();
        }
        // Restores reachability that unreachable() took away, since several tests switch it off.
        reachable();
    }

    /**
     * Permissions are granted before newInstance, so setup does not stop at a pending permission
     * request as it does in newInstanceAsksPermissionsFromAnActivityOnly; game id 7 later shows up
     * as BmPluginInIt.appId.
     */
    BMApi api() {
        grantPermissions();
        return BMApi.newInstance(activity, 7, "test");
    }

    BmLoginDialog login(BMApi api) throws Exception {
        api.openBmLoginDialog(listener, activity);
        return awaitLoginDialog();
    }

    /**
     * The source APK is read from the build's target folder. The parent dirs are made because the
     * external cache folder bmsdk/.bmsdk may not exist yet. An existing copy is replaced.
     */
    static void copy(String apk, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(new File("target/" + apk).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Tests overwrite the same paths between checks, so previously parsed APKs are forgotten
     * before each version check.
     */
    void checkPluginVersion() throws Exception {
        forgetParsedApks();
        PluginLoader.checkPluginVersion(app);
    }

    /**
     * The prompt is told apart from the login dialog and other dialogs by its message, the
     * updateContent text the server sends (see the answer built in
     * unreachableServerOrFailedDownloadInstallsLocalCopy).
     */
    static boolean isPrompt(Dialog dialog) {
        return dialog instanceof AlertDialog && "修复支付问题".equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
    }

    AlertDialog awaitPrompt() throws Exception {
        await("the update prompt", () -> isPrompt(ShadowDialog.getLatestDialog()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the pay Bundle with the four keys whose lengths and sign the pay entry points check.
     */
    static Bundle order(String name, long amount, String orderNo, String role) {
        Bundle bundle = new Bundle();
        bundle.putString(BMApi.PRODUCT_NAME, name);
        bundle.putLong(BMApi.TOTAL_AMOUNT, amount);
        bundle.putString(BMApi.GAME_ORDER_NO, orderNo);
        bundle.putString(BMApi.USER_ROLE_NAME, role);
        return bundle;
    }

    /**
     * new char[n] is all '\0', and each is replaced by 'x', so repeat(3) gives "xxx"; used to sit
     * exactly on and one past each length limit.
     */
    static String repeat(int n) {
        return new String(new char[n]).replace('\0', 'x');
    }

    @Test
    public void newInstanceAsksPermissionsFromAnActivityOnly() {
        // From an Activity, setup asks for permissions, and a denial gives the toast below; from
        // the Application it only shows the toast that an Activity is required.
        BMApi.newInstance(activity, 7, "test");
        answerPermissions(activity, false);
        assertEquals("我们无法获取您本地的用户信息，需要您重新输入账号密码", ShadowToast.getTextOfLatestToast());
        BMApi.newInstance(app, 7, "test");
        assertEquals("context 需要传Activity的", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithoutUpdateReachesListenerOnlyForStatus256WithInfo() throws Exception {
        // server(1) otherwise shows the update prompt, but with version 2 already in the private
        // copy, login reaches the dialog without it.
        server = server(1);
        copy("plugin-v2/BmPlugin.apk", local);
        login(api());
        assertEquals(7, BmPluginInIt.appId);
        // Channel stays empty because no update address was handed to the installed plugin.
        assertEquals("", BmPluginInIt.channel);
        BmInfoEntity info = new BmInfoEntity("tk", 5, false, "1990-02-03");
        // Only status 256 carrying a BmInfoEntity is passed on: 512, a 256 with a plain string,
        // and null are all dropped, so heard ends with the single login from the last call.
        BmNewsManange.loginNews(new BaseEntity(512, info));
        BmNewsManange.loginNews(new BaseEntity(256, "tk"));
        BmNewsManange.loginNews(null);
        BmNewsManange.loginNews(new BaseEntity(256, info));
        assertEquals("[login tk 5 false 1990-02-03]", heard.toString());
    }

    @Test
    public void promptYesDownloadsNewPluginAndRepeatedLoginWaits() throws Exception {
        server = server(1);
        BMApi api = api();
        api.openBmLoginDialog(listener, activity);
        AlertDialog prompt = awaitPrompt();
        // A second login while the prompt is up must not open a second prompt; exactly one prompt
        // is among all shown dialogs.
        api.openBmLoginDialog(listener, activity);
        await("the second check", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(BMApiTest::isPrompt).count());
        assertEquals(UPDATE_URL, PluginConfig.getInstance().downloadUrl);

        // Accepting downloads the new plugin: the private copy becomes version 2 and no update
        // address is passed as channel.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoginDialog();
        assertEquals(2, version(local));
        assertEquals("", BmPluginInIt.channel);
    }

    @Test
    public void promptNoInstallsPresentPluginWithUpdateUrl() throws Exception {
        server = server(1);
        api().openBmLoginDialog(listener, activity);
        // Declining installs the present version 1 and passes the update address on as channel.
        awaitPrompt().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        awaitLoginDialog();
        assertEquals(1, version(local));
        assertEquals(UPDATE_URL, BmPluginInIt.channel);
    }

    @Test
    public void silentUpdateInstallsPresentPluginWithUpdateUrl() throws Exception {
        // server(2) gives no prompt: version 1 is installed right away with the update address as
        // channel.
        server = server(2);
        login(api());
        assertEquals(1, version(local));
        assertEquals(UPDATE_URL, BmPluginInIt.channel);
    }

    @Test
    public void unreachableServerOrFailedDownloadInstallsLocalCopy() throws Exception {
        // Three failure paths each end with the local copy installed: server unreachable at the
        // check, server gone after the prompt is accepted, and a download whose MD5 does not
        // match.
        unreachable();
        login(api());
        assertEquals("", BmPluginInIt.channel);

        freshProcess();
        server = server(1);
        BMApi api = api();
        api.openBmLoginDialog(listener, activity);
        AlertDialog prompt = awaitPrompt();
        server.stop();
        unreachable();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoginDialog();
        assertEquals(1, version(local));

        freshProcess();
        server = server(1);
        // Same prompt as server(1), but with an MD5 the downloaded file cannot match, so the
        // download is rejected.
        server.checkAnswer = "{\"status\":1,\"content\":{\"packageUrl\":\"" + UPDATE_URL + "\",\"mD5\":\"0\",\"updateContent\":\"修复支付问题\",\"updateType\":1}}";
        api().openBmLoginDialog(listener, activity);
        awaitPrompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoginDialog();
        assertEquals("download that fails its MD5", 1, version(local));
    }

    @Test
    public void updateCheckAnswersWithoutUsableUpdateInstallPresentPlugin() throws Exception {
        server = server(2);
        // None of these answers counts as an update: empty, not JSON, empty object, status 0,
        // status 1 without content, and updateType 2 without a packageUrl. The answer is the
        // assertion message, so a failure names it.
        for (String answer : new String[]{"", "not json", "{}", "{\"status\":0}", "{\"status\":1}",
                "{\"status\":1,\"content\":{\"updateType\":2}}"}) {
            // Each answer needs a fresh process, since an earlier check's result would otherwise
            // carry over.
            freshProcess();
            server.checkAnswer = answer;
            login(api());
            assertEquals(answer, "", BmPluginInIt.channel);
        }
    }

    @Test
    public void payChecksFieldsAtTheirLimitsAndMapsResultCodes() throws Exception {
        BMApi api = api();
        // Paying before any login only shows the login toast.
        BMApi.openPayActivity(order("a", 1, "o", "r"), listener);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        unreachable();
        login(api);
        String name = "商品名称为空或长度超限", price = "商品价格不能为负数", orderNo = "订单号为空或长度超限", role = "游戏角色名称为空或长度超限";
        // Each case pairs an order with its expected toast, null meaning accepted. Limits: name 1
        // to 64 chars, amount at least 0 (0 passes), order number 1 to 100, role 1 to 80; e.g.
        // repeat(65) as name is refused, repeat(64) passes.
        Object[][] cases = {
                {order("", 1, "o", "r"), name}, {order(repeat(65), 1, "o", "r"), name}, {order(repeat(64), 0, "o", "r"), null},
                {order("a", -1, "o", "r"), price}, {order("a", 1, "", "r"), orderNo}, {order("a", 1, repeat(101), "r"), orderNo},
                {order("a", 1, repeat(100), "r"), null}, {order("a", 1, "o", ""), role}, {order("a", 1, "o", repeat(81)), role},
                {order("a", 1, "o", repeat(80)), null}};
        for (Object[] c : cases) {
            // Reset so an accepted case reads null here rather than the previous case's toast.
            ShadowToast.reset();
            BMApi.openPayActivity((Bundle) c[0], listener);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            // Accepted orders start an Activity carrying this very Bundle (identity, not equality)
            // as "bmpay"; refused ones start none carrying it.
            assertEquals(c[1] == null, started != null && started.getBundleExtra("bmpay") == c[0]);
        }

        // For status 512 the code maps 0 to success, -1 to error, -400 to cancel, and drops 5. The
        // entity's second field comes out as data and its third as message, so code 0 gives "paid
        // 0 m B0".
        for (int code : new int[]{0, -1, -400, 5}) {
            BmNewsManange.payNews(new BaseEntity(512, new BmPayEntity(code, "B" + code, "m")));
        }
        // A 256 pay message and a 512 without a BmPayEntity reach no callback.
        BmNewsManange.payNews(new BaseEntity(256, new BmPayEntity(0, "B", "m")));
        BmNewsManange.payNews(new BaseEntity(512, "B"));
        assertEquals("[paid 0 m B0, error -1 m B-1, cancel B-400]", heard.toString());
    }

    @Test
    public void codeLoginHandsOutCodeWithoutUid() throws Exception {
        unreachable();
        List<Bundle> logins = new ArrayList<>();
        // Code login hands out "code-" plus the user name under the code key, marks the user
        // authenticated and puts no uid.
        api().bmLogin280Dialog(activity, logins::add);
        logIn(awaitLoginDialog(), "bob");
        assertEquals("code-bob", logins.get(0).getString("com.torvenix.sdk.code"));
        assertTrue(logins.get(0).getBoolean("isAuthenticated"));
        assertFalse(logins.get(0).containsKey("com.torvenix.sdk.UID"));
    }

    @Test
    public void pay280ChecksFieldsAndReportsPayScreenAnswers() throws Exception {
        BMApi api = api();
        unreachable();
        login(api);
        // The 280 pay entry refuses a negative price with the same toast and starts nothing.
        BMApi.bmPay280Activity(order("a", -1, "o", "r"), payListener);
        assertEquals("商品价格不能为负数", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Makes the pay screen's pay button report success; cancel reports a cancel for that
        // order, giving "paid 0 支付成功 N1" and "cancel N2".
        PayActivity.setAnswerPaid(true);
        BMApi.bmPay280Activity(order("a", 1, "N1", "r"), payListener);
        Robolectric.buildActivity(PayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().pay.performClick();
        BMApi.bmPay280Activity(order("a", 1, "N2", "r"), payListener);
        Robolectric.buildActivity(PayActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().cancel.performClick();
        assertEquals("[paid 0 支付成功 N1, cancel N2]", heard.toString());
    }

    @Test
    public void accountSwitchInPluginReachesRegisteredListener() throws Exception {
        List<BMSwitchResultListener> switches = new ArrayList<>();
        // The listener is registered before any login; the dialog's switch button hands it over
        // exactly once.
        BMApi.bmAccountSwitch280(switches::add);
        unreachable();
        BmLoginDialog dialog = login(api());
        dialog.switchAccount.performClick();
        assertEquals(1, switches.size());
        // Reporting success back closes the login dialog.
        switches.get(0).onSwitchSuccess();
        assertFalse(dialog.isShowing());
    }

    /**
     * Expected choices, per the assertion labels. The bundled assets copy (version 1) beats a
     * private v0. A host temp copy (v2) replaces the private one and is deleted. No cache is
     * written without storage permission, and with it the cache gets the private version. A newer
     * cache copy that is unsigned is not taken, even when no private copy exists. An older cache
     * is overwritten by the private copy or, failing that, the assets one.
     */
    @Test
    public void newestPluginCopyWinsByVersionCodeAndSignature() throws Exception {
        File hostTemp = new File(app.getFilesDir(), "hostTemp.apk");
        File cache = new File(Environment.getExternalStorageDirectory(), "bmsdk/.bmsdk/BmPlugin.apk");
        copy("plugin-v0/BmPlugin.apk", local);
        checkPluginVersion();
        assertEquals("assets newer than the private copy", 1, version(local));
        copy("plugin-v2/BmPlugin.apk", hostTemp);
        checkPluginVersion();
        assertEquals("host copy newer", 2, version(local));
        assertFalse(hostTemp.exists());
        assertFalse(cache.exists());

        // Only from here on may the external cache be written, which is why it was absent above.
        grantPermissions();
        checkPluginVersion();
        assertEquals("no cache yet", 2, version(cache));
        copy("assets/pluginpaysdk.apk", local);
        checkPluginVersion();
        assertEquals("newer cache, unsigned", 1, version(local));
        copy("plugin-v0/BmPlugin.apk", cache);
        checkPluginVersion();
        assertEquals("private copy newer than cache", 1, version(cache));

        // With no private copy, an unsigned newer cache must not be installed in its place.
        local.delete();
        copy("plugin-v2/BmPlugin.apk", cache);
        checkPluginVersion();
        assertFalse("newer cache, unsigned, no private copy", local.exists());
        copy("plugin-v0/BmPlugin.apk", cache);
        checkPluginVersion();
        assertEquals("assets newer than cache", 1, version(cache));
    }

    @Test
    public void savedCrashIsUploadedOnceOnNextStart() throws Exception {
        server = server(1);
        // The handler stores the crash for game 9 instead of reporting it at once; the next setup
        // uploads it.
        MyCrashHandler.getInstance(9).init(app);
        MyCrashHandler.getInstance(9).uncaughtException(Thread.currentThread(), new RuntimeException("crash!"));
        grantPermissions();
        BMApi.newInstance(activity, 9, "test");
        // One report carries the game id, version code 1, terminal android and the exception text.
        await("the crash report", () -> server.reports.size() == 1);
        assertEquals("9", server.reports.get(0).get("gameId"));
        assertEquals("1", server.reports.get(0).get("versionCode"));
        assertEquals("android", server.reports.get(0).get("terminal"));
        assertTrue(server.reports.get(0).get("logInfo").contains("crash!"));
        // The stored crash is cleared after upload, so the next start sends nothing again.
        assertNull(MyCrashHandler.getInstance(9).deSerialization());
    }
}

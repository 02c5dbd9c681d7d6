/*
 * Robolectric tests of BaMen2SDKPlugin, which adapts the AbsSDKPlugin framework to the BM SDK. It
 * reads gameId from JSON params, turns the SDK login into a verified UserInfo, and maps server pay
 * JSON plus submitted GameInfo into the pay screen's "bmpay" Bundle. Results are recorded through
 * the framework listener into reported. Each test starts from a fresh process with the network
 * made unreachable, then runs the framework's call order through start(): params, listener,
 * onApplicationCreate, onCreate. Login results arrive asynchronously, so tests await the list's
 * size rather than reading it at once.
 */
package com.zenvoza.usdk.plugin;

import static com.torvenix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.torvenix.HostMainActivity;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.plugin.dialog.BmLoginDialog;
import com.torvenix.plugin.mvp.BmPluginInIt;
import com.torvenix.plugin.mvp.ui.activity.PayActivity;
import com.torvenix.sdk.PluginLoader;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BaMen2SDKPluginTest {
    /**
     * Server pay data as the plugin receives it, with the amount as a string; it comes out as the
     * long 600 in the Bundle.
     */
    static final String ORDER = "{\"PRODUCT_NAME\":\"钻石\",\"TOTAL_AMOUNT\":\"600\",\"GAME_ORDER_NO\":\"G1\"}";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list lets results be appended on another thread while the test polls it in
     * await.
     */
    final List<String> reported = new CopyOnWriteArrayList<>();
    Activity activity;
    BaMen2SDKPlugin plugin;

    @Before
    public void setUp() throws Exception {
        freshProcess();
        PluginLoader.setApiHost(1);
        // Unreachable keeps login off any update check, so the login dialog comes straight up.
        unreachable();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = start("{\"gameId\":77}");
    }

    @After
    public void tearDown() {
        reachable();
    }

    /** Does the framework's part: hands over the params, then creates the plugin's application and activity. */
    BaMen2SDKPlugin start(String params) {
        BaMen2SDKPlugin plugin = new BaMen2SDKPlugin(app);
        // Params must be set before onApplicationCreate, which reads gameId from them.
        plugin.setSDKParams(params);
        plugin.setListener(new AbsSDKPlugin.Listener() {
            @Override
            public void onLoginSuccess(UserInfo user) {
                reported.add("login " + user.getUserId() + " " + user.getToken());
            }

            @Override
            public void onLoginFailed(String msg) {
                reported.add("login failed " + msg);
            }

            @Override
            public void onPaySuccess() {
                reported.add("paid");
            }

            @Override
            public void onPayFailed(String msg) {
                reported.add("pay failed " + msg);
            }
        });
        plugin.onApplicationCreate(app);
        plugin.onCreate(activity);
        return plugin;
    }

    BmLoginDialog login() throws Exception {
        grantPermissions();
        plugin.login(activity);
        return awaitLoginDialog();
    }

    Bundle pay(String serverPayData) {
        // Returns the "bmpay" Bundle of the Activity the plugin started, or null when the order
        // was refused and nothing started.
        plugin.pay(activity, new PayParams(serverPayData));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getBundleExtra("bmpay");
    }

    void payOnPayScreen(boolean paid) {
        PayActivity.setAnswerPaid(paid);
        // The pay screen is built directly from the Bundle pay() produced, and its pay button
        // answers as setAnswerPaid chose.
        Intent intent = new Intent().putExtra("bmpay", pay(ORDER));
        Robolectric.buildActivity(PayActivity.class, intent).setup().get().pay.performClick();
    }

    @Test
    public void applicationCreateReadsGameIdAndBadParamsLeaveZero() throws Exception {
        login();
        assertEquals(77, BmPluginInIt.appId);
        freshProcess();
        // Params that are not valid JSON leave the game id at 0 rather than failing setup.
        plugin = start("{gameId:");
        login();
        assertEquals(0, BmPluginInIt.appId);
    }

    @Test
    public void loginAsksStorageOnceAndReportsVerifiedUser() throws Exception {
        plugin.login(activity);
        // Without granted permissions, login asks for them, and storage is the second requested
        // permission.
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        logIn(awaitLoginDialog(), "carol");
        await("the verified login", () -> !reported.isEmpty());
        // The uid is the name's hash with the sign bit cleared, so it is never negative. The user
        // id is "bamen2_" plus it, and the token adds ":" and the SDK token.
        String uid = String.valueOf("carol".hashCode() & 0x7fffffff);
        assertEquals("login bamen2_" + uid + " bamen2_" + uid + ":token-carol", reported.get(0));

        // A second login with permissions granted must report a second user.
        grantPermissions();
        plugin.login(activity);
        logIn(awaitLoginDialog(), "dave");
        await("the second login", () -> reported.size() == 2);
    }

    @Test
    public void tokenThatFailsToVerifyOrIsMissingFailsLogin() throws Exception {
        login();
        // An empty token fails verification with "token验证失败"; a null token fails with "登录失败.".
        BmNewsManange.loginNews(new BaseEntity(256, new BmInfoEntity("", 5, true, "2000-01-01")));
        await("the failed verification", () -> reported.size() == 1);
        BmNewsManange.loginNews(new BaseEntity(256, new BmInfoEntity(null, 5, true, "2000-01-01")));
        await("the missing token", () -> reported.size() == 2);
        assertEquals("[login failed token验证失败, login failed 登录失败.]", reported.toString());
    }

    @Test
    public void payUsesServerDataAndSubmittedGameInfoAndReportsResult() throws Exception {
        login();
        plugin.onSubmitGameInfo(new GameInfo("12", "", "r1", "Hero"));
        // Role "x" from the server data wins over the submitted "Hero"; the empty server name
        // falls back to the id "12", which also gives serviceId 12.
        Bundle bundle = pay(ORDER.replace("}", ",\"USER_ROLE_NAME\":\"x\"}"));
        assertEquals("钻石 600 G1 x 12 12", bundle.getString("productName") + " " + bundle.getLong("totalAmount") + " "
                + bundle.getString("gameOrderNo") + " " + bundle.getString("roleName") + " "
                + bundle.getString("serviceName") + " " + bundle.getLong("serviceId"));

        // Empty role fields do not overwrite "Hero". The name "Zone" is used, and the non-numeric
        // id "s12" gives serviceId 1.
        plugin.onSubmitGameInfo(new GameInfo("s12", "Zone", "", ""));
        bundle = pay(ORDER);
        assertEquals("Hero Zone 1", bundle.getString("roleName") + " " + bundle.getString("serviceName") + " " + bundle.getLong("serviceId"));

        // A refused payment reports "pay failed 支付失败." and an accepted one reports "paid".
        payOnPayScreen(false);
        payOnPayScreen(true);
        assertEquals("[pay failed 支付失败., paid]", reported.toString());
    }

    @Test
    public void emptyPayDataAndBadAmountFail() throws Exception {
        login();
        // Empty pay data and a non-numeric amount each report a failure and start no pay screen.
        assertNull(pay(""));
        assertEquals("[pay failed 支付失败.]", reported.toString());
        assertNull(pay("{\"TOTAL_AMOUNT\":\"six\"}"));
        assertEquals("[pay failed 支付失败., pay failed 支付失败.]", reported.toString());
    }

    @Test
    public void accountSwitchAcknowledgesAndRestartsGame() throws Exception {
        BmLoginDialog dialog = login();
        dialog.switchAccount.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("切换账号成功，正在重新启动游戏...", ShadowToast.getTextOfLatestToast());
        // The restart is delayed: nothing starts until the main looper has run 1500 ms.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After the delay the host main Activity is started, the current one finishes and the
        // process is killed.
        assertEquals(HostMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void destroyWithOrWithoutLoginAndSplashPluginKeepDefaults() throws Exception {
        // onDestroy must work both before and after a login.
        plugin.onDestroy(activity);
        login();
        plugin.onDestroy(activity);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onCreate(activity);
        // Denied permissions make the next login ask again, showing that setup reran for the
        // recreated Activity.
        shadowOf(app).denyPermissions(PERMISSIONS);
        plugin.login(activity);
        assertNotNull("set-up runs again for the recreated activity", shadowOf(activity).getLastRequestedPermission());
        plugin.onDestroy(activity);
        // After onDestroy, finishing all tracked activities leaves this Activity running.
        AbsSDKPlugin.finishAllActivitys();
        assertFalse(activity.isFinishing());
        // Only checks that the splash plugin can be built with the Application.
        new BaMen2SplashPlugin(app);
    }
}

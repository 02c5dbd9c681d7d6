/*
 * Robolectric tests of the host's main screen against a PlatformServer. They cover startup and
 * crash upload, the yuan-to-fen amount field, login and payment through the plugin, the
 * environment toggle, and changing the AppId. Each test starts from cleared plugin statics and a
 * new server, and sets the environment flag before the activity starts.
 */
package com.torvenix;

import static com.torvenix.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.bamenshenqi.paysdk.R;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostMainActivityTest {
    PlatformServer server;

    @Before
    public void setUp() throws Exception {
        // Statics survive between tests in one Robolectric run, so they are reset before each
        // test.
        freshProcess();
        server = server(2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The flag is stored before setup() so the screen is built from it; true labels the toggle
     * button as the test environment.
     */
    HostMainActivity start(boolean testEnvironment) {
        RuntimeEnvironment.getApplication().getSharedPreferences("hostmain", Context.MODE_PRIVATE).edit()
                .putBoolean("neturl", testEnvironment).commit();
        return Robolectric.buildActivity(HostMainActivity.class).setup().get();
    }

    @Test
    public void startSetsUpScreenEnvironmentAndUploadsLastCrash() throws Exception {
        // Recording a crash before the activity starts leaves a saved record for the startup
        // upload to find.
        MyCrashHandler.getInstance(180605).init(RuntimeEnvironment.getApplication());
        MyCrashHandler.getInstance(180605).uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        HostMainActivity activity = start(true);

        assertEquals("AppId:180605", ((TextView) activity.findViewById(R.id.tv_app_id)).getText().toString());
        assertEquals("正式和测试环境切换(当前测试环境)", ((Button) activity.findViewById(R.id.bt_new_activity)).getText().toString());
        assertSame(MyCrashHandler.getInstance(180605), Thread.getDefaultUncaughtExceptionHandler());
        // The upload is awaited only after the permission request has been granted.
        answerPermissions(activity, true);
        // The report is sent from another thread, so the looper is pumped until the server holds
        // one.
        await("the crash report", () -> server.reports.size() == 1);
        Map<String, String> report = server.reports.get(0);
        assertEquals("180605", report.get("gameId"));
        assertTrue(report.get("logInfo").contains("boom"));
    }

    @Test
    public void typedYuanBecomeFenAndBadAmountsFallBackToOneFen() {
        HostMainActivity activity = start(false);
        EditText amount = activity.findViewById(R.id.et_input_money);
        amount.setText("12.5");
        // 12.5 yuan is 1250 fen.
        assertEquals(1250, activity.amountFen);
        amount.setText("0.009");
        // Amounts under one fen truncate to 0 without the fallback, unlike invalid input.
        assertEquals(0, activity.amountFen);
        amount.setText("0.29");
        // 0.29 checks exact conversion: 0.29 * 100 as a double is 28.999999999999996, which plain
        // truncation would turn into 28.
        assertEquals(29, activity.amountFen);
        for (String bad : new String[]{"", "abc", "0", "-3"}) {
            // Presetting 42 proves each bad input resets the amount to 1 rather than leaving the
            // old value.
            activity.amountFen = 42;
            ShadowToast.reset();
            amount.setText(bad);
            assertEquals(bad, 1, activity.amountFen);
            assertEquals("请输入正确的金额", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void loginButtonInstallsPluginAndLogsIn() throws Exception {
        HostMainActivity activity = start(true);
        activity.findViewById(R.id.login_button).performClick();
        logIn(awaitLoginDialog(), "alice");
        assertEquals(180605, BmPluginInIt.appId);
        // The expected id is the account's hashCode masked with 0x7fffffff, which clears only the
        // sign bit and keeps it non-negative.
        assertTrue(ShadowLog.getLogsForTag("com.torvenix.bm").stream().anyMatch(log -> log.msg.equals(
                "id = " + ("alice".hashCode() & 0x7fffffff) + "    birthday = 2000-01-01        auth = true")));
    }

    @Test
    public void payButtonStartsPayScreenAndHearsItsAnswer() throws Exception {
        HostMainActivity activity = start(true);
        activity.findViewById(R.id.pay_button).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.login_button).performClick();
        // Only the login dialog is awaited and no account is entered, yet the pay click below
        // still opens the pay screen.
        awaitLoginDialog();
        ((EditText) activity.findViewById(R.id.et_input_money)).setText("6");
        activity.findViewById(R.id.pay_button).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.torvenix.plugin.mvp.ui.activity.PayActivity", intent.getComponent().getClassName());
        Bundle bundle = intent.getBundleExtra("bmpay");
        // Typing 6 yuan gives 600 fen in the bundle.
        assertEquals(600, bundle.getLong("totalAmount"));
        assertEquals(101, bundle.getLong("serviceId"));
        Robolectric.buildActivity(PayActivity.class, intent).setup().get().pay.performClick();
        // freshProcess makes the pay screen answer unpaid, so the host logs an error with an empty
        // message.
        assertTrue(ShadowLog.getLogsForTag("janus_test").stream().anyMatch(log -> log.msg.equals("onPaymentError: ")));
    }

    @Test
    public void environmentToggleStoresFlagAndExits() {
        HostMainActivity activity = start(false);
        SecurityManager previous = System.getSecurityManager();
        // System.exit is turned into an exception so the test JVM keeps running, while every other
        // permission check is allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            activity.findViewById(R.id.bt_new_activity).performClick();
            fail("System.exit expected");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // The previous manager is restored even if the click never exits.
            System.setSecurityManager(previous);
        }
        assertTrue(activity.isFinishing());
        // The activity started with false, so the toggle stored the opposite value.
        assertTrue(activity.getSharedPreferences("hostmain", Context.MODE_PRIVATE).getBoolean("neturl", false));
        // A new activity reads the stored flag, showing it persists past the exit.
        activity = Robolectric.buildActivity(HostMainActivity.class).setup().get();
        assertEquals("正式和测试环境切换(当前测试环境)", ((Button) activity.findViewById(R.id.bt_new_activity)).getText().toString());
    }

    @Test
    public void appIdReinitialisesPluginOnlyAfterLogin() throws Exception {
        HostMainActivity activity = start(true);
        EditText id = activity.findViewById(R.id.et_input_id);
        // Empty input keeps the current AppId and shows no toast.
        activity.findViewById(R.id.et_confirm_id).performClick();
        assertEquals(180605, activity.appId);
        assertNull(ShadowToast.getLatestToast());
        // 99999999999 is beyond int range, so it is rejected.
        id.setText("99999999999");
        activity.findViewById(R.id.et_confirm_id).performClick();
        assertEquals(180605, activity.appId);
        assertEquals("请输入正确的AppId", ShadowToast.getTextOfLatestToast());
        id.setText("123");
        activity.findViewById(R.id.et_confirm_id).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.login_button).performClick();
        awaitLoginDialog();
        // Cleared here so the next assertions show the reinit set it again from the host's stored
        // flag.
        BmPluginInIt.testEnvironment = false;
        id.setText("456");
        activity.findViewById(R.id.et_confirm_id).performClick();
        assertEquals(456, BmPluginInIt.appId);
        // The reinit leaves the channel empty rather than null.
        assertEquals("", BmPluginInIt.channel);
        assertTrue(BmPluginInIt.testEnvironment);
        assertEquals("AppId:456", ((TextView) activity.findViewById(R.id.tv_app_id)).getText().toString());
    }
}

/*
 * Robolectric walkthrough that drives the channel plugin through a game framework's calls in
 * order: parameters, listener, application and activity creation, login, role info, payment and
 * destroy. It prints each callback the plugin reports along the way.
 */
package com.zenvoza.usdk.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.torvenix.TestSupport;
import com.torvenix.plugin.mvp.ui.activity.PayActivity;
import com.torvenix.sdk.PluginLoader;
import com.torvenix.server.PlatformServer;
import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Does the game framework's part for the channel plugin, in the framework's order, and prints what
 * the plugin reports. Run: mvn -B test -Dtest=ChannelExample
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    /**
     * Collects the listener's reports so the run can wait on their count.
     */
    final List<String> reported = new ArrayList<>();

    @Test
    public void run() throws Exception {
        PlatformServer server = new PlatformServer(2).start();
        PluginLoader.setApiHost(1);
        try {
            Application app = RuntimeEnvironment.getApplication();
            TestSupport.grantPermissions();
            BaMen2SDKPlugin plugin = new BaMen2SDKPlugin(app);
            plugin.setSDKParams("{\"gameId\":180605}");
            plugin.setListener(new AbsSDKPlugin.Listener() {
                @Override
                public void onLoginSuccess(UserInfo user) {
                    report("login success: " + user);
                }

                @Override
                public void onLoginFailed(String msg) {
                    report("login failed: " + msg);
                }

                @Override
                public void onPaySuccess() {
                    report("pay success");
                }

                @Override
                public void onPayFailed(String msg) {
                    report("pay failed: " + msg);
                }
            });
            // The application hook runs before any activity exists, as on a device.
            plugin.onApplicationCreate(app);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            plugin.onCreate(activity);

            System.out.println("login, as player1");
            plugin.login(activity);
            // Login goes through the plugin's own dialog, answered here as a player typing an
            // account would.
            TestSupport.logIn(TestSupport.awaitLoginDialog(), "player1");
            // The callback arrives asynchronously, so the main looper is pumped until the first
            // report lands.
            TestSupport.await("the login", () -> reported.size() == 1);

            plugin.onSubmitGameInfo(new GameInfo("12", "一区", "r1", "勇者"));
            System.out.println("pay 6 yuan for 60 diamonds");
            // TOTAL_AMOUNT is in fen: 600 is the 6 yuan printed above. The time-based order number
            // keeps each run's order unique.
            plugin.pay(activity, new PayParams("{\"PRODUCT_NAME\":\"60钻石\",\"TOTAL_AMOUNT\":\"600\",\"GAME_ORDER_NO\":\"G" + System.currentTimeMillis() + "\"}"));
            // Robolectric records started activities without launching them, so the pay screen's
            // intent is taken and the screen is built by hand below.
            Intent payScreen = shadowOf(activity).getNextStartedActivity();
            System.out.println("pay screen: " + payScreen.getBundleExtra("bmpay"));
            // Clicking the screen's pay button sends its answer back to the plugin, which reports
            // through the listener.
            Robolectric.buildActivity(PayActivity.class, payScreen).setup().get().pay.performClick();

            plugin.onDestroy(activity);
            System.out.println("destroyed");
        } finally {
            // The server is stopped even if a step fails.
            server.stop();
        }
    }

    void report(String what) {
        System.out.println("plugin reports " + what);
        reported.add(what);
    }
}

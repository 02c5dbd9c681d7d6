/*
 * Stand-in for the game framework's channel plugin base (a host program, not rebuilt). It hands
 * the channel its params, tracks the game's activities and reports login and pay results to a
 * listener that the framework's side sets. Its account server is not rebuilt: tokenVerify accepts
 * any non-empty token.
 */
package com.zenvoza.usdk.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class AbsSDKPlugin {
    private static final String TAG = "usdk";
    private static final List<Activity> activities = new ArrayList<>();

    protected Context mContext;
    private String sdkParams;
    private UserInfo currentUser;
    private Listener listener;

    /**
     * What the plugin reports to the game.
     */
    public interface Listener {
        void onLoginSuccess(UserInfo user);

        void onLoginFailed(String msg);

        void onPaySuccess();

        void onPayFailed(String msg);
    }

    public static class TokenVerifyResponse {
        public String uSdkUniqueKey;
        public String uSdkToken;
        private boolean success;
        private String respMsg;

        public boolean isSuccess() {
            return success;
        }

        public String getRespMsg() {
            return respMsg;
        }
    }

    public AbsSDKPlugin(Context context) {
        mContext = context;
    }

    public abstract void onApplicationCreate(Application application);

    public abstract void login(Activity activity);

    public abstract void pay(Activity activity, PayParams payParams);

    public void setSDKParams(String sdkParams) {
        this.sdkParams = sdkParams;
    }

    public String getSDKParams() {
        return sdkParams;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void onCreate(Activity activity) {
        activities.add(activity);
    }

    public void onSubmitGameInfo(GameInfo gameInfo) {
        Log.i(TAG, "submit game info: server " + gameInfo.getServerId() + ", role " + gameInfo.getRoleId());
    }

    public void onDestroy(Activity activity) {
        activities.remove(activity);
    }

    protected String createUSDKUserId(String channelUserId) {
        return "bamen2_" + channelUserId;
    }

    protected TokenVerifyResponse tokenVerify(Activity activity, String userId, Hashtable<String, Object> extendInfo) {
        TokenVerifyResponse response = new TokenVerifyResponse();
        Object token = extendInfo.get("token");
        response.success = token instanceof String && !TextUtils.isEmpty((String) token);
        if (response.success) {
            response.uSdkToken = userId + ":" + token;
        } else {
            response.respMsg = "token验证失败";
        }
        return response;
    }

    protected void setCurrentUser(UserInfo user) {
        currentUser = user;
    }

    protected void notifyLoginSuccess(UserInfo user) {
        Log.i(TAG, "login success: " + user);
        if (listener != null) {
            listener.onLoginSuccess(user);
        }
    }

    protected void notifyLoginFailed(String msg) {
        Log.i(TAG, "login failed: " + msg);
        if (listener != null) {
            listener.onLoginFailed(msg);
        }
    }

    protected void notifyPaySuccess() {
        Log.i(TAG, "pay success");
        if (listener != null) {
            listener.onPaySuccess();
        }
    }

    protected void notifyPayFailed(String msg) {
        Log.i(TAG, "pay failed: " + msg);
        if (listener != null) {
            listener.onPayFailed(msg);
        }
    }

    protected void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void finishAllActivitys() {
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }

    public static void killProcess() {
        Process.killProcess(Process.myPid());
    }

    protected void restartApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        finishAllActivitys();
        killProcess();
    }
}

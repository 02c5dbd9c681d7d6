/*
 * Adapts the payment platform SDK to the AbsSDKPlugin bridge: it reads the game id at application
 * start, sets the SDK up on the first login, and reports login and payment outcomes through the
 * base class notify methods. onApplicationCreate must run before login, since login builds the
 * BMApi with mGameId, which stays 0 if the "gameId" parameter cannot be read. A successful login
 * dialog hands the platform uid and token to tokenCheck, which verifies them on a worker thread
 * and sets the current user. onSubmitGameInfo caches server and role data that pay later copies
 * into the order bundle, and onDestroy releases the BMApi so the next login sets up again.
 */
package com.zenvoza.usdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvoza.usdk.api.GameInfo;
import com.zenvoza.usdk.api.PayParams;
import com.zenvoza.usdk.api.UserInfo;
import com.zenvoza.usdk.bridge.AbsSDKPlugin;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMError;
import com.torvenix.sdk.BmHostInit;

import java.util.Hashtable;

import org.json.JSONObject;

/**
 * <p>
 * Title: 八门神器游戏SDK2.0插件类<br/>
 */
public class BaMen2SDKPlugin extends AbsSDKPlugin {

    /**
     * Request code passed with the storage permission request, identifying that request in the
     * permission result.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together whenever the write permission is missing, since only
     * that one is checked.
     */
    private static String[] PERMISSIONS_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Read from the "gameId" integer in the SDK parameters JSON; it stays 0 when that JSON is
     * missing or malformed, or when it lacks the key.
     */
    private int mGameId;
    private BMApi mBmApi;
    /**
     * True once login has created mBmApi and registered the switch listener; onDestroy resets it.
     */
    private boolean isInited;

    /**
     * 游戏服务器ID
     */
    private String serverId = "1";

    /**
     * 游戏服务器名
     */
    private String serverName = "1";

    /**
     * 游戏角色名称
     */
    private String roleName = "1";

    /**
     * 游戏角色ID
     */
    private String roleId = "1";

    public BaMen2SDKPlugin(Context context) {
        super(context);
    }

    @Override
    public void onApplicationCreate(Application application) {
        String sdkParams = getSDKParams();
        try {
            // getInt throws when the key is missing or not an integer, e.g. {"gameId":"abc"}; the
            // catch leaves mGameId unchanged, and MultiDex and host init still run.
            mGameId = new JSONObject(sdkParams).getInt("gameId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 安卓兼容
        MultiDex.install(application);

        // 初始化八门神器插件平台
        BmHostInit.initBm(application);
    }

    @Override
    public void login(final Activity activity) {
        // Set-up runs on the first call, and again on the first call after onDestroy. Later calls
        // skip straight to opening the login dialog with the BMApi created here.
        if (!isInited) {
            //Android 6.0之后需要动态申请权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // We don't have permission so prompt the user
                int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // requestPermissions is asynchronous, so set-up continues at once without waiting
                // for the user's answer.
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                }
            }
            // 初始化调用
            mBmApi = BMApi.newInstance(activity, mGameId, mContext.getPackageName());
            // The account switch listener is registered together with the BMApi instance, so it
            // restarts the game from this activity. On a switch it acknowledges the platform
            // first, then shows a toast and restarts the game 1500 ms later.
            BMApi.bmAccountSwitch280(new BMSwitchAccountCallBackListener() {
                @Override
                public void onBmSwitchAccount(BMSwitchResultListener bmSwitchResultListener) {
                    // The result listener may be null; the toast and the restart happen either
                    // way.
                    if (bmSwitchResultListener != null) {
                        bmSwitchResultListener.onSwitchSuccess();
                    }
                    Toast.makeText(mContext, "切换账号成功，正在重新启动游戏...", Toast.LENGTH_LONG).show();
                    runOnUiThreadDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Relaunches the game's own launch activity from the activity passed
                            // to login, then calls finishAllActivitys and killProcess in that
                            // order.
                            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            BaMen2SDKPlugin.finishAllActivitys();

                            BaMen2SDKPlugin.killProcess();
                        }
                    }, 1500);
                }
            });// 切换账号监听回调
            isInited = true;
        }
        // Runs on every login call with the current mBmApi: success goes to tokenCheck, a login
        // error is reported with its message, and a logout restarts the app.
        mBmApi.openBmLoginDialog(new com.torvenix.sdk.CallbackListener() {
            @Override
            public void onLoginSuccess(Bundle bundle) {
                super.onLoginSuccess(bundle);

                // The uid and token are read under the SDK's own bundle keys; a missing uid reads
                // as 0 and a missing token as null.
                final int uid = bundle.getInt("com.torvenix.sdk.UID");
                final String token = bundle.getString("com.torvenix.sdk.TOKEN");

                tokenCheck(activity, uid, token);
            }

            @Override
            public void onLoginError(BMError error) {
                super.onLoginError(error);
                notifyLoginFailed(error.getMessage());
            }

            @Override
            public void onLogoutSuccess() {
                super.onLogoutSuccess();
                restartApp(mContext);
            }
        }, activity);
    }

    /**
     * Verifies the login on a new thread so the dialog callback returns at once; each path through
     * it ends in a notifyLoginSuccess or notifyLoginFailed call.
     */
    private void tokenCheck(final Activity activity, final int uid, final String token) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //验证token
                    // The platform uid is turned into the USDK user id. The returned user prefers
                    // uSdkUniqueKey and falls back to this id when the key is empty.
                    String userId = createUSDKUserId(String.valueOf(uid));
                    Hashtable<String, Object> extendInfo = new Hashtable<String, Object>();
                    // Hashtable rejects null values, so a null token throws here and ends in the
                    // generic login failure below.
                    extendInfo.put("token", token);
                    TokenVerifyResponse response = tokenVerify(activity, userId, extendInfo);
                    // A null response and a thrown exception both give the same generic failure
                    // message, while a rejected response passes on its own message.
                    if (response != null) {
                        if (response.isSuccess()) {
                            UserInfo info;
                            if (TextUtils.isEmpty(response.uSdkUniqueKey)) {
                                info = new UserInfo(userId, response.uSdkToken);
                            } else {
                                info = new UserInfo(response.uSdkUniqueKey, response.uSdkToken);
                            }
                            setCurrentUser(info);
                            notifyLoginSuccess(info);
                        } else {
                            notifyLoginFailed(response.getRespMsg());
                        }
                    } else {
                        notifyLoginFailed("登录失败.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyLoginFailed("登录失败.");
                }
            }
        }).start();
    }


    @Override
    public void pay(Activity activity, PayParams payParams) {
        // 八门神器标准(数据分别为：商品名称，商品价格(单位：分)，总价格(单位：分)，游戏订单号，
        // 用户角色名，用户服务器ID)

        String serviceData = payParams.getServerPayData();
        // Payment starts only when the server pay data is non-empty; empty data is reported as a
        // pay failure.
        if (!TextUtils.isEmpty(serviceData)) {
            Log.i("cgxsdk", "服务器返回的数据：" + serviceData);
            try {
                JSONObject jsonObject = new JSONObject(serviceData);
                // Fields are read with optString defaults, so absent keys give an empty name and
                // order number and a total of 0; TOTAL_AMOUNT must be an integer string, e.g.
                // "600" gives 600 fen, while "6.00" throws and ends in the pay failure below.
                String mProductName = jsonObject.optString("PRODUCT_NAME", "");
                String price = jsonObject.optString("PRODUCT_PRICE", "0");
                Long mTotalAmount = Long.valueOf(jsonObject.optString("TOTAL_AMOUNT", "0"));
                String mGameOrderNo = jsonObject.optString("GAME_ORDER_NO", "");
                String mRoleName = jsonObject.optString("USER_ROLE_NAME", roleName);
                String severID = jsonObject.optString("USER_SEVER_ID", "100");

                Bundle bundleForPay = new Bundle();
                bundleForPay.putString("productName", mProductName);//商品名称
                bundleForPay.putLong("totalAmount", mTotalAmount);//商品总费用 （单位为分 即1为1分钱）
                bundleForPay.putString("gameOrderNo", mGameOrderNo);//游戏订单号(开发者订单号)
                // The role name comes from the server pay data, else from onSubmitGameInfo. The
                // server name comes from onSubmitGameInfo. Both are "1" until then.
                bundleForPay.putString("roleName", mRoleName);
                bundleForPay.putString("serviceName", serverName);//区服名称
                // Falls back to 1 when serverId is null or not a whole number, e.g. "s7"; "7"
                // gives 7.
                long sId = 1;
                try {

                    sId = Long.valueOf(serverId);
                } catch (Exception e1) {
                }

                Log.i("cgxsdk", "serverId=" + serverId + ",serverName = " + serverName);

                bundleForPay.putLong("serviceId", sId);//区服id (必须是数字)
                bundleForPay.putString("remark", "");//备注

                Log.i("cgxsdk", bundleForPay.toString());

                // Only onPaymentSuccess reports success; the payment-error, throwable and
                // open-error callbacks each report a pay failure.
                BMApi.openPayActivity(bundleForPay, new com.torvenix.sdk.CallbackListener() {
                    @Override
                    public void onPaymentError(int status, String message, String data) {
                        super.onPaymentError(status, message, data);
                        Log.i("cgxsdk", "onPaymentError---");
                        notifyPayFailed("支付失败.");
                    }

                    @Override
                    public void onPaymentSuccess(int status, String message, String data) {
                        super.onPaymentSuccess(status, message, data);
                        Log.i("cgxsdk", "onPaymentSuccess---支付成功");
                        notifyPaySuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        Log.i("cgxsdk", "onError---" + "支付失败");
                        notifyPayFailed("支付失败.");
                    }

                    @Override
                    public void onOpenError(BMError error) {
                        super.onOpenError(error);
                        Log.i("cgxsdk", "onOpenError---");
                        notifyPayFailed(error.getMessage());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("cgxsdk", "Exception---");
                notifyPayFailed("支付失败.");
            }
        } else {
            notifyPayFailed("支付失败.");
        }
    }

    @Override
    public void onSubmitGameInfo(GameInfo gameInfo) {
        super.onSubmitGameInfo(gameInfo);
        try {
            // A blank server name falls back to the server id, e.g. id "7" with name "" stores "7"
            // for both.
            serverId = gameInfo.getServerId();
            serverName = TextUtils.isEmpty(gameInfo.getServerName()) ? serverId : gameInfo
                    .getServerName();

        } catch (Exception e) {

        }
        // Role name and id keep their previous values when the submitted ones are empty, so a
        // partial submission does not wipe an earlier one.
        roleName = TextUtils.isEmpty(gameInfo.getRoldName()) ? roleName : gameInfo.getRoldName();
        roleId = TextUtils.isEmpty(gameInfo.getRoleId()) ? roleId : gameInfo.getRoleId();
    }

    @Override
    public void onDestroy(Activity activity) {
        // mBmApi is null when login was never called, which is why the check is needed. The next
        // login sets up again with its own activity.
        if (mBmApi != null) {
            mBmApi.onDestroy();
            mBmApi = null;
        }
        isInited = false;
        super.onDestroy(activity);
    }
}

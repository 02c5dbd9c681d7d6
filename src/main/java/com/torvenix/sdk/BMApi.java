/*
 * Entry point of a host-side SDK that loads a separately packaged plugin and runs login and
 * payment through it. newInstance stores the context and game id in static fields, installs a
 * crash handler, resets the plugin-loaded flag and checks storage and phone-state permissions, and
 * every branch of that check runs the plugin version check. The two login methods load the plugin
 * through PluginLoader when it is not yet loaded, sometimes after asking the user in a
 * HotUpdateDialog, then call initBmPlugin by reflection, register a result listener with a news
 * manager and show the plugin's login dialog by reflection. The pay methods validate the order
 * bundle, register a pay listener and start the plugin's PayActivity, so the plugin must already
 * be loaded, which in practice means a login has run. newInstance must run first, because the pay
 * methods use the static context it stores.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.SDKCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;
import com.torvenix.didi.virtualapk.PluginManager;
import com.torvenix.permissions.OnPermission;
import com.torvenix.permissions.XXPermissions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds one shared instance that newInstance creates lazily. The instance fields keep the dialogs
 * of the two login flows apart, so each flow dismisses only its own login dialog and guards only
 * its own update prompt.
 */
public class BMApi {

    public static final String PRODUCT_NAME = "productName"; // 商品名称，如钻石、金币。长度不可超过64个字符
    //金额
    public static final String TOTAL_AMOUNT = "totalAmount";
    /**
     * The pay methods reject an order number that is empty or longer than 100 characters.
     */
    public static final String GAME_ORDER_NO = "gameOrderNo"; // 商户订单号
    public static final String REMARK = "remark"; // 透传/备注 参数
    /**
     * Required by the pay methods. An empty value, or one longer than 80 characters, is rejected
     * with a toast before any pay listener is registered.
     */
    public static final String USER_ROLE_NAME = "roleName"; // 当前登录的用户角色
    /**
     * Not checked in this class. It reaches the plugin only because the whole caller bundle is
     * forwarded to PayActivity.
     */
    public static final String USER_SEVER_ID = "serviceId"; //当前登录的用户服务器ID
    public static final String USER_SEVER_NAME = "serviceName"; //当前登录的用户服务器名称

    /**
     * Both the loaded-plugin lookups and the explicit pay Intent use this name, so it must match
     * the package the plugin is registered under.
     */
    public static final String pluginPkg = "com.torvenix.bamenshenqi.pluginpaysdk"; // 插件包名
    /**
     * Only newInstance assigns this. Later calls return the same object, but they still overwrite
     * context and cpGameId.
     */
    private static BMApi bmApi;
    /**
     * Set by every newInstance call. The static pay methods use it for the plugin lookup, toasts
     * and startActivity, so newInstance must have run before any of them.
     */
    private static Context context;
    /**
     * The game id from newInstance. It is passed to initBmPlugin each time the plugin is
     * initialised and to crash-log reporting.
     */
    static int cpGameId; // Cp GameId

    /**
     * 创建BmApi实例
     *
     * @param context    上下文
     * @param appId      应用ID
     * @param channelID  渠道号
     */
    public static BMApi newInstance(final Context context, int appId, String channelID) {

        Log.i("com.torvenix.bm", "newInstance:" + channelID);

        // These statics are overwritten on every call, so the most recent caller's context and id
        // are used from then on, even though the instance itself is reused.
        BMApi.context = context;
        cpGameId = appId;

        // The crash handler is keyed to the app id and bound to this context before any permission
        // or plugin work starts.
        MyCrashHandler crashHandler = MyCrashHandler.getInstance(appId);
        crashHandler.init(context);

        // Resetting the flag means a later login call goes through PluginLoader.loadPlugin again,
        // unless the loader sets the flag in the meantime.
        PluginLoader.pluginLoaded = false;

        // The request path is skipped only when all three permissions are already held. Missing
        // any one of them leads into the request branch.
        if (!XXPermissions.isHasPermission(context, "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")) {
            Log.i("com.torvenix.bm", "申请权限");
            // A runtime permission request needs an Activity. With any other Context, only the
            // version check runs and a toast tells the caller to pass an Activity.
            if (context instanceof Activity) {
                XXPermissions.with((Activity) context)
                        .permission("android.permission.READ_EXTERNAL_STORAGE",
                                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE")
                        .request(new OnPermission() {
                            @Override
                            public void hasPermission(List<String> granted, boolean all) {
                                // The version check runs whether or not the request succeeds, but
                                // crash logs are reported only from this callback and from the
                                // already-granted branch.
                                PluginLoader.checkPluginVersion(context);
                                PluginLoader.reportCrashLog(BMApi.cpGameId);
                                Log.i("com.torvenix.bm", "得到权限");
                            }

                            @Override
                            public void noPermission(List<String> denied, boolean never) {
                                // A denial still checks the plugin version. The toast tells the
                                // user that local account data can't be read, so the account and
                                // password must be entered again.
                                PluginLoader.checkPluginVersion(context);
                                Toast.makeText(context, "我们无法获取您本地的用户信息，需要您重新输入账号密码", Toast.LENGTH_SHORT).show();
                            }
                        });

            } else {
                PluginLoader.checkPluginVersion(context);
                Toast.makeText(context, "context 需要传Activity的", Toast.LENGTH_SHORT).show();
            }
        } else {
            // Permissions are already held, so this branch does the same as the granted callback:
            // a version check plus a crash-log report.
            PluginLoader.checkPluginVersion(context);
            PluginLoader.reportCrashLog(BMApi.cpGameId);
            Log.i("com.torvenix.bm", "已有权限");
        }

        // Lazy creation. Because the instance is kept across calls, the dialog fields below
        // survive repeated newInstance calls.
        if (bmApi == null) {
            bmApi = new BMApi();
        }
        return bmApi;
    }

    /**
     * The first flow's login dialog, created by reflection in login. It is kept so that a later
     * login call can dismiss it if it is still showing.
     */
    Dialog dialog;
    /**
     * Non-null only while an update prompt from this flow is open. It stops a second prompt being
     * stacked, and the prompt's callback clears it.
     */
    HotUpdateDialog hotDialog;

    /**
     * 登录界面
     */
    public void openBmLoginDialog(final CallbackListener listener, final Context bmcontext) {
        // The result code from loadPlugin drives the flow. A result of 1 initialises and logs in
        // at once. A result of 0 leads to the update paths chosen by PluginConfig.updateType. Any
        // other value ends with a toast, and the listener is never called.
        Log.i("com.torvenix.bm", "openBmLoginDialog()");

        // If a plugin is already loaded in this process, loading and initialisation are skipped
        // and the flow goes straight to the login step.
        if (PluginLoader.pluginLoaded) {
            loginCallBack(listener, bmcontext);
        } else {
            // A new loader is created for each call. The nested callbacks capture it, so the later
            // download or init runs on this same loader.
            final PluginLoader loader = new PluginLoader();
            loader.loadPlugin(bmcontext, new Callback() {
                @Override
                public void onResult(Object obj) {
                    int result = (int) obj;
                    if (result == 1) {
                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                        // On this path plugin init receives an empty string as its third argument.
                        // The init-only paths below pass the download URL instead.
                        initBmPlugin(bmcontext, cpGameId, "");
                        loginCallBack(listener, bmcontext);
                    } else if (result == 0) {
                        // updateType 为1时先弹框询问是否下载插件
                        if (PluginConfig.getInstance().updateType == 1) {
                            // If a prompt is already open, this call does nothing more and its own
                            // listener is never called. The open prompt finishes with the listener
                            // of the call that opened it.
                            if (hotDialog == null) {
                                hotDialog = new HotUpdateDialog(bmcontext, new Callback() {
                                    public void onResult(Object obj) {
                                        // True leads to a download from PluginConfig.downloadUrl.
                                        // False skips the download and goes to initPlugin.
                                        boolean downPlus = (boolean) obj;
                                        // Cleared before branching, so a later login call can open
                                        // a new prompt even if this download or init fails.
                                        hotDialog = null;
                                        if (downPlus) {
                                            loader.downloadPlugin(PluginConfig.getInstance().downloadUrl, bmcontext, new Callback() {
                                                @Override
                                                public void onResult(Object obj) {
                                                    int result = (int) obj;
                                                    if (result == 1) {
                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initBmPlugin(bmcontext, cpGameId, "");
                                                        loginCallBack(listener, bmcontext);
                                                    } else {
                                                        // A failed download ends the flow with a toast. The
                                                        // caller's listener receives no callback.
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            // When the user declines, the download is skipped and
                                            // the loader is asked to initialise the plugin. On
                                            // success, init gets the download URL as its third
                                            // argument.
                                            loader.initPlugin(bmcontext, new Callback() {
                                                @Override
                                                public void onResult(Object obj) {
                                                    int result = (int) obj;
                                                    if (result == 1) {
                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initBmPlugin(bmcontext, cpGameId, PluginConfig.getInstance().downloadUrl);
                                                        loginCallBack(listener, bmcontext);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                hotDialog.show();
                            }
                        } else {
                            // Any updateType other than 1 skips the prompt and initialises
                            // directly, the same way as the declined-prompt path.
                            loader.initPlugin(bmcontext, new Callback() {
                                @Override
                                public void onResult(Object obj) {
                                    int result = (int) obj;
                                    if (result == 1) {
                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                        initBmPlugin(bmcontext, cpGameId, PluginConfig.getInstance().downloadUrl);
                                        loginCallBack(listener, bmcontext);
                                    } else {
                                        Log.i("com.torvenix.bm", "sdk插件加载失败-热更新");
                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    //登录认证
    final void loginCallBack(CallbackListener listener, Context mcontext) {
        // Precondition: a non-null context must be an Activity, otherwise this cast throws
        // ClassCastException. The block only logs.
        if (mcontext != null) {
            Activity activity = (Activity) mcontext;
            Application application = activity.getApplication();
            Log.i("com.torvenix.bm", activity.getClass() + "&&" + application.getPackageName());
        }
        // The plugin must be registered with PluginManager under pluginPkg. If it is not, the
        // login stops with a toast and the listener is never called.
        if (PluginManager.getInstance(mcontext).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(mcontext, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (mcontext != null) {
                // The host context and the plugin application are only logged here. Nothing below
                // uses them.
                Context loadContext = PluginManager.getInstance(mcontext).getHostContext();
                Application application = PluginManager.getInstance(mcontext).getApplication();
                if (loadContext != null) {
                    Log.i("com.torvenix.bm", "" + loadContext.getClass());
                }
                if (application != null) {
                    Log.i("com.torvenix.bm", application.getPackageName());
                }
            }

            // A login dialog still open from an earlier call is dismissed before login replaces
            // the field with a new dialog.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            login(mcontext, listener);
        }
    }

    //获取token 登录
    private void login(final Context mcontext, final CallbackListener listener) {
        // The listener is registered before the dialog is shown. Only a non-null result whose
        // status is 256 and whose content is a BmInfoEntity reaches the caller. Any other result
        // is dropped without a callback.
        BmNewsManange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object object) {
                BaseEntity o = (BaseEntity) object;
                if (o != null) {
                    Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                    if (o.getStatus() == 256) {
                        Object content = o.getContent();
                        if (content instanceof BmInfoEntity) {
                            String token = ((BmInfoEntity) content).getToken();
                            int uuid = ((BmInfoEntity) content).getUuid();
                            boolean isAuth = ((BmInfoEntity) content).isAuth();
                            String birthday = ((BmInfoEntity) content).getBirthday();

                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + uuid + "&&" + isAuth + "&&" + birthday);
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                // The token and UID go out under the com.torvenix.sdk.* keys. The auth
                                // flag and birthday use bare keys.
                                bundle.putString("com.torvenix.sdk.TOKEN", token);
                                bundle.putInt("com.torvenix.sdk.UID", uuid);
                                bundle.putBoolean("isAuthenticated", isAuth);
                                bundle.putString("birthday", birthday);
                                listener.onLoginSuccess(bundle);
                            }
                        }
                    }
                }
            }
        });

        try {
            // The dialog class is looked up by name, so it must be reachable from this class
            // loader once the plugin is loaded. Any reflection failure is only logged, and the
            // caller gets no callback about it.
            Class loginDialog = Class.forName("com.torvenix.plugin.dialog.BmLoginDialog");
            if (loginDialog != null) {
                // Requires a public constructor that takes a single Context. The new dialog
                // replaces the field, which is what the dismiss check above relies on.
                dialog = (Dialog) loginDialog.getConstructor(Context.class).newInstance(mcontext);
                dialog.show();
            }
            Log.i("com.torvenix.bm", "BmLoginDialog->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--" + e.toString());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public static void showFloatView() {

    }

    public static void hideFloatView() {

    }

    /**
     * 支付
     */
    public static void openPayActivity(Bundle bundle, CallbackListener listener) {
        if (PluginManager.getInstance(context).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Log.i("com.torvenix.bm", "openPayActivity()");
            // The checks run in order, and the first failing field stops the call with its own
            // toast: product name 1 to 64 characters, amount not negative, order number 1 to 100
            // characters, role name 1 to 80 characters. For example, a 65-character product name
            // is rejected before the amount is read.
            if (TextUtils.isEmpty(bundle.getString(PRODUCT_NAME)) || bundle.getString(PRODUCT_NAME).length() > 64) {
                Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            // Bundle.getLong returns 0 when the key is missing or holds a value that is not a
            // long, so such an amount passes this check.
            if (bundle.getLong(TOTAL_AMOUNT) < 0) {
                Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(GAME_ORDER_NO)) || bundle.getString(GAME_ORDER_NO).length() > 100) {
                Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(USER_ROLE_NAME)) || bundle.getString(USER_ROLE_NAME).length() > 80) {
                Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        if (PluginManager.getInstance(context).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // The pay listener is registered before PayActivity starts. Only status 512 with
            // BmPayEntity content is forwarded. Code 0 calls onPaymentSuccess, -1 calls
            // onPaymentError and -400 calls onPayCancel, while any other code reaches no callback.
            BmNewsManange.payInit(new SDKCallBackListener() {
                @Override
                public void onSccueess(Object object) {
                    BaseEntity o = (BaseEntity) object;
                    if (o != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                        if (o.getStatus() == 512) {
                            Object content = o.getContent();
                            if (content instanceof BmPayEntity) {
                                int status = ((BmPayEntity) content).getCode();
                                String bmordernum = ((BmPayEntity) content).getOrderNum();
                                String msg = ((BmPayEntity) content).getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + status + ":" + bmordernum + ":" + msg);
                                if (listener != null) {
                                    if (status == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        listener.onPaymentSuccess(status, msg, bmordernum);
                                    } else if (status == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        listener.onPaymentError(status, msg, bmordernum);
                                    } else if (status == -400) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        listener.onPayCancel(bmordernum);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            Log.i("com.torvenix.bm", "PayActivity()");
            Intent intent = new Intent();
            // The caller's bundle is passed whole under the key "bmpay", so fields this method
            // does not check, such as remark or the server id and name, still reach the plugin.
            intent.putExtra("bmpay", bundle);
            // An explicit target, set by package and class name, inside the plugin. It is started
            // from the static context stored by newInstance.
            intent.setClassName(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.PayActivity");
            context.startActivity(intent);
        }
    }

    /**
     * 反射调用插件内BmPluginInIt init方法
     */
    static void initBmPlugin(Context mcontext, int appId, String channelID) {
        // Creates the plugin's init class with its no-argument constructor and calls init(Context,
        // int, String) on it. Callers pass either an empty string or the download URL as the third
        // argument. Any reflection failure is only logged, and the callers go on to the login step
        // regardless.
        try {
            Class pluginBmApi = Class.forName("com.torvenix.plugin.mvp.BmPluginInIt");
            if (pluginBmApi != null) {
                Object instance = pluginBmApi.newInstance();
                Method init = pluginBmApi.getMethod("init", Context.class, int.class, String.class);
                init.invoke(instance, mcontext, appId, channelID);
            }

            Log.i("com.torvenix.bm", "BmPluginInIt->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--" + e.toString());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // This exception wraps one thrown inside the plugin's own init method.
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {

    }

    //280登陆
    public void bmLogin280Dialog(final Context bmcontext, final BMLoginCallbackListener bMlistener) {
        // The same load, prompt and init sequence as openBmLoginDialog. It differs in ending in
        // login280CallBack with a BMLoginCallbackListener and in using hotDialog280, so a prompt
        // open in one flow does not block the other flow.
        Log.i("com.torvenix.bm", "bmLogin280Dialog()");
        if (PluginLoader.pluginLoaded) {
            login280CallBack(bMlistener, bmcontext);
        } else {
            final PluginLoader loader = new PluginLoader();
            loader.loadPlugin(bmcontext, new Callback() {
                @Override
                public void onResult(Object obj) {
                    int result = (int) obj;
                    if (result == 1) {
                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                        initBmPlugin(bmcontext, cpGameId, "");
                        login280CallBack(bMlistener, bmcontext);
                    } else if (result == 0) {
                        // updateType 为1时先弹框询问是否下载插件
                        if (PluginConfig.getInstance().updateType == 1) {
                            // Same guard as the first flow. While a prompt is open, this call does
                            // nothing further, and the open prompt completes with the listener of
                            // the call that opened it.
                            if (hotDialog280 == null) {
                                hotDialog280 = new HotUpdateDialog(bmcontext, new Callback() {
                                    public void onResult(Object obj) {
                                        boolean downPlus = (boolean) obj;
                                        // Cleared before branching, so a failed download or init
                                        // does not block later prompts in this flow.
                                        hotDialog280 = null;
                                        if (downPlus) {
                                            loader.downloadPlugin(PluginConfig.getInstance().downloadUrl, bmcontext, new Callback() {
                                                @Override
                                                public void onResult(Object obj) {
                                                    int result = (int) obj;
                                                    if (result == 1) {
                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initBmPlugin(bmcontext, cpGameId, "");
                                                        login280CallBack(bMlistener, bmcontext);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-强更失败");
                                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        } else {
                                            loader.initPlugin(bmcontext, new Callback() {
                                                @Override
                                                public void onResult(Object obj) {
                                                    int result = (int) obj;
                                                    if (result == 1) {
                                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                                        initBmPlugin(bmcontext, cpGameId, PluginConfig.getInstance().downloadUrl);
                                                        login280CallBack(bMlistener, bmcontext);
                                                    } else {
                                                        Log.i("com.torvenix.bm", "sdk插件加载失败-下次再说");
                                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                                hotDialog280.show();
                            }
                        } else {
                            loader.initPlugin(bmcontext, new Callback() {
                                @Override
                                public void onResult(Object obj) {
                                    int result = (int) obj;
                                    if (result == 1) {
                                        Log.i("com.torvenix.bm", "cp:" + cpGameId);
                                        initBmPlugin(bmcontext, cpGameId, PluginConfig.getInstance().downloadUrl);
                                        login280CallBack(bMlistener, bmcontext);
                                    } else {
                                        Log.i("com.torvenix.bm", "sdk插件加载失败-热更新");
                                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        Log.i("com.torvenix.bm", "sdk插件加载失败-直接失败");
                        Toast.makeText(bmcontext, "sdk插件加载失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Counterparts of dialog and hotDialog for this flow. Keeping them separate means the two
     * flows never dismiss each other's login dialog or block each other's prompt.
     */
    Dialog dialog280;
    HotUpdateDialog hotDialog280;

    //登录认证
    final void login280CallBack(BMLoginCallbackListener listener, Context mcontext) {
        // The same precondition as loginCallBack: a non-null context must be an Activity or the
        // cast throws. The block only logs.
        if (mcontext != null) {
            Activity activity = (Activity) mcontext;
            Application application = activity.getApplication();
            Log.i("com.torvenix.bm", activity.getClass() + "&&" + application.getPackageName());
        }
        // The result depends on the same plugin registration check as the first flow. Without a
        // loaded plugin the listener is never called.
        if (PluginManager.getInstance(mcontext).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(mcontext, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (mcontext != null) {
                Context loadContext = PluginManager.getInstance(mcontext).getHostContext();
                Application application = PluginManager.getInstance(mcontext).getApplication();
                if (loadContext != null) {
                    Log.i("com.torvenix.bm", "" + loadContext.getClass());
                }
                if (application != null) {
                    Log.i("com.torvenix.bm", application.getPackageName());
                }
            }

            // Dismisses only this flow's earlier login dialog. A dialog held in the dialog field
            // is left alone.
            if (dialog280 != null && dialog280.isShowing()) {
                dialog280.dismiss();
            }
            login280(mcontext, listener);
        }
    }

    //获取code 登录
    private void login280(final Context mcontext, final BMLoginCallbackListener listener) {
        // Listens on BmNews280Manange instead of BmNewsManange. Only status 256 with
        // BmNewInfoEntity content reaches the listener. The uuid is read and logged but is not put
        // in the bundle.
        BmNews280Manange.logininit(new SDKCallBackListener() {
            @Override
            public void onSccueess(Object object) {
                BaseEntity o = (BaseEntity) object;
                if (o != null) {
                    Log.i("com.torvenix.bm", "login280:" + o.getStatus());
                    if (o.getStatus() == 256) {
                        Object content = o.getContent();
                        if (content instanceof BmNewInfoEntity) {
                            String code = ((BmNewInfoEntity) content).getBmCode();
                            int uuid = ((BmNewInfoEntity) content).getUuid();
                            boolean isAuth = ((BmNewInfoEntity) content).isAuth();
                            String birthday = ((BmNewInfoEntity) content).getBirthday();

                            Log.i("com.torvenix.bm", "openBmLoginDialog:" + uuid + "&&" + isAuth + "&&" + birthday);
                            if (listener != null) {
                                Bundle bundle = new Bundle();
                                // This flow hands out a code under "com.torvenix.sdk.code" instead of
                                // a token, and puts no UID in the bundle.
                                bundle.putString("com.torvenix.sdk.code", code);
                                bundle.putBoolean("isAuthenticated", isAuth);
                                bundle.putString("birthday", birthday);
                                listener.onLoginSuccess(bundle);
                            }
                        }
                    }
                }
            }
        });

        try {
            // The same dialog class that login opens, stored in dialog280 so that this flow's
            // repeat calls can dismiss it. Reflection failures are only logged.
            Class loginDialog = Class.forName("com.torvenix.plugin.dialog.BmLoginDialog");
            if (loginDialog != null) {
                dialog280 = (Dialog) loginDialog.getConstructor(Context.class).newInstance(mcontext);
                dialog280.show();
            }
            Log.i("com.torvenix.bm", "BmLoginDialog->success");
        } catch (ClassNotFoundException e) {
            Log.e("com.torvenix.bm", "ClassNotFoundException--" + e.toString());
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Log.e("com.torvenix.bm", "NoSuchMethodException--" + e.toString());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.e("com.torvenix.bm", "IllegalAccessException--" + e.toString());
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 支付
     */
    public static void bmPay280Activity(Bundle bundle, BMPaymentCallbackListener listener) {
        // The same plugin check, field limits and order as openPayActivity, all run against the
        // static context. For example, an order number of 101 characters is rejected with its
        // toast.
        if (PluginManager.getInstance(context).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        } else {
            Log.i("com.torvenix.bm", "openPayActivity()");
            if (TextUtils.isEmpty(bundle.getString(PRODUCT_NAME)) || bundle.getString(PRODUCT_NAME).length() > 64) {
                Toast.makeText(context, "商品名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (bundle.getLong(TOTAL_AMOUNT) < 0) {
                Toast.makeText(context, "商品价格不能为负数", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(GAME_ORDER_NO)) || bundle.getString(GAME_ORDER_NO).length() > 100) {
                Toast.makeText(context, "订单号为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }
            if (TextUtils.isEmpty(bundle.getString(USER_ROLE_NAME)) || bundle.getString(USER_ROLE_NAME).length() > 80) {
                Toast.makeText(context, "游戏角色名称为空或长度超限", Toast.LENGTH_SHORT).show();
                return;
            }

        }

        if (PluginManager.getInstance(context).getLoadedPlugin(pluginPkg) == null) {
            Toast.makeText(context, "插件加载失败", Toast.LENGTH_SHORT).show();
            return;
        } else {
            // Results arrive through BmNewsManange.payInit, the same manager the first pay method
            // uses. They map onto the BMPaymentCallbackListener with the same codes: 0 is success,
            // -1 is error, -400 is cancel, and any other code is ignored.
            BmNewsManange.payInit(new SDKCallBackListener() {
                @Override
                public void onSccueess(Object object) {
                    BaseEntity o = (BaseEntity) object;
                    if (o != null) {
                        Log.i("com.torvenix.bm", "openBmLoginDialog:" + o.getStatus());
                        if (o.getStatus() == 512) {
                            Object content = o.getContent();
                            if (content instanceof BmPayEntity) {
                                int status = ((BmPayEntity) content).getCode();
                                String bmordernum = ((BmPayEntity) content).getOrderNum();
                                String msg = ((BmPayEntity) content).getMsg();
                                Log.i("com.torvenix.bm", "openBmLoginDialog:" + status + ":" + bmordernum + ":" + msg);
                                if (listener != null) {
                                    if (status == 0) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentSuccess");
                                        listener.onPaymentSuccess(status, msg, bmordernum);
                                    } else if (status == -1) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:onPaymentError");
                                        listener.onPaymentError(status, msg, bmordernum);
                                    } else if (status == -400) {
                                        Log.i("com.torvenix.bm", "openBmLoginDialog:o.getStatus()");
                                        listener.onPayCancel(bmordernum);
                                    }
                                }
                            }
                        }
                    }
                }
            });
            Log.i("com.torvenix.bm", "PayActivity()");
            Intent intent = new Intent();
            // The whole bundle goes under "bmpay" to the same PayActivity as the first pay method,
            // started from the static context.
            intent.putExtra("bmpay", bundle);
            intent.setClassName(pluginPkg, "com.torvenix.plugin.mvp.ui.activity.PayActivity");
            context.startActivity(intent);
        }
    }

    /**
     * 账号切换
     */
    public static void bmAccountSwitch280(BMSwitchAccountCallBackListener listener) {
        // The listener is handed straight to BmNews280Manange. Unlike the pay methods, this makes
        // no plugin or context check first.
        BmNews280Manange.switchAccountInit(listener);
    }
}

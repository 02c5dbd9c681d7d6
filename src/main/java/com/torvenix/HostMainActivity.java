/*
 * Test host screen that drives the payment SDK by hand: it initialises the plugin manager, picks
 * the API host from a saved flag, and wires buttons for login, payment, environment switching and
 * app-id changes. The amount field keeps amountFen current on every edit, and the pay button
 * copies that value into the order bundle. Confirming a new app id updates appId and, once the pay
 * plugin is loaded, re-runs the plugin's init by reflection with that id and the current
 * useTestUrl. The environment button saves the flipped flag under the "hostmain" preferences and
 * ends the process, so the new host only takes effect when onCreate runs again.
 */
package com.torvenix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchAccountCallBackListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.paysdk.R;
import com.torvenix.didi.virtualapk.PluginManager;
import com.torvenix.sdk.BMApi;
import com.torvenix.sdk.BMError;
import com.torvenix.sdk.CallbackListener;
import com.torvenix.sdk.PluginLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;

public class HostMainActivity extends Activity implements View.OnClickListener {
    BMApi bmApi;
    /**
     * Starts at 180605 and is replaced only by the app-id confirm button; bmApi is created in
     * onCreate with the value held then, so later changes reach only the reflective plugin init.
     */
    public int appId = 180605;
    private Button switchEnvButton;
    /**
     * Mirrors the "neturl" preference: read once in onCreate and flipped by the environment button
     * just before the process exits.
     */
    boolean useTestUrl;
    TextView appIdText;
    /**
     * Order amount in fen (hundredths of the unit typed in the field); it is 1 whenever the field
     * holds no valid positive number.
     */
    long amountFen = 1;
    EditText amountInput;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The plugin manager is initialised before any view is wired, since the app-id handler
        // later asks it for the loaded pay plugin.
        PluginManager.getInstance(HostMainActivity.this).init();
        setContentView(R.layout.bm_host_activity_main);

        findViewById(R.id.hotfix).setOnClickListener(this);
        switchEnvButton = (Button) findViewById(R.id.bt_new_activity);
        switchEnvButton.setOnClickListener(this);
        SharedPreferences sp = getSharedPreferences("hostmain",MODE_PRIVATE);
        // Defaults to false, so a fresh install takes the branch that passes 2 to setApiHost.
        useTestUrl = sp.getBoolean("neturl" , false);
        // The button label and the host index chosen here both follow the saved flag: true gives
        // 1, false gives 2.
        if (useTestUrl) {
            switchEnvButton.setText("正式和测试环境切换(当前测试环境)");
            PluginLoader.setApiHost(1);
        } else {
            switchEnvButton.setText("正式和测试环境切换(当前正式环境)");
            PluginLoader.setApiHost(2);
        }
        appIdText = (TextView) findViewById(R.id.tv_app_id);
        appIdText.setText("AppId:"+appId);
        amountInput = (EditText)findViewById(R.id.et_input_money);
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int n, int n1, int n2) {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int n, int n1, int n2) {
            }

            @Override
            public final void afterTextChanged(Editable editable) {
                String string = editable.toString();
                try {
                    // Runs after every edit, including clearing the field: an empty string makes
                    // parseDouble throw, so the toast shows and the amount falls back to 1.
                    double yuan = Double.parseDouble(string);
                    // Zero and negative input, e.g. "0" or "-5", is rejected with a toast and
                    // resets the amount to 1 fen.
                    if (yuan <= 0) {
                        Toast.makeText(HostMainActivity.this,"请输入正确的金额",Toast.LENGTH_SHORT).show();
                        amountFen = 1;
                    } else {
                        // Converts the typed amount to fen by shifting the decimal point two
                        // places; the long cast drops anything past that, e.g. "12.34" gives
                        // 1234.00 and then 1234, while "1.239" gives 123.9 and then 123.
                        amountFen = (long) BigDecimal.valueOf(yuan).movePointRight(2).doubleValue();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    Toast.makeText(HostMainActivity.this,"请输入正确的金额",Toast.LENGTH_SHORT).show();
                    amountFen = 1;
                }
            }
        });
        final EditText appIdInput = (EditText)findViewById(R.id.et_input_id);
        findViewById(R.id.et_confirm_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // An empty field is ignored silently; a non-numeric one shows a toast and leaves
                // appId unchanged because of the early return.
                if (!TextUtils.isEmpty(appIdInput.getText().toString())) {
                    try {
                        appId = Integer.parseInt(appIdInput.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(HostMainActivity.this,"请输入正确的AppId",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The label is updated before the plugin check, so appId and its label change
                    // even when the plugin is not loaded yet.
                    appIdText.setText("AppId:"+appId);
                    try {
                        // The pay plugin is looked up by its package name; until it is loaded the
                        // init call is skipped and the user is prompted to log in first.
                        if (PluginManager.getInstance(HostMainActivity.this).getLoadedPlugin("com.torvenix.bamenshenqi.pluginpaysdk") == null) {
                            Toast.makeText(HostMainActivity.this,"请先登录",Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The init entry point is reached by reflection with the signature
                        // (Context, int, String, boolean) and is called with this activity, the
                        // new appId, an empty string and useTestUrl.
                        Class loadClass = Class.forName("com.torvenix.plugin.mvp.BmPluginInIt");
                        if (loadClass != null) {
                            Object loadClassObj = loadClass.newInstance();
                            Method initMethod = loadClass.getMethod("init", Context.class, int.class, String.class, boolean.class);
                            initMethod.invoke(loadClassObj, HostMainActivity.this, appId, "", useTestUrl);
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
                        Log.e("com.torvenix.bm", "InvocationTargetException--" + e.toString());
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Registers an account-switch listener that ignores the result listener it receives.
        BMApi.bmAccountSwitch280(new BMSwitchAccountCallBackListener() {
            @Override
            public void onBmSwitchAccount(BMSwitchResultListener bmSwitchResultListener) {

            }
        });

        //sdk业务接口初始化
        bmApi = BMApi.newInstance(this, appId,getPackageName());

    }

    @Override
    public void onClick(View view) {
        // Every click first takes focus off the amount field before the clicked view is checked.
        amountInput.clearFocus();
        // Opens the login dialog through bmApi; the success handler only logs the uid, birthday
        // and authentication flag from the returned bundle.
        if (view.getId() == R.id.login_button) {
            bmApi.openBmLoginDialog(new CallbackListener() {
                @Override
                public void onLoginError(BMError bmError) {
                    super.onLoginError(bmError);
                }

                @Override
                public void onLoginSuccess(Bundle bundle) {
                    super.onLoginSuccess(bundle);
                    Log.e("com.torvenix.bm", "id = " + bundle.getInt("com.torvenix.sdk.UID")
                                    + "    birthday = " + bundle.getString("birthday")
                                    + "        auth = " + bundle.getBoolean("isAuthenticated")
                    );
                    //你可以直接调用支付功能
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }

                @Override
                public void onRealNameAuthSuccess(Bundle bundle) {
                    super.onRealNameAuthSuccess(bundle);
                    String birthday = bundle.getString("birthday");
                    boolean isAuthenticated = bundle.getBoolean("isAuthenticated");
                    // The birthday and auth flag are logged only when a birthday is present in the
                    // bundle.
                    if (birthday != null) {
                        Log.e("com.torvenix.bm", "birthday = " + birthday
                                        + "        auth = " + isAuthenticated
                        );
                    }
                }

            },this);
        } else if (view.getId() == R.id.pay_button) {
            // Builds the order bundle; totalAmount carries the current amountFen, e.g. 1234 after
            // the field was set to 12.34.
            Bundle bundle = new Bundle();
            bundle.putString("productName", "购买八门神器VIP");//商品名称
            bundle.putLong("totalAmount",amountFen);//商品总费用 （单位为分 即1为1分钱）
            // The order number is "NO" plus the current time in milliseconds, so presses in
            // different milliseconds get different numbers.
            bundle.putString("gameOrderNo", "NO"+System.currentTimeMillis()); //游戏订单号(开发者订单号)
            Log.e("TAGTAG", bundle.getString("gameOrderNo"));
            bundle.putString("roleName", "测试帐号");//用户角色名称
            bundle.putString("serviceName", "73区");//区服名称
            bundle.putLong("serviceId", 101);//区服id (必须是数字)
            // Payment goes through the static BMApi entry point, not the bmApi instance; the
            // callbacks only log the outcome.
            BMApi.openPayActivity(bundle, new CallbackListener() {
                @Override
                public void onOpenError(BMError bmError) {
                    super.onOpenError(bmError);
                }

                @Override
                public void onPayCancel(String s) {
                    super.onPayCancel(s);
                    Log.i("janus_test", "onPayCancel: ");
                }

                @Override
                public void onPaymentError(int i, String s, String s1) {
                    super.onPaymentError(i, s, s1);
                    Log.i("janus_test", "onPaymentError: ");
                }

                @Override
                public void onError(Throwable throwable) {
                    super.onError(throwable);
                }

                @Override
                public void onPaymentSuccess(int i, String s, String s1) {
                    super.onPaymentSuccess(i, s, s1);
                    Log.i("janus_test", "onPaymentSuccess: ");
                }
            });
        }else if (view.getId() == R.id.bt_new_activity) {
            // Flips the environment flag and saves it with commit(), which writes synchronously,
            // so the value is on disk before System.exit ends the process; the next launch reads
            // it in onCreate and picks the other host.
            useTestUrl = !useTestUrl;
            SharedPreferences.Editor editor = getSharedPreferences("hostmain",MODE_PRIVATE).edit();
            editor.putBoolean("neturl" , useTestUrl);
            editor.commit();
            finish();
            System.exit(0);
        }
    }
}

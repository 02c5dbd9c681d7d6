/*
 * Stand-in for the pay plugin's login dialog (a sign-in service, not rebuilt): a typed account
 * logs in, its uid and token or code made from the account, and the result goes to the host
 * through the news managers.
 */
package com.torvenix.plugin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torvenix.bamenshenqi.hostandpluginnews.BMSwitchResultListener;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNews280Manange;
import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmInfoEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmNewInfoEntity;

public class BmLoginDialog extends Dialog {
    public final EditText account;
    public final Button login;
    public final Button switchAccount;

    public BmLoginDialog(Context context) {
        super(context);
        setTitle("八门神器登录");
        account = new EditText(context);
        account.setHint("账号");
        login = new Button(context);
        login.setText("登录");
        switchAccount = new Button(context);
        switchAccount.setText("切换账号");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(account);
        layout.addView(login);
        layout.addView(switchAccount);
        setContentView(layout);

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = account.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    account.setError("请输入账号");
                    return;
                }
                int uid = name.hashCode() & 0x7fffffff;
                BmNewsManange.loginNews(new BaseEntity(256, new BmInfoEntity("token-" + name, uid, true, "2000-01-01")));
                BmNews280Manange.loginNews(new BaseEntity(256, new BmNewInfoEntity("code-" + name, uid, true, "2000-01-01")));
                dismiss();
            }
        });
        switchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BmNews280Manange.switchAccount(new BMSwitchResultListener() {
                    @Override
                    public void onSwitchSuccess() {
                        dismiss();
                    }
                });
            }
        });
    }
}

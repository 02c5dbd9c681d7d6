/*
 * Stand-in for the pay plugin's pay screen (billing, not rebuilt): it shows the order and answers
 * unpaid (-1) unless a test's own call has set it to answer paid (0); cancel answers -400.
 */
package com.torvenix.plugin.mvp.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenix.bamenshenqi.hostandpluginnews.BmNewsManange;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BaseEntity;
import com.torvenix.bamenshenqi.hostandpluginnews.bean.BmPayEntity;

public class PayActivity extends Activity {
    private static boolean answerPaid;

    public TextView order;
    public Button pay;
    public Button cancel;
    private String orderNum;

    /**
     * Only a test's own call sets the stand-in to answer paid.
     */
    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getBundleExtra("bmpay");
        orderNum = bundle.getString("gameOrderNo");
        order = new TextView(this);
        order.setText(bundle.getString("productName") + " " + bundle.getLong("totalAmount") + "分 " + orderNum);
        pay = new Button(this);
        pay.setText("支付");
        cancel = new Button(this);
        cancel.setText("取消");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(order);
        layout.addView(pay);
        layout.addView(cancel);
        setContentView(layout);

        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(answerPaid ? 0 : -1, answerPaid ? "支付成功" : "未支付");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(-400, "取消支付");
            }
        });
    }

    private void answer(int code, String msg) {
        BmNewsManange.payNews(new BaseEntity(512, new BmPayEntity(code, orderNum, msg)));
        finish();
    }
}

/*
 * Lets the cashier pick the payment method of the transaction to reprint and returns it as a
 * string code. The three rows are bound to this activity's onClick, which puts REPRINTTYPE into an
 * extras Bundle and finishes with RESULT_OK. The title bar's back icon leaves through
 * onBackPressed without setting REPRINTTYPE.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;

/**
 * 重打印选择
 *
 */
public class ChoseReprintTypeActivity extends TransBaseActivity implements View.OnClickListener {

    private LinearLayout ll_pay_bankcard, ll_pay_qrcode, ll_pay_face;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_reprint_type);
        initView();
    }

    private void initView() {
        View title_bar = findViewById(R.id.title_bar);
        ((TextView) title_bar.findViewById(R.id.tv_title)).setText("请选择原交易支付方式");
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ll_pay_bankcard = (LinearLayout) findViewById(R.id.ll_pay_bankcard);
        ll_pay_qrcode = (LinearLayout) findViewById(R.id.ll_pay_qrcode);
        ll_pay_face = (LinearLayout) findViewById(R.id.ll_pay_face);
        ll_pay_bankcard.setOnClickListener(this);
        ll_pay_qrcode.setOnClickListener(this);
        ll_pay_face.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // REPRINTTYPE is a String here, not an int as in the refund menu: "1" is bank card, "2" is
        // QR code and "3" is face payment. Reading it with getIntExtra would return the default
        // instead.
        switch (v.getId()) {
            case R.id.ll_pay_bankcard:
                intent = new Intent();
                intent.putExtra("REPRINTTYPE", "1");
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_qrcode:
                intent = new Intent();
                intent.putExtra("REPRINTTYPE", "2");
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_face:
                intent = new Intent();
                intent.putExtra("REPRINTTYPE", "3");
                finish(RESULT_OK, intent.getExtras());
                break;
        }
    }

    /**
     * Empty because the page has no transaction steps and ends only from onClick or back.
     */
    @Override
    protected void addTxnSteps() {
    }
}

/*
 * Shows a menu of void and refund choices, hides the rows whose payment type is switched off by
 * the support flags of AmountBean, and returns the picked choice to the caller. initView wires
 * every row to this activity's onClick. onClick maps the tapped row to an integer REFUNDTYPE code
 * and ends the page with RESULT_OK through the base class finish(int, Bundle). Leaving through the
 * title bar's left icon goes through onBackPressed instead, so no REFUNDTYPE is set.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.AmountBean;

/**
 * 撤销、退货选择
 *
 */
public class ChoseRefundActivity extends TransBaseActivity implements View.OnClickListener {

    /**
     * Option rows. Each row's view id is what onClick switches on, so a new row needs a case there
     * as well as a setOnClickListener call here.
     */
    private LinearLayout ll_pay_bankcard_void, ll_pay_bankcard_refund, ll_pay_qrcode_refund, ll_pay_promotion_void, ll_pay_promotion_refund, ll_pay_precard_refund,ll_pay_qrcode_refund_hb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_refund);
        initView();
    }

    private void initView() {
        View title_bar = findViewById(R.id.title_bar);
        ((TextView) title_bar.findViewById(R.id.tv_title)).setText("请选择退款方式");
        // The title bar's left icon acts as the back key.
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ll_pay_bankcard_void = (LinearLayout) findViewById(R.id.ll_pay_bankcard_void);
        ll_pay_bankcard_refund = (LinearLayout) findViewById(R.id.ll_pay_bankcard_refund);
        ll_pay_qrcode_refund = (LinearLayout) findViewById(R.id.ll_pay_qrcode_refund);
        ll_pay_qrcode_refund_hb = (LinearLayout) findViewById(R.id.ll_pay_qrcode_refund_hb);
        ll_pay_promotion_void = (LinearLayout) findViewById(R.id.ll_pay_promotion_void);
        ll_pay_promotion_refund = (LinearLayout) findViewById(R.id.ll_pay_promotion_refund);
        ll_pay_precard_refund = (LinearLayout) findViewById(R.id.ll_pay_precard_refund);
        ll_pay_bankcard_void.setOnClickListener(this);
        ll_pay_bankcard_refund.setOnClickListener(this);
        ll_pay_qrcode_refund.setOnClickListener(this);
        ll_pay_qrcode_refund_hb.setOnClickListener(this);
        ll_pay_promotion_void.setOnClickListener(this);
        ll_pay_promotion_refund.setOnClickListener(this);
        ll_pay_precard_refund.setOnClickListener(this);

        // A fresh AmountBean is built only to read its support flags. Each flag makes the matching
        // rows VISIBLE or GONE, and a row set to GONE cannot be tapped, so its code is never
        // returned.
        AmountBean amountBean = new AmountBean();
        //支持银行卡支付功能
        if (amountBean.getSupportBankCard()) {
            ll_pay_bankcard_void.setVisibility(View.VISIBLE);
            ll_pay_bankcard_refund.setVisibility(View.VISIBLE);
        } else {
            ll_pay_bankcard_void.setVisibility(View.GONE);
            ll_pay_bankcard_refund.setVisibility(View.GONE);
        }
        //支持扫码支付功能
        if (amountBean.getSupportScanPay()) {
            ll_pay_qrcode_refund.setVisibility(View.VISIBLE);
        } else {
            ll_pay_qrcode_refund.setVisibility(View.GONE);
        }
        //支持花呗扫码支付功能
        if (amountBean.getSupportHbScanPay()) {
            ll_pay_qrcode_refund_hb.setVisibility(View.VISIBLE);
        } else {
            ll_pay_qrcode_refund_hb.setVisibility(View.GONE);
        }
        //优惠券功能关闭
        ll_pay_promotion_void.setVisibility(View.GONE);
        ll_pay_promotion_refund.setVisibility(View.GONE);
        //支持预制卡功能
        if (amountBean.getSupportPreCard()) {
            ll_pay_precard_refund.setVisibility(View.VISIBLE);
        } else {
            ll_pay_precard_refund.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Codes sent back under REFUNDTYPE: 0 bank card void, 1 bank card refund, 2 QR code
        // refund, 3 the ll_pay_qrcode_refund_hb row, 4 prepaid card refund, 6 promotion void and 7
        // promotion refund. Changing a number changes what any caller reading this integer
        // receives.
        switch (v.getId()) {
            case R.id.ll_pay_bankcard_void:
                // The Intent is only a holder for the extras Bundle and is never started.
                // getExtras() passes that Bundle to finish together with RESULT_OK.
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 0);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_bankcard_refund://银行卡退货
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 1);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_qrcode_refund:
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 2);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_qrcode_refund_hb:
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 3);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_precard_refund:
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 4);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_promotion_void:
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 6);
                finish(RESULT_OK, intent.getExtras());
                break;
            case R.id.ll_pay_promotion_refund:
                intent = new Intent();
                intent.putExtra("REFUNDTYPE", 7);
                finish(RESULT_OK, intent.getExtras());
                break;
        }
    }

    /**
     * No transaction steps are added, because this page only collects a choice and finishes from
     * onClick.
     */
    @Override
    protected void addTxnSteps() {

    }
}

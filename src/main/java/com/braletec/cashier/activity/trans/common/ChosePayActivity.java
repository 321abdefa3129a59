/*
 * Lets the operator enter an amount and pick one of eight payment methods, then returns the
 * AmountBean under "AMOUNTBEAN" with the amount in cents and the chosen pay type. The incoming
 * bean sets the title, the timeout, any preset amount, the amount limits and which method rows are
 * shown. onClick checks the entered text against the limits with checkAmt before anything is
 * written back, so an invalid amount leaves the screen open.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.view.Calculater;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.iflytek.cloud.SpeechSynthesizer;

import java.math.BigDecimal;

public class ChosePayActivity extends TransBaseActivity implements View.OnClickListener {

    /**
     * The bean comes from the "AMOUNTBEAN" extra, or is a fresh AmountBean when the extra is
     * absent. It is updated and sent back only on a valid pick.
     */
    private AmountBean amountBean;

    private Calculater calculater;
    private LinearLayout ll_pay_list,ll_pay_bankcard,ll_pay_scan,ll_pay_scan_hb,ll_pay_precard,ll_pay_wechat,ll_pay_alipay,ll_pay_quickpass,ll_pay_face;


    private SpeechSynthesizer mTts;
    private AudioManager audioManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chose_pay);
        initData();
        initView();
    }

    private void initData() {
        amountBean = (AmountBean) getIntent().getSerializableExtra("AMOUNTBEAN");
        if (amountBean == null) {
            // With a fresh bean, its own default flags and limits decide which rows show and which
            // amounts pass.
            amountBean = new AmountBean();
        }
    }

    private void initView() {

        // The bean's timeout value is applied before the views are built.
        setTimeOut(amountBean.getTimeOut());

        View view = findViewById(R.id.title_bar);
        if (StringUtils.isEmpty(amountBean.getTitle())) {
            ((TextView) view.findViewById(R.id.tv_title)).setText("输入金额");
        } else {
            ((TextView) view.findViewById(R.id.tv_title)).setText(amountBean.getTitle());
        }

        view.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        calculater = (Calculater) findViewById(R.id.input_calculater);

        // A preset amount above zero is shown formatted, and the field is disabled when the bean
        // marks it as not modifiable. With zero, the field keeps its layout defaults.
        if (amountBean.getAmount() > 0) {
            calculater.setText(FormatUtils.formatAmount(String.valueOf(amountBean.getAmount())));
            calculater.setEnabled(amountBean.getModifiable());
        }

        ll_pay_list=(LinearLayout)findViewById(R.id.ll_pay_list);
        ll_pay_bankcard=(LinearLayout)findViewById(R.id.ll_pay_bankcard);
        ll_pay_scan=(LinearLayout)findViewById(R.id.ll_pay_scan);
        ll_pay_scan_hb=(LinearLayout)findViewById(R.id.ll_pay_scan_hb);
        ll_pay_precard=(LinearLayout)findViewById(R.id.ll_pay_precard);
        ll_pay_wechat=(LinearLayout)findViewById(R.id.ll_pay_wechat);
        ll_pay_alipay=(LinearLayout)findViewById(R.id.ll_pay_alipay);
        ll_pay_quickpass=(LinearLayout)findViewById(R.id.ll_pay_quickpass);
        ll_pay_face=(LinearLayout)findViewById(R.id.ll_pay_face);

        ll_pay_bankcard.setOnClickListener(this);
        ll_pay_scan.setOnClickListener(this);
        ll_pay_scan_hb.setOnClickListener(this);
        ll_pay_precard.setOnClickListener(this);
        ll_pay_wechat.setOnClickListener(this);
        ll_pay_alipay.setOnClickListener(this);
        ll_pay_quickpass.setOnClickListener(this);
        ll_pay_face.setOnClickListener(this);


        // Each row is visible only when its support flag in the bean is true, so the operator can
        // pick only the methods the caller allows.
        if(amountBean.getSupportBankCard()){
            ll_pay_bankcard.setVisibility(View.VISIBLE);
        }else ll_pay_bankcard.setVisibility(View.GONE);

        if(amountBean.getSupportScanPay()){
            ll_pay_scan.setVisibility(View.VISIBLE);
        }else ll_pay_scan.setVisibility(View.GONE);

        if(amountBean.getSupportHbScanPay()){
            ll_pay_scan_hb.setVisibility(View.VISIBLE);
        }else ll_pay_scan_hb.setVisibility(View.GONE);

        if(amountBean.getSupportPreCard()){
            ll_pay_precard.setVisibility(View.VISIBLE);
        }else ll_pay_precard.setVisibility(View.GONE);

        if(amountBean.getSupportWechatPay()){
            ll_pay_wechat.setVisibility(View.VISIBLE);
        }else ll_pay_wechat.setVisibility(View.GONE);

        if(amountBean.getSupportAlipay()){
            ll_pay_alipay.setVisibility(View.VISIBLE);
        }else ll_pay_alipay.setVisibility(View.GONE);

        if(amountBean.getSupportUnionPay()){
            ll_pay_quickpass.setVisibility(View.VISIBLE);
        }else ll_pay_quickpass.setVisibility(View.GONE);

        if(amountBean.getSupportFacePay()){
            ll_pay_face.setVisibility(View.VISIBLE);
        }else ll_pay_face.setVisibility(View.GONE);

    }

    @Override
    public void onClick(View v) {
        // Every case runs the same steps with a different pay type: check the amount, convert the
        // text to cents, store it in the bean and finish with that bean.
        switch(v.getId()){
            case R.id.ll_pay_bankcard:
                // A failed check returns without finishing, so the screen stays open for a new
                // amount.
                if(!checkAmt())return;
                // Dropping the decimal point turns two-decimal text into cents, and the zero
                // prefix does not change the parsed value. For example, "12.50" becomes
                // "0000000000001250", which Long.valueOf reads as 1250.
                String str1 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str1));
                amountBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                Intent intent1 = new Intent();
                intent1.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, intent1.getExtras());
                break;
            case R.id.ll_pay_scan:
                if(!checkAmt())return;
                String str2 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str2));
                amountBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                Intent intent2 = new Intent();
                intent2.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, intent2.getExtras());
                break;
            case R.id.ll_pay_scan_hb:
                if(!checkAmt())return;
                String str3 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str3));
                amountBean.setPayType(AppConstant.PAYTYPE_HEB_SCANPAY);
                Intent intent3 = new Intent();
                intent3.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, intent3.getExtras());
                break;
            case R.id.ll_pay_precard:
                if(!checkAmt())return;
                String str4 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str4));
                amountBean.setPayType(AppConstant.PAYTYPE_PRECARD);
                Intent intent4 = new Intent();
                intent4.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, intent4.getExtras());
                break;
            case R.id.ll_pay_wechat:
                if(!checkAmt())return;
                String str5 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str5));
                amountBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                Intent in = new Intent();
                in.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, in.getExtras());
                break;
            case R.id.ll_pay_alipay:
                if(!checkAmt())return;
                String str6 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str6));
                amountBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                Intent in6 = new Intent();
                in6.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, in6.getExtras());
                break;
            case R.id.ll_pay_quickpass:
                if(!checkAmt())return;
                String str7 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str7));
                amountBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                Intent in7 = new Intent();
                in7.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, in7.getExtras());
                break;
            case R.id.ll_pay_face:
                if(!checkAmt())return;
                String str8 = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(str8));
                amountBean.setPayType(AppConstant.PAYTYPE_FACE);
                Intent in8 = new Intent();
                in8.putExtra("AMOUNTBEAN", amountBean);
                finish(RESULT_OK, in8.getExtras());
                break;
        }
    }

    /**
     * Returns true only for text that BigDecimal can parse, with at most two decimals, that lies
     * within the maximum and reaches the minimum. Any parse or scale error is caught and gives
     * false without a toast.
     */
    private boolean checkAmt() {
        try {
            // setScale(2) without a rounding mode throws when digits would be lost, so "1.234"
            // fails while "1.2" becomes 1.20.
            BigDecimal val = new BigDecimal(calculater.getText()).setScale(2);
            // The maximum is held in cents and moved two places left to match the entered text.
            // For example, 100000 gives 1000.00, so 1000.01 is rejected with a toast.
            if (val.compareTo(new BigDecimal(amountBean.getMaxAmount()).movePointLeft(2)) > 0) {
                ToastUtils.show(this, "金额超限！");
                return false;
            }
            // The minimum is compared in cents. For example "0.50" gives
            // 50, which passes a minimum of 1, while "0.00" gives 0 and fails.
            if (val.multiply(new BigDecimal("100")).longValue() >= amountBean.getMinAmount()) {
                return true;
            } else {
                ToastUtils.show(this, "请输入金额！");
                return false;
            }
        } catch (Exception e) {
            // 金额格式非法时视为校验失败
        }
        return false;
    }

    /**
     * No transaction steps are added, because the screen only returns the chosen amount and pay
     * type.
     */
    @Override
    protected void addTxnSteps() {

    }
}

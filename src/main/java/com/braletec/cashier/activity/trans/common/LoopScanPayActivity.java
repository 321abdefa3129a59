/*
 * Runs a looping scan-to-pay flow as ordered transaction steps. First it purges old transaction
 * records and stops if the store is still full. It then initialises the shared pubBean as a scan
 * payment and asks for an amount, prefilled with the last amount used. After that it opens
 * AutoScanActivity over and over. onActivityResult ties the screens together by request code: it
 * stores the amount, relaunches the scanner after each scan, and finishes on cancel or on an
 * unsupported code length.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LoopScanPayActivity extends TransBaseActivity {
    /**
     * Request codes passed to startActivity and matched again in onActivityResult.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_AUTO_SCAN = 1;
    private static int RESCODE_PAY_SCAN = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {

                //自动扫码支付
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                // Builds a cutoff date MAX_TRANS_DAYS days back (7 when unset), formatted as
                // yyyyMMdd, and passes it to WaterDb.deleteByDate before counting records.
                calendar.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(format.format(calendar.getTime()));
                // Uses less-or-equal, so the flow already stops when the count reaches the
                // maximum, e.g. a count of 500 with a maximum of 500 cancels.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(LoopScanPayActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                //公有部分初始化
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
            }
        });
        // 首先进入金额输入界面
        addStep(new Runnable() {
            @Override
            public void run() {
                AmountBean amountBean = new AmountBean();
                // The -1 default means the amount screen opens empty until an amount has been
                // saved; only a positive saved value is used to prefill it.
                long loopAmt = ParamsUtil.getLong(AppParam.System.loopAmt, -1);
                if (loopAmt > 0) {
                    amountBean.setAmount(loopAmt);
                }
                Intent intent = new Intent(LoopScanPayActivity.this, InputAmountActivity.class);
                intent.putExtra("AMOUNTBEAN", amountBean);
                startActivity(intent, RESCODE_INPUT_AMOUNT);
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                startAutoScan();
            }
        });

    }

    private void startAutoScan() {
        Intent intent_scan = new Intent(LoopScanPayActivity.this, AutoScanActivity.class);
        startActivity(intent_scan, RESCODE_AUTO_SCAN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            //金额输入界面跳转
            if (resultCode == RESULT_OK) {
                // The saved amount is written back to loopAmt so that the next run starts with the
                // same amount already entered.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                    //把上次拿的金额存进去
                    ParamsUtil.setLong(AppParam.System.loopAmt, amountBean.getAmount());
                } else {
                    // 启动自动扫码界面
                    startAutoScan();
                }
            } else {
                // 用户取消直接返回
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_AUTO_SCAN) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsg = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsg != null) {
                    String qrcode = textMsg.getContent();
                    LoggerUtils.d("qrcode:" + qrcode);
                    // Codes of 15 to 20 characters end the flow, e.g. an 18-character code
                    // finishes with RESULT_CANCELED, while a 14- or 21-character code keeps the
                    // loop going.
                    if (qrcode.length() > 14 && qrcode.length() <= 20) {
                        // 暂不支持
                        ToastUtils.toastOnUiThread(this, "不支持该支付服务！");
                        finish(RESULT_CANCELED);
                        return;
                    }
                }
                // 继续自动扫码
                startAutoScan();
            } else {
                // Leaving the scanner with any result other than OK is the only way the loop ends
                // from this screen.
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_PAY_SCAN) {
            startAutoScan();
        }
    }

}

/*
 * Runs settlement in three steps: it prepares pubBean as a SETTLEMENT transaction, launches the
 * external payment app's settlement with no transaction data, and then clears every stored water
 * entry. The app's reply comes back through onActivityResult, which either records success in
 * pubBean or shows the returned message and cancels the activity.
 */
package com.braletec.cashier.activity.trans.heb;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.utils.ToastUtils;

/**
 * @description: 结算
 */
public class HSettleActivity extends TransBaseActivity {

    /**
     * The only request code used here; it is matched in onActivityResult.
     */
    private static int RESCODE_TRANS_DOING = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SETTLEMENT);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 启动银行支付APP
                ComponentName cn = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "结算");
                intent.setComponent(cn);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                WaterDb.clearWater(); // 清流水
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_TRANS_DOING) {
            // Success stores 00 and a fixed success message; no data from the reply is read.
            if (resultCode == RESULT_OK) {
                pubBean.setResCode("00");
                pubBean.setField44("交易成功");
                return;
            }

            // On failure the app's resultMsg is used when extras exist, otherwise a fixed failure
            // text; it is shown before cancelling.
            if (data != null && data.getExtras() != null) {
                Bundle localBundle = data.getExtras();
                Log.d("resultMsg", "resultMsg =" + localBundle.getString("resultMsg"));
                pubBean.setField44(localBundle.getString("resultMsg"));
            } else {
                pubBean.setField44("交易失败");
            }
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }
}

/*
 * Runs a settlement in three ordered steps: it marks pubBean as SETTLEMENT, asks the external
 * payment app to settle, then empties the local transaction log with WaterDb.clearWater. Emptying
 * the log lowers the count that ScanPayRefundActivity checks against MAX_TRANS_COUNT.
 * onActivityResult records success as resCode 00, or it shows the returned error and cancels.
 */
package com.braletec.cashier.activity.trans.bank;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant.TransType;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.utils.ToastUtils;

public class SettleActivity extends TransBaseActivity {
    /**
     * Only one screen is launched here, so a single request code is enough.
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
                pubBean.setTransType(TransType.SETTLEMENT);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                ComponentName component = new ComponentName("com.abc.sytadex.bankpay",
                        "com.abc.sytadex.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农行收单应用");
                intent.putExtra("transId", "结算");
                intent.setComponent(component);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Clears every stored record, so transactions started afterwards begin from an
                // empty log.
                WaterDb.clearWater();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_TRANS_DOING) {
            // Success sets resCode 00 and returns without finishing. Any other result shows
            // resultMsg, or a generic failure text when there are no extras, and then cancels.
            if (resultCode == RESULT_OK) {
                pubBean.setResCode("00");
                pubBean.setField44("交易成功");
                return;
            } else {
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }
}

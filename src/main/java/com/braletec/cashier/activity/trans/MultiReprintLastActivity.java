package com.braletec.cashier.activity.trans;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcReprintLastActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintLastOnlineActivity;
import com.braletec.cashier.activity.trans.common.ChoseReprintTypeActivity;
import com.braletec.cashier.activity.trans.misb.MisbReprintLastActivity;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

/**
 * 联机重打印上一笔
 * 先选择原交易支付方式，再转到对应的联机重打印：
 * 银行卡 → MisbReprintLastActivity，云端推送（接口 3）：BmpcReprintLastActivity（paymode 1）；
 * 扫码 → 条码通道 1：BmpScanReprintLastOnlineActivity，通道 2：BmpcReprintLastActivity（paymode 2）；
 * 刷脸 → 云端推送（接口 3）：BmpcReprintLastActivity（paymode 3）。
 */
public class MultiReprintLastActivity extends TransBaseActivity {
    private String TAG = "MultiReprintLastActivity";

    private static int RESCODE_CHOSE_REPRINT_TYPE = 0;
    private static int RESCODE_REPRINT = 1;

    private String reprintType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MultiReprintLastActivity.this, ChoseReprintTypeActivity.class);
                startActivity(intent, RESCODE_CHOSE_REPRINT_TYPE);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                LoggerUtils.d(TAG + ": reprintType" + reprintType);
                Intent intent = null;
                if ("1".equals(reprintType)) {
                    // 银行卡
                    intent = new Intent(MultiReprintLastActivity.this, MisbReprintLastActivity.class);
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        intent = new Intent(MultiReprintLastActivity.this, BmpcReprintLastActivity.class);
                        intent.putExtra("paymode", "1");
                    }
                } else if ("2".equals(reprintType)) {
                    // 扫码
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                        intent = new Intent(MultiReprintLastActivity.this, BmpScanReprintLastOnlineActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                        intent = new Intent(MultiReprintLastActivity.this, BmpcReprintLastActivity.class);
                        intent.putExtra("paymode", "2");
                    }
                } else if ("3".equals(reprintType)) {
                    // 刷脸
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        intent = new Intent(MultiReprintLastActivity.this, BmpcReprintLastActivity.class);
                        intent.putExtra("paymode", "3");
                    }
                }
                if (intent == null) {
                    ToastUtils.toastOnUiThread(MultiReprintLastActivity.this, "暂不支持该交易！");
                    pubBean.setField44("暂不支持该交易");
                    finish(RESULT_CANCELED);
                    return;
                }
                startActivity(intent, RESCODE_REPRINT);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_CHOSE_REPRINT_TYPE) {
            if (resultCode == RESULT_OK && data != null) {
                reprintType = data.getStringExtra("REPRINTTYPE");
            } else {
                ToastUtils.show(MultiReprintLastActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_REPRINT) {
            if (data != null && data.getSerializableExtra("PUBBEAN") != null) {
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            }
            finish(resultCode == RESULT_OK ? RESULT_OK : RESULT_CANCELED);
        }
    }
}

/*
 * Sends a reversal for the previous stored-value transaction to the correct_order path, making up
 * to three attempts whose count persists in the haveReversalNum parameter across runs. The first
 * step adopts oldPubBean as pubBean or cancels. The asynchronous step runs DoReversal, which
 * updates the progress text through runOnUiThread and reports the outcome with toasts.
 */
package com.braletec.cashier.activity.trans.precard;

import android.os.Bundle;

import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 储值卡冲正
 */
public class PreReversalActivity extends PreCommunicateActivity {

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
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.e("oldPubBean trace:" + pubBean.getTraceNo());
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(PreReversalActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                }
            }
        });

        addAsyncStep(new Runnable() {

            @Override
            public void run() {
                DoReversal();
            }
        });

    }

    /**
     * Returns at once and resets the stored counter when getReversalFlg reports nothing to
     * reverse.
     */
    protected void DoReversal() {

        if (!getReversalFlg()) {
            // 无需冲正
            ParamsUtil.setInt("haveReversalNum", 0);
            return;
        }

        LoggerUtils.d("getPanSn" + pubBean.getPanSn());
        // Continues from the stored count: with 1 stored, haveCount starts at 2 and only attempts
        // 2 and 3 are made.
        int haveCount = ParamsUtil.getInt("haveReversalNum", 0) + 1;
        while (haveCount <= 3) {

            JSONObject jobj = new JSONObject();
            try {
                jobj.put("subm_code", pubBean.getShopID());
                jobj.put("merchid", pubBean.getShopID());
                jobj.put("device_code", pubBean.getPosID());
                // Merchant, terminal and order id identify the transaction to reverse; data and
                // sign are then built the same way as in the refund request.
                jobj.put("orderid", pubBean.getBmpTraceNo());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            Charset charset = Charset.forName("UTF-8");
            String data1 = Base64Util.encode(jobj.toString().getBytes(charset));
            String sign = getSign(pubBean.getPosID(), data1);

            try {
                jobj.put("data", data1);
                jobj.put("sign", sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CommBean dcommbean = new CommBean();
            dcommbean.setUrl(ParamsUtil.getString("precardUrl") + "/pos/correct_order");
            dcommbean.setSendData(jobj.toString());

            boolean sent;
            // A final copy is needed because the anonymous Runnable cannot capture haveCount,
            // which keeps changing.
            final int attempt = haveCount;
            try {
                // 显示冲正
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The label reads the current attempt number.
                        tv_comm_message.setText("正在冲正..." + attempt + "/3");
                    }
                });

                addTraceNo();

                // 发送交易
                sent = commSendAndRecv(dcommbean);
            } catch (Exception e) {
                sent = false;
            }

            // Any non-null reply ends the loop: a non-0000 or unparseable reply sets haveCount to
            // 4 so the final check reports failure, and the pending reversal is cleared in both
            // cases.
            if (sent) {
                String recvStr = dcommbean.getRecvData();
                if (recvStr != null) {

                    try {
                        JSONObject respObj = new JSONObject(recvStr);
                        String respCode = "";
                        String respMsg = "";

                        if (respObj.has("respcode")) {
                            respCode = respObj.getString("respcode");
                        }
                        if (respObj.has("msg")) {
                            respMsg = respObj.getString("msg");
                        }

                        if (!"0000".equals(respCode)) {
                            ToastUtils.toastOnUiThread(this, respCode + respMsg);
                            haveCount = 4;
                        }
                        pubBean.setResCode(respCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        haveCount = 4;
                    }

                    clearReversal();
                    break;
                }

                // A send without reply data uses up an attempt just like a failed send.
                ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            }

            // 次数加1
            haveCount++;
            // Persisting the count lets a later reversal resume where this one stopped.
            ParamsUtil.setInt("haveReversalNum", haveCount);
        }

        // Only an accepted reply leaves haveCount at 3 or below; running out of attempts also
        // clears the pending reversal.
        if (haveCount > 3) {
            clearReversal();
            ToastUtils.toastOnUiThread(this, "冲正失败！");
        } else {
            ToastUtils.toastOnUiThread(this, "冲正成功！");
        }
    }
}

/*
 * Runs a balance inquiry through the same external bank payment app the refund flow uses. The
 * first step purges old records and checks the record limit before setting pubBean up as a BALANCE
 * transaction, and the second launches the external app with only appName and transId.
 * onActivityResult copies card details and the balance from the app's JSON reply into pubBean, or
 * shows a message and cancels on any failure; no local record is written.
 */
package com.braletec.cashier.activity.trans.heb;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 农行查询余额
 */
public class HBalanceActivity extends TransBaseActivity {

    /**
     * Matched in onActivityResult to the external app's reply.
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
                int maxTranCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                //删除过期流水
                Calendar beforTime = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Same purge-then-count rule as the refund: the cutoff defaults to seven days
                // back, and reaching the limit cancels even though this inquiry stores no record.
                beforTime.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String beforeDay = sdf.format(beforTime.getTime());
                WaterDb.deleteByDate(beforeDay);
                long currentCount = WaterDb.getWaterCount();
                if (maxTranCount <= currentCount) {
                    ToastUtils.show(HBalanceActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.BALANCE);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // No transData is sent; the app gets only the app name and the transaction name.
                ComponentName com = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "查余额");
                intent.setComponent(com);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == Activity.RESULT_OK) {
                //交易报文
                if (data != null) {
                    Bundle b = data.getExtras();
                    String transData = b.getString("transData");
                    JsonParser parser = new JsonParser();
                    com.google.gson.JsonObject resultObject = (com.google.gson.JsonObject) parser.parse(transData);
                    if (resultObject.has("resCode")) {
                        String resCode = resultObject.get("resCode").getAsString();
                        pubBean.setResCode(resCode);
                        if (resultObject.has("resMsg"))
                            pubBean.setField44(resultObject.get("resMsg").getAsString());
                        // Success needs resCode 00. This reply uses date and time keys where the
                        // refund reply uses transDate and transTime, and the balance is kept as a
                        // string. Success returns early; anything else reaches the toast and
                        // cancel below.
                        if (pubBean.getResCode().equals("00")) {
                            if (resultObject.has("cardNo")) pubBean.setPan(resultObject.get("cardNo").getAsString());
                            if (resultObject.has("cardInputMethod"))
                                pubBean.setCardInputMode(resultObject.get("cardInputMethod").getAsString()); //卡入方式
                            if (resultObject.has("expDate"))
                                pubBean.setExpDate(resultObject.get("expDate").getAsString()); //有效期
                            if (resultObject.has("date"))
                                pubBean.setDate(resultObject.get("date").getAsString()); //交易日期
                            if (resultObject.has("time"))
                                pubBean.setTime(resultObject.get("time").getAsString());  //交易时间
                            if (resultObject.has("balance"))
                                pubBean.setBalance(resultObject.get("balance").getAsString());  //余额
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // The failure text comes from resultMsg when extras exist, otherwise a fixed
                // message is used.
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            ToastUtils.show(this, pubBean.getField44());
            finish(Activity.RESULT_CANCELED);
        }
    }
}

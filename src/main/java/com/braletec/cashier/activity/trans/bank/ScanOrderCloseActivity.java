/*
 * Runs the last-order close transaction by handing it to an external payment app and reading its
 * result back. The first step removes old transaction log entries and stops when the log is at its
 * configured capacity; otherwise it prepares pubBean. The second step launches the external
 * activity under RESCODE_TRANS_DOING, and onActivityResult parses the returned transData JSON into
 * pubBean. A success code leaves the activity open with the card and time fields filled in, while
 * every other outcome shows field44 in a toast and finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanOrderCloseActivity extends TransBaseActivity {
    /**
     * Request code passed to startActivity and matched in onActivityResult; results with any other
     * request code pass only through the super call.
     */
    private static int RESCODE_TRANS_DOING = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        // Steps are queued through addStep in the order written: this check first, then the launch
        // of the external app.
        addStep(new Runnable() {
            @Override
            public void run() {
                final int max_water_count = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar c = Calendar.getInstance();
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                //天数向前推算，默认为7天
                c.add(Calendar.DATE, (0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7)));
                //达到超过天数则清除超过天数的流水
                WaterDb.deleteByDate(simpleDateFormat.format(c.getTime()));
                // The purge above runs first, so entries older than the retention window no longer
                // count toward MAX_TRANS_COUNT. When the remaining count reaches the limit (for
                // example, limit 500 with 500 stored), the transaction ends before initPubBean and
                // before the external app is launched.
                if (max_water_count <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ScanOrderCloseActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // An explicit component sends the intent only to that package's activity; the
                // appName and transId extras tell it which transaction to run.
                ComponentName componentName = new ComponentName("com.abc.sytadex.bankpay", "com.abc.sytadex.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "条码支付");//应用名
                intent.putExtra("transId", "末笔订单关闭");//交易名
                intent.setComponent(componentName);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == Activity.RESULT_OK) {
                // transData must be present. A payload that parses to something other than a JSON
                // object makes this cast throw.
                if (data != null && data.getStringExtra("transData") != null) {
                    String transDataStr = data.getExtras().getString("transData");
                    JsonObject transData = (JsonObject) new JsonParser().parse(transDataStr);
                    if (transData.has("resCode")) {
                        pubBean.setResCode(transData.get("resCode").getAsString());//设置返回码
                        if(transData.has("resMsg")) {
                            pubBean.setField44(transData.get("resMsg").getAsString());//设置返回消息变量
                        }
                        // Any of these six codes counts as success and is rewritten to "00". Each
                        // optional card and time field is then copied only when its key exists, so
                        // absent keys leave pubBean unchanged. Any other code falls through to the
                        // toast, showing resMsg or whatever field44 already held.
                        if (pubBean.getResCode().equals("C0") || pubBean.getResCode().equals("C1") || pubBean.getResCode().equals("C2") || pubBean.getResCode().equals("V0")
                                || pubBean.getResCode().equals("00")||pubBean.getResCode().equals("12")) {
                            pubBean.setResCode("00");
                            if (transData.has("cardNo")) {
                                String cardNo = transData.get("cardNo").getAsString();//卡号
                                pubBean.setPan(cardNo);
                            }
                            if (transData.has("cardInputMethod")) {
                                String cardInputMethod = transData.get("cardInputMethod").getAsString();//银行卡输入方式
                                pubBean.setCardInputMode(cardInputMethod);
                            }
                            if (transData.has("expDate")) {
                                String expDate = transData.get("expDate").getAsString();//银行卡有效期
                                pubBean.setExpDate(expDate);
                            }
                            if (transData.has("date")) {
                                String date = transData.get("date").getAsString();//交易日期
                                pubBean.setDate(date);
                            }
                            if (transData.has("time")) {
                                String time = transData.get("time").getAsString();//交易时间
                                pubBean.setTime(time);
                            }
                            // Returning here skips the toast and finish, so the activity stays
                            // open on success.
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // For any result other than RESULT_OK, the external app's resultMsg is shown when
                // it supplies one; otherwise a generic failure text is shown.
                String resultMsg = data != null ? data.getStringExtra("resultMsg") : null;
                if (resultMsg != null) {
                    Log.d("resultMsg", "resultMsg =" + resultMsg);
                    pubBean.setField44(resultMsg);
                }else{
                    pubBean.setField44("交易失败");
                }
            }
            // Every path that did not return above ends here with a cancelled result.
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);

        }
    }
}

/*
 * Runs a bank-card refund as a chain of steps registered with addStep. The steps first prune and
 * check the local transaction log, then take the amount and the original reference number from the
 * launching intent or from input screens, and write a pending log record. They then hand the
 * request to an external payment app, mark the record done, print it, and optionally forward it.
 * Each launched screen reports back through onActivityResult, which fills the shared pubBean
 * according to the request code. The water field carries the stored record from the insert step to
 * the update steps, so the steps depend on this order.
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
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HRefundActivity extends TransBaseActivity{
    /**
     * Request codes that tie each launched screen to its branch in onActivityResult; the values
     * must stay distinct within this class.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_INPUT_REFNO = 1;
    private static int RESCODE_TRANS_DOING = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_UPDATE_WATER = 4;
    /**
     * Values read from the launching intent; a null amount or orgRefNo makes the matching step
     * prompt the user instead, and a null sessionId skips the duplicate-session check.
     */
    private String amount;
    private String orgRefNo;
    private String sessionId;
    /**
     * Log record inserted by the fourth step and updated by the last two.
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // The amount arrives as a string and the second step parses it with Long.valueOf, so it
        // must contain digits only or a NumberFormatException is thrown.
        amount = getIntent().getStringExtra("amt");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("SaleVoidActivity: orgRefNo" + orgRefNo + ", amount:" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // MAX_TRANS_COUNT is read without a fallback, unlike MAX_TRANS_DAYS below.
                int maxTxn = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                // The cutoff is today minus MAX_TRANS_DAYS (default 7), formatted as yyyyMMdd; old
                // records are purged before counting so aged entries do not count toward the
                // limit.
                calendar.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(simpleDateFormat.format(calendar.getTime()));
                int waterNum = WaterDb.getWaterCount();
                // Example: with a limit of 500 and 500 records left after the purge, 500 <= 500
                // holds and the refund is cancelled before pubBean is set up.
                if(maxTxn <= waterNum){
                    ToastUtils.show(HRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                // pubBean is initialised only after the capacity check; every later step and
                // onActivityResult write into it.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                if(sessionId != null){
                    // A session ID that already has a log record is rejected; if the lookup
                    // throws, the check is skipped and the ID is still stored.
                    try {
                        Water waterSessionId = findWaterBySessionId(sessionId);
                        if(waterSessionId != null){
                            ToastUtils.show(HRefundActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }catch (Exception e){

                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // With an amount extra the value goes straight into pubBean; otherwise the entry
                // screen's result is stored by the RESCODE_INPUT_AMOUNT branch of
                // onActivityResult.
                if(amount != null){
                    pubBean.setAmount(Long.valueOf(amount));
                }else{
                    AmountBean amountBean = new AmountBean();
                    Intent intent2Amt = new Intent(HRefundActivity.this, InputAmountActivity.class);
                    intent2Amt.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent2Amt, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Without an orgRefNo extra the user is prompted for the original reference
                // number, which the RESCODE_INPUT_REFNO branch stores.
                if(orgRefNo != null){
                    pubBean.setOldRefnum(orgRefNo);
                }else{
                    TextMsgBean textMsgBean = new TextMsgBean("退货", "请输入原交易参考号", false);
                    Intent intent2Text = new Intent(HRefundActivity.this, InputTextActivity.class);
                    intent2Text.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent2Text, RESCODE_INPUT_REFNO);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The invoice number is assigned before the record is built, so the record can be
                // re-read by that invoice after insertion; the update steps modify that re-read
                // copy. Any exception here cancels the refund.
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                }catch (Exception e){
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // A trace number is added just before the external call. The payment app is
                // addressed by an explicit component, so the intent resolves only when that
                // package and activity are installed.
                addTraceNo();
                ComponentName componetName = new ComponentName(
                        //这个是另外一个应用程序的包名
                        "com.abc.hebei.bankpay",
                        //这个参数是要启动的Activity
                        "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "退货");

                // The request is sent as a JSON string in transData: the session ID (possibly
                // null), the amount as formatted by getAmountField, and the original reference
                // number being refunded.
                JsonObject reqData = new JsonObject();
                try {
                    reqData.addProperty("sessionId", pubBean.getSessionId());
                    reqData.addProperty("amt", pubBean.getAmountField());
                    reqData.addProperty("orgRefNo", pubBean.getOldRefnum());
                    intent.putExtra("transData", reqData.toString());
                }catch (Exception e){

                }
                intent.setComponent(componetName);
                // The answer arrives in the RESCODE_TRANS_DOING branch of onActivityResult.
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The RESCODE_TRANS_DOING branch finishes the activity on every outcome except
                // resCode 00. Here the approved response fields are copied from pubBean onto the
                // stored record, status 1 is set, and the receipt is printed, twice by default.
                try {
                    LoggerUtils.d("updateWater");
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(HRefundActivity.this, "交易成功");
                    PrinterBean bean = new PrinterBean();
                    bean.setPubBean(pubBean);
                    bean.setPrintType(8);
                    bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent = new Intent(HRefundActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", bean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // With forwarding enabled, SendWaterToBmpActivity receives the invoice, which by
                // now may hold the checkNo returned by the payment app; otherwise the record is
                // only given send flag 1.
                if(ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)){
                    Intent intent = new Intent(HRefundActivity.this, SendWaterToBmpActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_UPDATE_WATER);
                }else{
                    try {
                        water.setSendFlag(1);
                        updateWater(water);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled input screen ends the refund with RESULT_CANCELED.
        if(requestCode == RESCODE_INPUT_AMOUNT){
            if(resultCode == Activity.RESULT_OK){
                // A null AmountBean extra leaves the amount unset without cancelling.
                AmountBean amountBean = (AmountBean)intent.getSerializableExtra("AMOUNTBEAN");
                if(amountBean != null){
                    pubBean.setAmount(amountBean.getAmount());
                }
            }else{
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }else if(requestCode == RESCODE_INPUT_REFNO){
            if(resultCode == Activity.RESULT_OK){
                TextMsgBean textMsgBean = (TextMsgBean)intent.getSerializableExtra("TEXTMSGBEAN");
                if(textMsgBean != null){
                    pubBean.setOldRefnum(textMsgBean.getContent());
                }
            }else{
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }else if(requestCode == RESCODE_TRANS_DOING){
            if (resultCode == Activity.RESULT_OK) {
                // A RESULT_OK without a transData extra is treated as malformed, and its error
                // text is shown by the toast below.
                if (intent != null && intent.getStringExtra("transData") != null) {
                    Bundle bundle = intent.getExtras();
                    // only the keys are logged; the values carry card data
                    for (String key : bundle.keySet()) {
                        Log.d("data", key);
                    }
                    String param = bundle.getString("transData");
                    JsonParser parser = new JsonParser();
                    // The cast assumes a JSON object; any other JSON type throws
                    // ClassCastException here.
                    JsonObject resultJson = (JsonObject) parser.parse(param);
                    // If resCode is absent, nothing is written and control falls to the toast,
                    // which then shows whatever field44 already held.
                    if(resultJson.has("resCode")) {
                        pubBean.setResCode(resultJson.get("resCode").getAsString());
                        if (resultJson.has("resMsg")) {
                            pubBean.setField44(resultJson.get("resMsg").getAsString());
                        }
                        // Only code 00 counts as approval. Each field present in the response is
                        // copied into pubBean and the method returns without finishing, so the
                        // refund goes on to the update step. Any other code falls through to the
                        // failure toast, with resMsg as its text.
                        if (pubBean.getResCode().equals("00")) {
                            if (resultJson.has("cardIssuer")) {
                                pubBean.setIssuerCode(resultJson.get("cardIssuer").getAsString());
                            }
                            if (resultJson.has("cardNo")) {
                                pubBean.setPan(resultJson.get("cardNo").getAsString());
                            }
                            if (resultJson.has("cardInputMethod")) {
                                pubBean.setCardInputMode(resultJson.get("cardInputMethod").getAsString());
                            }
                            if (resultJson.has("expDate")) {
                                pubBean.setExpDate(resultJson.get("expDate").getAsString());
                            }
                            if (resultJson.has("batchNo")) {
                                pubBean.setBatchNo(resultJson.get("batchNo").getAsString());
                            }
                            if (resultJson.has("traceNo")) {
                                pubBean.setTraceNo(resultJson.get("traceNo").getAsString());
                            }
                            if (resultJson.has("checkNo")) {
                                // checkNo replaces the invoice assigned before the insert, and the
                                // forwarding step sends this value.
                                pubBean.setInvoice(resultJson.get("checkNo").getAsString());
                            }
                            if (resultJson.has("refNo")) {
                                pubBean.setSystemRefNum(resultJson.get("refNo").getAsString());
                            }
                            if (resultJson.has("authCode")) {
                                pubBean.setAuthCode(resultJson.get("authCode").getAsString());
                            }
                            if (resultJson.has("transDate")) {
                                pubBean.setDate(resultJson.get("transDate").getAsString());
                            }
                            if (resultJson.has("transTime")) {
                                pubBean.setTime(resultJson.get("transTime").getAsString());
                            }
                            if (resultJson.has("amt")) {
                                // amt is read as a long and overrides the amount the refund
                                // started with.
                                pubBean.setAmount(resultJson.get("amt").getAsLong());
                            }
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // On a non-OK result, the payment app's resultMsg becomes the message whenever
                // extras came back.
                if (intent != null && intent.getExtras() != null) {
                    Bundle bundle = intent.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            // Every path that did not return above ends here: the text is shown and the refund is
            // cancelled.
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);
        }else if(requestCode == RESCODE_UPDATE_WATER){

        }
    }
}

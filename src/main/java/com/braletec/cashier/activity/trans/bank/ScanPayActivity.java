/*
 * Runs one scan-code payment as a chain of steps sharing pubBean and water. The first four steps
 * check capacity and duplicate sessions, get the amount, store a pending transaction record, and
 * hand the order to an external payment app. onActivityResult reads the app's JSON reply into
 * pubBean. Later steps mark the record successful, print a receipt, and optionally fetch an
 * electronic invoice and upload the record. Sub-activity results come back through
 * onActivityResult, matched by the request codes held in static fields.
 */
package com.braletec.cashier.activity.trans.bank;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Scan-code payment flow run as ordered steps. Each step that starts a sub-activity waits for
 * onActivityResult before the next step runs, and any path that calls finish(RESULT_CANCELED) ends the flow.
 */
public class ScanPayActivity extends TransBaseActivity {
    /**
     * Transaction record shared by the steps. Step three inserts it and replaces it with the row
     * read back by invoice number; steps five and seven update that same object.
     */
    private Water water;
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 3;
    private static int RESCODE_UPDATE_WATER = 4;
    /**
     * Has no initializer, so it holds 0, the value onActivityResult compares against for the
     * amount-entry reply.
     */
    private static int RESCODE_INPUT_AMOUNT;

    /**
     * The three fields below are copied from the launching intent's extras; null means the caller
     * did not supply that value.
     */
    private String amount;
    private String sessionId;
    private String payCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        Intent intent = getIntent();
        // Kept as a string and parsed with Long.valueOf in step two, so a non-numeric extra throws
        // NumberFormatException there.
        amount = intent.getStringExtra("amt");
        sessionId = intent.getStringExtra("sessionId");
        payCode = intent.getStringExtra("payCode");
        // payCode is printed as a mask or null, so the code itself never reaches the log.
        LoggerUtils.d("ReadFaceActivity: amount:" + amount + ", sessionId:" + sessionId + ", payCode:" + (payCode != null ? "***" : null));
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Records older than MAX_TRANS_DAYS (default 7) are deleted before counting. The
                // cutoff is today minus that many days, formatted yyyyMMdd, so expired rows never
                // count toward the MAX_TRANS_COUNT limit.
                int maxcount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                int days = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                cal.add(Calendar.DAY_OF_MONTH, -days);
                String date = dateFormat.format(cal.getTime());
                WaterDb.deleteByDate(date);
                // The flow is cancelled once the count reaches the limit, not only when it exceeds
                // it. With a limit of 500, the 500th stored record already blocks new payments.
                if (maxcount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ScanPayActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                } else {
                    initPubBean();
                    pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                    pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                    // A caller-supplied payment code is kept so step four can pass it as
                    // qrPayCardInfo.
                    if (payCode != null) {
                        pubBean.setCodeStr(payCode);
                    }
                    if (sessionId != null) {
                        // A sessionId that already has a stored record cancels the flow. Any
                        // exception from the lookup is swallowed, and the id is then accepted as
                        // if no duplicate existed.
                        try {
                            Water tempWater = findWaterBySessionId(sessionId);
                            if (tempWater != null) {
                                ToastUtils.show(ScanPayActivity.this, "交易会话ID重复");
                                finish(RESULT_CANCELED);
                                return;
                            }
                        } catch (Exception ex) {
                        }
                        pubBean.setSessionId(sessionId);
                    }
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // An amount from the intent is used directly. Without one, InputAmountActivity is
                // started and onActivityResult fills in the amount from its reply.
                if(amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ScanPayActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invoice number is assigned before getWater builds the record, so the row
                    // can be found again by pubBean.getInvoice() right after the insert. Any
                    // failure here cancels the flow.
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastUtils.show(ScanPayActivity.this, "保存交易流水失败");
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // A trace number is assigned just before the order is sent to the external payment
                // app, named by the fixed component below.
                addTraceNo();
                ComponentName componetName = new ComponentName(
                        "com.abc.sytadex.bankpay","com.abc.sytadex.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "扫码支付");
                intent.putExtra("transId", "收款扫码");
                JsonObject jobj = new JsonObject();
                try {
                    // The session id is padded with "0" to 32 characters as the order number. If
                    // any call in this block throws, the exception is swallowed, transData is left
                    // out, and the intent is still sent.
                    jobj.addProperty("transOrderNo", StringUtils.paddingString(pubBean.getSessionId(), 32, "0", 0));
                    jobj.addProperty("amt", pubBean.getAmountField());
                    if(!StringUtils.isEmpty(pubBean.getCodeStr())) {
                        jobj.addProperty("qrPayCardInfo", pubBean.getCodeStr());
                    }
                    intent.putExtra("transData", jobj.toString());
                    // Only the order number and amount are logged, never the payment code.
                    LoggerUtils.i("transData: transOrderNo=" + jobj.get("transOrderNo") + ", amt=" + jobj.get("amt"));
                } catch (Exception ex) {
                }
                intent.setComponent(componetName);
                // The reply arrives in onActivityResult under RESCODE_TRANS_DOING. Only a success
                // result returns early there without cancelling.
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // The fields taken from the payment reply are copied into the stored record,
                    // which is marked status 1 before the update.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(ScanPayActivity.this, "交易成功");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    // A receipt is printed with print type 8; the number of copies comes from
                    // print_qrnum and defaults to 1.
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(ScanPayActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } catch(Exception ex) {
                    ex.printStackTrace();
                    ToastUtils.show(ScanPayActivity.this, "交易成功，但更新交易流水失败");
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when isElecInvoce is on. The invoice passed here may have been
                // replaced by checkNo from the payment reply.
                if(ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent intent = new Intent(ScanPayActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // With isSendWaterToBmp on, the upload is delegated to SendWaterToBmpActivity.
                // Otherwise the record's sendFlag is set to 1 locally and any update failure is
                // only printed.
                if(ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    Intent intent = new Intent(ScanPayActivity.this, SendWaterToBmpActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_UPDATE_WATER);
                } else {
                    try {
                        water.setSendFlag(1);
                        updateWater(water);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Replies are told apart by request code. The amount-entry code is 0, so this branch
        // handles any reply sent with request code 0.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if(resultCode == RESULT_OK) {
                AmountBean amt = (AmountBean) resultData.getSerializableExtra("AMOUNTBEAN");
                if (amt != null) {
                    // A missing AmountBean extra leaves the amount unchanged; any result other
                    // than RESULT_OK cancels the flow.
                    pubBean.setAmount(amt.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            if(resultCode == RESULT_OK) {
                if (resultData != null && resultData.getExtras() != null) {
                    Bundle bundle = resultData.getExtras();
                    //将Bundle里面的键全部遍历出来
                    for(String key : bundle.keySet()){
                        Log.d("data", "key=" + key);
                    }
                    // A parse failure leaves retjobj as an empty object, so has("resCode") is
                    // false and the flow falls through to the cancel toast below.
                    String data = bundle.getString("transData");
                    JsonParser parser = new JsonParser();
                    JsonObject retjobj = new JsonObject();
                    try {
                        retjobj = (JsonObject)parser.parse(data);
                    } catch (Exception ex) {
                        pubBean.setField44("返回交易数据有误");
                    }
                    if (retjobj.has("resCode")) {
                        // A reply without resMsg keeps whatever field44 already held, and that
                        // value is what the cancel toast shows for a failure code.
                        pubBean.setResCode(retjobj.get("resCode").getAsString());
                        if (retjobj.has("resMsg")) {
                            pubBean.setField44(retjobj.get("resMsg").getAsString());
                        }
                        // P0, Q0 and 00 all count as success and are normalized to "00". The
                        // return below skips the toast and finish(RESULT_CANCELED), so the step sequence
                        // continues.
                        if(pubBean.getResCode().equals("P0") || pubBean.getResCode().equals("Q0") || pubBean.getResCode().equals("00")) {
                            pubBean.setResCode("00");
                            // Each reply field is optional. An absent key leaves the matching
                            // pubBean value as it was before the payment.
                            if (retjobj.has("cardIssuer")) {
                                pubBean.setIssuerCode(retjobj.get("cardIssuer").getAsString());
                            }
                            if (retjobj.has("cardNo")) {
                                pubBean.setPan(retjobj.get("cardNo").getAsString());
                            }
                            if(retjobj.has("cardInputMethod")) {
                                pubBean.setCardInputMode(retjobj.get("cardInputMethod").getAsString());
                            }
                            if (retjobj.has("expDate")) {
                                pubBean.setExpDate(retjobj.get("expDate").getAsString());
                            }
                            if (retjobj.has("batchNo")) {
                                pubBean.setBatchNo(retjobj.get("batchNo").getAsString());
                            }
                            if (retjobj.has("traceNo")) {
                                pubBean.setTraceNo(retjobj.get("traceNo").getAsString());
                            }
                            if (retjobj.has("checkNo")) {
                                // checkNo replaces the invoice number. The record update and the
                                // later invoice and upload steps then use this value.
                                pubBean.setInvoice(retjobj.get("checkNo").getAsString());
                            }
                            if (retjobj.has("refNo")) {
                                pubBean.setSystemRefNum(retjobj.get("refNo").getAsString());
                            }
                            if (retjobj.has("authCode")) {
                                pubBean.setAuthCode(retjobj.get("authCode").getAsString());
                            }
                            if (retjobj.has("transDate")) {
                                pubBean.setDate(retjobj.get("transDate").getAsString());
                            }
                            if (retjobj.has("transTime")) {
                                pubBean.setTime(retjobj.get("transTime").getAsString());
                            }
                            if(retjobj.has("amt")) {
                                // amt is read as a whole number and replaces the amount sent out,
                                // for example 1234 for "1234".
                                pubBean.setAmount(Long.valueOf(retjobj.get("amt").getAsLong()));
                            }
                            if(retjobj.has("realAmount")) {
                                // realAmount arrives in major units and is converted to minor
                                // units. Extra digits are truncated toward zero, so "12.34" gives 1234.
                                long realAmt = new BigDecimal(retjobj.get("realAmount").getAsString()).movePointRight(2).longValue();
                                pubBean.setRealAmount(realAmt);
                            }
                            if(retjobj.has("orderNo")) {
                                pubBean.setCodeOrderNo(retjobj.get("orderNo").getAsString());
                                // The first character of orderNo picks the transaction and pay
                                // type: "1", "3" and "7" each map to their own pair of constants.
                                // Any other prefix keeps SCAN_PAY and PAYTYPE_SCANPAY.
                                if(pubBean.getCodeOrderNo().startsWith("1")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                } else if(pubBean.getCodeOrderNo().startsWith("3")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                } else if(pubBean.getCodeOrderNo().startsWith("7")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                }
                            }
                            return;
                        }
                    }
                }else{
                    // Any result that is not a success falls through to the toast and finish(RESULT_CANCELED)
                    // below, showing whatever field44 holds.
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // When the payment app does not return RESULT_OK, its resultMsg extra becomes the
                // message; it may be null if that key is absent. The fixed failure text is used
                // only when no extras came back.
                if (resultData != null && resultData.getExtras() != null) {
                    Bundle bundle = resultData.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            // Every outcome of the payment request except the early success return ends here, with
            // field44 shown and the flow cancelled.
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
            // The electronic invoice text is kept only when the reply is RESULT_OK and carries a
            // non-empty string. Otherwise pubBean is left as it was and the flow is not cancelled.
            if(resultCode == RESULT_OK && resultData != null) {
                PubBean pubBeanRet = (PubBean) resultData.getSerializableExtra("PUBBEAN");
                if (pubBeanRet != null && !StringUtils.isEmpty(pubBeanRet.getElecInvoiceStr())) {
                    pubBean.setElecInvoiceStr(pubBeanRet.getElecInvoiceStr());
                    Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                }
            }
        } else if (requestCode == RESCODE_UPDATE_WATER) {

        }
    }
}

/*
 * Takes a scan payment through an external payment app, then records, prints, optionally invoices
 * and uploads it. addTxnSteps registers seven steps in order: purge old records, check capacity
 * and reject a repeated session id while preparing pubBean; take the amount from the intent or an
 * input screen; store a record before paying; launch the external app with a JSON request; update
 * the record from the reply and print; optionally fetch an electronic invoice; then upload or mark
 * the record sent. onActivityResult feeds the amount, the payment reply and the invoice text back
 * into pubBean, and the water field links the storing, updating and upload steps.
 */
package com.braletec.cashier.activity.trans.heb;

import android.app.Activity;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HScanPayActivity extends TransBaseActivity {
    /**
     * Request codes for startActivity. onActivityResult acts on the input-amount, transaction and
     * electronic-invoice results, while print and upload results get no local handling.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;

    private static int RESCODE_TRANS_DOING = 1;

    private static int RESCODE_PRINT_WATER = 2;

    private static int RESCODE_PRINT_ELECINVOCE = 3;

    private static int RESCODE_UPDATE_WATER = 4;

    /**
     * Intent extras read before the steps, each possibly null. A null amount opens
     * InputAmountActivity, a null payCode leaves scanCode out of the request, and a null sessionId
     * skips the duplicate check.
     */
    private String amount;

    private String sessionId;

    private String payCode;

    /**
     * Added before the payment and reloaded by invoice, then filled from pubBean after success and
     * later given its send flag.
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        payCode = getIntent().getStringExtra("payCode");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId + ", payCode:" + payCode);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                int max = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar deadline = Calendar.getInstance();
                SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
                // The cutoff is MAX_TRANS_DAYS days back (default 7), as yyyyMMdd. Old records are
                // deleted before counting, so the purge frees room under MAX_TRANS_COUNT.
                deadline.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String deadlineStr = simpleDate.format(deadline.getTime());
                WaterDb.deleteByDate(deadlineStr);
                // For example, MAX_TRANS_COUNT 500 with 500 stored records refuses the payment.
                if (max <= WaterDb.getWaterCount()) {
                    ToastUtils.show(HScanPayActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                } else {
                    initPubBean();
                    // 消费
                    pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                    pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                    if (null != payCode) {
                        pubBean.setCodeStr(payCode);
                    }

                    if (null != sessionId) {
                        // A session id already present on a stored record ends the activity
                        // cancelled. An exception from the lookup is ignored, and the id is still
                        // set on pubBean.
                        try {
                            Water waterBySessionId = findWaterBySessionId(sessionId);
                            if (waterBySessionId != null) {
                                ToastUtils.show(HScanPayActivity.this, "交易会话ID重复");
                                finish(Activity.RESULT_CANCELED);
                                return;
                            }
                        } catch (Exception e) {
                        }
                        pubBean.setSessionId(sessionId);
                    }
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                if (null != amount) {
                    // The amt extra is parsed directly as a long, so it must be digits only, with
                    // no decimal point; for example, 100 becomes 100.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(HScanPayActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The record is written before the external app runs, so it exists under its
                    // invoice during payment; step five then updates this same row. Any exception
                    // here ends the activity cancelled.
                    TransBaseActivity.addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                addTraceNo();
                // 调用农行主扫
				ComponentName cn = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "条码收款");
                // The request JSON carries sessionId, amt from getAmountField and, only when a pay
                // code was supplied, scanCode. It is passed as the transData string extra.
                JsonObject data = new JsonObject();
                try {
                    data.addProperty("sessionId", pubBean.getSessionId());
                    data.addProperty("amt", pubBean.getAmountField());
                    if (!StringUtils.isEmpty(pubBean.getCodeStr())) {
                        data.addProperty("scanCode", pubBean.getCodeStr());
                    }
                    intent.putExtra("transData", data.toString());
                } catch (Exception e) {

                }
                intent.setComponent(cn);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Copies the reply fields that onActivityResult put into pubBean onto the
                    // stored record and sets status 1 before printing. Print type 8 uses
                    // print_qrnum copies, default 1.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(HScanPayActivity.this, "交易成功");

                    // 农行交易，打印二维码
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(HScanPayActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when isElecInvoce is on; the invoice string returned under
                // RESCODE_PRINT_ELECINVOCE is copied into pubBean.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent intent = new Intent(HScanPayActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // When uploading is off, the record is marked sent locally with send flag 1
                // instead.
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) { // 是否上传到伴民平台
                    Intent intent = new Intent(HScanPayActivity.this, SendWaterToBmpActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_UPDATE_WATER);
                } else {
                    try {
                        water.setSendFlag(1);
                         updateWater(water);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                // On OK, the amount from the returned AmountBean is used, and a null bean leaves
                // pubBean's amount unchanged. Any other result ends the activity cancelled with a
                // user-cancel toast.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(HScanPayActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            // 交易
            if (resultCode == Activity.RESULT_OK) {
                // Success needs RESULT_OK, a transData extra parsed as a JSON object with resCode,
                // and P0, Q0 or 00 as the code. Anything else falls through to the toast and
                // cancelled finish below, with Field44 from resMsg when given.
                if (data != null && data.getStringExtra("transData") != null) {
                    Bundle bundle = data.getExtras();
                    for (String key : bundle.keySet()) {
                        Log.d("data", "key=" + key);
                    }
                    String transData = bundle.getString("transData");
                    JsonParser parser = new JsonParser();
                    JsonObject result = (JsonObject) parser.parse(transData);
                    if (result.has("resCode")) {
                        pubBean.setResCode(result.get("resCode").getAsString());
                        if (result.has("resMsg")) {
                            pubBean.setField44(result.get("resMsg").getAsString());
                        }
                        if (pubBean.getResCode().equals("P0") || pubBean.getResCode().equals("Q0") || pubBean.getResCode().equals("00")) {
                            // Normalized to 00, so any accepted code reads as one success value
                            // downstream.
                            pubBean.setResCode("00");
                            if (result.has("cardIssuer")) pubBean.setIssuerCode(result.get("cardIssuer").getAsString());
                            if (result.has("cardNo")) pubBean.setPan(result.get("cardNo").getAsString());
                            if (result.has("cardInputMethod")) pubBean.setCardInputMode(result.get("cardInputMethod").getAsString());
                            if (result.has("expDate")) pubBean.setExpDate(result.get("expDate").getAsString());
                            if (result.has("batchNo")) pubBean.setBatchNo(result.get("batchNo").getAsString());
                            if (result.has("traceNo")) pubBean.setTraceNo(result.get("traceNo").getAsString());
                            if (result.has("checkNo")) pubBean.setInvoice(result.get("checkNo").getAsString());
                            if (result.has("refNo")) pubBean.setSystemRefNum(result.get("refNo").getAsString());
                            if (result.has("authCode")) pubBean.setAuthCode(result.get("authCode").getAsString());
                            if (result.has("transDate")) pubBean.setDate(result.get("transDate").getAsString());
                            if (result.has("transTime")) pubBean.setTime(result.get("transTime").getAsString());
                            // realAmount overrides amt when both are present, with its point
                            // removed: 0.01 becomes 001, parsed as 1.
                            if (result.has("amt")) pubBean.setAmount(result.get("amt").getAsLong());
                            if (result.has("realAmount")) {
                                String realAmount = result.get("realAmount").getAsString();
                                realAmount = realAmount.replace(".", "");
                                pubBean.setAmount(Long.valueOf(realAmount));
                            }
                            if (result.has("orderNo")) {
                                pubBean.setCodeOrderNo(result.get("orderNo").getAsString());
                                // The first character of orderNo selects the ZH scan type and pay
                                // type for 1, 3 or 7; other values keep SCAN_PAY.
                                if (pubBean.getCodeOrderNo().startsWith("1"))
                                {
                                    pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("3"))
                                {
                                    pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("7"))
                                {
                                    pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                }
                            }
                            return;  // 向下执行往流水表里写
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // The failure message comes from the app's resultMsg extra when extras exist;
                // otherwise a generic failure text is used.
                if (data != null && data.getExtras() != null) {
                    Bundle databundle = data.getExtras();
                    String resultMsg = databundle.getString("resultMsg");
                    Log.d("resultMsg", "resultMsg =" + databundle.getString("resultMsg"));
                    pubBean.setField44(resultMsg);
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            ToastUtils.show(HScanPayActivity.this, pubBean.getField44());
            finish(Activity.RESULT_CANCELED);
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
            // Only a non-empty electronic invoice string replaces pubBean's; a cancelled or empty
            // result leaves it unchanged.
            if (resultCode == Activity.RESULT_OK && data != null) {
                PubBean elecPubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (elecPubBean != null) {
                    if (!StringUtils.isEmpty(elecPubBean.getElecInvoiceStr())) {
                        pubBean.setElecInvoiceStr(elecPubBean.getElecInvoiceStr());
                        Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                    }
                }
            }
        } else if (requestCode == RESCODE_UPDATE_WATER) {
        }
    }
}

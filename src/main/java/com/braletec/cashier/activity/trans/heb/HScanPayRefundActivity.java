/*
 * Runs a scan-code refund as a chain of steps registered in order with the base transaction
 * activity. The steps check ledger capacity and session uniqueness, take the refund amount and
 * original order number from intent extras or input screens, record a pending water entry, hand
 * the request to an external payment app, and then update the entry, print a receipt and
 * optionally forward the record. Values travel in the shared pubBean, which is filled both by the
 * steps and by onActivityResult when each launched screen returns. The water field carries the
 * stored entry from the recording step to the two later steps that update it.
 */
package com.braletec.cashier.activity.trans.heb;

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
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * @description: 条码支付退款
 */
public class HScanPayRefundActivity extends TransBaseActivity {
    /**
     * Request codes that link each launched screen to its branch in onActivityResult; the five
     * values differ, so replies cannot be confused.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_INPUT_REFNO = 1;
    private static int RESCODE_TRANS_DOING = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_UPDATE_WATER = 4;

    /**
     * Set by the recording step and reused by the update and send steps, which write back to the
     * same stored record.
     */
    private Water water;
    /**
     * amount and orgOrderNo come from the launching intent and, when present, skip their input
     * screens; sessionId, when present, is checked for duplicates and passed on to the payment
     * app.
     */
    private String amount;
    private String orgOrderNo;
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", orgOrderNo:" + orgOrderNo + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                // 检查流水容量
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // Old entries are purged before counting, so expired ones never count toward the
                // cap; with MAX_TRANS_DAYS at its default of 7, a run on the 10th of a month
                // passes the 3rd, formatted yyyyMMdd, to deleteByDate.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                calendar.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(calendar.getTime())); // 删除超过设定天数的流水
                // Equality already blocks, so a new refund proceeds only while the stored count is
                // below the cap; with a cap of 100, a ledger holding 100 entries refuses the
                // refund.
                if (maxTransCount <= WaterDb.getWaterCount()) { // 流水过多
                    ToastUtils.show(HScanPayRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);

                // A caller-supplied session ID must not match an existing entry; an exception from
                // the lookup is swallowed and the ID is still stored on pubBean.
                if (sessionId != null) {
                    try {
                        Water w = findWaterBySessionId(sessionId);
                        if (w != null) { // session id已存在
                            ToastUtils.show(HScanPayRefundActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // A preset amount is parsed with Long.valueOf, so a non-numeric extra throws
                // NumberFormatException here; without a preset, the amount screen's reply is
                // applied later under RESCODE_INPUT_AMOUNT.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                    return;
                }

                // 输入交易金额
                AmountBean amountBean = new AmountBean();
                Intent intent = new Intent(HScanPayRefundActivity.this, InputAmountActivity.class);
                intent.putExtra("AMOUNTBEAN", amountBean);
                startActivity(intent, RESCODE_INPUT_AMOUNT);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Same pattern as the amount: a preset order number skips the text input screen,
                // otherwise onActivityResult stores the entered text under RESCODE_INPUT_REFNO.
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                    return;
                }
                // 输入原订单号
                TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请输入原订单号:", false);
                Intent intent = new Intent(HScanPayRefundActivity.this, InputTextActivity.class);
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                startActivity(intent, RESCODE_INPUT_REFNO);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // An invoice number is assigned before saving, and the entry is then read back by
                // that invoice so the later update steps work on the stored record; any exception
                // here cancels the flow.
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    // 记流水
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
                // The trace number is assigned here, after the entry has been recorded and just
                // before the payment app is launched.
                addTraceNo();

                // 启动银行支付APP
                ComponentName cn = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "条码退款");
                // transData is a JSON string holding the session ID, the amount field and the
                // order number; Gson stores a null session ID as a JSON null.
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("sessionId", pubBean.getSessionId());
                    jsonObject.addProperty("amt", pubBean.getAmountField());
                    jsonObject.addProperty("orderNo", pubBean.getCodeOrderNo());
                    intent.putExtra("transData", jsonObject.toString());
                } catch (Exception e) {
                }
                intent.setComponent(cn);
                // The payment app's reply is handled by the RESCODE_TRANS_DOING branch of
                // onActivityResult, which fills pubBean before the next step runs.
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {

                try {
                    LoggerUtils.d("updateWater");
                    // Copies the reply fields now in pubBean into the saved entry and sets status
                    // 1 before printing with print type 8; any exception is only logged, so the
                    // receipt is skipped without cancelling the flow.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(HScanPayRefundActivity.this, "交易成功");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));// 收款定单打印份数，默认1
                    Intent intent = new Intent(HScanPayRefundActivity.this, PrinterActivity.class);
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
                // When forwarding is enabled, the invoice is passed as orgTraceNo to
                // SendWaterToBmpActivity; otherwise the entry is only marked locally with send
                // flag 1.
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    Intent intent = new Intent(HScanPayRefundActivity.this, SendWaterToBmpActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_UPDATE_WATER);
                    return;
                }

                try {
                    water.setSendFlag(1);
                    updateWater(water);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every branch returns, and any cancel or failure ends the whole flow through finish(RESULT_CANCELED).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 输入交易金额
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // A missing bean leaves the amount unset, but the flow is not cancelled.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
            return;
        }

        //输入原订单号
        if (requestCode == RESCODE_INPUT_REFNO) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data
                        .getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
            return;
        }

        if (requestCode == RESCODE_TRANS_DOING) {
            // On a non-OK result, the payment app's resultMsg becomes field44 if extras exist,
            // otherwise a fixed failure text is used; either way it is shown before cancelling.
            if (resultCode != RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    Bundle localBundle = data.getExtras();
                    Log.d("resultMsg", "resultMsg =" + localBundle.getString("resultMsg"));
                    pubBean.setField44(localBundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            }

            if (data == null) {
                pubBean.setField44("返回交易数据有误");
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            }
            Bundle localBundle = data.getExtras();
            // 只记录键名，交易数据中含卡号等敏感信息
            for (String str : localBundle.keySet()) {
                Log.d("data", str);
            }
            String transData = localBundle.getString("transData");
            // transData must hold a JSON object; JsonParser throws on malformed text, and the cast
            // throws ClassCastException for any other JSON value.
            JsonElement jsonElement = new JsonParser().parse(transData);
            JsonObject jsonObject = (JsonObject) jsonElement;
            // Without resCode the flow cancels, and the toast shows whatever field44 already held.
            if (!jsonObject.has("resCode")) {
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            }

            pubBean.setResCode(jsonObject.get("resCode").getAsString());
            if (jsonObject.has("resMsg")) {
                pubBean.setField44(jsonObject.get("resMsg").getAsString());
            }

            // Four reply codes are accepted and each is rewritten to 00, so the later steps see a
            // single success code; any other code cancels and shows resMsg if the reply gave one.
            if (!pubBean.getResCode().equals("R0") && !pubBean.getResCode().equals("F0") && !pubBean.getResCode().equals("F5") && !pubBean.getResCode().equals("00")) {
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            }

            pubBean.setResCode("00");
            // Each optional reply field overwrites pubBean only when present, so absent keys keep
            // the values set before launch, such as the amount and the order number.
            if (jsonObject.has("cardIssuer")) {
                pubBean.setIssuerCode(jsonObject.get("cardIssuer").getAsString());
            }

            if (jsonObject.has("cardNo")) {
                pubBean.setPan(jsonObject.get("cardNo").getAsString());
            }

            if (jsonObject.has("cardInputMethod")) {
                pubBean.setCardInputMode(jsonObject.get("cardInputMethod").getAsString());
            }
            if (jsonObject.has("expDate")) {
                pubBean.setExpDate(jsonObject.get("expDate").getAsString());
            }
            if (jsonObject.has("batchNo")) {
                pubBean.setBatchNo(jsonObject.get("batchNo").getAsString());
            }
            if (jsonObject.has("traceNo")) {
                pubBean.setTraceNo(jsonObject.get("traceNo").getAsString());
            }
            if (jsonObject.has("checkNo")) {
                pubBean.setInvoice(jsonObject.get("checkNo").getAsString());
            }
            if (jsonObject.has("refNo")) {
                pubBean.setSystemRefNum(jsonObject.get("refNo").getAsString());
            }
            if (jsonObject.has("authCode")) {
                pubBean.setAuthCode(jsonObject.get("authCode").getAsString());
            }
            if (jsonObject.has("transDate")) {
                pubBean.setDate(jsonObject.get("transDate").getAsString());
            }
            if (jsonObject.has("transTime")) {
                pubBean.setTime(jsonObject.get("transTime").getAsString());
            }
            if (jsonObject.has("amt")) {
                pubBean.setAmount(jsonObject.get("amt").getAsLong());
            }
            // The first digit of the returned order number selects the refund and pay types: 1, 3
            // and 7 each map to their own pair, and any other prefix keeps SCAN_REFUND with
            // PAYTYPE_SCANPAY.
            if (jsonObject.has("orderNo")) {
                pubBean.setCodeOrderNo(jsonObject.get("orderNo").getAsString());
                if (pubBean.getCodeOrderNo().startsWith("1")) {
                    pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                    pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                    pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                }
            }
            if (jsonObject.has("orgAmt")) {
                pubBean.setOldAmount(jsonObject.get("orgAmt").getAsLong());
            }

            if (jsonObject.has("refundOrderNo")) {
                pubBean.setCodeRefundOrderNo(jsonObject.get("refundOrderNo").getAsString());
            }

            return;
        }
    }
}

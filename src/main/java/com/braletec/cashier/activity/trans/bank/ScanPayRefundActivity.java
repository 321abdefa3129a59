/*
 * Runs a scan-code refund as a chain of steps registered in order with addStep. It first prunes
 * old local transaction records, and it refuses to start when the log is full or the session ID is
 * already stored. It then takes the amount and original order number from intent extras or input
 * screens, saves a pending record, and hands the refund to an external payment app. After a
 * successful reply it marks the record done, prints a receipt, and either forwards the record
 * through SendWaterToBmpActivity or flags it as sent. The fields below and the inherited pubBean
 * carry state between steps, and onActivityResult fills pubBean from each launched screen, keyed
 * by the RESCODE_ request codes.
 */
package com.braletec.cashier.activity.trans.bank;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant.TransType;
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
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ScanPayRefundActivity extends TransBaseActivity {
    /**
     * Left at its default of 0, so the codes below come out as 0, 1, 2, 3 and 4 and stay distinct;
     * onActivityResult tells the launched screens apart by these values.
     */
    private static int RESCODE_INPUT_AMOUNT;
    private static int RESCODE_INPUT_REFNO = RESCODE_INPUT_AMOUNT + 1;
    private static int RESCODE_TRANS_DOING = RESCODE_INPUT_REFNO + 1;
    private static int RESCODE_PRINT_WATER = RESCODE_TRANS_DOING + 1;
    private static int RESCODE_UPDATE_WATER = RESCODE_PRINT_WATER + 1;
    /**
     * Set in the save step and reused by the later update and send-flag steps, so those steps act
     * on the same stored record.
     */
    private Water water;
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
        // Any of these extras may be absent. A null amount or order number makes the matching step
        // ask the user instead, and a null sessionId skips the duplicate-session check.
        sessionId = getIntent().getStringExtra("sessionId");
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");

        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", orgOrderNo:" + orgOrderNo + ", sessionId:" +
                sessionId);
    }

    protected void addTxnSteps() {
        addStep(new Runnable() {

            @Override
            public void run() {
                //检测大量流水，清除过期流水
                int max_trancount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // The cutoff handed to deleteByDate is MAX_TRANS_DAYS days (default 7) before
                // today, formatted as an eight-digit yyyyMMdd string.
                Calendar calendar = Calendar.getInstance();
                DateFormat format1 = new SimpleDateFormat("yyyyMMdd");
                calendar.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                Date date = null;
                date = calendar.getTime();
                WaterDb.deleteByDate(format1.format(date));
                // Checked after pruning so expired records are not counted. With MAX_TRANS_COUNT
                // at 500 and 500 records left, the refund is cancelled until a settlement empties
                // the log.
                if (max_trancount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ScanPayRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                initPubBean();
                pubBean.setTransType(TransType.SCAN_REFUND);

                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // A session ID already present in a stored record cancels the refund. Exceptions
                // from the lookup are ignored, and the ID is still attached to pubBean.
                if (sessionId != null) {
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(ScanPayRefundActivity.this, "交易会话ID重复");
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
                // A supplied amount is used as is, and Long.valueOf throws on non-digits.
                // Otherwise the value comes back from InputAmountActivity through
                // onActivityResult.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ScanPayRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Without an orderNo extra, the user types the original order number, which
                // onActivityResult stores as the code order number.
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请输入原订单号:", false);
                    Intent intent = new Intent(ScanPayRefundActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_REFNO);
                }
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // The invoice number is assigned before the record is built. The record is then
                // re-read by invoice, so water holds the stored row that later steps update. Any
                // failure here cancels the transaction.
                try {
                    addInvoiceNo();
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
                // The external app gets a transData JSON string holding the session ID padded to
                // 32 characters with "0", the amount field and the original order number. Its
                // reply is parsed in onActivityResult under RESCODE_TRANS_DOING.
                addTraceNo();
                ComponentName component = new ComponentName("com.abc.sytadex.bankpay",
                        "com.abc.sytadex.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "扫码支付");
                intent.putExtra("transId", "条码支付退货");
                JsonObject inJsonObject = new JsonObject();
                try {
                    inJsonObject.addProperty("transOrderNo", StringUtils.paddingString(pubBean.getSessionId(), 32, "0",
                            0));
                    inJsonObject.addProperty("amt", pubBean.getAmountField());
                    inJsonObject.addProperty("orgOrderNo", pubBean.getCodeOrderNo());
                    intent.putExtra("transData", inJsonObject.toString());
                    LoggerUtils.i("transData:" + inJsonObject.toString());
                } catch (Exception e) {
                }
                intent.setComponent(component);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Copies the reply fields from pubBean into the stored record and sets status
                    // 1 before the receipt is printed.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    //----更新流水状态success---//
                    updateWater(water);
                    ToastUtils.show(ScanPayRefundActivity.this, "交易成功");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    // The number of receipt copies comes from print_qrnum and defaults to 1.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(ScanPayRefundActivity.this, PrinterActivity.class);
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
                // With isSendWaterToBmp on (default off), the record is handed over by invoice
                // number. Otherwise it is only flagged locally with sendFlag 1.
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    Intent intent = new Intent(ScanPayRefundActivity.this, SendWaterToBmpActivity.class);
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
        // For both input screens, a result other than RESULT_OK ends the whole refund with
        // RESULT_CANCELED. A missing bean in an OK result leaves pubBean unchanged.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_REFNO) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == RESULT_OK) {
                // A successful result that lacks transData falls to the generic error message set
                // below and cancels.
                if (data != null && data.getStringExtra("transData") != null) {
                    Bundle bundle = data.getExtras();
                    for (String key : bundle.keySet()) {
                        Log.d("data", "key=" + key);
                    }
                    String resultTransData = bundle.getString("transData");
                    JsonParser parser = new JsonParser();
                    JsonObject outData = (JsonObject) parser.parse(resultTransData);
                    // A missing resCode, or a code other than R0, F0, F5 or 00, falls through to
                    // the toast and cancel after this block, showing resMsg if the app sent one.
                    if (outData.has("resCode")) {
                        pubBean.setResCode(outData.get("resCode").getAsString());
                        if (outData.has("resMsg"))
                            pubBean.setField44(outData.get("resMsg").getAsString());
                        if (pubBean.getResCode().equals("R0") || pubBean.getResCode().equals("F0") || pubBean.getResCode()
                                .equals("F5") || pubBean.getResCode().equals("00")) {
                            // All four accepted codes are stored as 00, so pubBean carries a
                            // single success code from here on.
                            pubBean.setResCode("00");
                            if (outData.has("cardIssuer"))
                                pubBean.setIssuerCode(outData.get("cardIssuer").getAsString());
                            if (outData.has("cardNo"))
                                pubBean.setPan(outData.get("cardNo").getAsString());
                            if (outData.has("cardInputMethod"))
                                pubBean.setCardInputMode(outData.get("cardInputMethod").getAsString());
                            if (outData.has("expDate"))
                                pubBean.setExpDate(outData.get("expDate").getAsString());
                            if (outData.has("batchNo"))
                                pubBean.setBatchNo(outData.get("batchNo").getAsString());
                            if (outData.has("traceNo"))
                                pubBean.setTraceNo(outData.get("traceNo").getAsString());
                            // checkNo replaces the invoice assigned earlier, and the send step
                            // passes this value on as orgTraceNo.
                            if (outData.has("checkNo"))
                                pubBean.setInvoice(outData.get("checkNo").getAsString());
                            if (outData.has("refNo"))
                                pubBean.setSystemRefNum(outData.get("refNo").getAsString());
                            if (outData.has("authCode"))
                                pubBean.setAuthCode(outData.get("authCode").getAsString());
                            if (outData.has("transDate"))
                                pubBean.setDate(outData.get("transDate").getAsString());
                            if (outData.has("transTime"))
                                pubBean.setTime(outData.get("transTime").getAsString());
                            // The reply amount, when present, overrides the amount entered or
                            // passed in.
                            if (outData.has("amt"))
                                pubBean.setAmount(outData.get("amt").getAsLong());
                            if (outData.has("orderNo")) {
                                pubBean.setCodeOrderNo(outData.get("orderNo").getAsString());
                                // The first digit of the returned order number picks the refund
                                // type: "1" gives ZH_WEIXIN_REFUND, "3" gives ZH_ALIPAY_REFUND and
                                // "7" gives ZH_YINLIAN_REFUND, each with its pay type. Any other
                                // prefix keeps SCAN_REFUND with PAYTYPE_SCANPAY.
                                if (pubBean.getCodeOrderNo().startsWith("1")) {
                                    pubBean.setTransType(TransType.ZH_WEIXIN_REFUND);
                                    pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                                    pubBean.setTransType(TransType.ZH_ALIPAY_REFUND);
                                    pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                                    pubBean.setTransType(TransType.ZH_YINLIAN_REFUND);
                                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                }
                            }
                            if (outData.has("orgAmt"))
                                pubBean.setOldAmount(outData.get("orgAmt").getAsLong());
                            if (outData.has("refundOrderNo"))
                                pubBean.setCodeRefundOrderNo(outData.get("refundOrderNo").getAsString());
                            // Returning here skips the toast and RESULT_CANCELED finish at the end
                            // of this branch.
                            return;
                        }
                    }

                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // On a non-OK result, the app's resultMsg extra becomes the shown message; if
                // there are no extras, a generic failure text is shown.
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
        } else if (requestCode == RESCODE_UPDATE_WATER) {
        }
    }
}

/*
 * Runs a last-transaction query through an external payment app, records the returned transaction
 * in the local log and prints it. Four steps are queued in order. The first removes old log
 * entries, checks capacity and prepares pubBean as a scan payment. The second assigns a trace
 * number and launches the external activity. The third stores a water record and opens
 * PrinterActivity. The fourth marks that record as sent. onActivityResult fills pubBean from the
 * returned transData JSON on a success code, and otherwise shows field44 and finishes with
 * RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ScanOrderQueryLastActivity extends TransBaseActivity {
    /**
     * Request codes for the print screen and for the external query. Only RESCODE_TRANS_DOING is
     * checked in onActivityResult; a print result reaches only the super call.
     */
    private static int RESCODE_PRINT_WATER = 1;
    private static int RESCODE_TRANS_DOING = 0;
    /**
     * Set by the third step to the stored record and reused by the fourth step; it stays null
     * until the third step assigns it.
     */
    private Water water;
    /**
     * Optional session id from the launching intent, read before any step runs.
     */
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // This is null when the intent has no such extra; the first step then leaves the session
        // id out of pubBean.
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Old entries are purged before the count is compared, so with the default of 7
                // days only the last week's entries count toward MAX_TRANS_COUNT.
                final int max_water_count = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar c = Calendar.getInstance();
                final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                //天数向前推算，默认为7天
                c.add(Calendar.DATE, (0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS,  7)));
                //达到超过天数则清除超过天数的流水
                WaterDb.deleteByDate(simpleDateFormat.format(c.getTime()));
                // At or above the limit the transaction ends here, before pubBean is prepared and
                // before the external app is started.
                if (max_water_count <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ScanOrderQueryLastActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
                // These are default types only; onActivityResult may replace both, based on the
                // prefix of the returned order number.
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);//扫码支付
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //调用第三方应用
                addTraceNo();//设置流水号

                // The trace number is assigned above, before the query starts. A traceNo returned
                // by the external app later overwrites it in onActivityResult.
                ComponentName componentName = new ComponentName("com.abc.sytadex.bankpay", "com.abc.sytadex.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "扫码支付");//应用名
                intent.putExtra("transId", "末笔交易查询");//交易名
                intent.setComponent(componentName);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        addStep(new Runnable() {

            @Override
            public void run() {
                // The invoice number is added before getWater builds the record from pubBean. The
                // record is stored with status 1 and then looked up again by that invoice, so
                // water holds the copy the fourth step updates. Any exception is printed and
                // swallowed, which can leave water null.
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                    ToastUtils.show(ScanOrderQueryLastActivity.this, "交易成功");
                    // Print type 8 is used, and the number of copies comes from print_qrnum,
                    // defaulting to 1. The print screen's result returns under
                    // RESCODE_PRINT_WATER.
                    PrinterBean printerBean = new PrinterBean();//打印数据封装
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(ScanOrderQueryLastActivity.this, PrinterActivity.class);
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
                try {
                    // Sets the send flag to 1 on the record found by invoice. If the third step
                    // failed before assigning water, the resulting NullPointerException is caught
                    // and printed here.
                    water.setSendFlag(1);
                    updateWater(water);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing transData extra goes to the "bad data" message below instead of being
                // parsed.
                if (data != null && data.getStringExtra("transData") != null) {
                    Bundle bundle = data.getExtras();
                    // only the keys are logged, the values carry card data
                    for (String s : bundle.keySet()) {
                        Log.d("data", s);
                    }
                    String transDataStr = bundle.getString("transData");
                    JsonObject transData = (JsonObject) new JsonParser().parse(transDataStr);
                    if (transData.has("resCode")) {
                        pubBean.setResCode(transData.get("resCode").getAsString());//设置返回码
                        if (transData.has("resMsg")) {
                            pubBean.setField44(transData.get("resMsg").getAsString());//设置返回消息变量
                        }
                        // These six codes count as success and are normalized to "00". Each
                        // following field is copied only when its key is present, so absent keys
                        // keep whatever pubBean already held. A non-matching code falls through to
                        // the toast and cancel.
                        if (pubBean.getResCode().equals("Q0") || pubBean.getResCode().equals("R0") || pubBean.getResCode().equals("F0") || pubBean.getResCode().equals("F5")
                                || pubBean.getResCode().equals("00")||pubBean.getResCode().equals("12")) {
                            pubBean.setResCode("00");
                            if (transData.has("cardIssuer")) {
                                String cardIssuer = transData.get("cardIssuer").getAsString();//卡组织
                                pubBean.setIssuerCode(cardIssuer);
                            }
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
                            if (transData.has("batchNo")) {
                                String batchNo = transData.get("batchNo").getAsString();//批次号
                                pubBean.setBatchNo(batchNo);
                            }
                            // traceNo replaces the trace number assigned before launch, and
                            // checkNo is stored as the invoice.
                            if (transData.has("traceNo")) {
                                String traceNo = transData.get("traceNo").getAsString();//流水号
                                pubBean.setTraceNo(traceNo);
                            }
                            if (transData.has("checkNo")) {
                                String checkNo = transData.get("checkNo").getAsString();//凭证号
                                pubBean.setInvoice(checkNo);
                            }
                            if (transData.has("refNo")) {
                                String refNo = transData.get("refNo").getAsString();//系统参考号
                                pubBean.setSystemRefNum(refNo);
                            }
                            if (transData.has("authCode")) {
                                String authCode = transData.get("authCode").getAsString();//授权号
                                pubBean.setAuthCode(authCode);
                            }
                            if (transData.has("transDate")) {
                                String transDate = transData.get("transDate").getAsString();//交易日期
                                pubBean.setDate(transDate);
                            }
                            if (transData.has("transTime")) {
                                String transTime = transData.get("transTime").getAsString();//交易时间
                                pubBean.setTime(transTime);
                            }
                            if (transData.has("amt")) {
                                // amt is read as a long and stored unconverted, unlike realAmount
                                // below.
                                long amt = transData.get("amt").getAsLong();//交易金额
                                pubBean.setAmount(amt);
                            }
                            if (transData.has("realAmount")) {
                                String realAmount = transData.get("realAmount").getAsString();//实际金额，单位元
                                // realAmount arrives in yuan and is turned into hundredths with
                                // rounding: "12.35" gives 1235.0, which becomes 1235, and "0.1"
                                // gives 10. A non-numeric string makes Double.valueOf throw
                                // NumberFormatException.
                                long r = Math.round(Double.valueOf(realAmount) * 100);
                                pubBean.setRealAmount(r);
                            }
                            if (transData.has("orderNo")) {
                                String codeOrderNo = transData.get("orderNo").getAsString();//订单号
                                pubBean.setCodeOrderNo(codeOrderNo);
                                // The first character picks the refund type and pay type: "1"
                                // selects ZH_WEIXIN_REFUND, "3" selects ZH_ALIPAY_REFUND and "7"
                                // selects ZH_YINLIAN_REFUND. Any other prefix keeps the SCAN_PAY
                                // defaults set in the first step.
                                if (pubBean.getCodeOrderNo().startsWith("1")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);//微信退款交易
                                    pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);// 支付宝退款交易
                                    pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                                    pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);//银联二维码退款交易
                                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                }
                            }
                            if (transData.has("orgAmt")) {
                                long orgAmt = transData.get("orgAmt").getAsLong();//原交易金额
                                pubBean.setOldAmount(orgAmt);
                            }

                            if (transData.has("refundOrderNo")) {
                                String refundOrderNo = transData.get("refundOrderNo").getAsString();//退款单号
                                pubBean.setCodeRefundOrderNo(refundOrderNo);
                            }
                            // On success the method returns without finishing, so the activity
                            // stays open.
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // On failure the resultMsg extra is shown. A bundle without that key sets field44
                // to null, and missing extras give the generic failure text.
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            // All non-success paths meet here: the message is shown and the activity finishes with
            // RESULT_CANCELED.
            ToastUtils.show(this, pubBean.getField44());
            finish(RESULT_CANCELED);

        }
    }

}

/*
 * Runs a QR-code refund by handing it to an external bank payment app, then records, prints and
 * optionally forwards the result. The steps registered in addTxnSteps share pubBean and water.
 * They check the record limit and purge old records, then get the amount and original order number
 * from the launching intent or from input screens. Next they store a local record, launch the
 * external app, update the record and print, and finally flag or send the record. onActivityResult
 * fills pubBean from each screen's reply, cancels the refund on any user cancel or failed reply,
 * and classifies a successful refund by the returned order number.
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
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 农行二维码退款
 */
public class HBScanPayRefundActivity extends TransBaseActivity {

    /**
     * Request codes passed to startActivity and matched in onActivityResult; each launched screen
     * has its own value, and RESCODE_PRINT_WATER and RESCODE_UPDATE_WATER have no branch there.
     */
    private static int         RESCODE_INPUT_AMOUNT = 0;
    private static int         RESCODE_INPUT_REFNO  = 1;
    private static int         RESCODE_TRANS_DOING  = 2;

    private static int         RESCODE_PRINT_WATER  = 3;
    private static int         RESCODE_UPDATE_WATER = 4;
    /**
     * Values from the launching intent; a null amount or orgOrderNo makes the matching step ask
     * for input instead, and a null sessionId skips the duplicate-session check.
     */
    private String             amount;
    private String             orgOrderNo;
    private String sessionId;
    /**
     * Local record stored before the external app is launched and updated after it succeeds; null
     * if storing it or reading it back failed.
     */
    private Water              water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // The amt, orderNo and sessionId extras are optional; amt is later read with Long.valueOf,
        // so when present it must parse as a decimal long.
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", orgOrderNo:" + orgOrderNo + ", sessionId:" + sessionId );
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                //检测交易限制
                int maxTranCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                //删除过期流水
                Calendar beforTime = Calendar.getInstance();
                // WaterDb.deleteByDate gets the cutoff day before the count is taken, so the purge
                // can free room first; with MAX_TRANS_DAYS unset the default of 7 moves the cutoff
                // back seven days, formatted as yyyyMMdd.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                beforTime.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String beforeDay = sdf.format(beforTime.getTime());
                WaterDb.deleteByDate(beforeDay);
                long currentCount = WaterDb.getWaterCount();
                // The refund is refused once the stored count reaches the limit, not only above
                // it: with a limit of 500 and 500 records left after the purge, it cancels here.
                if (maxTranCount <= currentCount) {
                    ToastUtils.show(HBScanPayRefundActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
                // initPubBean runs only after the limit check passes; SCAN_REFUND and
                // PAYTYPE_SCANPAY stay as the types unless a successful reply's order number
                // reclassifies them in onActivityResult.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // 检查sessionId是否重复
                if (sessionId != null) {
                    // A stored record already carrying this session ID refuses the refund; an
                    // exception from the lookup is ignored and the session ID is still set on
                    // pubBean.
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(HBScanPayRefundActivity.this, "交易会话ID重复");
                            finish(Activity.RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e1) {

                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // A preset amount skips the input screen; otherwise InputAmountActivity starts
                // with an empty AmountBean and the amount arrives later in onActivityResult.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    //金额输入
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(HBScanPayRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Same pattern for the original order number, which becomes pubBean's code order
                // number and is sent to the external app as orderNo.
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                } else {
                    //原单交易流水号
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请输入原订单号:", false);
                    Intent intent = new Intent(HBScanPayRefundActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_REFNO);
                }
            }
        });
        // The record is written before the external app is launched. It is then read back by
        // invoice number, and the update and send-flag steps work on that read-back copy. A record
        // that cannot be stored or read back cancels the refund before the app is started.
        addStep(new Runnable() {

            @Override
            public void run() {
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    water = null;
                }
                if (water == null) {
                    ToastUtils.show(HBScanPayRefundActivity.this, "交易失败");
                    finish(Activity.RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                addTraceNo();
                // The external app is launched explicitly by package and activity name; appName
                // and transId are plain extras, while the refund data travels as a JSON string in
                // the transData extra with the keys sessionId, amt and orderNo.
                ComponentName com = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "河北条码退款");

                com.google.gson.JsonObject jsonObject = new com.google.gson.JsonObject();
                try {
                    jsonObject.addProperty("sessionId",pubBean.getSessionId());
                    // amt comes from getAmountField rather than the long amount; the reply is read
                    // back from a transData extra of the same name.
                    jsonObject.addProperty("amt", pubBean.getAmountField());
                    jsonObject.addProperty("orderNo", pubBean.getCodeOrderNo());
                    intent.putExtra("transData", jsonObject.toString());
                } catch (Exception e) {

                }
                intent.setComponent(com);
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // 更新流水
                    LoggerUtils.d("updateWater");
                    // Reached after a successful external reply, so pubBean now holds the returned
                    // fields; pubBeanToWater applies them to the stored record before it is marked
                    // status 1 and saved.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(HBScanPayRefundActivity.this, "交易成功");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    // Print type 8 and a copy count from print_qrnum, defaulting to 1, are handed
                    // to PrinterActivity through the PrinterBean extra.
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(HBScanPayRefundActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    HBScanPayRefundActivity.this.startActivity(intent, RESCODE_PRINT_WATER);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // With isSendWaterToBmp on, SendWaterToBmpActivity gets the invoice as orgTraceNo;
                // that invoice is the reply's checkNo when one was returned, since
                // onActivityResult overwrites it. Otherwise the record is only marked sendFlag 1
                // locally.
                boolean issendToBmp = ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false);
                if (issendToBmp) {
                    // 发送流水到BMP
                    Intent intent = new Intent(HBScanPayRefundActivity.this, SendWaterToBmpActivity.class);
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
        // For the two input screens, an OK result copies the entered value into pubBean, and any
        // other result cancels the whole refund.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean at = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (at != null) {
                    pubBean.setAmount(at.getAmount());
                }
            } else {
                //用户取消
                ToastUtils.show(HBScanPayRefundActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_REFNO) {
            if (resultCode == RESULT_OK) {
                TextMsgBean tmb = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (tmb != null) {
                    pubBean.setCodeOrderNo(tmb.getContent());
                }
            } else {
                //用户取消
                ToastUtils.show(HBScanPayRefundActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == Activity.RESULT_OK) {
                //交易报文
                if (data != null) {
                    Bundle b = data.getExtras();
                    // Every extra key is logged, then transData must hold a JSON object, because
                    // the parse result is cast to JsonObject.
                    for (String key : b.keySet()) {
                        Log.d("data", key);
                    }
                    String transData = b.getString("transData");
                    JsonParser parser = new JsonParser();
                    com.google.gson.JsonObject resultObject = (com.google.gson.JsonObject) parser.parse(transData);
                    // Only resCode 00 counts as success: it copies the reply fields and returns
                    // early, skipping the toast and cancel at the end. A missing resCode or any
                    // other code falls through and shows field44, which holds resMsg when one was
                    // sent.
                    if (resultObject.has("resCode")) {
                        String resCode = resultObject.get("resCode").getAsString();
                        pubBean.setResCode(resCode);
                        if (resultObject.has("resMsg"))
                            pubBean.setField44(resultObject.get("resMsg").getAsString());
                        if (pubBean.getResCode().equals("00")) {
                            if (resultObject.has("cardIssuer"))
                                pubBean.setIssuerCode(resultObject.get("cardIssuer").getAsString()); //发卡方代码
                            if (resultObject.has("cardNo")) pubBean.setPan(resultObject.get("cardNo").getAsString());
                            if (resultObject.has("cardInputMethod"))
                                pubBean.setCardInputMode(resultObject.get("cardInputMethod").getAsString()); //卡入方式
                            if (resultObject.has("expDate"))
                                pubBean.setExpDate(resultObject.get("expDate").getAsString()); //有效期
                            if (resultObject.has("batchNo"))
                                pubBean.setBatchNo(resultObject.get("batchNo").getAsString()); //批次号
                            if (resultObject.has("traceNo"))
                                pubBean.setTraceNo(resultObject.get("traceNo").getAsString());  //流水号
                            if (resultObject.has("checkNo"))
                                pubBean.setInvoice(resultObject.get("checkNo").getAsString());
                            if (resultObject.has("refNo"))
                                pubBean.setSystemRefNum(resultObject.get("refNo").getAsString()); //参考号
                            if (resultObject.has("authCode"))
                                pubBean.setAuthCode(resultObject.get("authCode").getAsString()); //授权码
                            if (resultObject.has("transDate"))
                                pubBean.setDate(resultObject.get("transDate").getAsString()); //交易日期
                            if (resultObject.has("transTime"))
                                pubBean.setTime(resultObject.get("transTime").getAsString());  //交易时间
                            if (resultObject.has("amt"))
                                pubBean.setAmount(resultObject.get("amt").getAsLong());  //金额
                            // The returned order number picks the refund type. Above 16 characters
                            // it goes by the first character, so a 20-character number starting
                            // with 3 becomes ZH_ALIPAY_REFUND with PAYTYPE_ALIPAY. From 5 to 16
                            // characters it goes by the fourth character from the end, so ABC8123
                            // has '8' at index 3 and becomes SCAN_WEIXIN_REFUND. Any other
                            // character keeps the types already set.
                            if(resultObject.has("orderNo")) {
                                pubBean.setCodeOrderNo(resultObject.get("orderNo").getAsString());
                                if(pubBean.getCodeOrderNo().length() > 16) {
                                    if(pubBean.getCodeOrderNo().startsWith("1")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                    } else if(pubBean.getCodeOrderNo().startsWith("3")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                    } else if(pubBean.getCodeOrderNo().startsWith("7")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                    }
                                } else if(pubBean.getCodeOrderNo().length() > 4) {
                                    String codeOrderNo = pubBean.getCodeOrderNo();
                                    if ('8' == codeOrderNo.charAt(codeOrderNo.length() - 4)) {
                                        pubBean.setTransType(AppConstant.TransType.SCAN_WEIXIN_REFUND);
                                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                    } else if ('7' == codeOrderNo.charAt(codeOrderNo.length() - 4)) {
                                        pubBean.setTransType(AppConstant.TransType.SCAN_ZHIFUBAO_REFUND);
                                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                    }
                                }
                            }
                            // orgAmt and refundOrderNo are kept on pubBean for the update step
                            // that follows.
                            if (resultObject.has("orgAmt"))
                                pubBean.setOldAmount(resultObject.get("orgAmt").getAsLong());  //原始金额
                            if(resultObject.has("refundOrderNo"))
                                pubBean.setCodeRefundOrderNo(resultObject.get("refundOrderNo").getAsString());
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // A failed or cancelled external run shows its resultMsg extra when extras exist,
                // otherwise a fixed failure text, and then cancels.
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

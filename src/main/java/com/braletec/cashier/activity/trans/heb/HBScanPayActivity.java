/*
 * Runs one barcode payment as a chain of steps that share pubBean and the water record. The steps
 * purge old records and check capacity and duplicate session IDs, take the amount from the intent
 * or an entry screen, and store a pending record. They then hand the sale to an external app by
 * explicit component, mark the record done and print, and optionally fetch an electronic invoice
 * and upload the record. onActivityResult copies each launched screen's reply into pubBean; a
 * refused or failed external payment ends the activity as cancelled.
 */
package com.braletec.cashier.activity.trans.heb;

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
import java.util.Set;

/**
 * @ClassName: HBScanPayActivity
 * @Description: 河北条码收款
 */
public class HBScanPayActivity extends TransBaseActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Read from the launching intent and left null when the extra is absent; a null amount,
     * payCode or sessionId each changes the path taken below.
     */
    private String amount;
    private String sessionId;
    private String payCode;
    /**
     * Inserted in the third step, reloaded by invoice number so it carries its stored state, then
     * updated after an approved payment.
     */
    private Water water;
    /**
     * Each request code ties a started screen to its branch in onActivityResult.
     */
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 3;
    private static int RESCODE_UPDATE_WATER = 4;
    /**
     * Has no initializer, so it is zero, which keeps it apart from the codes 1 to 4 above.
     */
    private static int RESCODE_INPUT_AMOUNT;

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Later parsed with Long.valueOf, so it must be whole minor units with no dot; other text
        // throws NumberFormatException.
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
                // Records older than MAX_TRANS_DAYS (default 7) are deleted before counting, so
                // with 7 the cutoff is the date seven days back, formatted as yyyyMMdd; stale
                // records then never count toward the cap.
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                int maxTransDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                calendar.add(Calendar.DATE, -maxTransDays);
                WaterDb.deleteByDate(df.format(calendar.getTime()));
                // Once the remaining count reaches the cap the sale stops, and the return keeps
                // pubBean from being built.
                if (maxTransCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(HBScanPayActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                // initPubBean must come before every setter below, which all write into the bean
                // it prepares.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // Set only when given; the payment request later sends scanCode only when this
                // code is non-empty.
                if (payCode != null) {
                    pubBean.setCodeStr(payCode);
                }
                if (sessionId != null) {
                    try {
                        // A session ID already stored marks a repeated request, which is refused.
                        // An exception from the lookup is swallowed, so a failed lookup lets the
                        // sale continue with the ID set.
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(HBScanPayActivity.this, "交易会话ID重复");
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
                // A passed amount is used as is; otherwise an entry screen opens and its reply
                // sets the amount in onActivityResult.
                if (null != amount) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(HBScanPayActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invoice number is advanced before the record is built, so the new record
                    // gets a fresh number, and that number is then used to reload it. Any failure
                    // here cancels the sale.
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
                // The payment itself runs in another app, reached by package and class name and
                // answering under RESCODE_TRANS_DOING.
                ComponentName cn = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                intent.putExtra("transId", "河北条码收款");
                // transData is a JSON string of sessionId, amt from getAmountField and the
                // optional scanCode; if building it throws, the intent is sent without transData.
                JsonObject jsonObject = new JsonObject();
                try {
                    jsonObject.addProperty("sessionId", pubBean.getSessionId());
                    jsonObject.addProperty("amt", pubBean.getAmountField());
                    if (!StringUtils.isEmpty(pubBean.getCodeStr())) {
                        jsonObject.addProperty("scanCode", pubBean.getCodeStr());

                    }

                    intent.putExtra("transData", jsonObject.toString());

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
                    // Reply fields approved in onActivityResult are copied into the record before
                    // status 1 is saved; printing uses print type 8 and print_qrnum copies,
                    // default 1.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(HBScanPayActivity.this, "交易成功");
                    PrinterBean bean = new PrinterBean();//先交易成功后更新完去打印界面
                    bean.setPubBean(pubBean);//不要传water
                    bean.setPrintType(8);
                    bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intentPrint = new Intent(HBScanPayActivity.this, PrinterActivity.class);
                    intentPrint.putExtra("PRINTERBEAN", bean);
                    startActivity(intentPrint, RESCODE_PRINT_WATER);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // Off by default; it passes the invoice number, which a checkNo in the payment
                // reply may have replaced.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent intent = new Intent(HBScanPayActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // With upload off, the record is only marked sendFlag 1 locally; with it on, the
                // upload screen takes over.
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    Intent intent = new Intent(HBScanPayActivity.this, SendWaterToBmpActivity.class);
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

        // Each branch handles one request code; replies to the print and upload screens reach no
        // branch here.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // The entered amount is taken only on RESULT_OK; any other result, including a
                // back press, cancels the sale.
                AmountBean outputBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (outputBean != null) {
                    pubBean.setAmount(outputBean.getAmount());
                }
            } else {
                ToastUtils.show(HBScanPayActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            // Approval needs RESULT_OK, a transData extra and a resCode of "00"; all other
            // outcomes fall through to the toast and cancel at the end of this branch.
            if (resultCode == RESULT_OK) {
                if (data != null && data.getStringExtra("transData") != null) {
                    Bundle bun = data.getExtras();
                    Set<String> keys = bun.keySet();
                    for (String key : keys) {
                        // The name of every returned extra is logged before parsing.
                        Log.d("data", key);
                    }
                    String resultStr = bun.getString("transData");
                    JsonParser jsonParser = new JsonParser();
                    // The cast assumes the reply is a JSON object; an array or plain value throws
                    // ClassCastException.
                    JsonObject jsonObject = (JsonObject) jsonParser.parse(resultStr);
                    if (jsonObject.has("resCode")) {
                        pubBean.setResCode(jsonObject.get("resCode").getAsString());
                        if (jsonObject.has("resMsg")) {
                            // resMsg goes into field44, which doubles as the text shown when the
                            // sale ends unapproved.
                            pubBean.setField44(jsonObject.get("resMsg").getAsString());
                        }
                        // On approval every present reply field overwrites pubBean, and the early
                        // return skips the cancel below, leaving the activity open for the
                        // following steps.
                        if ((pubBean.getResCode().equals("00"))) {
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
                            // realAmount, when present, overrides amt by dropping the dot: "12.34"
                            // becomes "1234", stored as 1234.
                            if (jsonObject.has("realAmount")) {
                                String strAmt = jsonObject.get("realAmount").getAsString();
                                strAmt = strAmt.replace(".", "");
                                pubBean.setAmount(Long.valueOf(strAmt));
                            }
                            if (jsonObject.has("orderNo")) {
                                pubBean.setCodeOrderNo(jsonObject.get("orderNo").getAsString());
                                // the order number's length and digits tell the payment channel
                                if (pubBean.getCodeOrderNo().length() > 16) {
                                    // For numbers over 16 characters the first digit picks one of
                                    // three ZH_ transaction types with its pay type; any other
                                    // first digit keeps SCAN_PAY.
                                    if (pubBean.getCodeOrderNo().startsWith("1")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                    } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                    } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                    }
                                } else if (pubBean.getCodeOrderNo().length() > 4) {
                                    // For 5 to 16 characters the fourth character from the end
                                    // decides: "1238456" has length 7, charAt(3) is '8', giving
                                    // SCAN_PAY_WEIXIN; characters other than '8' or '7' keep
                                    // SCAN_PAY.
                                    char totalAmount = pubBean.getCodeOrderNo().charAt(pubBean.getCodeOrderNo().length() - 4);
                                    if ('8' == (totalAmount)) {
                                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY_WEIXIN);
                                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                    } else if ('7' == (totalAmount)) {
                                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY_ZHIFUBAO);
                                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                    }
                                }
                            }

                            return;
                        }

                    }

                } else {
                    // Reached when the result is OK but the reply has no transData.
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // A refused or cancelled payment shows the other app's resultMsg when extras
                // exist, else a generic failure text.
                if (data != null && data.getExtras() != null) {
                    Bundle bun = data.getExtras();
                    String message = bun.getString("resultMsg");
                    Log.d("resultMsg", "resultMsg =" + message);
                    pubBean.setField44(bun.getString("resultMsg"));

                } else {
                    pubBean.setField44("交易失败");
                }
            }

            // Every unapproved outcome ends here with field44 as the message and a cancelled
            // result.
            ToastUtils.show(HBScanPayActivity.this, pubBean.getField44());
            finish(RESULT_CANCELED);
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {

            // The invoice string is copied only from an OK reply carrying a non-empty value; other
            // replies leave pubBean unchanged.
            if (resultCode == RESULT_OK && data != null) {
                PubBean pubBean2 = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (pubBean2 != null) {
                    if (!StringUtils.isEmpty(pubBean2.getElecInvoiceStr())) {
                        pubBean.setElecInvoiceStr(pubBean2.getElecInvoiceStr());
                        Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                    }
                }
            }
        }

    }

}

/*
 * Runs a last-transaction scan-code query as a chain of steps registered with the base transaction
 * activity: purge old records and check capacity, launch an external bank payment app, save and
 * print the result, then either forward the record to BMP or mark it as sent. The external app's
 * reply arrives in onActivityResult, which copies the JSON fields into the shared pubBean that the
 * later steps read. The water field is set in the save step and reused by the send-flag step, so
 * those steps must run in that order. Any failed or missing reply shows a toast and finishes the
 * activity as cancelled.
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
import java.util.Set;

/**
 * Description: 河北扫码查询正扫末笔查询
 */
public class HBScanOrderQueryLastActivity extends TransBaseActivity {
    /**
     * Never assigned, so it holds the int default of 0; this is the request code for the external
     * payment app and the value onActivityResult compares against.
     */
    private static int RESCODE_TRANS_DOING;
    /**
     * Request code for the printer screen started after the record is saved.
     */
    private static int RESCODE_PRINT_WATER = 1;
    /**
     * Request code for the BMP upload screen; its result is received in onActivityResult under the
     * matching branch.
     */
    private static int RESCODE_UPDATE_WATER = 4;
    /**
     * Saved transaction record, set in the save step and read again by the send-flag step.
     */
    private Water water;
    /**
     * Optional session id passed in by the caller; copied into pubBean only when it is not null.
     */
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Read before any step runs, so the first step can already see it.
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        // Step one: housekeeping and capacity check before anything is sent out.
        addStep(new Runnable() {
            @Override
            public void run() {
                //删除流水
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar currDate = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                // Moves the calendar back by the configured number of days, 7 by default, so the
                // date passed to deleteByDate below is seven days before today, formatted
                // yyyyMMdd.
                currDate.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(simpleDateFormat.format(currDate.getTime()));
                //删除end
                if (maxTransCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(HBScanOrderQueryLastActivity.this, "交易流水已满，请先结算");
                    // Ending here means the later steps, including the external app launch, never
                    // run.
                    finish(RESULT_CANCELED);
                    return;
                }
                // pubBean is reset for this transaction; the two setters mark it as a scan
                // payment, and the pay type may later be refined from the returned order number.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        // Step two: hand the query to the external bank app, addressed by explicit package and
        // class name.
        addStep(new Runnable() {
            @Override
            public void run() {
                // A trace number is assigned before launch so it exists even if the reply carries
                // none; a traceNo in a successful reply overwrites it.
                addTraceNo();
                ComponentName componentName = new ComponentName(
                        "com.abc.hebei.bankpay",
                        "com.abc.hebei.bankpay.ui.MainActivity");
                Intent intent = new Intent();
                intent.putExtra("appName", "农业银行");
                // The transId extra tells the external app which operation to run; the appName and
                // transId strings must match what that app expects.
                intent.putExtra("transId", "河北条码末笔");
                intent.setComponent(componentName);
                // The reply comes back through onActivityResult under request code 0.
                startActivity(intent, RESCODE_TRANS_DOING);
            }
        });
        // Step three: persist the successful result and print it. It relies on pubBean having been
        // filled by onActivityResult.
        addStep(new Runnable() {
            @Override
            public void run() {
                /****************************保存流水*******************************/
                try {
                    // The invoice number is assigned before the record is built, since the record
                    // is read back by that invoice just below.
                    addInvoiceNo();//凭证号
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);//交易流水
                    // Replaces the in-memory object with the copy read back from the database by
                    // invoice, so the later send-flag update works on the stored record.
                    water = findWaterByInvoice(pubBean.getInvoice());
                    ToastUtils.show(HBScanOrderQueryLastActivity.this, "交易成功");
                    //去打印
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    // Print type 8 selects the receipt layout for this transaction; the copy count
                    // comes from the QR print setting and defaults to 1.
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(HBScanOrderQueryLastActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Step four: decide how the saved record is marked as delivered.
        addStep(new Runnable() {
            @Override
            public void run() {
                //判断是否需要发送到bmp,不需要则更新流水发送标志
                if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
                    // When BMP sending is enabled, the upload screen receives the invoice number
                    // as orgTraceNo to find the record.
                    Intent intent = new Intent(HBScanOrderQueryLastActivity.this, SendWaterToBmpActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_UPDATE_WATER);
                } else {
                    try {
                        // Without BMP sending, the record is marked as sent locally, which
                        // requires the water object loaded in step three.
                        water.setSendFlag(1);
                        updateWater(water);//更新流水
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
        // Only the external app's reply is handled here; each exit path other than the successful
        // return falls through to the toast and cancel at the end.
        if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == RESULT_OK) {
                // A reply without transData is treated as malformed and reported with a fixed
                // message.
                if (data != null && data.getStringExtra("transData") != null) {
                    Bundle bundle = data.getExtras();
                    Set<String> set = bundle.keySet();
                    for (String k : set) {
                        Log.d("data", "key=" + k);
                    }
                    String jsonStr = bundle.getString("transData");
                    JsonParser parser = new JsonParser();
                    // Assumes transData is a JSON object; a non-object value would make this cast
                    // fail.
                    JsonObject jsonRoot = (JsonObject) parser.parse(jsonStr);
                    if (jsonRoot.has("resCode")) {
                        // resMsg is stored in field44, which is also the text shown by the toast
                        // if the code is not 00.
                        pubBean.setResCode(jsonRoot.get("resCode").getAsString());
                        if (jsonRoot.has("resMsg")) {
                            pubBean.setField44(jsonRoot.get("resMsg").getAsString());
                        }
                        /*************如果成功**************/
                        if (pubBean.getResCode().equals("00")) {
                            if (jsonRoot.has("cardIssuer")) {
                                pubBean.setIssuerCode(jsonRoot.get("cardIssuer").getAsString());
                            }
                            if (jsonRoot.has("cardNo")) {
                                pubBean.setPan(jsonRoot.get("cardNo").getAsString());
                            }
                            if (jsonRoot.has("cardInputMethod")) {
                                pubBean.setCardInputMode(jsonRoot.get("cardInputMethod").getAsString());
                            }
                            if (jsonRoot.has("expDate")) {
                                pubBean.setExpDate(jsonRoot.get("expDate").getAsString());
                            }
                            if (jsonRoot.has("batchNo")) {
                                pubBean.setBatchNo(jsonRoot.get("batchNo").getAsString());
                            }
                            if (jsonRoot.has("traceNo")) {
                                pubBean.setTraceNo(jsonRoot.get("traceNo").getAsString());
                            }
                            if (jsonRoot.has("checkNo")) {
                                pubBean.setInvoice(jsonRoot.get("checkNo").getAsString());
                            }
                            if (jsonRoot.has("refNo")) {
                                pubBean.setSystemRefNum(jsonRoot.get("refNo").getAsString());
                            }
                            if (jsonRoot.has("authCode")) {
                                pubBean.setAuthCode(jsonRoot.get("authCode").getAsString());
                            }
                            if (jsonRoot.has("transDate")) {
                                pubBean.setDate(jsonRoot.get("transDate").getAsString());
                            }
                            if (jsonRoot.has("transTime")) {
                                pubBean.setTime(jsonRoot.get("transTime").getAsString());
                            }
                            if (jsonRoot.has("amt")) {
                                pubBean.setAmount(jsonRoot.get("amt").getAsLong());
                            }
                            // Because this runs after amt, a realAmount overrides it. The decimal
                            // point is removed, so "12.34" becomes 1234.
                            if (jsonRoot.has("realAmount")) {
                                String realAmount = jsonRoot.get("realAmount").getAsString();
                                realAmount = realAmount.replace(".", "");
                                pubBean.setAmount(Long.valueOf(realAmount));
                            }
                            if (jsonRoot.has("orderNo")) {
                                pubBean.setCodeOrderNo(jsonRoot.get("orderNo").getAsString());
                                // Infers the wallet from the order number. For numbers longer than
                                // 16 characters, the first digit decides: 1 means WeChat, 3 means
                                // Alipay and 7 means UnionPay. For a 19-digit number starting with
                                // 1, the pay type becomes WeChat. Any other leading digit keeps
                                // the scan-pay type.
                                if (pubBean.getCodeOrderNo().length() > 16) {
                                    if (pubBean.getCodeOrderNo().startsWith("1")) {
                                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                    } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                    } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                    }
                                } else {
                                    // For shorter numbers of at least 5 characters, the fourth
                                    // character from the end decides. For "ABC8123", charAt(3) is
                                    // '8', so the pay type becomes WeChat; a '7' there means
                                    // Alipay.
                                    if (pubBean.getCodeOrderNo().length() > 4) {
                                        String tempOrderNo = pubBean.getCodeOrderNo();
                                        if ('8' == tempOrderNo.charAt(tempOrderNo.length() - 4)) {
                                            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                        } else if ('7' == tempOrderNo.charAt(tempOrderNo.length() - 4)) {
                                            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                        }
                                    }
                                }
                            }
                            if (jsonRoot.has("orgAmt")) {
                                pubBean.setOldAmount(jsonRoot.get("orgAmt").getAsLong());
                            }
                            if (jsonRoot.has("refundOrderNo")) {
                                pubBean.setCodeRefundOrderNo(jsonRoot.get("refundOrderNo").getAsString());
                            }
                            return;
                        }
                    }
                } else {
                    pubBean.setField44("返回交易数据有误");
                }
            } else {
                // On a non-OK result, the app's resultMsg becomes the toast text, falling back to
                // a generic failure message when no extras are returned.
                if (data != null && data.getExtras() != null) {
                    Bundle bundle = data.getExtras();
                    Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
                    pubBean.setField44(bundle.getString("resultMsg"));
                } else {
                    pubBean.setField44("交易失败");
                }
            }
            // Reached on every non-success path: a failure code, a missing resCode, missing
            // transData or a cancelled result.
            ToastUtils.show(HBScanOrderQueryLastActivity.this, pubBean.getField44());
            finish(RESULT_CANCELED);
        } else if (requestCode == RESCODE_UPDATE_WATER) {

        }
    }
}

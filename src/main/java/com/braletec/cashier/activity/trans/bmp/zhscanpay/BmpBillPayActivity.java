/*
 * Runs a scan-pay bill payment as an ordered chain of steps registered with addStep. The steps
 * check local log capacity and a duplicate session ID, set the amount and pay channel from intent
 * extras or a chooser screen, call the inherited reversal handling, and build an RSA-signed JSON
 * request that CommunicateActivity sends. The reply is parsed and its MAC verified, then a success
 * hands off to BmpBillGetResultActivity and, when enabled, to an electronic invoice screen. The
 * steps share pubBean and commBean, and onActivityResult writes the results of launched screens
 * back into them, keyed by the request codes below.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.ChosePayActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one bill payment; all transaction data lives in the inherited pubBean and in commBean,
 * which is replaced by the copy CommunicateActivity returns.
 */
public class BmpBillPayActivity extends TransBaseActivity {
    /**
     * Request codes are passed to startActivity and matched in onActivityResult; each launched
     * screen must use a distinct value so its result reaches the right branch.
     */
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_COMM = 0;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 6;
    private static int RESCODE_PRINT_WATER = 3;
    /**
     * Amount extra kept as a string; when present it is parsed with Long.valueOf and the chooser
     * screen is skipped, and when null the user picks the amount and channel.
     */
    private String amount;
    private CommBean commBean;
    /**
     * Caller's channel code, defaulting to 1; step two maps 2, 3 and 4 to WeChat, Alipay and
     * UnionPay, and any other value to WeChat.
     */
    private int payType;
    /**
     * Optional external session ID; when non-null it must not match an existing log record, or the
     * payment is refused.
     */
    private String sessionId;
    private String TAG = "BmpBillPayActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        this.amount = getIntent().getStringExtra("amt");
        this.payType = getIntent().getIntExtra("payType", 1);
        this.sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + this.amount + ", payType:" + this.payType + ", sessionId:" + this.sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Calendar field 5 is DAY_OF_MONTH, so this moves the date back MAX_TRANS_DAYS
                // days (7 by default) and passes it to WeChat's log purge as yyyyMMdd before the
                // capacity check counts records.
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar ca = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                ca.add(5, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(ca.getTime()));
                // The count is taken after the purge. With a maximum of 500 and 500 stored
                // records, the payment is refused until settlement.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpBillPayActivity.this, "交易流水已满，请先结算");
                    BmpBillPayActivity.this.finish(RESULT_CANCELED);
                    return;
                }
                BmpBillPayActivity.this.commBean = new CommBean();
                BmpBillPayActivity.this.initPubBean();
                BmpBillPayActivity.this.pubBean.setTransType(AppConstant.TransType.BILL_PAY);
                BmpBillPayActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // Any exception from the session lookup is swallowed, so a failed lookup lets the
                // payment go on and the session ID is still stored.
                if (BmpBillPayActivity.this.sessionId != null) {
                    try {
                        Water water = BmpBillPayActivity.this.findWaterBySessionId(BmpBillPayActivity.this.sessionId);
                        if (water != null) {
                            ToastUtils.show(BmpBillPayActivity.this, "交易会话ID重复");
                            BmpBillPayActivity.this.finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    BmpBillPayActivity.this.pubBean.setSessionId(BmpBillPayActivity.this.sessionId);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // An amount passed in by the caller sets both amount and channel here and returns
                // early, so the chooser is never launched.
                if (BmpBillPayActivity.this.amount != null) {
                    // Long.valueOf throws NumberFormatException for a non-numeric extra such as
                    // "12.50"; the extra must be a whole number.
                    BmpBillPayActivity.this.pubBean.setAmount(Long.valueOf(BmpBillPayActivity.this.amount));
                    switch (BmpBillPayActivity.this.payType) {
                        case 2:
                            BmpBillPayActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                            return;
                        case 3:
                            BmpBillPayActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                            return;
                        case 4:
                            BmpBillPayActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                            return;
                        default:
                            BmpBillPayActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                            return;
                    }
                }
                // Only WeChat, Alipay and UnionPay are offered. The chosen amount and pay type
                // come back through onActivityResult under RESCODE_INPUT_AMOUNT.
                AmountBean amountBean = new AmountBean();
                Intent it = new Intent(BmpBillPayActivity.this, ChosePayActivity.class);
                amountBean.setSupportWechatPay(true);
                amountBean.setSupportAlipay(true);
                amountBean.setSupportUnionPay(true);
                amountBean.setSupportBankCard(false);
                amountBean.setSupportScanPay(false);
                amountBean.setSupportHbScanPay(false);
                amountBean.setSupportPreCard(false);
                amountBean.setSupportCash(false);
                it.putExtra("AMOUNTBEAN", amountBean);
                BmpBillPayActivity.this.startActivity(it, BmpBillPayActivity.RESCODE_INPUT_AMOUNT);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Calls the inherited reversal handling before a new request goes out; unPacket
                // calls clearReversal once a readable reply arrives.
                BmpBillPayActivity.this.doReverse();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket runs first, so the request carries the trace number read from pubBean
                // before addTraceNo is called.
                BmpBillPayActivity.this.setPacket();
                BmpBillPayActivity.this.addTraceNo();
                Intent it = new Intent(BmpBillPayActivity.this, CommunicateActivity.class);
                it.putExtra("COMMBEAN", BmpBillPayActivity.this.commBean);
                BmpBillPayActivity.this.startActivity(it, BmpBillPayActivity.RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // unPacket fills pubBean from the reply, or shows an error and finishes with
                // RESULT_CANCELED.
                BmpBillPayActivity.this.unPacket();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Only response code "00" goes on to the result screen. Any other code is shown as
                // the code followed by the server's result text, for example a code then its
                // message, and the activity finishes cancelled.
                if ("00".equals(BmpBillPayActivity.this.pubBean.getResCode())) {
                    Intent it = new Intent(BmpBillPayActivity.this, BmpBillGetResultActivity.class);
                    // The result screen gets a timeout of 180 through the same commBean, which
                    // still holds the connection settings used for the request.
                    BmpBillPayActivity.this.commBean.setTimeOut(180);
                    it.putExtra("COMMBEAN", BmpBillPayActivity.this.commBean);
                    BmpBillPayActivity.this.startActivity(it, BmpBillPayActivity.RESCODE_CONTINUE);
                    return;
                }
                ToastUtils.toastOnUiThread(BmpBillPayActivity.this, BmpBillPayActivity.this.pubBean.getResCode() + BmpBillPayActivity.this.pubBean.getField44());
                BmpBillPayActivity.this.finish(RESULT_CANCELED);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The invoice screen runs only when isElecInvoce is set, and it is keyed by
                // pubBean's invoice number as orgTraceNo.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent it = new Intent(BmpBillPayActivity.this, GetElecInvoiceActivity.class);
                    it.putExtra("orgTraceNo", BmpBillPayActivity.this.pubBean.getInvoice());
                    BmpBillPayActivity.this.startActivity(it, BmpBillPayActivity.RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
    }

    /**
     * Builds the JSON request and frames it for one of three transports, storing the hex-encoded
     * result in commBean. The internal pay types 2, 3, 4 and 6 map to channelno "1", "2", "4" and
     * "3"; any other pay type leaves channelno out.
     */
    private void setPacket() {
        JsonObject root = new JsonObject();
        int payType = this.pubBean.getPayType();
        switch (payType) {
            case 2:
                root.addProperty("channelno", "1");
                break;
            case 3:
                root.addProperty("channelno", "2");
                break;
            case 4:
                root.addProperty("channelno", "4");
                break;
            case 6:
                root.addProperty("channelno", "3");
                break;
            default:
                break;
        }
        String bmpTraceNo = this.pubBean.getBmpTraceNo();
        // transtype is fixed at "3", and unPacket uses the same literal when it rebuilds the MAC
        // block.
        root.addProperty("transtype", "3");
        root.addProperty("countno", this.pubBean.getCountNo());
        root.addProperty("terminal_serialno", bmpTraceNo);
        root.addProperty("amount", FormatUtils.formatAmount(this.pubBean.getAmountField()));
        try {
            // MAC: transtype + amount + serial number, encrypted with the server public key
            String signStr1 = root.get("transtype").getAsString() + root.get("amount").getAsString() + root.get("terminal_serialno").getAsString();
            // If signing throws, the stack trace is printed and the request is still sent without
            // macdata.
            byte[] signBytes = RSAUtils.encryptByPublicKey(signStr1.getBytes(), BmpSecretKey.getServerPublicKey());
            String sign = Base64Util.encode(signBytes);
            root.addProperty("macdata", sign);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sendData = root.toString();
        LoggerUtils.d("sendData:" + sendData);
        // For HTTP, the misTpdu parameter and the bus code ("FF01" by default) come before the hex
        // of "HQ" plus the JSON, and add2Len is set.
        if (this.commBean.isHttp()) {
            this.commBean.setAdd2Len(true);
            this.commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01") + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            String sendData2 = "HQ" + sendData;
            this.commBean.setAdd2Len(true);
            this.commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData2)));
        } else {
            // In direct socket mode, the host and port come from hostScanIp and hostScanPort.
            this.commBean.setIp(ParamsUtil.getString("hostScanIp"));
            this.commBean.setPort(ParamsUtil.getInt("hostScanPort"));
            // The frame starts with the JSON length as six decimal digits. For example, a
            // 123-character JSON gets "000123" in front, and add2Len is off.
            String sendData3 = String.format("%06d", Integer.valueOf(sendData.length())) + sendData;
            this.commBean.setAdd2Len(false);
            this.commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData3)));
        }
    }

    /**
     * Decodes the reply according to the same transport mode used by setPacket, copies any fields
     * it finds into pubBean, and enforces the MAC rule. On every failure it toasts and finishes
     * with RESULT_CANCELED.
     */
    private void unPacket() {
        String recvData = this.commBean.getRecvData();
        if (this.commBean.isHttp()) {
            // The HTTP reply skips its first 14 hex characters (7 bytes of header), and the rest
            // is decoded as GBK text.
            byte[] bodyData = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(bodyData, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            // In MIS mode the whole hex reply is decoded as GBK. In socket mode recvData is used
            // as received, with no hex decoding.
            byte[] bodyData2 = BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(bodyData2, "GBK");
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
                recvData = null;
            }
        }
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        // The reversal is cleared as soon as a decodable reply exists, before JSON parsing and the
        // MAC check, so a reply that later fails either check still clears it.
        clearReversal();
        try {
            JSONObject json = new JSONObject(recvData);
            // Each field is copied only when present; a missing key leaves the earlier pubBean
            // value in place.
            if (json.has("respcode")) {
                this.pubBean.setResCode(json.getString("respcode"));
            }
            if (json.has("result")) {
                this.pubBean.setField44(json.getString("result"));
            }
            if (json.has("transname")) {
                this.pubBean.setTransName(json.getString("transname"));
            }
            if (json.has("merchant_code")) {
                this.pubBean.setShopID(json.getString("merchant_code"));
            }
            if (json.has("terminal_code")) {
                this.pubBean.setPosID(json.getString("terminal_code"));
            }
            if (json.has("transdate")) {
                this.pubBean.setDate(json.getString("transdate"));
            }
            if (json.has("transtime")) {
                this.pubBean.setTime(json.getString("transtime"));
            }
            if (json.has("abctraceno")) {
                this.pubBean.setTraceNo(json.getString("abctraceno"));
            }
            if (json.has("abcbatchno")) {
                this.pubBean.setBatchNo(json.getString("abcbatchno"));
            }
            if (json.has("rrn")) {
                this.pubBean.setSystemRefNum(json.getString("rrn"));
            }
            if (json.has("channelno")) {
                // getInt throws JSONException on a non-numeric channelno, which the outer handler
                // reports as bad data. Channel 3 changes only the pay type, and values not listed
                // here change nothing.
                switch (json.getInt("channelno")) {
                    case 1:
                        this.pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        this.pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_BILL);
                        break;
                    case 2:
                        this.pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        this.pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_BILL);
                        break;
                    case 3:
                        this.pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        this.pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        this.pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_BILL);
                        break;
                }
            }
            if (json.has("orderid")) {
                this.pubBean.setCodeOrderNo(json.getString("orderid"));
            }
            if (json.has("payamount")) {
                try {
                    String realAmountStr = json.getString("payamount");
                    // The amount is read by removing the decimal point, so "12.34" becomes 1234.
                    // If parsing fails, the error is ignored and realAmount is left unset.
                    this.pubBean.setRealAmount(Long.valueOf(realAmountStr.replace(".", "")));
                } catch (Exception e3) {
                }
            }
            if (json.has("url")) {
                this.pubBean.setCodeStr(json.getString("url"));
            }
            if (json.has("macdata")) {
                try {
                    // The decrypted MAC must match transtype + amount + serial number + response code
                    byte[] bytes = RSAUtils.decryptByPrivateKey(Base64Util.decode(json.getString("macdata")), BmpSecretKey.getClientPrivateKey());
                    // A missing amount or respcode key throws JSONException inside this try, and
                    // the catch below treats that as a failed check.
                    String block = "3" + json.getString("amount") + this.pubBean.getBmpTraceNo() + json.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(bytes));
                    if (!block.equals(new String(bytes))) {
                        ToastUtils.toastOnUiThread(this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e4) {
                    e4.printStackTrace();
                    ToastUtils.toastOnUiThread(this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else if ("00".equals(this.pubBean.getResCode())) {
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
        } catch (JSONException e5) {
            e5.printStackTrace();
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Result -1 is RESULT_OK. For each request code, a non-OK result from a step screen ends the
     * whole payment as cancelled, with "user cancelled" recorded in field44 where set.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == RESCODE_INPUT_AMOUNT) {
            if (result != -1) {
                ToastUtils.show(this, "用户取消");
                this.pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                return;
            }
            // With a RESULT_OK result, data is read without a null check. A null bean leaves the
            // amount and pay type unset.
            AmountBean selectedAmountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
            if (selectedAmountBean != null) {
                this.pubBean.setAmount(selectedAmountBean.getAmount());
                this.pubBean.setPayType(selectedAmountBean.getPayType());
            }
        } else if (request == RESCODE_INPUT_TEXT) {
            if (result != -1) {
                ToastUtils.show(this, "用户取消");
                this.pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                return;
            }
            // The text screen's content becomes the code order number that is sent with the
            // payment.
            TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
            if (textMsgBean != null) {
                this.pubBean.setCodeOrderNo(textMsgBean.getContent());
            }
        } else if (request == RESCODE_COMM) {
            if (result == -1) {
                // The returned CommBean replaces the local one, and its recvData is what unPacket
                // reads in the next step.
                this.commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (this.commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (request == RESCODE_CONTINUE) {
            if (result == -1) {
                // The result screen's PubBean replaces the local one, so the final state returned
                // to the caller comes from the polling screen.
                this.pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                finish(RESULT_OK);
            } else {
                if (data != null) {
                    // A failed poll with data shows the returned field44 message; without data it
                    // shows a generic cancel message.
                    this.pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                    ToastUtils.show(this, this.pubBean.getField44());
                } else {
                    ToastUtils.show(this, "交易取消");
                }
                finish(RESULT_CANCELED);
            }
        } else if (request == RESCODE_PRINT_ELECINVOCE && result == -1 && data != null) {
            PubBean pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (pubBean != null && !StringUtils.isEmpty(pubBean.getElecInvoiceStr())) {
                this.pubBean.setElecInvoiceStr(pubBean.getElecInvoiceStr());
                Log.d(this.TAG, "getElecInvoiceStr =" + this.pubBean.getElecInvoiceStr());
            }
        }
    }
}

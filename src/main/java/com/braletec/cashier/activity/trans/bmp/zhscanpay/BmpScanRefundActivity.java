/*
 * Runs a scan-code refund as an ordered chain of steps registered with addStep: it purges old
 * transaction records and checks how many remain, may ask for a supervisor password, takes the
 * amount and original order number from the intent or from input screens, stores a pending record,
 * sends the request through CommunicateActivity, then parses the reply and branches on its
 * response code. Values gathered along the way live in the inherited pubBean, while commBean
 * carries the request out and the reply back. Child screens are started with the RESCODE request
 * codes, and onActivityResult copies their results into pubBean or cancels the refund. setPacket
 * builds a JSON request carrying an RSA-encrypted macdata and frames it for one of three transport
 * modes; unPacket reverses that framing, copies reply fields into pubBean and checks the returned
 * macdata.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PrinterBean;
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
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpScanRefundActivity extends TransBaseActivity {

    private String TAG = BmpScanRefundActivity.class.getSimpleName();

    /**
     * Request codes passed to startActivity and matched again in onActivityResult to tell which
     * child screen has returned.
     */
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_INPUT_PASSWORD = 6;
    private static int RESCODE_COMM = 0;

    private String amount;
    private String orgOrderNo;
    /**
     * Only the exact value "1" counts; it skips the supervisor password step, and null or any
     * other value keeps it.
     */
    private String isThirdInvoke; // 是否第三方调用
    /**
     * When present, it must not match an already stored record, or the first step cancels the
     * refund.
     */
    private String sessionId;//第三方流水号

    private CommBean commBean;
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Each extra may be null. A null amount or orderNo makes a later step open an input screen
        // instead.
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": amount" + amount + ", orgOrderNo:" + orgOrderNo + ", sessionId:" + sessionId);
        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d(TAG + ": isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {

            @Override
            public void run() {
                // First step: drop old records and stop if the record store is still full, so no
                // refund starts without room to record it.
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // With the default of 7 days, the calendar moves back seven days, and that date is
                // formatted as yyyyMMdd and passed to WaterDb.deleteByDate.
                int maxDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                calendar.add(Calendar.DATE, -maxDays);// 减小天数
                String sMaxDays = sdf.format(calendar.getTime());
                WaterDb.deleteByDate(sMaxDays);
                int thisNum = WaterDb.getWaterCount();
                // The count is taken after the purge, so only records that survive it count. For
                // example, with a maximum of 500 and 500 stored records the refund is cancelled.
                if (maxTransCount <= thisNum) {
                    ToastUtils.show(BmpScanRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                commBean = new CommBean();
                // Transaction and pay type start as generic scan refund values; unPacket may
                // overwrite both from the reply's channelno.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);

                //sessionid
                if (sessionId != null) {
                    //防止流水号重复，被过滤啦
                    try {
                        // If the lookup throws, the exception is swallowed and the session id is
                        // still stored on pubBean.
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(BmpScanRefundActivity.this, "交易会话ID重复");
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
                // Third-party calls start no screen here. Otherwise a failed or cancelled password
                // entry ends the refund in onActivityResult under RESCODE_INPUT_PASSWORD.
                if (!"1".equals(isThirdInvoke)) {
                    PassWordBean passWordBean1 = new PassWordBean("扫码退款", "请输入主管密码", false);
                    passWordBean1.setCheckPassWord(2);
                    Intent intent1 = new Intent(BmpScanRefundActivity.this, InputPassWordActivity.class);
                    intent1.putExtra("PASSWORDBEAN", passWordBean1);
                    startActivity(intent1, RESCODE_INPUT_PASSWORD);
                }
            }
        });
        addStep(new Runnable() {

            @Override
            public void run() {
                if (amount != null) {
                    // The extra must be a plain integer string, because Long.valueOf throws
                    // NumberFormatException on anything else, such as a decimal point.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(BmpScanRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请扫描或输入原订单号", false);
                    // Terminal types 0 to 3 get automatic scanning and automatic return on the
                    // order number screen; any other type leaves both flags unset.
                    if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 1
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 2
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
                        textMsgBean.setAutoScan(true);
                        textMsgBean.setAutoReturn(true);
                    }
                    Intent intent2 = new Intent(BmpScanRefundActivity.this, GetPayCodeActivity.class);
                    intent2.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent2, RESCODE_INPUT_TEXT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs before the record is written and the request is sent. unPacket calls
                // clearReversal only after a reply has been decoded.
                doReverse();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The invoice number is assigned before the record is built, so the stored record
                // and the later lookup by invoice use the same number. Any exception here cancels
                // the refund.
                try {
                    //加入流水并更新流水和上送数据
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    LoggerUtils.e("addwater invoice:" + pubBean.getInvoice());
                    // water is replaced by the record read back by invoice, and the final step
                    // updates that object.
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
                // The request is packed into commBean, which goes to CommunicateActivity; the copy
                // it returns under RESCODE_COMM carries the reply data.
                setPacket();
                addTraceNo();
                Intent intent = new Intent(BmpScanRefundActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // "NP" and "RB" update the record without changing its status and hand off to the
                // result screen. "00" marks the record done and prints. Any other code shows the
                // code with field44 and cancels.
                if ("NP".equals(pubBean.getResCode()) || "RB".equals(pubBean.getResCode())) {
                    try {
                        LoggerUtils.d("updateWater");
                        pubBeanToWater(water, pubBean);
                        updateWater(water);
                        LoggerUtils.e("updateWater invoice:" + pubBean.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(BmpScanRefundActivity.this, BmpScanRefundResultActivity.class);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CONTINUE);
                } else if ("00".equals(pubBean.getResCode())) {
                    try {
                        LoggerUtils.d("updateWater");
                        pubBeanToWater(water, pubBean);
                        // Status 1 and sendFlag 1 are set only on the "00" path; the "NP" and "RB"
                        // path leaves both as stored.
                        water.setStatus(1);
                        water.setSendFlag(1);
                        updateWater(water);
                        ToastUtils.show(BmpScanRefundActivity.this, "交易成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    // The number of copies comes from print_qrnum and defaults to 1.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(BmpScanRefundActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } else {
                    ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * Builds the refund request from pubBean and stores the hex-encoded, framed bytes in commBean,
     * choosing the framing by transport mode.
     */
    private void setPacket() {
        JsonObject jsonBody = new JsonObject();

        // Original order numbers beginning with "A" add channelno "5", and unPacket maps a
        // returned channelno of 5 to PAYTYPE_QBCP. Other orders send no channelno.
        if (pubBean.getCodeOrderNo().startsWith("A")) {
            jsonBody.addProperty("channelno", "5");
        }

        jsonBody.addProperty("transtype", "5");// 5：扫码退款
        jsonBody.addProperty("countno", pubBean.getCountNo());
        jsonBody.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        jsonBody.addProperty("amount", FormatUtils.formatAmount(pubBean.getAmountField()));

        String orderId = pubBean.getCodeOrderNo();
        jsonBody.addProperty("orderid", orderId);

        try {
            // The mac source concatenates transtype, amount and terminal_serialno. For example,
            // transtype "5", amount A and serial S give "5"+A+S, which is encrypted with the
            // server public key and Base64-encoded. If this throws, the request goes out without
            // macdata.
            String sourceData = jsonBody.get("transtype").getAsString() +
                    jsonBody.get("amount").getAsString() +
                    jsonBody.get("terminal_serialno").getAsString();
            String macdata = Base64Util.encode(RSAUtils.encryptByPublicKey(sourceData.getBytes(), BmpSecretKey.getServerPublicKey()));
            jsonBody.addProperty("macdata", macdata);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sendData = jsonBody.toString();
        LoggerUtils.d("sendData:" + sendData);


        // The HTTP mode prepends misTpdu and the bus code (default "FF01") to the hex of "HQ" plus
        // the JSON. Host MIS mode sends only the hex of "HQ" plus the JSON. Both set add2Len.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            String misTpdu = ParamsUtil.getString("misTpdu");
            String setBusCode = ParamsUtil.getString(AppParam.System.bus_code, "FF01");
            commBean.setSendData(misTpdu + setBusCode + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            String sendS = "HQ" + sendData;
            commBean.setAdd2Len(true);
            commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendS)));
        } else {
            commBean.setIp(ParamsUtil.getString("hostScanIp"));
            commBean.setPort(ParamsUtil.getInt("hostScanPort"));
            // The plain socket mode prefixes a six-digit, zero-padded character count instead. A
            // 123-character JSON becomes "000123" followed by the JSON, and add2Len is false.
            sendData = String.format("%06d", sendData.length()) + sendData;
            commBean.setAdd2Len(false);
            commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData)));
        }
    }

    /**
     * Reverses the framing from setPacket, copies reply fields into pubBean, and cancels on
     * undecodable data, bad JSON or a failed mac check; the caller then branches on pubBean's
     * response code.
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        LoggerUtils.d("recvData:" + recvData);

        if (commBean.isHttp()) {
            // The HTTP reply drops its first 14 hex characters, which is 7 bytes, before the rest
            // is decoded as GBK text.
            byte[] temp = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(temp, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            byte[] temp = BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(temp, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        }
        // recvData is null if GBK decoding failed, or if the plain mode got null back from
        // commBean.
        if (recvData == null) {
            ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        // Every earlier return skips this call. It runs only once non-null reply text exists, even
        // before that text is known to be valid JSON.
        clearReversal();

        try {
            JSONObject jsonObject = new JSONObject(recvData);


            if (jsonObject.has("respcode")) {
                String respcode = jsonObject.getString("respcode");
                pubBean.setResCode(respcode);
            }

            if (jsonObject.has("result")) {
                String result = jsonObject.getString("result");
                pubBean.setField44(result);
            }
            if (jsonObject.has("transname")) {
                String transname = jsonObject.getString("transname");
                pubBean.setTransName(transname);
            }
            if (jsonObject.has("merchant_code")) {
                String merchant_code = jsonObject.getString("merchant_code");
                pubBean.setShopID(merchant_code);
            }
            if (jsonObject.has("terminal_code")) {
                String terminal_code = jsonObject.getString("terminal_code");
                pubBean.setPosID(terminal_code);
            }
            if (jsonObject.has("transdate")) {
                String transdate = jsonObject.getString("transdate");
                pubBean.setDate(transdate);
            }
            if (jsonObject.has("transtime")) {
                String transtime = jsonObject.getString("transtime");
                pubBean.setTime(transtime);
            }
            if (jsonObject.has("abctraceno")) {
                String abctraceno = jsonObject.getString("abctraceno");
                pubBean.setTraceNo(abctraceno);
            }
            if (jsonObject.has("abcbatchno")) {
                String abcbatchno = jsonObject.getString("abcbatchno");
                pubBean.setBatchNo(abcbatchno);
            }
            if (jsonObject.has("rrn")) {
                String rrn = jsonObject.getString("rrn");
                pubBean.setSystemRefNum(rrn);
            }
            // A channelno of 1, 2, 4 or 5 sets both pay type and transaction type, 3 sets only the
            // pay type, and any other number keeps the generic scan refund values from the first
            // step.
            if (jsonObject.has("channelno")) {
                int channelno = jsonObject.getInt("channelno");
                switch (channelno) {
                    case 1:
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                        break;
                    case 2:
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                        break;
                    case 3:
                        pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                        break;
                    case 5:
                        pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                        pubBean.setTransType(AppConstant.TransType.ZH_QBCP_REFUND);
                        break;
                }
            }
            if (jsonObject.has("orderid")) {
                String orderid = jsonObject.getString("orderid");
                // The reply's orderid becomes the refund order number, while origorderid replaces
                // the original order number entered earlier.
                pubBean.setCodeRefundOrderNo(orderid);
            }
            if (jsonObject.has("origorderid")) {
                String origorderid = jsonObject.getString("origorderid");
                pubBean.setCodeOrderNo(origorderid);
            }
            if (jsonObject.has("payamount")) {
                try {
                    String payamount = jsonObject.getString("payamount");
                    // The decimal point is stripped before parsing, so "12.50" becomes 1250. A
                    // parse failure is ignored and leaves realAmount unchanged.
                    pubBean.setRealAmount(Long.valueOf(payamount.replace(".", "")));
                } catch (Exception e) {
                }
            }

            if (jsonObject.has("macdata")) {
                try {
                    byte[] decryData = RSAUtils.decryptByPrivateKey(Base64Util.decode(jsonObject.getString("macdata")), BmpSecretKey.getClientPrivateKey());
                    // The expected block is "5" followed by the reply amount, this terminal's bmp
                    // trace number and the respcode. It must equal the macdata decrypted with the
                    // client private key. A missing amount or respcode key throws here and is
                    // treated as a failed check.
                    String block = "5" + jsonObject.getString("amount") + pubBean.getBmpTraceNo() + jsonObject.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(decryData));
                    if (!block.equals(new String(decryData))) {
                        ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else if ("00".equals(pubBean.getResCode())) {
                ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(BmpScanRefundActivity.this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch either stores the child screen's result in pubBean or cancels. A cancelled
        // amount or order-number entry also records the cancel text in field44.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpScanRefundActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            } else {
                // A missing bean leaves the amount unset, and the refund still goes on to the next
                // step.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpScanRefundActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            } else {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            }
        } else if (requestCode == RESCODE_INPUT_PASSWORD) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpScanRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned CommBean replaces the local one, because it holds the reply data
                // that unPacket reads with getRecvData.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpScanRefundActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpScanRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            // The result screen may return an updated pubBean. Its field44 is shown when that
            // screen does not finish with RESULT_OK.
            if (data != null) pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpScanRefundActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
            } else {
                finish(RESULT_OK);
            }
        }
    }
}

/*
 * Runs a scan-code payment as a chain of steps registered in order. The steps check log capacity
 * and the session ID, collect the amount and pay code from intent extras or prompt screens, and
 * pick the channel from the pay code prefix. They then save a local record, send a JSON request
 * through a communication screen, and parse and verify the reply. From there the flow prints,
 * queries the result, closes or fails, and may fetch an electronic invoice. The steps share
 * pubBean (transaction data), commBean (packet carrier) and water (the stored record).
 * onActivityResult writes each child screen's result back into these, keyed by request code.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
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
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Steps use the inherited pubBean, addStep and record helpers; each of the amt, sessionId and
 * payCode extras that the caller sets replaces the matching prompt screen.
 */
public class BmpScanPayActivity extends TransBaseActivity {
    private String TAG = "UnionCashierLoginActivity";
    /**
     * Raw extras read in initDataBeforeSteps; each is null when the caller omitted it, and a null
     * makes the matching step launch a prompt screen instead.
     */
    private String amount;
    private String sessionId;
    private String payCode;
    /**
     * Request codes passed to startActivity and matched in onActivityResult to tell which child
     * screen returned; all seven values differ, RESCODE_COMM being 0.
     */
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_ELECINVOCE = 6;
    /**
     * Record inserted in the upload step and then reloaded by invoice; the result step writes the
     * reply fields into this same object before updating it.
     */
    private Water water;
    /**
     * Created in the first step, filled by setPacket, sent to the communication screen, then
     * replaced in onActivityResult by the copy holding the received data that unPacket reads.
     */
    private CommBean commBean;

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
        LoggerUtils.d("BmpScanPayActivity: amount:" + amount + ", sessionId:" + sessionId + ", payCode:" + payCode);
    }

    @Override
    protected void addTxnSteps() {
        // First step: trims old records, refuses to start when the log is full, and rejects a
        // session ID that already has a record.
        addStep(new Runnable() {
            @Override
            public void run() {
// 判断是否能交易
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // 清空最早的n天前的交易
                Calendar c = Calendar.getInstance();
                // Cutoff is today minus MAX_TRANS_DAYS, default 7; run on 20240110 this yields the
                // string 20240103 passed to deleteByDate.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                c.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String startDate = dateFormat.format(c.getTime());
                WaterDb.deleteByDate(startDate);
                // The trim runs before the count, so records just removed no longer count against
                // MAX_TRANS_COUNT.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpScanPayActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
// 生成主控制对象并初始化对象数据
                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // A session ID matching an existing record cancels the flow; if the lookup throws,
                // the error is ignored and the ID is still set on pubBean.
                if (sessionId != null) {
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(BmpScanPayActivity.this, "交易会话ID重复");
                            finish(Activity.RESULT_CANCELED);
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
                // A caller-supplied amount must be an integer string, since Long.valueOf("100")
                // gives 100 but a value like "1.00" throws; otherwise the amount screen's result
                // is stored in onActivityResult.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
// 获取交易金额并更新金额对象
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(BmpScanPayActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // A caller-supplied pay code skips the scan screen; otherwise onActivityResult
                // copies the screen's text into pubBean.
                if (payCode != null) {
                    pubBean.setPayCode(payCode);
                } else {
            // 获取支付码
                    TextMsgBean textMsgBean = new TextMsgBean("扫码", "请扫码或输入支付码", false);
                    // The prompt accepts codes of 18 to 20 characters.
                    textMsgBean.setMaxLenth(20);
                    textMsgBean.setMinLenth(18);
                    // firmPosType values 0 through 3 switch the prompt to automatic scanning and
                    // automatic return; any other value leaves manual entry.
                    if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 1 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 2 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
                        textMsgBean.setAutoScan(true);
                        textMsgBean.setAutoReturn(true);
                    }
                    Intent intent = new Intent(BmpScanPayActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs the inherited reversal handling before this transaction's record is created
                // and sent.
                doReverse();
            }
        });
// 上送
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // Assigns the invoice number first, because the record built from pubBean and
                    // the reload by invoice below both depend on it.
                    addInvoiceNo();
                    // Routes by pay code prefix, checked in this order: "1…" gives WEIXIN, "2…" or
                    // "3…" gives ALIPAY, "62…" gives YINLIAN, "01…" gives QBCP. For example
                    // "6228…" routes to YINLIAN, while a code starting with "9" is rejected before
                    // any record is saved.
                    if (pubBean.getPayCode().startsWith("1")){
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                    } else if (pubBean.getPayCode().startsWith("2") || pubBean.getPayCode().startsWith("3")) {
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                    } else if (pubBean.getPayCode().startsWith("62")) {
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                    } else if (pubBean.getPayCode().startsWith("01")) {
                        pubBean.setTransType(AppConstant.TransType.ZH_QBCP_SCAN);
                        pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                    } else {
                        ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "错误的二维码");
                        BmpScanPayActivity.this.finish(Activity.RESULT_CANCELED);
                        return;
                    }
// 添加流水
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    LoggerUtils.i("pubBean invoice:" + pubBean.getInvoice());
                    // Reloads the inserted record so that water is the stored row (the log prints
                    // its id) that later steps update.
                    water = findWaterByInvoice(pubBean.getInvoice());
                    LoggerUtils.i("addwater Id:" + water.getId());
                    LoggerUtils.i("addwater invoice:" + water.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "交易失败, 流水保存失败");
                    BmpScanPayActivity.this.finish(Activity.RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket reads the pay type chosen in the previous step, so this step must stay
                // after it.
                setPacket();
                addTraceNo();
// 通讯
                Intent intent = new Intent(BmpScanPayActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Parses commBean's received data, which onActivityResult put in place after the
                // communication screen returned OK.
                unPacket();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // NP or RB first saves the reply into the record, then opens a result screen whose
                // returned PubBean replaces pubBean in onActivityResult.
                if ("NP".equals(pubBean.getResCode()) || "RB".equals(pubBean.getResCode())) {
                    try {
                        LoggerUtils.d("updateWater");
                        pubBeanToWater(water, pubBean);
                        updateWater(water);
                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                        // When isCanClose is set, the screen that can also close the payment is
                        // started without commBean; otherwise the plain result screen gets
                        // commBean with its timeout set to 120.
                        if (ParamsUtil.getBoolean(AppParam.System.isCanClose, false)) {
                            Intent intent = new Intent(BmpScanPayActivity.this, BmpScanGetResultOrClosePayActivity.class);
                            startActivity(intent, RESCODE_CONTINUE);
                        } else {
                            Intent intent = new Intent(BmpScanPayActivity.this, BmpScanGetResultActivity.class);
                            commBean.setTimeOut(120);
                            intent.putExtra("COMMBEAN", commBean);
                            startActivity(intent, RESCODE_CONTINUE);
                        }
                } else if ("NR".equals(pubBean.getResCode())) {
                    Intent intent = new Intent(BmpScanPayActivity.this, BmpScanPayCloseActivity.class);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CLOSE);
                } else if ("00".equals(pubBean.getResCode())) {
// 更新交易流水
                    try {
                        pubBeanToWater(water, pubBean);
                        water.setStatus(1);
                        water.setSendFlag(1);
                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                        updateWater(water);
                        ToastUtils.show(BmpScanPayActivity.this, "交易成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
// 打印小票
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    // Print type 8 with print_qrnum copies, default 1.
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(BmpScanPayActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } else {
// 未知
                    ToastUtils.toastOnUiThread(BmpScanPayActivity.this, pubBean.getResCode() + pubBean.getField44());
                    BmpScanPayActivity.this.finish(Activity.RESULT_CANCELED);
                    return;
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when isElecInvoce is set, passing the invoice number as orgTraceNo;
                // otherwise the flow ends after printing.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)){
                    Intent intent = new Intent(BmpScanPayActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
    }

    /**
     * Builds the JSON request and wraps it in one of three framings, storing the hex-encoded
     * result and its length flag in commBean.
     */
    private void setPacket() {
        JsonObject postPack = new JsonObject();
        // 支付渠道：钱包
        if (pubBean.getPayType().intValue() == 11)
            postPack.addProperty("channelno", "5");
        // 交易类型
        postPack.addProperty("transtype", "1");
        // 机构号
        postPack.addProperty("countno", pubBean.getCountNo());
        postPack.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        // 交易金额
        postPack.addProperty("amount", FormatUtils.formatAmount(pubBean.getAmountField()));
        // 支付码
        postPack.addProperty("auth_code", pubBean.getPayCode());
        // 校验数据：交易类型+金额+终端流水号，用服务端公钥加密
        try {
            // The check value is transtype, amount and terminal_serialno concatenated,
            // RSA-encrypted with the server public key and Base64-encoded; it must be built after
            // those three properties exist.
            postPack.addProperty("macdata", Base64Util.encode(RSAUtils.encryptByPublicKey(
                    (postPack.get("transtype").getAsString() + postPack.get("amount").getAsString() + postPack.get("terminal_serialno").getAsString()).getBytes(),
                    BmpSecretKey.getServerPublicKey())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sendData = postPack.toString();
        LoggerUtils.d("sendData:" + sendData);
        // HTTP framing is misTpdu, then bus_code (default "FF01"), then hex of "HQ" plus the JSON.
        // MIS mode sends hex of "HQ" plus the JSON with a length prefix added later. Plain socket
        // mode targets hostScanIp and hostScanPort.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            commBean.setSendData(ParamsUtil.getString("misTpdu") +
                    ParamsUtil.getString(AppParam.System.bus_code, "FF01") +
                    BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else {
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                String senddata = "HQ" + sendData;
                commBean.setAdd2Len(true);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(senddata)));
            } else {
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                // Prefixes the JSON's character count as six zero-padded digits, so a
                // 123-character body becomes "000123" followed by the body; the socket length flag
                // is then off.
                String senddata = String.format("%06d", sendData.length()) + sendData;
                commBean.setAdd2Len(false);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(senddata)));
            }
        }
    }

    /**
     * Decodes the reply per transport, copies present fields into pubBean, and verifies the signed
     * check value; every failure cancels the activity.
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        LoggerUtils.d("recvData:" + recvData);
        if (commBean.isHttp()) {
            // HTTP replies skip the first 14 hex characters (7 bytes of header) before the rest is
            // decoded as GBK text.
            byte[] bytes = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(bytes, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else {
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                byte[] bytes = BytesUtils.hexStringToBytes(recvData);
                try {
                    recvData = new String(bytes, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    recvData = null;
                }
            }
        }
        // Plain socket replies are used as received, with no hex decoding; a null here means GBK
        // decoding failed.
        if (recvData == null) {
            ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "交易失败, 返回数据错误");
            finish(Activity.RESULT_CANCELED);
            return;
        } else {
            // Reversal state is cleared as soon as any reply decodes, before the JSON or its check
            // value is validated.
            clearReversal();
        }

        try {
            JSONObject rlt = new JSONObject(recvData);
            if (rlt.has("respcode")) {
                pubBean.setResCode(rlt.getString("respcode"));
            }
            if (rlt.has("result")) {
                pubBean.setField44(rlt.getString("result"));
            }
            if (rlt.has("transname")) {
                pubBean.setTransName(rlt.getString("transname"));
            }
            if (rlt.has("merchant_code")) {
                pubBean.setShopID(rlt.getString("merchant_code"));
            }
            if (rlt.has("terminal_code")) {
                pubBean.setPosID(rlt.getString("terminal_code"));
            }
            // Date and time are taken only when non-empty, so an empty value keeps what pubBean
            // already held.
            if (rlt.has("transdate") && !StringUtils.isEmpty(rlt.getString("transdate"))) {
                pubBean.setDate(rlt.getString("transdate"));
            }
            if (rlt.has("transtime") && !StringUtils.isEmpty(rlt.getString("transtime"))) {
                pubBean.setTime(rlt.getString("transtime"));
            }
            if (rlt.has("abctraceno")) {
                pubBean.setTraceNo(rlt.getString("abctraceno"));
            }
            if (rlt.has("abcbatchno")) {
                pubBean.setBatchNo(rlt.getString("abcbatchno"));
            }
            if (rlt.has("rrn")) {
                pubBean.setSystemRefNum(rlt.getString("rrn"));
            }
            if (rlt.has("channelno")) {
                // Channel numbers 1, 2, 4 and 5 set both pay type and transaction type; 3 sets
                // only the pay type; any other number leaves both as chosen from the pay code.
                switch (rlt.getInt("channelno")) {
                    case 1:
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                        break;
                    case 2:
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                        break;
                    case 3:
                        pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                        break;
                    case 5:
                        pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                        pubBean.setTransType(AppConstant.TransType.ZH_QBCP_SCAN);
                        break;
                }
            }
            if (rlt.has("orderid")) {
                pubBean.setCodeOrderNo(rlt.getString("orderid"));
            }
            if (rlt.has("payamount")) {
                try {
                    String pamt = rlt.getString("payamount");
                    // Removes the decimal point, so "12.34" becomes 1234; a value that does not
                    // parse is ignored and the real amount stays unset.
                    pubBean.setRealAmount(Long.valueOf(pamt.replace(".", "")));
                } catch (Exception e) {
                }
            }
            // The reply check value is decrypted with the client private key and must equal "1" +
            // amount + the terminal serial number + respcode.
            if (rlt.has("macdata")) {
                try {
                    byte[] data = RSAUtils.decryptByPrivateKey(Base64Util.decode(rlt.getString("macdata")),
                            BmpSecretKey.getClientPrivateKey());
                    // For amount "0.01", serial "000123" and respcode "00", the expected block is
                    // "10.0100012300".
                    String block = "1" + rlt.getString("amount") + pubBean.getBmpTraceNo() + rlt.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(data));
                    if (!block.equals(new String(data))) {
                        ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "数据校验失败!");
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "数据校验失败!");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
            } else if ("00".equals(pubBean.getResCode())) {
                ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "数据校验失败!");
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(BmpScanPayActivity.this, "交易失败, 返回数据有误!");
            finish(Activity.RESULT_CANCELED);
            return;
        }
    }


    /**
     * Handles each child screen's result by request code; a cancel from the amount, pay code or
     * communication screen ends the flow.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // A null AmountBean on OK leaves the amount unset, and the flow continues.
                AmountBean a = (AmountBean) intent.getSerializableExtra("AMOUNTBEAN");
                if (a != null) {
                    pubBean.setAmount(a.getAmount());
                }
            } else {
                ToastUtils.show(BmpScanPayActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean t = (TextMsgBean) intent.getSerializableExtra("TEXTMSGBEAN");
                if (t != null) {
                    pubBean.setPayCode(t.getContent());
                }
            } else {
                ToastUtils.show(BmpScanPayActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // Replacing commBean hands unPacket the received data; a missing bean ends the
                // flow.
                commBean = (CommBean) intent.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpScanPayActivity.this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpScanPayActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            if (intent != null) {
                // The result screen's PubBean replaces pubBean before the status check, so a
                // non-OK toast shows that screen's field 44.
                pubBean = (PubBean) intent.getSerializableExtra("PUBBEAN");
            }
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpScanPayActivity.this, pubBean.getField44());
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CLOSE) {
            // The close screen always ends the activity as cancelled; on OK, field 44 is first set
            // to the reversed message.
            if (resultCode == RESULT_OK) {
                pubBean.setField44("已冲正");
            }
            finish(Activity.RESULT_CANCELED);
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE){
            // Only a non-empty invoice string from the returned PubBean is copied; any other
            // outcome leaves pubBean unchanged.
            if (resultCode == RESULT_OK){
                if (intent !=null){
                    PubBean p = (PubBean) intent.getSerializableExtra("PUBBEAN");
                    if (p != null && !StringUtils.isEmpty(p.getElecInvoiceStr())){
                        pubBean.setElecInvoiceStr(p.getElecInvoiceStr());
                        Log.d(TAG, "getElecInvoiceStr ="+ pubBean.getElecInvoiceStr());
                    }
                }
            }
        }
    }
}

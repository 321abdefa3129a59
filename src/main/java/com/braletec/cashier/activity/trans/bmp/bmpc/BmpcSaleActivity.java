/*
 * Runs a sale over an HTTP payment gateway as a chain of steps registered with addStep. It first
 * purges old transaction records, refuses to start when the store is full or the session ID was
 * already used, and takes the amount and, for paymode "2", a pay code, either from the launching
 * intent or from input screens. Unless the pay code starts with "01", setSetp appends steps that
 * save a record, send a signed JSON packet, verify the reply and branch on its response code.
 * pubBean, commBean and water are shared by all steps, and onActivityResult writes each launched
 * screen's result back into them or ends with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanPayActivity;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpcSaleActivity extends TransBaseActivity {
    /**
     * Request codes are chained by adding one each time, giving 0 through 7, so each launched
     * screen has a distinct code for onActivityResult to route on.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_INPUT_TEXT = RESCODE_INPUT_AMOUNT + 1;
    private static int RESCODE_COMM = RESCODE_INPUT_TEXT + 1;
    private static int RESCODE_CONTINUE = RESCODE_COMM + 1;
    private static int RESCODE_PRINT_WATER = RESCODE_CONTINUE + 1;
    private static int RESCODE_CLOSE = RESCODE_PRINT_WATER + 1;
    private static int RESCODE_PRINT_ELECINVOCE = RESCODE_CLOSE + 1;// 打印电子发票
    private static int RESCODE_QBCP_PAY = RESCODE_PRINT_ELECINVOCE + 1;

    /**
     * Placed on commBean in the first step; the follow-up result and close screens receive that
     * same commBean, so they use this endpoint too.
     */
    private static final String REQ_URL = "https://gateway.example/gateway/bmpapi/postrans";
    private String TAG = "BmpcSaleActivity";
    /**
     * Created in the first step with URL and channel, given send data by setPacket, then replaced
     * by the copy CommunicateActivity returns, which carries the reply that unPacket parses.
     */
    private CommBean commBean;
    /**
     * Parsed with Long.valueOf in the amount step, so it must be a whole number; null means the
     * amount screen is shown instead.
     */
    private String amount;// 提前输入的金额
    private String sessionId;// 提前输入的交易会话ID
    private String paymode;// 提前选择了支付方式
    private String pic;// 人脸识别图片
    private String biorslt;// 人脸识别结果
    private String auth_code;// 授权码
    private String sub_appid;
    /**
     * Saved before sending and reloaded by invoice so it carries the stored id that the later
     * updateWater calls need.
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
        LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId);

        paymode = getIntent().getStringExtra("paymode");
        pic = getIntent().getStringExtra("pic");
        biorslt = getIntent().getStringExtra("biorslt");
        auth_code = getIntent().getStringExtra("payCode");
        // The pay code, face result and picture are logged only as "***" or null, so their
        // contents never reach the log.
        LoggerUtils.d(TAG + ": paymode" + paymode + ", auth_code:" + (auth_code != null ? "***" : null));
        LoggerUtils.d(TAG + ": biorslt" + (biorslt != null ? "***" : null) + ", pic:" + (pic != null ? "***" : null));
        sub_appid = getIntent().getStringExtra("sub_appid");
        LoggerUtils.d(TAG + ": sub_appid" + sub_appid);
    }

    @Override
    protected void addTxnSteps() {
        // This step must finish before pubBean is touched by later steps, because initPubBean
        // creates the transaction state they all write into.
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxcount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar c = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Subtracts the configured day count, default 7, from today and formats the result
                // as yyyyMMdd; deleteByDate gets it before the count check, so expired records do
                // not count toward the limit.
                c.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String delDate = sdf.format(c.getTime());
                WaterDb.deleteByDate(delDate);
                // With maxcount 500 and 500 stored records the sale is cancelled, because the
                // check is "maxcount <= count", not "<".
                if (maxcount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpcSaleActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                } else {
                    commBean = new CommBean();
                    commBean.setHttp(true);
                    commBean.setUrl(REQ_URL);
                    commBean.setPayChannel("bmpc");
                    initPubBean();
                    // Only "2" and "3" are recognised; any other paymode, including null, falls
                    // through to a bank-card SALE.
                    if ("2".equals(paymode)) {
                        pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                        pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                    } else if ("3".equals(paymode)) {
                        pubBean.setTransType(AppConstant.TransType.FACE_SALE);
                        pubBean.setPayType(AppConstant.PAYTYPE_FACE);
                    } else {
                        pubBean.setTransType(AppConstant.TransType.SALE);
                        pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                    }
                    // A session ID already present in the store cancels the sale; an exception
                    // thrown by the lookup is ignored and the ID is still set.
                    if (sessionId != null) {
                        try {
                            if (findWaterBySessionId(sessionId) != null) {
                                ToastUtils.show(BmpcSaleActivity.this, "交易会话ID重复");
                                finish(RESULT_CANCELED);
                                // Returning here keeps the duplicate ID off pubBean after finish
                                // has been requested.
                                return;
                            }
                        } catch (Exception e) {
                        }
                        pubBean.setSessionId(sessionId);
                    }
                }
            }
        });
        // 输入金额
        addStep(new Runnable() {
            @Override
            public void run() {
                // When no amount was passed in, InputAmountActivity supplies it, and
                // onActivityResult copies it into pubBean under RESCODE_INPUT_AMOUNT.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(BmpcSaleActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Only scan mode needs a pay code; other modes pass through this step without
                // doing anything.
                if ("2".equals(paymode)) {
                    if (sub_appid != null) pubBean.setSubAppId(sub_appid);
                    if (auth_code != null) {
                        pubBean.setPayCode(auth_code);
                    } else {
                        TextMsgBean textMsgBean = new TextMsgBean("扫码", "请扫码或输入支付码", false);
                        // The entered code must be 18 to 20 characters long.
                        textMsgBean.setMaxLenth(20);
                        textMsgBean.setMinLenth(18);
                        // Auto-scan and auto-return are switched on only for firmPosType values 0
                        // to 3; any other value leaves manual entry.
                        if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 1
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 2
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
                            textMsgBean.setAutoScan(true);
                            textMsgBean.setAutoReturn(true);
                        }
                        Intent intent = new Intent(BmpcSaleActivity.this, GetPayCodeActivity.class);
                        intent.putExtra("TEXTMSGBEAN", textMsgBean);
                        startActivity(intent, RESCODE_INPUT_TEXT);
                    }
                }

            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The "&&" short-circuits, so getPayCode is read only in scan mode. A pay code
                // starting with "01" hands the whole payment to BmpScanPayActivity and skips
                // setSetp, so no record is saved or packet sent here; its returned PubBean
                // replaces pubBean in onActivityResult.
                if ("2".equals(paymode) && pubBean.getPayCode().startsWith("01")) {
                    Intent intent = new Intent(BmpcSaleActivity.this, BmpScanPayActivity.class);
                    intent.putExtra("sessionId", pubBean.getSessionId());
                    intent.putExtra("amt", pubBean.getAmountField());
                    intent.putExtra("payCode", pubBean.getPayCode());
                    startActivity(intent, RESCODE_QBCP_PAY);
                } else {
                    setSetp();
                }
            }
        });
    }

    /**
     * Appends five more steps from inside a running step, so they follow the step that called it.
     */
    private void setSetp() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // The invoice number must be assigned before the record is built, because the
                // saved record is looked up again by that invoice.
                try {
                    addInvoiceNo();
                    if ("2".equals(paymode)) {
                        // Prefixes are tested in the order "1", "2", "62"; a scan code matching
                        // none of them keeps the SCAN_PAY type and PAYTYPE_SCANPAY set in the
                        // first step, and setPacket then switches on that pay type.
                        if (pubBean.getPayCode().startsWith("1")) {
                            pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        } else if (pubBean.getPayCode().startsWith("2")) {
                            pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        } else if (pubBean.getPayCode().startsWith("62")) {
                            pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        }
                    }
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    LoggerUtils.i("pubBean invoice:" + pubBean.getInvoice());
                    // Re-reading by invoice replaces the in-memory object with the stored one, so
                    // water.getId() is populated; any failure while saving cancels the sale before
                    // anything is sent.
                    water = findWaterByInvoice(pubBean.getInvoice());
                    LoggerUtils.i("addwater Id:" + water.getId());
                    LoggerUtils.i("addwater invoice:" + water.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpcSaleActivity.this, "交易失败, 流水保存失败");
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket must run before the intent is built, because the packet travels inside
                // commBean; the send waits up to 90 for a reply.
                setPacket();
                Intent intent = new Intent(BmpcSaleActivity.this, CommunicateActivity.class);
                commBean.setTimeOut(90);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Fills pubBean from the reply and rejects it on a failed signature check, so the
                // next step sees only a verified or unsigned response code.
                unPacket();


            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // "NP" and "RB" both record the current state and then poll for the final outcome;
                // isCanClose picks the screen that can also close the payment, otherwise the plain
                // result query with a 120 timeout.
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
                    if (ParamsUtil.getBoolean(AppParam.System.isCanClose, false)) {
                        Intent intent = new Intent(BmpcSaleActivity.this, BmpcGetResultOrClosePayActivity.class);
                        startActivity(intent, RESCODE_CONTINUE);
                    } else {
                        Intent intent = new Intent(BmpcSaleActivity.this, BmpcGetResultActivity.class);
                        commBean.setTimeOut(120);
                        intent.putExtra("COMMBEAN", commBean);
                        startActivity(intent, RESCODE_CONTINUE);
                    }
                } else if ("NR".equals(pubBean.getResCode())) {
                    Intent intent = new Intent(BmpcSaleActivity.this, BmpcCloseActivity.class);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CLOSE);
                } else if ("00".equals(pubBean.getResCode())) {
                    //更新流水信息
                    try {
                        pubBeanToWater(water, pubBean);
                        water.setStatus(1);
                        water.setSendFlag(1);
                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                        updateWater(water);
                        ToastUtils.show(BmpcSaleActivity.this, "交易成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    //打印流水
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent = new Intent(BmpcSaleActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } else {
                    // Any other response code shows the code followed by the server's result text
                    // and cancels.
                    ToastUtils.toastOnUiThread(BmpcSaleActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override

            public void run() {
                // 开启电子发票打印
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent intent = new Intent(BmpcSaleActivity.this, GetElecInvoiceActivity.class);
                    //将凭证号作为orgTraceNo传入
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
    }

    /**
     * Builds the request as a 4-byte channel code followed by the JSON body, signs part of the
     * body, and stores the bytes in commBean.
     */
    private void setPacket() {
        try {
            // Stays empty when the pay type matches no case; the 4-byte copy below then throws,
            // and the outer catch cancels the sale.
            String channel = "";
            JSONObject jsonObject = new JSONObject();
            // The four scan-code cases differ only in channelno and share the scan channel
            // setting, default "0004"; the face case sends pic and biorslt and uses the bank-card
            // channel setting, default "0002".
            switch (pubBean.getPayType()) {
                case 0:
                    jsonObject.put("paymode", "1");
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
                case 2:
                    jsonObject.put("paymode", "2");
                    jsonObject.put("channelno", "1");
                    jsonObject.put("auth_code", pubBean.getPayCode());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 3:
                    jsonObject.put("paymode", "2");
                    jsonObject.put("channelno", "2");
                    jsonObject.put("auth_code", pubBean.getPayCode());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 4:
                    jsonObject.put("paymode", "2");
                    jsonObject.put("channelno", "4");
                    jsonObject.put("auth_code", pubBean.getPayCode());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 6:
                    jsonObject.put("paymode", "2");
                    jsonObject.put("channelno", "3");
                    jsonObject.put("auth_code", pubBean.getPayCode());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 12:
                    jsonObject.put("paymode", "3");
                    jsonObject.put("pic", pic);
                    jsonObject.put("biorslt", biorslt);
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
            }
            // These fields are sent for every pay type; appid and sub_appid both carry the sub app
            // id, and countseq is always "0".
            jsonObject.put("transtype", "1");// 交易类型为消费
            jsonObject.put("countno", pubBean.getCountNo());
            jsonObject.put("countseq", "0");
            jsonObject.put("terminal_serialno", pubBean.getBmpTraceNo());
            jsonObject.put("amount", FormatUtils.formatAmount(pubBean.getAmountField()));
            jsonObject.put("appid", pubBean.getSubAppId());
            jsonObject.put("sub_appid", pubBean.getSubAppId());
            //数据签名
            try {
                // The signed text is transtype, amount and terminal_serialno joined with no
                // separator, encrypted with the server public key and Base64-encoded; if signing
                // throws, the request is still sent without macdata.
                String mac = jsonObject.getString("transtype") + jsonObject.getString("amount")
                    + jsonObject.getString("terminal_serialno");
                byte[] buf = null;
                byte[] data = mac.getBytes();
                buf = RSAUtils.encryptByPublicKey(data, BmpSecretKey.getServerPublicKey());
                jsonObject.put("macdata", Base64Util.encode(buf));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 4字节渠道号 + 交易数据
            String tradeData = jsonObject.toString();
            // The buffer is the JSON length plus four; for example, channel "0004" gives "0004"
            // followed by the JSON text.
            byte[] packetData = new byte[StringUtils.length(tradeData) + 4];
            // The channel string must have at least four bytes, or arraycopy throws and the sale
            // is cancelled.
            System.arraycopy(channel.getBytes(), 0, packetData, 0, 4);
            System.arraycopy(BytesUtils.getBytes(tradeData), 0, packetData, 4, StringUtils.length(tradeData));
            commBean.setSendData(packetData);
        } catch (JSONException e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Reverses setPacket's framing: the hex reply is turned into bytes, the first four bytes are
     * dropped and the rest is read as GBK JSON.
     */
    private void unPacket() {
        byte[] recvByte = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            String jsondata = new String(BytesUtils.subBytes(recvByte, 4, recvByte.length - 4), "GBK");
            LoggerUtils.d("jsondata:" + jsondata);
            JSONObject jsonObject = new JSONObject(jsondata);
            // Each field is copied only when present, so absent fields leave pubBean's earlier
            // values unchanged.
            if (jsonObject.has("respcode")) {
                pubBean.setResCode(jsonObject.getString("respcode"));
            }
            if (jsonObject.has("result")) {
                pubBean.setField44(jsonObject.getString("result"));
            }
            if (jsonObject.has("merchant_code")) {
                pubBean.setShopID(jsonObject.getString("merchant_code"));
            }
            if (jsonObject.has("terminal_code")) {
                pubBean.setPosID(jsonObject.getString("terminal_code"));
            }
            if (jsonObject.has("transdate")) {
                pubBean.setDate(jsonObject.getString("transdate"));
            }
            if (jsonObject.has("transtime")) {
                pubBean.setTime(jsonObject.getString("transtime"));
            }

            if (jsonObject.has("abctraceno")) {
                pubBean.setTraceNo(jsonObject.getString("abctraceno"));
            }
            if (jsonObject.has("abcbatchno")) {
                pubBean.setBatchNo(jsonObject.getString("abcbatchno"));
            }
            if (jsonObject.has("abcvoucherno")) {
                pubBean.setInvoice(jsonObject.getString("abcvoucherno"));
            }
            if (jsonObject.has("rrn")) {
                pubBean.setSystemRefNum(jsonObject.getString("rrn"));
            }
            if (jsonObject.has("orderid")) {
                pubBean.setCodeOrderNo(jsonObject.getString("orderid"));
            }
            // "12.5" becomes 12.50 and then 1250; a value with more than two decimals makes
            // setScale throw, and realAmount is left unchanged.
            if (jsonObject.has("payamount")) {
                String amt = jsonObject.getString("payamount");
                try {
                    BigDecimal b = new BigDecimal(amt);
                    b = b.setScale(2);
                    b = b.multiply(new BigDecimal("100"));
                    pubBean.setRealAmount(b.longValue());
                    LoggerUtils.d("real amount:" + pubBean.getRealAmount());
                } catch (Exception e) {
                }
            }
            if (jsonObject.has("user_id")) {
                pubBean.setUserId(jsonObject.getString("user_id"));
            }
            // When sub_openid is absent, a non-empty user_id is used in its place.
            if (jsonObject.has("sub_openid")) {
                pubBean.setSubOpenId(jsonObject.getString("sub_openid"));
            } else {
                if (!StringUtils.isEmpty(pubBean.getUserId())) {
                    pubBean.setSubOpenId(pubBean.getUserId());
                }
            }

            // A "00" reply with no macdata is refused; a reply with any other code and no macdata
            // continues without a signature check.
            if (!jsonObject.has("macdata") && "00".equals(jsonObject.optString("respcode"))) {
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
            if (jsonObject.has("macdata")) {
                // 商户数据校验 macdata域值 = transtype+amount+terminal_serialno+respcode
                try {
                    String macdata = jsonObject.getString("macdata");
                    LoggerUtils.d("macdata:" + macdata);
                    byte[] decodeData = Base64Util.decode(macdata);
                    // The check decrypts macdata with the client private key and compares it with
                    // fields read from the reply, not the request; a missing field makes getString
                    // throw, which also fails the check.
                    byte[] decryptedData = RSAUtils.decryptByPrivateKey(decodeData,
                        BmpSecretKey.getClientPrivateKey());
                    String block = jsonObject.getString("transtype") + jsonObject.getString("amount")
                        + jsonObject.getString("terminal_serialno") + jsonObject.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(decryptedData));
                    if (!block.equals(new String(decryptedData))) {
                        ToastUtils.toastOnUiThread(this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong(this, "返回数据有误！");
            finish(RESULT_CANCELED);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(BmpcSaleActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setPayCode(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(BmpcSaleActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned commBean replaces the one sent, which is how unPacket receives
                // recvData.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcSaleActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcSaleActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            if (data != null) {
                // pubBean is replaced only when data is present; on a non-OK result its field44
                // text is shown before cancelling.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            }
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpcSaleActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CLOSE) {
            if (resultCode == RESULT_OK) {
                // The sale ends as cancelled either way; only a successful close marks field44
                // before finishing.
                pubBean.setField44("已冲正");
            }
            finish(RESULT_CANCELED);
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
            // Copies just the electronic invoice string, leaving the rest of pubBean as it was; an
            // empty string is ignored.
            if (resultCode == RESULT_OK && data != null) {
                PubBean bean = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (bean != null && !StringUtils.isEmpty(bean.getElecInvoiceStr())) {
                    pubBean.setElecInvoiceStr(bean.getElecInvoiceStr());
                    Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                }
            }
        } else if (requestCode == RESCODE_QBCP_PAY) {
            if (data != null) {
                // Like RESCODE_CONTINUE, pubBean is replaced whenever data is present, and only a
                // non-OK result cancels.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            }
            if (resultCode != RESULT_OK) {
                finish(RESULT_CANCELED);
            }
        }
    }

}

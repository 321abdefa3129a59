/*
 * Reprints a scan-pay receipt by querying the host online for one order. Steps are added in this
 * order: set up the shared pubBean and a fresh CommBean, take the order number from the intent or
 * from GetPayCodeActivity, call doReverse, build the request with setPacket and send it through
 * CommunicateActivity, parse the reply with unPacket, then update the matching local record and
 * open PrinterActivity as a reprint. The commBean field carries the request framing out and the
 * reply back, and onActivityResult swaps in the bean that CommunicateActivity returns before
 * unPacket reads it. Every failure path shows a toast and finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Module : BmpScanReprintOnlineActivity</p>
 * <p>Description: 扫码联机重打印</p>
 **/
public class BmpScanReprintOnlineActivity extends TransBaseActivity {
    private String TAG = BmpScanReprintOnlineActivity.class.getSimpleName();

    /**
     * Request codes for startActivity, matched in onActivityResult; RESCODE_PRINT_WATER is not
     * matched there, so the printer result reaches only the superclass handler.
     */
    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_INPUT_TEXT = 1;
    /**
     * Order number passed in by the caller; null means the operator must scan or type it.
     */
    private String orderNo;
    private CommBean commBean;
    /**
     * Read from the intent and, within this class, only logged.
     */
    private String isThirdInvoke;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orderNo = getIntent().getStringExtra("orderNo");
        LoggerUtils.d("BmpScanReprintOnlineActivity: orderNo:" + orderNo);
        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d(TAG + ": isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // A new CommBean each run, so setPacket and unPacket start from empty send and
                // receive data.
                commBean = new CommBean();
                initPubBean();
                // Initial types only; unPacket overwrites pay type and transaction type from the
                // reply's channelno and origtranstype.
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // A caller-supplied number is used as both order number and code order number;
                // otherwise GetPayCodeActivity asks for it and onActivityResult stores the entry
                // under RESCODE_INPUT_TEXT.
                if (orderNo != null) {
                    pubBean.setOrderNo(orderNo);
                    pubBean.setCodeOrderNo(orderNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("联机重打印", "请扫描或输入原订单号", false);
                    Intent intent = new Intent(BmpScanReprintOnlineActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                doReverse();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket must fill commBean's send data before the bean is put into the intent,
                // since CommunicateActivity receives a serialized copy.
                setPacket();
                addTraceNo();
                Intent intent = new Intent(BmpScanReprintOnlineActivity.this, CommunicateActivity.class);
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
                // Only response code "00" updates the record and prints; any other code, including
                // a missing one, cancels.
                if ("00".equals(pubBean.getResCode())) {
                        //更新本地流水
                        try {
                            // For the four refund types the local record is looked up by the
                            // refund order number unPacket stored; all other types use the
                            // original order number.
                            if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND ||
                            		pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND) {
                                Water water = findWaterByRefundCodeOrderNo(pubBean.getCodeRefundOrderNo());
                                // Only a record still at status 0 is overwritten from pubBean and
                                // set to status 1 with sendFlag 1; a missing or already-updated
                                // record is left alone.
                                if (water != null && water.getStatus() == 0) {
                                    pubBeanToWater(water, pubBean);
                                    water.setStatus(1);
                                    water.setSendFlag(1);
                                    updateWater(water);
                                }
                            } else {
                                Water water = findWaterByCodeOrderNo(pubBean.getCodeOrderNo());
                                if (water != null && water.getStatus() == 0) {
                                    pubBeanToWater(water, pubBean);
                                    water.setStatus(1);
                                    water.setSendFlag(1);
                                    updateWater(water);
                                }
                            }
                            ToastUtils.show(BmpScanReprintOnlineActivity.this, "交易成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        PrinterBean printerBean = new PrinterBean();
                        printerBean.setPubBean(pubBean);
                        printerBean.setPrintType(8);
                        // Copy count comes from the print_qrnum setting, defaulting to 1; the
                        // reprint flag is set on the bean.
                        printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                        printerBean.setReprint(true);
                        Intent intent = new Intent(BmpScanReprintOnlineActivity.this, PrinterActivity.class);
                        intent.putExtra("PRINTERBEAN", printerBean);
                        startActivity(intent, RESCODE_PRINT_WATER);

                } else {
                    // The toast joins the response code and the host's result text with no
                    // separator.
                    ToastUtils.toastOnUiThread(BmpScanReprintOnlineActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * 发送前设置数据包
     */
    private void setPacket() {
        // The request carries transtype, countno, the BMP trace number as terminal_serialno, and
        // the order id to query.
        JsonObject object = new JsonObject();
        object.addProperty("transtype", "8");
        object.addProperty("countno", pubBean.getCountNo());
        object.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        object.addProperty("orderid", pubBean.getOrderNo());
        try {
            // The MAC input is transtype, the literal "0.00" and the serial, e.g. "8" + "0.00" +
            // serial; it is encrypted with the server public key and Base64-encoded into macdata.
            // If this throws, the request is sent without macdata.
            byte[] bytes = RSAUtils.encryptByPublicKey((object.get("transtype").getAsString() + "0.00" + object.get("terminal_serialno").getAsString()).getBytes(),
                    BmpSecretKey.getServerPublicKey());
            object.addProperty("macdata", Base64Util.encode(bytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sendData = object.toString();
        LoggerUtils.d("sendData:" + sendData);
        // Three framings exist; in the HTTP one the hex of "HQ" plus the JSON is prefixed by the
        // misTpdu setting and bus_code (default "FF01"), and add2Len is set.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            sendData = ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01") + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData));
        } else {
            // In MIS mode the payload is "HQ" plus the JSON as hex, with add2Len set; no host
            // address is set here.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                sendData = "HQ" + sendData;
                commBean.setAdd2Len(true);
                sendData = BytesUtils.bytesToHex(BytesUtils.getBytes(sendData));
            } else {
                // Direct host mode takes IP and port from settings and prefixes a six-digit
                // decimal length, e.g. a 120-character JSON gets "000120"; add2Len is off because
                // the length is already in the prefix. The length counts characters before byte
                // conversion.
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                sendData = String.format("%06d", sendData.length()) + sendData;
                commBean.setAdd2Len(false);
                sendData = BytesUtils.bytesToHex(BytesUtils.getBytes(sendData));
            }
        }
        commBean.setSendData(sendData);
    }

    /**
     * 接收数据包拆包
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        LoggerUtils.d("recvData:" + recvData);
        if (commBean.isHttp()) {
            // The first 14 hex characters (7 bytes) are dropped before the rest is hex-decoded and
            // read as GBK text.
            recvData = recvData.substring(14);
            byte[] b = BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(b, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else {
            // MIS mode replies are hex-decoded as GBK; in direct host mode the received string is
            // parsed as it stands.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                byte[] b = BytesUtils.hexStringToBytes(recvData);
                try {
                    recvData = new String(b, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    recvData = null;
                }
            }
        }
        // Here null only results from a failed GBK decode.
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        // clearReversal runs as soon as reply text exists, before the JSON is parsed or checked.
        clearReversal();
        try {
            JSONObject jsonObject = new JSONObject(recvData);
            // Each field is copied only when present; an absent key leaves the earlier pubBean
            // value.
            if (jsonObject.has("respcode")) {
                pubBean.setResCode(jsonObject.getString("respcode"));
            }
            if (jsonObject.has("result")) {
                pubBean.setField44(jsonObject.getString("result"));
            }
            if (jsonObject.has("transname")) {
                pubBean.setTransName(jsonObject.getString("transname"));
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
            if (jsonObject.has("rrn")) {
                pubBean.setSystemRefNum(jsonObject.getString("rrn"));
            }
            // A missing origtranstype counts as 1 and takes the payment branch; any other value
            // takes the refund branch.
            int origTransType = jsonObject.has("origtranstype") ? jsonObject.getInt("origtranstype") : 1;
            if (origTransType == 1) {
                if (jsonObject.has("channelno")) {
                    // Channel 3 sets only the pay type, leaving the transaction type from the
                    // first step; an unknown channel changes neither.
                    switch (jsonObject.getInt("channelno")) {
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
                        default:
                            break;
                    }
                }
                if (jsonObject.has("orderid")) {
                    pubBean.setCodeOrderNo(jsonObject.getString("orderid"));
                }
                // The amount is made an integer by removing the dot, e.g. "12.34" gives 1234; a
                // value that will not parse is ignored and the earlier amount stays.
                if (jsonObject.has("amount")) {
                    try {
                        String amount = jsonObject.getString("amount");
                        amount = amount.replace(".", "");
                        pubBean.setAmount(Long.valueOf(amount));
                    } catch (Exception e) {
                        //ignore
                    }
                }
                if (jsonObject.has("payamount")) {
                    try {
                        String amount = jsonObject.getString("payamount");
                        amount = amount.replace(".", "");
                        pubBean.setRealAmount(Long.valueOf(amount));
                    } catch (Exception e) {
                        //ignore
                    }
                }
            } else {
                // Refund branch: orderid here is the refund order number and origorderid the
                // original order number, which the result step uses for its lookups.
                if (jsonObject.has("channelno")) {
                    switch (jsonObject.getInt("channelno")) {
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
                        default:
                            break;
                    }
                }
                if (jsonObject.has("orderid")) {
                    pubBean.setCodeRefundOrderNo(jsonObject.getString("orderid"));
                }
                if (jsonObject.has("origorderid")) {
                    pubBean.setCodeOrderNo(jsonObject.getString("origorderid"));
                }
                if (jsonObject.has("amount")) {
                    try {
                        String amount = jsonObject.getString("amount");
                        amount = amount.replace(".", "");
                        pubBean.setAmount(Long.valueOf(amount));
                    } catch (Exception e) {
                        //ignore
                    }
                }
                // The refund amount, not payamount, goes into the real amount for refunds.
                if (jsonObject.has("refundamount")) {
                    try {
                        String amount = jsonObject.getString("refundamount");
                        amount = amount.replace(".", "");
                        pubBean.setRealAmount(Long.valueOf(amount));
                    } catch (Exception e) {
                        //ignore
                    }
                }
            }
            // The check runs when the code is "00" or macdata is present. The expected block is
            // "8", the amount as received, the BMP trace number and respcode, e.g. "8" + "12.34" +
            // trace + "00", compared with the decrypted macdata. Any exception, including a
            // missing macdata, amount or respcode key, counts as a failed check.
            if ("00".equals(pubBean.getResCode()) || jsonObject.has("macdata")) {
                try {
                    byte[] bytes = RSAUtils.decryptByPrivateKey(Base64Util.decode(jsonObject.getString("macdata")),
                            BmpSecretKey.getClientPrivateKey());
                    String block = "8" + jsonObject.getString("amount") + pubBean.getBmpTraceNo() + jsonObject.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(bytes));
                    if (!block.equals(new String(bytes))) {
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
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == Activity.RESULT_OK) {
                // A null bean under RESULT_OK leaves the order number unset.
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setOrderNo(textMsgBean.getContent());
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(BmpScanReprintOnlineActivity.this, "用户取消");
                // field44 keeps the cancel reason on pubBean before finishing.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned bean replaces the field so unPacket reads the received data from
                // it; a missing bean cancels.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpScanReprintOnlineActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpScanReprintOnlineActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}

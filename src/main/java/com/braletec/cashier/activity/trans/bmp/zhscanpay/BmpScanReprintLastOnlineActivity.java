/*
 * Fetches a scan-code transaction record from the host, identified by counter number and terminal
 * serial number, and prints it as a reprint. The steps added in addTxnSteps run in order: reset
 * pubBean as a scan payment, run doReverse, build the request in setPacket, send it through
 * CommunicateActivity, parse the reply in unPacket, and on response code "00" sync the local water
 * record and open PrinterActivity. commBean is the shared state: setPacket fills it,
 * onActivityResult replaces it with the instance returned from communication, and unPacket reads
 * its received data. The framing mode (HTTP, hostMisMode or plain length-prefixed TCP) is chosen
 * from the same flags when sending and when parsing.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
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
 * 交易流程：
 * 1、组json报文，并设置到CommBean上，然后跳转到CommunicateActivity进行通讯
 * 2、通讯返回后，解析json报文，组装出pubBean
 *
 */
public class BmpScanReprintLastOnlineActivity extends TransBaseActivity {

    /**
     * Log tag; only declared here, the log calls below use LoggerUtils without it.
     */
    private String TAG = "BmpScanReprintOnlineActivity";
    /**
     * Created fresh in the first step, so each run starts with an empty request; after
     * communication it holds the instance sent back by CommunicateActivity.
     */
    private CommBean commBean;

    /**
     * Request codes that onActivityResult dispatches on; each startActivity call below passes one
     * of them.
     */
    private static int RESCODE_INPUT_TEXT = 1;
    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_WATER = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

    }

    @Override
    protected void addTxnSteps() {

        // First step: resets pubBean and marks it as a generic scan payment, which unPacket later
        // refines by channel number.
        addStep(new Runnable() {
            @Override
            public void run() {
                // Must exist before setPacket, which reads isHttp() and writes send data into it.
                commBean = new CommBean();

                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
            }
        });

        // A pending reversal is handled before the query is sent; unPacket clears it once any
        // decodable reply arrives.
        addStep(new Runnable() {
            @Override
            public void run() {
                doReverse();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 打包
                setPacket();
                // Runs after setPacket, so the serial number placed in terminal_serialno and in
                // macdata is the value before this call.
                addTraceNo();
                // 跳转到通讯界面
                Intent intent = new Intent(BmpScanReprintLastOnlineActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                // The reply comes back through onActivityResult under RESCODE_COMM, which swaps in
                // the returned CommBean that unPacket then reads.
                startActivity(intent, RESCODE_COMM);
            }
        });

        // Parses the reply into pubBean; on a decode, JSON or macdata failure it calls
        // finish(RESULT_CANCELED).
        addStep(new Runnable() {
            @Override
            public void run() {
                // 解包
                unPacket();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if ("00".equals(pubBean.getResCode())) {
                    try {
                            // For the four refund types set by unPacket, the local record is found
                            // by the refund order number; every other type, including channel 3
                            // which keeps SCAN_PAY, is looked up by the original order number.
                            if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND || pubBean.getTransType() == AppConstant.TransType.ZH_QBCP_REFUND) {
                                Water existWater = findWaterByRefundCodeOrderNo(pubBean.getCodeRefundOrderNo());
                                // Only a record still in status 0 is overwritten from pubBean and
                                // moved to status 1 with send flag 1; records already at another
                                // status are left as they are.
                                if (existWater != null && existWater.getStatus() == 0) {
                                    pubBeanToWater(existWater, pubBean);
                                    existWater.setStatus(1);
                                    existWater.setSendFlag(1);
                                    updateWater(existWater);
                                }
                            } else {
                                Water existWater = findWaterByCodeOrderNo(pubBean.getCodeOrderNo());
                                if (existWater != null && existWater.getStatus() == 0) {
                                    pubBeanToWater(existWater, pubBean);
                                    existWater.setStatus(1);
                                    existWater.setSendFlag(1);
                                    updateWater(existWater);
                                }
                            }

                        // Any exception from the lookup or update is printed and swallowed, so
                        // printing below still starts even when the local record was not updated.
                        ToastUtils.show(BmpScanReprintLastOnlineActivity.this, "交易成功");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 直接启动打印
                    PrinterBean printerBean = new PrinterBean();
                    // Print type 8 with the reprint flag; the number of copies comes from the
                    // print_qrnum parameter and defaults to 1.
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    printerBean.setReprint(true);
                    Intent intent = new Intent(BmpScanReprintLastOnlineActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);

                } else {
                    // Non-"00" result: shows the response code followed by the host's result text
                    // (stored in field 44), e.g. "05" plus the message, then cancels.
                    ToastUtils.toastOnUiThread(BmpScanReprintLastOnlineActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * Builds the query JSON with transtype "9", the counter number and the trace number, adds
     * RSA-encrypted macdata, then frames the text for the active transport.
     */
    private void setPacket(){
        JsonObject sendJsonObj = new JsonObject();
        sendJsonObj.addProperty("transtype", "9");
        sendJsonObj.addProperty("countno", pubBean.getCountNo());
        sendJsonObj.addProperty("terminal_serialno", pubBean.getBmpTraceNo());

        // 命令为9时增加macdata
        try{
            // Mac block is transtype, a fixed amount "0.00" and the serial number concatenated;
            // for serial "000123" it is "90.00000123", encrypted with the server public key and
            // Base64-encoded.
            String block = sendJsonObj.get("transtype").getAsString()+"0.00"+sendJsonObj.get("terminal_serialno").getAsString();
            byte[] encrytext = RSAUtils.encryptByPublicKey(block.getBytes(),BmpSecretKey.getServerPublicKey());
            sendJsonObj.addProperty("macdata",Base64Util.encode(encrytext));
        }catch (Exception e){
            // If encryption fails the exception is only printed and the request is sent without a
            // macdata property.
            e.printStackTrace();
        }

        String sendData = sendJsonObj.toString();
        LoggerUtils.d("sendData:" + sendData);
        // HTTP mode: send data is the misTpdu parameter, the bus code (default "FF01") and the hex
        // of "HQ" followed by the JSON, with a two-byte length added by the comm layer.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01") + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else {
            // 请求配置
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                // MIS mode: the same "HQ" prefix without TPDU or bus code, also with the two-byte
                // length added.
                String head = "HQ";
                sendData = head + sendData;
                commBean.setAdd2Len(true);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData)));
            } else {
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                // Plain TCP mode: a six-digit, zero-padded character count precedes the JSON, e.g.
                // an 85-character body gets "000085", and no extra length is added; host IP and
                // port come from the scan-host parameters.
                String head = String.format("%06d", sendData.length());
                sendData = head + sendData;
                commBean.setAdd2Len(false);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData)));
            }
        }
    }

    /**
     * Reverses the framing chosen in setPacket, then copies the reply fields into pubBean and
     * verifies macdata.
     */
    private void unPacket(){
        String recvData = commBean.getRecvData();

        LoggerUtils.d("recvData:" + recvData);
        if (commBean.isHttp()) {
            // HTTP replies drop their first 14 hex characters (7 bytes) before the rest is decoded
            // from hex as GBK text.
            byte[] decodeData = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(decodeData, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else {
            // In MIS mode the whole reply is hex-decoded as GBK; in plain TCP mode recvData is
            // used as received.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                byte[] decodeData = BytesUtils.hexStringToBytes(recvData);
                try {
                    recvData = new String(decodeData, "GBK");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    recvData = null;
                }
            }
        }

        // Null here means GBK decoding failed in one of the branches above.
        if (recvData == null) {
            ToastUtils.toastOnUiThread(BmpScanReprintLastOnlineActivity.this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
        } else {
            // 清除冲正
            clearReversal();

            try {
                // Every field is optional: a missing key leaves the value already in pubBean.
                JSONObject recvJsonObject = new JSONObject(recvData);

                if (recvJsonObject.has("respcode")) {
                    pubBean.setResCode(recvJsonObject.getString("respcode"));
                }
                if (recvJsonObject.has("result")) {
                    pubBean.setField44(recvJsonObject.getString("result"));
                }
                if (recvJsonObject.has("transname")) {
                    pubBean.setTransName(recvJsonObject.getString("transname"));
                }
                if (recvJsonObject.has("merchant_code")) {
                    pubBean.setShopID(recvJsonObject.getString("merchant_code"));
                }
                if (recvJsonObject.has("terminal_code")) {
                    pubBean.setPosID(recvJsonObject.getString("terminal_code"));
                }
                if (recvJsonObject.has("transdate")) {
                    pubBean.setDate(recvJsonObject.getString("transdate"));
                }
                if (recvJsonObject.has("transtime")) {
                    pubBean.setTime(recvJsonObject.getString("transtime"));
                }
                if (recvJsonObject.has("abctraceno")) {
                    pubBean.setTraceNo(recvJsonObject.getString("abctraceno"));
                }
                if (recvJsonObject.has("abcbatchno")) {
                    pubBean.setBatchNo(recvJsonObject.getString("abcbatchno"));
                }
                if (recvJsonObject.has("rrn")) {
                    pubBean.setSystemRefNum(recvJsonObject.getString("rrn"));
                }
                // A reply without origtranstype is treated as a scan payment (1); any other value
                // takes the refund branch.
                int origTransType = 1;
                if (recvJsonObject.has("origtranstype")) {
                    origTransType = recvJsonObject.getInt("origtranstype");
                }

                if (origTransType == 1) { // 扫码
                    if (recvJsonObject.has("channelno")) {
                        switch (recvJsonObject.getInt("channelno")) {
                            case 1:
                                pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                                pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                                break;
                            case 2:
                                pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                                pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                                break;
                            case 3:
                                // Channel 3 sets only the pay type, so the transaction type stays
                                // SCAN_PAY from the first step; an unknown channel changes
                                // neither.
                                pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                                break;
                            case 4:
                                // 银联二维码
                                pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                                break;
                            case 5:
                                // QB钱包
                                pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                                pubBean.setTransType(AppConstant.TransType.ZH_QBCP_SCAN);
                                break;
                            default:
                                break;
                        }
                    }

                    if (recvJsonObject.has("orderid")) {
                        pubBean.setCodeOrderNo(recvJsonObject.getString("orderid"));
                    }

                    // Amounts are turned into minor units by removing the decimal point, e.g.
                    // "12.34" becomes 1234; a value that does not parse leaves the amount
                    // unchanged.
                    if (recvJsonObject.has("amount")) {
                        try {
                            String amount = recvJsonObject.getString("amount");
                            pubBean.setAmount(Long.valueOf(amount.replace(".", "")));
                        } catch (Exception e) {

                        }
                    }
                    if (recvJsonObject.has("payamount")) {
                        try {
                            String realAmount = recvJsonObject.getString("payamount");
                            pubBean.setRealAmount(Long.valueOf(realAmount.replace(".", "")));
                        } catch (Exception e) {

                        }
                    }
                } else { // 退款
                    // Refund replies use the same channel numbers but map to the refund
                    // transaction types, which steer the final step's lookup by refund order
                    // number.
                    if (recvJsonObject.has("channelno")) {
                        switch (recvJsonObject.getInt("channelno")) {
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
                                // 银联二维码
                                pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                                pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                                break;
                            case 5:
                                // QB钱包
                                pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                                pubBean.setTransType(AppConstant.TransType.ZH_QBCP_REFUND);
                                break;
                            default:
                                break;
                        }
                    }

                    // In a refund reply orderid is the refund's own order number and origorderid
                    // the original payment's.
                    if (recvJsonObject.has("orderid")) {
                        pubBean.setCodeRefundOrderNo(recvJsonObject.getString("orderid"));
                    }
                    if (recvJsonObject.has("origorderid")) {
                        pubBean.setCodeOrderNo(recvJsonObject.getString("origorderid"));
                    }

                    if (recvJsonObject.has("amount")) {
                        try {
                            String amount = recvJsonObject.getString("amount");
                            pubBean.setAmount(Long.valueOf(amount.replace(".", "")));
                        } catch (Exception e) {

                        }
                    }
                    // The refunded amount goes into the real amount field, in the same minor units
                    // as above.
                    if (recvJsonObject.has("refundamount")) {
                        try {
                            String refundAmount = recvJsonObject.getString("refundamount"); // 退款金额
                            pubBean.setRealAmount(Long.valueOf(refundAmount.replace(".", "")));
                        } catch (Exception e) {

                        }
                    }

                }

                // 校验macdata
                if (recvJsonObject.has("macdata") || "00".equals(pubBean.getResCode())) {
                        // Verification runs when the reply carries macdata or its code is "00";
                        // with "00" and no macdata, getString throws and the catch below treats it
                        // as a failed check.
                        try{

                            byte[] decryptedData = RSAUtils.decryptByPrivateKey(Base64Util.decode(recvJsonObject.getString("macdata")),BmpSecretKey.getClientPrivateKey());

                            // Expected block is "9", the raw amount string, the trace number and
                            // the response code, e.g. "9" + "12.34" + "000123" + "00"; it must
                            // equal the text decrypted with the client private key.
                            String block = "9"+recvJsonObject.getString("amount")+pubBean.getBmpTraceNo()+recvJsonObject.getString("respcode");
                            LoggerUtils.d("block:"+block);
                            LoggerUtils.d("decryptedData:"+new String(decryptedData));
                            if(!block.equals(new String(decryptedData))){
                                ToastUtils.toastOnUiThread(BmpScanReprintLastOnlineActivity.this, "数据校验失败!");
                                finish(RESULT_CANCELED);
                                return;
                            }
                        }catch (Exception e){
                            // Any decode or decrypt error counts as a failed check and cancels the
                            // transaction; the return keeps later code in this method from
                            // running.
                            e.printStackTrace();
                            ToastUtils.toastOnUiThread(BmpScanReprintLastOnlineActivity.this, "数据校验失败!");
                            finish(RESULT_CANCELED);
                            return;
                        }
                }

            } catch (JSONException e) {
                // Malformed JSON cancels the transaction; fields already copied into pubBean
                // before the error stay set.
                e.printStackTrace();
                ToastUtils.toastOnUiThread(BmpScanReprintLastOnlineActivity.this, "交易失败, 返回数据有误!");
                finish(RESULT_CANCELED);
            }
        }
    }

    /**
     * Handles results of the child activities; the base class runs first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A confirmed text entry stores its content as the order number; cancelling records "用户取消"
        // in field 44 and finishes.
        if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setOrderNo(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(BmpScanReprintLastOnlineActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            // On success the CommBean returned by CommunicateActivity, which carries the received
            // data, replaces the local one; a missing bean or a cancelled communication finishes
            // with RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpScanReprintLastOnlineActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
               ToastUtils.show(BmpScanReprintLastOnlineActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

}

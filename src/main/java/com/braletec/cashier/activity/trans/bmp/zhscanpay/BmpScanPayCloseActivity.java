/*
 * Sends a close request for an earlier scan-pay transaction and checks the host's RSA-protected
 * reply. addTxnSteps queues two steps. The first makes oldPubBean the current pubBean, or finishes
 * the activity cancelled. The second, an async step, builds the request with setPacket and runs
 * commAndWaitForResult. That loop calls commSendAndRecv up to three times, parses each reply with
 * unPacket and stops on response code "00". setPacket and unPacket read the same commBean and
 * ParamsUtil settings, which pick HTTP, host MIS mode or raw TCP framing, so both must treat a
 * mode the same way.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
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

public class BmpScanPayCloseActivity extends CommunicateActivity {

    private String TAG = BmpScanPayCloseActivity.class.getSimpleName();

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
        addStep(new Runnable() {
            @Override
            public void run() {
                // The close acts on the earlier transaction, so its bean replaces pubBean. Later
                // steps read the count number and serial number from that bean.
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.e("oldPubBean trace:" + pubBean.getTraceNo());
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpScanPayCloseActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                }
            }
        });
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                if (!commAndWaitForResult()) {
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });
    }

    /**
     * 通讯处理
     */
    private boolean commAndWaitForResult() {
        // Both a failed exchange and a reply whose code is not "00" lead to another attempt, up to
        // three in all. For example, if the first exchange fails and the second returns "00", the
        // loop clears the reversal and returns true.
        for (int i = 0; i < 3; i++) {
            if (commSendAndRecv()) {
                unPacket();

                if ("00".equals(pubBean.getResCode())) {

                    clearReversal();
                    ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "冲正成功");
                    return true;
                }
                // The host's code is shown next to its result text, which unPacket stores in
                // field44.
                ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, pubBean.getResCode()
                        + pubBean.getField44());
            }
        }
        // The reversal is cleared here as well, after the third unsuccessful attempt, before false
        // makes the async step finish cancelled.
        clearReversal();
        return false;
    }

    /**
     * 封装请求数据
     */
    private void setPacket() {
        JsonObject sendJsonData = new JsonObject();
        sendJsonData.addProperty("transtype", "2");
        sendJsonData.addProperty("countno", pubBean.getCountNo());
        sendJsonData.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        //交易金额强制为0
        try {
            // The MAC block is transtype, a fixed amount of "0.00" and the serial number. For "2"
            // and "000123" it is "20.00000123". It is encrypted with the server public key and
            // Base64-encoded. If this throws, the request is sent without macdata.
            String block = sendJsonData.get("transtype").getAsString() + "0.00" + sendJsonData.get("terminal_serialno").getAsString();
            byte[] encryptData = RSAUtils.encryptByPublicKey(block.getBytes(), BmpSecretKey.getServerPublicKey());
            sendJsonData.addProperty("macdata", Base64Util.encode(encryptData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String sendData = sendJsonData.toString();
        LoggerUtils.d("sendData:" + sendData);

        // In HTTP mode, the misTpdu parameter and the bus code (default "FF01") go in front of the
        // hex of "HQ" plus the JSON, and commBean adds a two-byte length.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            String sendString = ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01") + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData));
            commBean.setSendData(sendString);
        } else {
            String sendString;
            // Host MIS mode sends the same "HQ"-prefixed hex with the two-byte length, but without
            // the TPDU and bus code header.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                sendString = "HQ" + sendData;
                commBean.setAdd2Len(true);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendString)));
            } else {
                // Without MIS mode, the request goes to the scan host's own address and port,
                // taken from parameters.
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));

                // The frame starts with a six-digit, zero-padded count of the JSON's characters,
                // e.g. 57 gives "000057", and has no two-byte length.
                sendString = String.format("%06d", sendData.length()) + sendData;
                commBean.setAdd2Len(false);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendString)));
            }
        }

    }

    /**
     * 解析返回数据
     */
    private void unPacket() {
        String jaRes = commBean.getRecvData();
        if (commBean.isHttp()) {
            // The first 14 hex characters (7 bytes) of the HTTP reply are dropped before the rest
            // is decoded as GBK. In raw TCP mode the received data is parsed unchanged.
            String res = jaRes.substring(14);
            byte[] d1 = BytesUtils.hexStringToBytes(res);
            try {
                jaRes = new String(d1, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                jaRes = null;
            }
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            byte[] d1 = BytesUtils.hexStringToBytes(jaRes);
            try {
                jaRes = new String(d1, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                jaRes = null;
            }
        }

        // The reply is null here only if GBK decoding was unsupported.
        if (jaRes == null) {
            ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jaRes);

                // Each field is copied only if it is present, so missing keys keep the values
                // taken from oldPubBean.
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

                // To verify the reply, macdata is decrypted with the client private key and
                // compared with "2" + amount + the request's serial number + respcode. A mismatch,
                // or any exception such as a missing "amount", clears resCode, so the retry loop
                // cannot read it as "00".
                if (jsonObject.has("macdata")) {
                    try {
                        String macdata = jsonObject.getString("macdata");
                        byte[] decodeData = Base64Util.decode(macdata);
                        byte[] decryptedData = RSAUtils.decryptByPrivateKey(decodeData, BmpSecretKey.getClientPrivateKey());
                        String block = "2" + jsonObject.getString("amount") + pubBean.getBmpTraceNo() + jsonObject.getString("respcode");
                        LoggerUtils.d("block:" + block);
                        LoggerUtils.d("decryptedData:" + new String(decryptedData));
                        if (!block.equals(new String(decryptedData))) {
                            pubBean.setResCode(null);
                            ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "数据校验失败!");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        pubBean.setResCode(null);
                        ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } else if ("00".equals(pubBean.getResCode())) {
                    pubBean.setResCode(null);
                    ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }


            } catch (JSONException e) {
                // If the JSON cannot be parsed, the activity finishes cancelled, and resCode keeps
                // whatever value it had before this reply.
                e.printStackTrace();
                ToastUtils.toastOnUiThread(BmpScanPayCloseActivity.this, "交易失败, 返回数据有误!");
                finish(RESULT_CANCELED);
            }
        }
    }

}

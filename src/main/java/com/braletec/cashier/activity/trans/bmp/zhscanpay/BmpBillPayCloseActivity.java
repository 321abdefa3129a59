/*
 * Closes an open scan-pay order by sending a transtype 7 request that carries the original
 * transaction's trace number. Four steps are registered: take over oldPubBean, build the request
 * with setPacket and pass commBean to CommunicateActivity, parse the reply with unPacket, then
 * report the result or cancel depending on the response code. commBean is state shared between
 * these parts: setPacket fills it, onActivityResult replaces it with the copy CommunicateActivity
 * returns, and unPacket reads that copy. Parsing therefore depends on that result having arrived
 * first, and each failure path ends the activity with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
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

public class BmpBillPayCloseActivity extends TransBaseActivity {

    /**
     * Request code for CommunicateActivity. It is never assigned, so it holds the int default 0,
     * and onActivityResult must match that value.
     */
    private static int RESCODE_COMM;
    private String TAG = "BmpBillPayCloseActivity";
    /**
     * The first step creates this object and setPacket fills it. After communication it is the
     * instance deserialized from the result Intent, not the one created here.
     */
    private CommBean commBean;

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
                //取原交易数据
                if (oldPubBean != null) {
                    // pubBean and oldPubBean now refer to one object, so the setters in unPacket
                    // change both. Without an original transaction there is nothing to close, so
                    // the activity is cancelled.
                    pubBean = oldPubBean;
                    commBean = new CommBean();
                    LoggerUtils.e("oldPubBean trace:" + pubBean.getTraceNo());
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpBillPayCloseActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //打包
                setPacket();
                // The serialized commBean carries the prepared send data to CommunicateActivity.
                // The reply comes back through onActivityResult under RESCODE_COMM.
                Intent intent = new Intent(BmpBillPayCloseActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //解包
                unPacket();
            }
        });
        // Only response code "00" counts as closed. Any other code is shown together with the
        // server's result text (field 44), and the activity is cancelled.
        addStep(new Runnable() {
            @Override
            public void run() {
                // 关单失败退出
                if ("00".equals(pubBean.getResCode())) {
                    ToastUtils.show(BmpBillPayCloseActivity.this, "订单已关闭");
                } else {
                    ToastUtils.toastOnUiThread(BmpBillPayCloseActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });

    }

    /**
     * 封包
     */
    private void setPacket() {
        // Builds the JSON request and signs it. It then frames the request into commBean in one of
        // three layouts, chosen by commBean.isHttp() and the hostMisMode parameter.
        JsonObject jb = new JsonObject();
        jb.addProperty("transtype", "7");
        jb.addProperty("countno", "");
        jb.addProperty("terminal_serialno", pubBean.getTraceNo());
        try {
            // The MAC plaintext is transtype, then the fixed amount "0.00", then the terminal
            // serial number; it is RSA-encrypted with the server public key and Base64-encoded.
            // For trace number 000123 the plaintext is "70.00000123".
            byte[] mac = RSAUtils.encryptByPublicKey((jb.get("transtype").getAsString()
                            + "0.00"
                            + jb.get("terminal_serialno").getAsString()).getBytes(),
                    BmpSecretKey.getServerPublicKey());
            jb.addProperty("macdata", Base64Util.encode(mac));
        } catch (Exception e) {
            // If signing throws, the request is still framed and sent, only without a macdata
            // property.
            e.printStackTrace();
        }

        String sendData = jb.toString();
        LoggerUtils.d("sendData:" + sendData);
        // HTTP layout: misTpdu, then bus_code (default "FF01"), then the hex of "HQ" plus the
        // JSON, with add2Len set.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01")
                    + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else {
            // MIS-host layout: only the hex of "HQ" plus the JSON, again with add2Len set.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                String afterData = "HQ" + sendData;
                commBean.setAdd2Len(true);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(afterData)));
            } else {
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                // Direct scan-host layout: the JSON gets a six-digit zero-padded length prefix
                // instead of add2Len. For example, a 57-character JSON string becomes "000057"
                // followed by the JSON; the count is in chars, taken before byte conversion.
                String afterData = String.format("%06d", sendData.length()) + sendData;
                commBean.setAdd2Len(false);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(afterData)));
            }
        }
    }

    /**
     * 解包
     */
    private void unPacket() {
        // Decodes the reply in the layout matching setPacket and copies its fields into pubBean.
        // Only keys present in the JSON overwrite pubBean values.
        String recvData = commBean.getRecvData();
        if (commBean.isHttp()) {
            // An HTTP reply loses its first 14 hex characters (7 bytes), and the rest is decoded
            // as GBK text.
            byte[] recvBuf = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(recvBuf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            // In MIS mode the whole reply is hex and is decoded as GBK. In direct scan-host mode,
            // recvData is parsed as it is.
            byte[] recvBuf = BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(recvBuf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        }
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        try {
            JSONObject json = new JSONObject(recvData);
            if (json.has("respcode")) pubBean.setResCode(json.getString("respcode"));
            if (json.has("result"))
                pubBean.setField44(json.getString("result"));
            if (json.has("transname"))
                pubBean.setTransName(json.getString("transname"));
            if (json.has("merchant_code"))
                pubBean.setShopID(json.getString("merchant_code"));
            if (json.has("terminal_code"))
                pubBean.setPosID(json.getString("terminal_code"));
            if (json.has("transdate"))
                pubBean.setDate(json.getString("transdate"));
            if (json.has("transtime"))
                pubBean.setTime(json.getString("transtime"));
            if (json.has("abctraceno"))
                pubBean.setTraceNo(json.getString("abctraceno"));
            if (json.has("abcbatchno"))
                pubBean.setBatchNo(json.getString("abcbatchno"));
            if (json.has("rrn"))
                pubBean.setSystemRefNum(json.getString("rrn"));
            if (json.has("macdata")) {
                try {
                    byte[] macBuf = RSAUtils.decryptByPrivateKey(Base64Util.decode(json.getString("macdata")), BmpSecretKey.getClientPrivateKey());
                    // The expected plaintext is "7" + amount + BMP trace number + respcode. The
                    // reply must carry both amount and respcode, because a missing key throws and
                    // counts as a failed check.
                    String block = "7"
                            + json.getString("amount")
                            + pubBean.getBmpTraceNo()
                            + json.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(macBuf));
                    if (!block.equals(new String(macBuf))) {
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
            } else if ("00".equals(pubBean.getResCode())) {
                // A success code that has no macdata signature is rejected. Non-success replies
                // without one are accepted, so their error text reaches the last step.
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Only RESCODE_COMM results are handled. RESULT_OK replaces commBean with the returned copy, a
     * null copy cancels, and any other result code is treated as a user cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}

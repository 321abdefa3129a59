package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * COM-POS 终端注册（统一支付平台）
 * 上送商户号、终端号、设备序列号，平台返回 MAC 密钥（客户端公钥加密）和 MQTT 订阅/上送/状态主题，
 * 保存到 Bmpc_MacKey、COMPOS_SUBTOPIC、COMPOS_PUBTOPIC、COMPOS_STATUSTOPIC，供 MqttServer 使用。
 */
public class BmpcRegisterActivity extends TransBaseActivity {
    private String TAG = "BmpcRegisterActivity";
    private static final String REQ_URL = "https://gateway.example/gateway/bmpapi/postrans";
    private static int RESCODE_COMM = 0;
    private CommBean commBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                if (StringUtils.isEmpty(ParamsUtil.getString(AppParam.System.shopId))
                        || StringUtils.isEmpty(ParamsUtil.getString(AppParam.System.posId))) {
                    ToastUtils.toastOnUiThread(BmpcRegisterActivity.this, "请先设置商户号和终端号");
                    finish(RESULT_CANCELED);
                    return;
                }
                commBean = new CommBean();
                commBean.setHttp(true);
                commBean.setUrl(REQ_URL);
                commBean.setPayChannel("bmpc");
                commBean.setTitle("终端注册");
                initPubBean();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                Intent intent = new Intent(BmpcRegisterActivity.this, CommunicateActivity.class);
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
    }

    private void setPacket() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("transtype", "0");// 交易类型为终端注册
            jsonObject.put("countno", pubBean.getCountNo());
            jsonObject.put("countseq", "0");
            jsonObject.put("terminal_serialno", pubBean.getBmpTraceNo());
            jsonObject.put("merchant_code", pubBean.getShopID());
            jsonObject.put("terminal_code", pubBean.getPosID());
            String snNo;
            try {
                snNo = DeviceHelper.getDeviceInfo().getSerialNo();
            } catch (Exception e) {
                snNo = pubBean.getPosID() + pubBean.getShopID();
            }
            jsonObject.put("sn", snNo);
            // 数据签名 transtype + "0.00" + terminal_serialno
            try {
                byte[] data = RSAUtils.encryptByPublicKey((jsonObject.getString("transtype") + "0.00"
                        + jsonObject.getString("terminal_serialno")).getBytes(), BmpSecretKey.getServerPublicKey());
                jsonObject.put("macdata", Base64Util.encode(data));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 4字节渠道号 + 交易数据
            String channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
            String tradeData = jsonObject.toString();
            byte[] packetData = new byte[StringUtils.length(tradeData) + 4];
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

    private void unPacket() {
        byte[] recvByte = BytesUtils.hexStringToBytes(commBean.getRecvData());
        String macKey;
        String subTopic;
        String pubTopic;
        String statusTopic;
        try {
            String jsondata = new String(BytesUtils.subBytes(recvByte, 4, recvByte.length - 4), "GBK");
            LoggerUtils.d("jsondata:" + jsondata);
            JSONObject jsonObject = new JSONObject(jsondata);
            String respcode = jsonObject.optString("respcode");
            String result = jsonObject.optString("result");
            if (!"00".equals(respcode)) {
                ToastUtils.toastOnUiThread(this, respcode + (StringUtils.isEmpty(result) ? "终端注册失败" : result));
                finish(RESULT_CANCELED);
                return;
            }

            // 商户数据校验 macdata域值 = transtype+"0.00"+terminal_serialno+respcode
            if (!jsonObject.has("macdata")) {
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
            byte[] decryptedData = RSAUtils.decryptByPrivateKey(Base64Util.decode(jsonObject.getString("macdata")),
                    BmpSecretKey.getClientPrivateKey());
            String block = jsonObject.getString("transtype") + "0.00"
                    + jsonObject.getString("terminal_serialno") + respcode;
            LoggerUtils.d("block:" + block);
            if (!block.equals(new String(decryptedData))) {
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }

            // MAC密钥，客户端公钥加密
            byte[] keyData = RSAUtils.decryptByPrivateKey(Base64Util.decode(jsonObject.getString("mackey")),
                    BmpSecretKey.getClientPrivateKey());
            macKey = new String(keyData).trim();
            subTopic = jsonObject.optString("subtopic");
            pubTopic = jsonObject.optString("pubtopic");
            statusTopic = jsonObject.optString("statustopic");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "返回数据有误！");
            finish(RESULT_CANCELED);
            return;
        }

        // 双倍长或三倍长密钥的十六进制串
        if (!macKey.matches("[0-9A-Fa-f]{32}|[0-9A-Fa-f]{48}")) {
            ToastUtils.toastOnUiThread(this, "MAC密钥有误！");
            finish(RESULT_CANCELED);
            return;
        }
        if (StringUtils.isEmpty(subTopic)) {
            ToastUtils.toastOnUiThread(this, "订阅主题为空！");
            finish(RESULT_CANCELED);
            return;
        }

        ParamsUtil.setString(AppParam.System.Bmpc_MacKey, macKey);
        ParamsUtil.setString(AppParam.Comm.COMPOS_SUBTOPIC, subTopic);
        if (!StringUtils.isEmpty(pubTopic)) {
            ParamsUtil.setString(AppParam.Comm.COMPOS_PUBTOPIC, pubTopic);
        }
        if (!StringUtils.isEmpty(statusTopic)) {
            ParamsUtil.setString(AppParam.Comm.COMPOS_STATUSTOPIC, statusTopic);
        }
        LoggerUtils.d("SUBTOPIC:" + subTopic + ", PUBTOPIC:" + pubTopic + ", STATUSTOPIC:" + statusTopic);
        pubBean.setResCode("00");
        ToastUtils.toastOnUiThread(this, "终端注册成功");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcRegisterActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcRegisterActivity.this, "终端注册失败");
                finish(RESULT_CANCELED);
            }
        }
    }
}

package com.braletec.cashier.activity.trans.pos;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Tlv2Map;
import com.zenranor.jatools.utils.Utils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 下载AID
 *
 */
public class DownloadAIDActivity extends CommunicateActivity {
    private static int RESCODE_COMM;
    private CommBean commBean;
    private int aidNum;
    private int aidIndex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        commBean = (CommBean) this.getIntent().getSerializableExtra("COMMBEAN");
        if (commBean == null) {
            commBean = new CommBean();
        }

        commBean.setPayChannel("card");
        commBean.setHttp(true);
        commBean.setUrl("https://payment.example/upay/UPTP.ebf");
        commBean.setTimeOut(120);

        if (commBean.getTimeOut() > 0) {
            runTimer();
        }
    }


    @Override
    protected void addTxnSteps() {


        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();

                aidNum = ParamsUtil.getInt(AppParam.System.AIDNum);
                aidIndex = 1;
                LoggerUtils.d("aidNum：" + aidNum);

            }
        });

        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                // 每次下载一条AID，从1开始；任一条失败则结束，isUpdateEmvAIDParam保持不变
                while (aidIndex <= aidNum) {


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_comm_message.setText("正在下载AID.." + aidIndex + "/" + aidNum);
                        }
                    });
                    if (!setPacket()) {
                        finish(RESULT_CANCELED);
                        return;
                    }

                    LoggerUtils.i("发送http数据1：" + commBean.getSendData());
                    addTraceNo();
                    if (!commSendAndRecv(commBean)) {
                        finish(RESULT_CANCELED);
                        return;
                    }
                    if (!unPacket()) {
                        finish(RESULT_CANCELED);
                        return;
                    }
                    aidIndex++;
                }
                ParamsUtil.setBoolean(AppParam.System.isUpdateEmvAIDParam, false);
                ToastUtils.toastOnUiThread(DownloadAIDActivity.this, "AID下载成功");

            }
        });


    }

    /**
     * 组AID下载请求：0800 / 950000，63域为当前AID序号
     */
    private boolean setPacket() {
        String bitConfig = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        if (!Isojson.setBitFormat(bitConfig.replaceAll("'", "\""))) {
            return false;
        }

        JSONObject json = new JSONObject();
        Isojson.clearAll(json);

        // 流水号每次循环都取最新值
        pubBean.setTraceNo(ParamsUtil.getString(AppParam.System.traceNo));
        pubBean.setMessageID("0800");
        pubBean.setProcessCode("950000");
        pubBean.setServerCode("14");

        Isojson.setBit(json, 0, pubBean.getMessageID()); //消息类型
        Isojson.setBit(json, 3, pubBean.getProcessCode());     //交易处理码
        Isojson.setBit(json, 11, pubBean.getTraceNo());    //流水号
        Isojson.setBit(json, 25, pubBean.getServerCode());  //服务点条件码
        Isojson.setBit(json, 41, pubBean.getPosID());          //终端ID
        Isojson.setBit(json, 42, pubBean.getShopID());       //商户ID
        Isojson.setBit(json, 60, "A00100");
        Isojson.setBit(json, 63, Utils.bcd2Asc(Utils.int2Bcd(aidIndex)));
        Isojson.setBit(json, 64, "0000000000000000");

        String isoData = Isojson.json2IsoData(json);

        // 数据包含字段64则必须进行MAC生成
        if (!StringUtils.isEmpty(Isojson.getBit(json, 64))) {
            String mac = genMac(isoData);
            if (!StringUtils.isEmpty(mac)) {
                isoData = isoData.substring(0, isoData.length() - 16) + mac;
            }
        }


        commBean.setSendData(addTpdu(isoData, ParamsUtil.getString("bankTpdu")));


        return true;
    }

    /**
     * 依次检查：主机响应、返回码、MAC、AID记录
     */
    private boolean unPacket() {
        String hexData = commBean.getRecvData();
        if (hexData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            return false;
        }

        hexData = delTpdu(hexData);

        Log.i(TAG, "delTpdu:" + hexData);

        if (hexData != null) {


            JSONObject retjson = Isojson.isoData3Json(hexData);

            if (!checkHostResponse(retjson)) {
                ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
                return false;
            }


            String field44 = Isojson.getBit(retjson, 44);
            if (field44 == null) {
                field44 = "";
            }
            pubBean.setField44(field44);

            String resCode = Isojson.getBit(retjson, 39);
            if (resCode == null || resCode.length() != 2) {
                ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
                return false;
            }
            pubBean.setResCode(resCode);
            String resMsg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
            if (!resCode.equals("00")) {
                ToastUtils.toastOnUiThread(this, resCode + (resMsg == null ? "" : resMsg));
                return false;
            }

            if (!checkMAC(hexData, Isojson.getBit(retjson, 64))) {
                ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
                return false;
            }

            // 保存返回信息
            saveResp(retjson);


            final String respFiled63 = Isojson.getBit(retjson, 63);
            Log.d("respFiled63-aid", String.valueOf(respFiled63));
            if (respFiled63 == null || respFiled63.length() <= 6) {
                ToastUtils.toastOnUiThread(this, "AID下载失败");
                return false;
            }

            if (!saveAID(respFiled63)) return false;

        } else {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            return false;
        }
        return true;
    }

    /**
     * 63域：前两位为AID序号，其后为该AID参数的TLV（9F06 AID、DF01、9F09、DF11/DF12/DF13、9F1B、
     * DF15/DF16/DF17、DF14、DF18、9F7B、DF19/DF20/DF21等），原样交给PBOC模块保存
     */
    private boolean saveAID(String respFiled63) {
        try {
            String aid = respFiled63.substring(2);
            Map<String, String> map = Tlv2Map.tlv2Map(aid);
            if (!map.containsKey("9F06")) {
                ToastUtils.toastOnUiThread(this, "AID下载失败");
                return false;
            }
            Log.i(TAG, "AID=" + map.get("9F06"));

            Log.i(TAG, "updateAID=" + aid);
            boolean ret = DeviceHelper.getPBOC().updateAID(1, aid);
            Log.i(TAG, "ret=" + ret);
            if (!ret) {
                ToastUtils.toastOnUiThread(this, "AID保存失败");
                return false;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "AID保存失败:" + e.getMessage());
            return false;
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, e.getMessage());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "AID保存失败:" + e.getMessage());
            return false;
        }

        return true;
    }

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

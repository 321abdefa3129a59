package com.braletec.cashier.activity.trans.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * 下载IC卡参数：0800 / 920000 请求，63域返回IC参数版本、非接参数版本、公钥版本、公钥个数、AID个数，
 * 保存后清除isUpdateEmvICParam；版本有变化时置AID、公钥下载标志
 */
public class DownloadICParamsActivity extends TransBaseActivity {

    private CommBean commBean;
    private static int RESCODE_COMM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                commBean = new CommBean();
                commBean.setPayChannel("card");
                commBean.setHttp(true);
                commBean.setUrl("https://uptp.bank.example/upay/UPTP.ebf");
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //组包
                addTraceNo();
                if (!setPacket()) {
                    finish(Activity.RESULT_CANCELED);
                    return;
                }

                //发送
                Intent intent = new Intent(DownloadICParamsActivity.this, CommunicateActivity.class);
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
    }

    private boolean setPacket() {
        String structure = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        if (!Isojson.setBitFormat(structure.replaceAll("'", "\""))) {
            return false;
        }

        JSONObject sendJson = new JSONObject();
        Isojson.clearAll(sendJson);

        pubBean.setMessageID("0800");
        pubBean.setProcessCode("920000");
        pubBean.setServerCode("14");

        Isojson.setBit(sendJson, 0, pubBean.getMessageID());
        Isojson.setBit(sendJson, 3, pubBean.getProcessCode());
        Isojson.setBit(sendJson, 11, pubBean.getTraceNo());
        Isojson.setBit(sendJson, 25, pubBean.getServerCode());
        Isojson.setBit(sendJson, 41, pubBean.getPosID());
        Isojson.setBit(sendJson, 42, pubBean.getShopID());
        Isojson.setBit(sendJson, 60, "A001" + pubBean.getCurrentOperNo());
        Isojson.setBit(sendJson, 64, "0000000000000000");

        String isoData = Isojson.json2IsoData(sendJson);

        // 数据包含字段64则必须进行MAC生成
        if (!StringUtils.isEmpty(Isojson.getBit(sendJson, 64))) {
            String mac = genMac(isoData);
            if (!StringUtils.isEmpty(mac)) {
                isoData = isoData.substring(0, isoData.length() - 16) + mac;
            }
        }

        commBean.setSendData(addTpdu(isoData, ParamsUtil.getString("bankTpdu")));
        return true;
    }

    private void unPacket() {
        String respBuf = commBean.getRecvData();
        if (respBuf == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        respBuf = delTpdu(respBuf);
        Log.i(TAG, "delTpdu:" + respBuf);
        if (respBuf == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        JSONObject respJson = Isojson.isoData3Json(respBuf);
        if (!checkHostResponse(respJson)) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        String field44 = Isojson.getBit(respJson, 44);
        field44 = field44 == null ? "" : field44;
        pubBean.setField44(field44);

        String resCode = Isojson.getBit(respJson, 39);
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        pubBean.setResCode(resCode);

        String resMsg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
        if (!resCode.equals("00")) {
            ToastUtils.toastOnUiThread(this, resCode + (resMsg == null ? "" : resMsg));
            finish(Activity.RESULT_CANCELED);
            return;
        }

        if (!checkMAC(respBuf, Isojson.getBit(respJson, 64))) {
            ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        //保存返回信息
        saveResp(respJson);

        //63域返回 IC参数信息
        String field63 = Isojson.getBit(respJson, 63);
        if (field63 == null || field63.length() < 36) {
            ToastUtils.toastOnUiThread(this, "返回63域数据包错");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        if (!saveICPrm(field63)) {
            ToastUtils.toastOnUiThread(this, "IC卡参数保存失败");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        ParamsUtil.setBoolean(AppParam.System.isUpdateEmvICParam, false);
        ToastUtils.toastOnUiThread(this, "IC卡参数下载成功");
    }

    /**
     * 63域：0-12 IC参数版本号，12-24 非接参数版本号，24-32 公钥版本号，32-34 公钥个数，34-36 AID个数。
     * 版本与本机不同时，置AID或公钥需下载标志；个数供DownloadAIDActivity、DownloadCAPKActivity循环使用。
     */
    private boolean saveICPrm(String field63) {
        try {
            String emvParamVer = field63.substring(0, 12);
            String emvRFParamVer = field63.substring(12, 24);
            String capkVer = field63.substring(24, 32);
            int capkNum = Integer.parseInt(field63.substring(32, 34));
            int aidNum = Integer.parseInt(field63.substring(34, 36));
            LoggerUtils.d("EmvParamVer:" + emvParamVer + ", EmvRFParamVer:" + emvRFParamVer + ", EMVCAPKVer:" + capkVer
                    + ", CAKeyNum:" + capkNum + ", AIDNum:" + aidNum);

            if (!emvParamVer.equals(ParamsUtil.getString(AppParam.System.EmvParamVer))
                    || !emvRFParamVer.equals(ParamsUtil.getString(AppParam.System.EmvRFParamVer))) {
                ParamsUtil.setBoolean(AppParam.System.isUpdateEmvAIDParam, true);
            }
            if (!capkVer.equals(ParamsUtil.getString(AppParam.System.EMVCAPKVer))) {
                ParamsUtil.setBoolean(AppParam.System.isUpdateEmvCAPK, true);
            }

            ParamsUtil.setString(AppParam.System.EmvParamVer, emvParamVer);     // IC参数版本号
            ParamsUtil.setString(AppParam.System.EmvRFParamVer, emvRFParamVer); // RF参数版本号
            ParamsUtil.setString(AppParam.System.EMVCAPKVer, capkVer);          // CAPK参数版本号
            ParamsUtil.setString(AppParam.System.CAKeyNum, String.valueOf(capkNum)); // 公钥个数
            ParamsUtil.setString(AppParam.System.AIDNum, String.valueOf(aidNum));    // AID个数
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }

    }
}

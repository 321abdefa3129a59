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
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * 下载主密钥：0800 / 900000 请求，61域返回主密钥，装入密码键盘主密钥索引mkeyIndex
 */
public class DownloadKekActivity extends TransBaseActivity {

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
                Intent intent = new Intent(DownloadKekActivity.this, CommunicateActivity.class);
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
        pubBean.setProcessCode("900000");
        pubBean.setServerCode("14");

        Isojson.setBit(sendJson, 0, pubBean.getMessageID());
        Isojson.setBit(sendJson, 3, pubBean.getProcessCode());
        Isojson.setBit(sendJson, 11, pubBean.getTraceNo());
        Isojson.setBit(sendJson, 25, pubBean.getServerCode());
        Isojson.setBit(sendJson, 41, pubBean.getPosID());
        Isojson.setBit(sendJson, 42, pubBean.getShopID());
        Isojson.setBit(sendJson, 60, "A001" + pubBean.getCurrentOperNo());
        // 主密钥未装入前无法计算MAC，同签到一样送全0
        Isojson.setBit(sendJson, 64, "0000000000000000");

        String isoData = Isojson.json2IsoData(sendJson);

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
        Log.i(TAG, "delTpdu len:" + (respBuf == null ? -1 : respBuf.length()));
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

        //61域返回 主密钥
        String field61 = Isojson.getBit(respJson, 61);
        if (field61 == null || field61.length() < 34) {
            ToastUtils.toastOnUiThread(this, "返回61域数据包错");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        if (!saveKEK(field61)) {
            ToastUtils.toastOnUiThread(this, "主密钥保存失败");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        ToastUtils.toastOnUiThread(this, "主密钥下载成功");
    }

    /**
     * 61域：0-2 密钥算法标识，2-34 主密钥（16字节），装入密码键盘主密钥索引mkeyIndex
     */
    private boolean saveKEK(String field61) {
        try {
            String mainKey = field61.substring(2, 34);
            LoggerUtils.d("loadMainKey index:" + ParamsUtil.getInt(AppParam.System.mkeyIndex));
            boolean ret = DeviceHelper.getPinpad().loadMainKey(ParamsUtil.getInt(AppParam.System.mkeyIndex),
                    BytesUtils.hexStringToBytes(mainKey), null);
            LoggerUtils.d("loadMainKey:" + ret);
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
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

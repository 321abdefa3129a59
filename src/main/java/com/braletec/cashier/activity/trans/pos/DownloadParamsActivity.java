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
 * 下载银行参数：0800 / 910000 请求，63域返回终端参数（格式同签到63域），保存后清除isUpdateParam
 */
public class DownloadParamsActivity extends TransBaseActivity {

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
                Intent intent = new Intent(DownloadParamsActivity.this, CommunicateActivity.class);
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
        pubBean.setProcessCode("910000");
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

        //63域返回 参数信息
        String field63 = Isojson.getBit(respJson, 63);
        if (field63 == null || field63.length() < 304) {
            ToastUtils.toastOnUiThread(this, "返回63域数据包错");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        if (!savePrm(field63)) {
            ToastUtils.toastOnUiThread(this, "参数保存失败");
            finish(Activity.RESULT_CANCELED);
            return;
        }

        ParamsUtil.setBoolean(AppParam.System.isUpdateParam, false);
        ToastUtils.toastOnUiThread(this, "参数下载成功");
    }

    /**
     * 63域各参数位置与签到（PosLoginActivity）63域相同，前304位必须有，304-306、306-308可选
     */
    private boolean savePrm(String field63) {
        try {
            ParamsUtil.setString(AppParam.System.SoftwareVer, field63.substring(0, 20));    // 软件版本号
            ParamsUtil.setString(AppParam.System.ParamVer, field63.substring(20, 40));       // 参数版本号
            ParamsUtil.setString(AppParam.System.SoftwareAddress, field63.substring(40, 120));      // 更新软件地址
            String shopName = Utils.byte2GBK(Utils.hexStr2Bytes(field63.substring(120, 200))).trim();
            ParamsUtil.setString(AppParam.System.shopName, shopName);                       // 商户名称
            ParamsUtil.setString(AppParam.System.MerchantMCC, field63.substring(200, 208));  // 商户类别码
            ParamsUtil.setString(AppParam.System.TransCap, field63.substring(208, 256));      // 交易能力
            ParamsUtil.setString(AppParam.System.MaxOffLineAuth, field63.substring(256, 260));   // 最大离线授权次数
            ParamsUtil.setString(AppParam.System.MaxReSendTimes, field63.substring(260, 262));   // 最大联机重发次数
            ParamsUtil.setString(AppParam.System.MaxRefundSendTimes, field63.substring(262, 264)); // 交易重发次数
            ParamsUtil.setString(AppParam.System.MaxOfflineUploadTimes, field63.substring(264, 266));// 离线上传次数
            ParamsUtil.setString(AppParam.System.MaxPinErrTimes, field63.substring(266, 268));   // 密码重试最大次数
            ParamsUtil.setString(AppParam.System.MaxInputAmount, field63.substring(268, 280));   // 最大消费金额
            ParamsUtil.setString(AppParam.System.MaxRefundAmt, field63.substring(280, 292));     // 最大撤销、退货金额

            ParamsUtil.setString(AppParam.System.PreDialFlag, field63.substring(292, 294));      // 是否需要预拨号
            ParamsUtil.setString(AppParam.System.OnlineLogOnFlag, field63.substring(294, 296));  // 是否需要上电联机签到
            ParamsUtil.setString(AppParam.System.VoidNeedPinFlag, field63.substring(296, 298));  // 消费撤销是否需要输入密码
            ParamsUtil.setString(AppParam.System.RefundNeedPinFlag, field63.substring(298, 300));// 退货是否需要输入密码

            if (field63.substring(300, 302).equals("01")) {
                LoggerUtils.d("敏感数据加密true");
                ParamsUtil.setBoolean(AppParam.System.isSensitiveDataEncrypt, true); // 敏感数据是否加密
            } else {
                LoggerUtils.d("敏感数据加密false");
                ParamsUtil.setBoolean(AppParam.System.isSensitiveDataEncrypt, false); // 敏感数据是否加密
            }

            ParamsUtil.setString(AppParam.System.DccFlag, field63.substring(302, 304));       // 境外卡是否走DCC交易流程

            if (field63.length() >= 306) {
                ParamsUtil.setString(AppParam.System.CTLSTransFlag, field63.substring(304, 306));// 非接是否开通
                if (field63.length() >= 308) {
                    ParamsUtil.setString(AppParam.System.DefaultTrans, field63.substring(306, 308));// 默认交易
                }
            }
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

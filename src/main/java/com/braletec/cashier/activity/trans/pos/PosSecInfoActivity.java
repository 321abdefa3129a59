/*
 * Uploads security-control serial information to the bank host as one ISO 8583 request and reports
 * the outcome in toasts. addTxnSteps registers three steps in order. The first builds commBean for
 * an HTTP card channel and initialises pubBean. The second packs the request into commBean and
 * launches CommunicateActivity. The third unpacks the reply. onActivityResult replaces commBean
 * with the bean returned by CommunicateActivity, so unPacket reads the reply from that returned
 * object, and any failed check finishes the activity with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.Doc21Uitl;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * 上传安全管控信息
 */
public class PosSecInfoActivity extends TransBaseActivity {

    /**
     * Shared by all three steps: it carries the packed request to CommunicateActivity and, once
     * onActivityResult replaces it, the host reply.
     */
    private CommBean commBean;
    /**
     * Request code for the CommunicateActivity launch; onActivityResult acts only on results
     * carrying this code.
     */
    private static int RESCODE_COMM = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        // Packing needs commBean and pubBean to exist, so this setup step has to stay ahead of the
        // packing step.
        addStep(new Runnable() {
            @Override
            public void run() {
                commBean = new CommBean();
                commBean.setPayChannel("card");
                commBean.setHttp(true);
                commBean.setUrl("https://uptp.abchina.com/upay/UPTP.ebf");
                initPubBean();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The trace number is advanced before packing because setPacket copies pubBean's
                // trace number into field 11.
                addTraceNo();
                setPacket();

                // The bean travels as a Serializable extra, and the reply is taken from the bean
                // in the result Intent rather than from this instance.
                Intent intent = new Intent(PosSecInfoActivity.this, CommunicateActivity.class);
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

    /**
     * Loads the field layout, fills the fields, then either encrypts sensitive data or pads field
     * 2. It packs the fields to a string, patches in a computed MAC and stores the TPDU-prefixed
     * result as commBean's send data.
     */
    private void setPacket() {
        //消息格式
        String strType = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        // Turns the single-quoted layout into valid JSON, which requires double quotes, before
        // setBitFormat parses it.
        strType = strType.replaceAll("'", "\"");
        boolean bOk = Isojson.setBitFormat(strType);
        // If the layout is rejected, the activity finishes cancelled before any send data is
        // stored.
        if (!bOk) {
            finish(RESULT_CANCELED);
            return;
        }

        JSONObject json = new JSONObject();
        Isojson.clearAll(json);

        // The message ID, processing code and server code are stored on pubBean and then read back
        // from it into fields 0, 3 and 25.
        pubBean.setMessageID("0800");
        pubBean.setProcessCode("960000");
        pubBean.setServerCode("14");

        Isojson.setBit(json, 0, pubBean.getMessageID());
        Isojson.setBit(json, 3, pubBean.getProcessCode());
        Isojson.setBit(json, 11, pubBean.getTraceNo());//系统跟踪号
        Isojson.setBit(json, 25, pubBean.getServerCode());
        Isojson.setBit(json, 41, pubBean.getPosID());//终端号
        Isojson.setBit(json, 42, pubBean.getShopID());//商户号
        String secMgtSerialInfo = Doc21Uitl.getSecManagerInfo();//安全管控序列信息
        Isojson.setBit(json, 58, secMgtSerialInfo);//安全管控序列信息
        Isojson.setBit(json, 63, "A001" + pubBean.getCurrentOperNo());
        // Seeds field 64 with 16 zero hex digits, which is 8 bytes to match the BIN length of 8 in
        // the layout. This leaves the packed string ending in a MAC slot that is overwritten
        // below.
        Isojson.setBit(json, 64, "0000000000000000");//mac

        // When encryption is off, an odd-length field 2 gets a trailing 0, so 19 digits become 20
        // and fill whole BCD bytes.
        if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
            EncryptSensitiveData(json);
        } else {
            String acctNo = Isojson.getBit(json, 2);
            if (acctNo != null && acctNo.length() % 2 == 1) {//卡号为奇数，补0
                acctNo = acctNo + "0";
                Isojson.setBit(json, 2, acctNo);
            }
        }

        // The MAC is computed over the whole packed string, including the zero placeholder at its
        // end.
        String bizDate = Isojson.json2IsoData(json);
        String mac = Isojson.getBit(json, 64);
        // The MAC slot is the last 16 characters. For a 200-character packed string, characters 0
        // to 183 are kept and the generated MAC is appended. An empty generated MAC leaves the
        // zero placeholder in place.
        if (!StringUtils.isEmpty(mac)) {
            String strMAC = genMac(bizDate);
            if (!StringUtils.isEmpty(strMAC)) {
                bizDate = bizDate.substring(0, bizDate.length() - 16) + strMAC;
            }
        }

        // The TPDU header from the bankTpdu parameter is prefixed only after the MAC is computed,
        // so the MAC does not cover it.
        String sendData = addTpdu(bizDate, ParamsUtil.getString("bankTpdu"));
        commBean.setSendData(sendData);
    }

    /**
     * Checks the reply in a fixed order and stops at the first failure with a toast and
     * RESULT_CANCELED. The order is: a missing reply, a TPDU removal that fails, the host response
     * check, a field 39 that is absent or not two characters, a field 39 other than 00, and then
     * the MAC. Because the MAC is checked only for an 00 reply, a rejection is reported without
     * MAC verification.
     */
    private void unPacket() {

        // 接收银行返回数据解包
        String recvData = commBean.getRecvData();

        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        String bizData = delTpdu(recvData);
        Log.i(TAG, "delTpdu:" + bizData);

        if (bizData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        JSONObject resJson = Isojson.isoData3Json(bizData);

        boolean bOk = checkHostResponse(resJson);
        if (!bOk) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
            finish(RESULT_CANCELED);
            return;
        }

        // An absent field 44 becomes an empty string, so pubBean always receives a value and the
        // hex decoding below never gets null.
        String cmmctData = Isojson.getBit(resJson, 44);
        if (cmmctData == null) {
            cmmctData = "";
        }
        pubBean.setField44(cmmctData);
        String resCode = Isojson.getBit(resJson, 39);
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        }

        pubBean.setResCode(resCode);

        // Field 44 is read as hex-encoded GBK text, so hex 3132 decodes to 12, and that text is
        // appended to the response code in the rejection toast.
        byte[] bytes = Utils.hexStr2Bytes(cmmctData);
        String data = Utils.byte2GBK(bytes);
        if (!resCode.equals("00")) {
            ToastUtils.toastOnUiThread(this, resCode + ((data == null) ? "" : data));
            finish(RESULT_CANCELED);
            return;
        }

        String mac = Isojson.getBit(resJson, 64);
        // The MAC is verified over the TPDU-stripped reply, matching the way the request MAC was
        // computed without the TPDU.
        bOk = checkMAC(bizData, mac);
        if (!bOk) {
            ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
            finish(RESULT_CANCELED);
            return;
        }

        ToastUtils.toastOnUiThread(this,"安全信息上送成功");
    }

    /**
     * On RESULT_OK, the returned bean replaces commBean so that unPacket sees the host reply. A
     * missing bean, or any other result code, finishes the activity cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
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

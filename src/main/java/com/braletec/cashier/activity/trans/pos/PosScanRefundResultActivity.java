/*
 * Sends a refund request for a scanned-code payment to the host and records the outcome. Three
 * queued steps run the transaction: the first copies the stored original transaction into pubBean,
 * the second builds and exchanges a 0120 message with retries, and the third stores the result
 * record and opens the printer screen. setPacket writes commBean's send data, commSendAndRecv
 * fills its receive data, and unPacket decodes the reply into pubBean. The shared pubBean and
 * commBean carry state between all of these methods. Any step that fails calls finish with
 * RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.pos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Doc21Uitl;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

public class PosScanRefundResultActivity extends CommunicateActivity {

    /**
     * Request codes passed to startActivity so onActivityResult can tell which child screen
     * returned; RESCODE_PRINT_WATER is used for the printer screen and RESCODE_COMM is checked in
     * onActivityResult.
     */
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_COMM = 2;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_PRINT_WATER = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        // Step one. The transaction being refunded becomes the working bean; without it there is
        // nothing to refund, so the activity ends.
        addStep(new Runnable() {
            public void run() {
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    // Keeps the original trace number, because commAndWaitForResult overwrites
                    // pubBean's trace before every send and setPacket still needs the original for
                    // field 48.
                    pubBean.setOldTrace(oldPubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(PosScanRefundResultActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                }
            }
        });
        // Step two runs the network exchange; any false result from the retry loop cancels the
        // activity.
        addAsyncStep(new Runnable() {
            public void run() {
                if (!commAndWaitForResult()) {
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });

        // Step three runs after a successful exchange: it bumps the invoice counter, stores the
        // record with status 1 and opens the printer with print type 8.
        addStep(new Runnable() {
            public void run() {
                try {
                    TransBaseActivity.addInvoiceNo();
                    LoggerUtils.d("addwater");
                    Water water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);
                    ToastUtils.show(PosScanRefundResultActivity.this, "交易成功");
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    // The number of copies comes from system params and is 2 when none is set.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent1 = new Intent(PosScanRefundResultActivity.this, PrinterActivity.class);
                    intent1.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent1, RESCODE_PRINT_WATER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only for an approved reply. Replies whose code means "still processing" are
     * resent after a 2 second wait and do not use up an attempt. A send or receive failure uses
     * one of three attempts, so three failed exchanges in a row return false. The loop also stops
     * once mContext is null.
     */
    private boolean commAndWaitForResult() {
        int num = 3;//通讯失败最多三次
        while (num > 0 && (mContext != null)) {
            // Each attempt takes a new trace number from params and then advances the stored
            // counter, so no two sends share a trace.
            pubBean.setTraceNo(ParamsUtil.getString(AppParam.System.traceNo));
            super.addTraceNo();
            setPacket();
            // Clears the last reply so a failed exchange cannot leave old data for unPacket to
            // read.
            commBean.setRecvData("");
            if (commSendAndRecv()) {
                // Defaults that remain if unPacket returns early on a bad packet; "FF" matches
                // neither list below, so the method returns false.
                pubBean.setResCode("FF");
                pubBean.setField44("交易失败");
                //解包
                unPacket();
                // Codes 04, F1, F2, F3 and F6 lead to a wait and a resend with a fresh trace
                // number and rebuilt packet.
                if ("04".equals(pubBean.getResCode()) || "F1".equals(pubBean.getResCode()) || "F2".equals(pubBean.getResCode())
                        || "F3".equals(pubBean.getResCode()) || "F6".equals(pubBean.getResCode())) {//等待后重新发送，不计次数
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                    continue;
                } else if ("00".equals(pubBean.getResCode()) || "F0".equals(pubBean.getResCode()) || "F5".equals(pubBean.getResCode())
                        || "R0".equals(pubBean.getResCode())) {
                    // Approval codes F0, F5 and R0 are stored as "00", so later code only has to
                    // check for "00".
                    pubBean.setResCode("00");
                    return true;
                } else {
                    // Any other code, including a MAC failure (which unPacket sets to "FF"), ends
                    // the loop as a failure.
                    return false;
                }
            }
            num--;
        }
        return false;
    }

    /**
     * Builds the 0120 request from pubBean, adds area code and TPDU, and stores it in commBean.
     * The field format table must be loaded into Isojson before any bit is set or packed.
     */
    private void setPacket() {
        String settingJson = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        // The table is written with single quotes to fit in a Java string; they are turned into
        // double quotes so it parses as JSON.
        boolean formatOk = Isojson.setBitFormat(settingJson.replaceAll("'", "\""));
        if (!formatOk) {
            finish(RESULT_CANCELED);
            return;
        }
        JSONObject json = new JSONObject();

        Isojson.clearAll(json);
        pubBean.setMessageID("0120");
        pubBean.setServerCode("58");
        // Only these three refund types set a process code; any other type keeps whatever process
        // code pubBean already holds.
        if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND) {
            pubBean.setProcessCode("2000B0");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND) {
            pubBean.setProcessCode("2000B1");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
            pubBean.setProcessCode("2000B3");
        }
        Isojson.setBit(json, 0, pubBean.getMessageID());
        Isojson.setBit(json, 3, pubBean.getProcessCode());
        Isojson.setBit(json, 11, pubBean.getTraceNo());
        Isojson.setBit(json, 25, pubBean.getServerCode());
        Isojson.setBit(json, 41, pubBean.getPosID());
        Isojson.setBit(json, 42, pubBean.getShopID());
        // Field 48 joins the original trace with field 62 of the original transaction.
        Isojson.setBit(json, 48, pubBean.getOldTrace() + pubBean.getField62());
        Isojson.setBit(json, 49, pubBean.getCurrencyCode());
        Isojson.setBit(json, 60, pubBean.getCurrentOperNo());
        // Field 62 is the invoice number followed by the batch number.
        Isojson.setBit(json, 62, pubBean.getInvoice() + pubBean.getBatchNo());
        Isojson.setBit(json, 63, Doc21Uitl.getField63Info());
        // Sixteen zero characters hold a place for the MAC so the packed length already includes
        // it.
        Isojson.setBit(json, 64, "0000000000000000");
        //do敏感信息加密
        if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
            EncryptSensitiveData(json);
        } else {
            String field2 = Isojson.getBit(json, 2);
            // BCD packing needs an even number of digits, so an odd value such as "1234567" is
            // sent as "12345670".
            if (field2 != null && field2.length() % 2 == 1) {
                Isojson.setBit(json, 2, field2 + "0");//奇偶判断
            }
        }
        String isoData = Isojson.json2IsoData(json);
        // Bit 64 is always set above, so a MAC is computed over the packed data; when genMac
        // returns one, the last 16 characters (the placeholder) are replaced with it.
        if (StringUtils.isEmpty(Isojson.getBit(json, 64))) {
        } else {//MAC加密
            String mac = genMac(isoData);
            if (StringUtils.isEmpty(mac)) {
            } else {
                isoData = isoData.substring(0, isoData.length() - 16) + mac;
            }
        }
        // Area code is added first, then a TPDU chosen by pay channel; the same branch tags
        // commBean with the channel name.
        String sendData = addAreaCode(isoData, ParamsUtil.getString(AppParam.System.air_code));
        if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND) {
            sendData = addTpdu(sendData, ParamsUtil.getString("wechatTpdu"));
            commBean.setPayChannel("wx");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND) {
            sendData = addTpdu(sendData, ParamsUtil.getString("alipayTpdu"));
            commBean.setPayChannel("ali");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND) {
            sendData = addTpdu(sendData, ParamsUtil.getString("unionTpdu"));
            commBean.setPayChannel("up");
        } else {
            sendData = addTpdu(sendData, ParamsUtil.getString("bankTpdu"));
            commBean.setPayChannel("card");
        }
        commBean.setSendData(sendData);
    }

    /**
     * Decodes commBean's reply into pubBean. Each failed check shows a message and finishes; it
     * does not throw. The caller then reads pubBean's response code to decide what to do.
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        // The TPDU header is removed before parsing; a null result means the reply could not be
        // used.
        recvData = delTpdu(recvData);
        Log.i(TAG, "delTpdu:" + recvData);

        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        JSONObject json = Isojson.isoData3Json(recvData);
        if (!checkHostResponse(json)) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
            finish(RESULT_CANCELED);
            return;
        }
        String field44 = Isojson.getBit(json, 44);
        // A missing field 44 is treated as empty so the hex-to-text step below always gets a
        // string.
        field44 = field44 == null ? "" : field44;
        String resCode = Isojson.getBit(json, 39);
        // The response code must be exactly two characters; anything else counts as a bad packet.
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        }
        pubBean.setResCode(resCode);
        // Field 44 arrives as hex; it is turned into bytes and read as GBK text for display.
        field44 = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
        pubBean.setField44(field44);

        // Approved and pending codes both need a valid MAC before the reply is accepted; other
        // codes skip the MAC check.
        if (resCode.equals("00") || resCode.equals("F0") || resCode.equals("F5") || resCode.equals("R0")
                || resCode.equals("04") || resCode.equals("F1") || resCode.equals("F2") || resCode.equals("F3") || resCode.equals("F6")) {
            String mac = Isojson.getBit(json, 64);
            if (!checkMAC(recvData, mac)) {
                try {
                    // On MAC failure the reversal record is updated with code "A0", and the
                    // response code is set to "FF" so the caller's loop treats the reply as
                    // failed.
                    updateReverseWater("A0", null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                pubBean.setResCode("FF");
                ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
            saveResp(json);
            LoggerUtils.d("退款订单号:" + pubBean.getField57());
            // Field 57 of the reply is kept as the refund order number.
            pubBean.setCodeRefundOrderNo(pubBean.getField57());
        } else {
            // A declined reply clears the reversal flag and finishes the activity.
            setReversalFlg(false);
            if ("81".equals(resCode)) {
                // Code 81 clears the login flag in system params.
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
            }
            ToastUtils.toastOnUiThread(this, resCode + (field44 == null ? "交易失败" : field44));
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for RESCODE_COMM are handled: a successful result replaces commBean with
        // the returned one, and a cancelled result or missing bean ends the activity.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(PosScanRefundResultActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else {
                ToastUtils.show(PosScanRefundResultActivity.this, "用户取消");
                finish(RESULT_CANCELED);
                return;
            }
        }
    }

}

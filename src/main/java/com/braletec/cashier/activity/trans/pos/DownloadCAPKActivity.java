/*
 * Downloads CA public keys from the host one key per request, using the communication flow
 * provided by CommunicateActivity. A synchronous first step reads the configured key count and
 * resets the index to 1. An asynchronous step then loops from 1 to that count: it packs an 0800
 * request whose field 63 carries the current index, sends it, and unpacks the reply. Each reply's
 * field 63 is rebuilt into a tag-length-value string and passed to updateRID. The commBean,
 * pubBean, capkIndex and capkNum fields are shared across these steps, and a failure in the loop
 * finishes the activity with RESULT_CANCELED.
 */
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
import com.zenranor.jatools.utils.Utils;
import com.evretec.utils.TlvUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 下载公钥
 *
 */
public class DownloadCAPKActivity extends CommunicateActivity {
    /**
     * Private and never assigned in this class, so it keeps Java's default of 0, the request code
     * that onActivityResult compares against.
     */
    private static int RESCODE_COMM;
    /**
     * Carries the channel, URL, timeout and the hex send and receive buffers between setPacket,
     * commSendAndRecv and unPacket; onActivityResult replaces it with the bean returned there.
     */
    private CommBean commBean;
    /**
     * Number of keys to fetch, read from AppParam.System.CAKeyNum in the first step.
     */
    private int capkNum;
    /**
     * 1-based index of the key being requested; it is packed into field 63 and only advances after
     * the reply for that key was stored.
     */
    private int capkIndex;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        // Reuse a CommBean passed in by the caller, if any, otherwise start from an empty one.
        commBean = (CommBean) this.getIntent().getSerializableExtra("COMMBEAN");
        if (commBean == null) {
            commBean = new CommBean();
        }

        // Whatever the caller passed, the channel, HTTP mode, endpoint and a 120 second timeout
        // are overwritten here.
        commBean.setPayChannel("card");
        commBean.setHttp(true);
        commBean.setUrl("https://payment.example/upay/UPTP.ebf");
        commBean.setTimeOut(120);

        // Always true after the timeout set above, so the timer is started on every run.
        if (commBean.getTimeOut() > 0) {
            runTimer();
        }
    }


    @Override
    protected void addTxnSteps() {


        // Runs first: initialises the shared pubBean read by setPacket and resets the counter so
        // the loop starts at key 1.
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();

                capkNum = ParamsUtil.getInt(AppParam.System.CAKeyNum);
                capkIndex = 1;
                LoggerUtils.d("capkNum：" + capkNum);

            }
        });

        // Sends one request per key; e.g. capkNum 3 gives three round trips with field 63 built
        // from 1, 2 and 3. If capkNum is 0 or below the body never runs, yet the update flag is
        // still cleared.
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                while (capkIndex <= capkNum) {


                    // The progress text is posted to the UI thread because this loop runs in the
                    // async step.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_comm_message.setText("正在下载公钥.." + capkIndex + "/" + capkNum);
                        }
                    });
                    if (!setPacket()) {
                        finish(RESULT_CANCELED);
                        return;
                    }

                    LoggerUtils.i("发送http数据1：" + commBean.getSendData());
                    // The trace number advances after the packet is built, so each request carries
                    // the current value and the next request gets the following one.
                    addTraceNo();
                    if (!commSendAndRecv()) {
                        finish(RESULT_CANCELED);
                        return;
                    }
                    if (!unPacket()) {
                        finish(RESULT_CANCELED);
                        return;
                    }
                    // Reached only after the key was saved; any failure above has already finished
                    // the activity and left the loop.
                    capkIndex++;
                }
                // Cleared only after the loop completes, so a run that stops early leaves this
                // flag unchanged.
                ParamsUtil.setBoolean(AppParam.System.isUpdateEmvCAPK, false);
                ToastUtils.toastOnUiThread(DownloadCAPKActivity.this, "公钥下载成功");

            }
        });


    }

    /**
     * Builds the hex request for key capkIndex and stores it with commBean.setSendData; returns
     * false only if the field layout cannot be loaded.
     */
    private boolean setPacket() {
        // Field layout for packing: each entry gives a field's encoding and maximum length, and
        // the single quotes are swapped for double quotes below so it parses as JSON.
        String bitConfig = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        if (!Isojson.setBitFormat(bitConfig.replaceAll("'", "\""))) {
            return false;
        }

        JSONObject json = new JSONObject();
        Isojson.clearAll(json);

        // The same message type, processing code and service code are used for every key; only the
        // trace number and field 63 change between requests.
        pubBean.setMessageID("0800");
        pubBean.setProcessCode("930000");
        pubBean.setServerCode("14");

        Isojson.setBit(json, 0, pubBean.getMessageID()); //消息类型
        Isojson.setBit(json, 3, pubBean.getProcessCode());     //交易处理码
        Isojson.setBit(json, 11, pubBean.getTraceNo());    //流水号
        Isojson.setBit(json, 25, pubBean.getServerCode());  //服务点条件码
        Isojson.setBit(json, 41, pubBean.getPosID());          //终端ID
        Isojson.setBit(json, 42, pubBean.getShopID());       //商户ID
        Isojson.setBit(json, 60, "A00100");
        // The int index is converted to BCD and then to an ASCII string for field 63.
        Isojson.setBit(json, 63, Utils.bcd2Asc(Utils.int2Bcd(capkIndex)));
        // Sixteen zeros reserve field 64 so the packed data already has its final length before
        // the MAC is known.
        Isojson.setBit(json, 64, "0000000000000000");

        if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
            EncryptSensitiveData(json);
        } else {
            String data = Isojson.getBit(json, 2);
            if (data != null) {
                if (data.length() % 2 == 1) {   //根据字段2的数据为奇数，则在后面加一位'0'使得数据长度变为偶数
                    data = data + "0";
                    Isojson.setBit(json, 2, data);
                }
            }
        }

        String isoData = Isojson.json2IsoData(json);

        // 数据包含字段64则必须进行MAC生成
        if (!StringUtils.isEmpty(Isojson.getBit(json, 64))) {
            String mac = genMac(isoData);
            if (!StringUtils.isEmpty(mac)) {
                // The MAC overwrites the last 16 characters, which are the field 64 placeholder;
                // if genMac returns empty, the zeros are sent as they are.
                int len = isoData.length();
                isoData = isoData.substring(0, len - 16) + mac;
            }
        }


        // The TPDU header configured under bankTpdu is prefixed before the data is handed to
        // commBean.
        String hexData = addTpdu(isoData, ParamsUtil.getString("bankTpdu"));

        commBean.setSendData(hexData);


        return true;
    }

    /**
     * Checks the reply in order (presence, TPDU removal, header check, response code, MAC, field
     * 63 length) and stops with a toast at the first failure; on success it stores the key via
     * saveCAPK.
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


            // Field 44 is optional; defaulting it to an empty string keeps null out of pubBean and
            // the decoding below.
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
            // Field 44 holds hex bytes decoded as GBK text; the text is shown after the code when
            // the reply is rejected.
            String resMsg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
            if (!resCode.equals("00")) {
                ToastUtils.toastOnUiThread(this, resCode + (resMsg == null ? "" : resMsg));
                return false;
            }

            // The MAC is checked only after a 00 reply, against the data with the TPDU removed.
            if (!checkMAC(hexData, Isojson.getBit(retjson, 64))) {
                ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
                return false;
            }

            // 保存返回信息
            saveResp(retjson);


            final String respFiled63 = Isojson.getBit(retjson, 63);
            Log.d("respFiled63-capk", String.valueOf(respFiled63));
            // Field 63 of 6 characters or fewer is rejected here; data that is longer but still
            // too short fails inside saveCAPK when a substring runs past the end.
            if (respFiled63 == null || respFiled63.length() <= 6) {
                Log.d(TAG, "run: 短了");
                ToastUtils.toastOnUiThread(this, "CAPK下载失败");
                return false;
            }

            if (!saveCAPK(respFiled63)) return false;

        } else {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            return false;
        }
        return true;
    }

    /**
     * Walks field 63 as a hex string with a moving index and appends each part to capk as tag,
     * length and value. After the first 2 characters the layout is RID 10, key index 2, hash
     * algorithm 2, key algorithm 2, modulus length 2, modulus, exponent 6, checksum 40 and expiry
     * 6 characters; a modulus length of 80 means 2+18+256+52 = 328 characters in total.
     */
    private boolean saveCAPK(String respFiled63) {
        try {
            int i = 0;

            boolean ret = false;
            // The first 2 characters are skipped, so the RID occupies offsets 2 to 11.
            int index = i + 2;
            String rid = respFiled63.substring(index, index + 10);
            String capk = "9F0605" + rid;
            index += 10;
            // This local String shadows the capkIndex field and holds the index returned by the
            // host.
            String capkIndex = respFiled63.substring(index, index + 2);
            capk += "9F2201" + capkIndex;
            index += 2;
            String hashArithIndex = respFiled63.substring(index, index + 2);
            capk += "DF0601" + hashArithIndex;
            index += 2;
            String algArithIndex = respFiled63.substring(index, index + 2);
            capk += "DF0701" + algArithIndex;
            index += 2;


            // Two hex characters give the modulus length in bytes, which is doubled to count hex
            // characters: 80 means 128 bytes, so 256 characters are read.
            long tempLen = Utils.hex2Long(Utils.asc2Bcd(respFiled63.substring(index, index + 2)));
            int capkLen = (int) (tempLen * 2);
            Log.i(TAG, "capk len=" + capkLen);
            index += 2;


            HashMap<String, String> map = new HashMap<>();
            String DF02 = respFiled63.substring(index, capkLen + index);
            Log.i(TAG, "DF02=" + DF02);
            index += capkLen;
            map.put("DF02", DF02);
            // The DF02 tag and its length come from TlvUtil, while every other tag here uses a
            // fixed length written inline.
            byte[] tlv = TlvUtil.mapToTlv(map);
            Log.i(TAG, "var2=" + Utils.bcd2Asc(tlv));
            capk += Utils.bcd2Asc(tlv);

            String ascRid = capk;
            Log.i(TAG, "ascRid=" + ascRid);
            String checkSum = respFiled63.substring(index, index + 6);
            // An exponent of 000003 is stored as the one-byte value 03; any other exponent is kept
            // as three bytes.
            if (checkSum.equals("000003")) {
                capk += "DF040103";
            } else {
                capk += "DF0403" + respFiled63.substring(index, index + 6);
            }
            index += 6;

            // 40 hex characters are 20 bytes, which matches the length 14 hex in the DF03 header.
            String capkCs = respFiled63.substring(index, index + 40);
            capk += "DF0314" + capkCs;
            index += 40;

            // The six expiry digits get a 20 prefix to form an 8-digit, 4-byte value, e.g. 291231
            // becomes 20291231.
            String expDate = "20" + respFiled63.substring(index, index + 6);
            Log.i(TAG, "expDate=" + expDate);
            Log.i(TAG, "expDate=" + Utils.str2Asc(expDate));
            capk += "DF0504" + expDate;


            Log.i(TAG, "updateRID=" + capk);
            // updateRID receives the concatenated TLV string, and a false return is reported as a
            // save failure.
            ret = DeviceHelper.getPBOC().updateRID(1, capk);
            Log.i(TAG, "ret=" + ret);
            if (!ret) {
                ToastUtils.toastOnUiThread(this, "公钥保存失败");
                return false;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "公钥保存失败:" + e.getMessage());
            return false;
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, e.getMessage());
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "公钥保存失败:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Cuts assic from offset up to the end index passed as length, then prefixes tag and the byte
     * count written as decimal digits, zero-padded below 10; e.g. data ABCDEF gives tag + 03 +
     * ABCDEF. Returns null if the bounds are invalid.
     */
    public String setAIDTag(String tag, int offset, int length, String assic) throws RemoteException {
        String data;
        try {
            data = assic.substring(offset, length);
        } catch (Exception e) {
            e.printStackTrace();
            data = null;
            return data;
        }
        return (data.length() / 2 < 10 ? tag + "0" + data.length() / 2 + data : tag + data.length() / 2 + data);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for RESCODE_COMM are handled; any result other than RESULT_OK is shown as a
        // user cancel and ends the activity.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // A successful result must carry a CommBean; without one the activity ends with
                // RESULT_CANCELED.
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

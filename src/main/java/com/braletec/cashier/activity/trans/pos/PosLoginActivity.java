/*
 * Runs a terminal sign-on exchange with the bank host and stores what the host sends back.
 * addTxnSteps queues three steps with addStep: prepare the request objects, build and send the
 * packet, then parse the reply. setPacket declares the field layout to Isojson, fills the request
 * fields from pubBean, adds the TPDU and leaves the result in commBean. CommunicateActivity does
 * the sending, and onActivityResult swaps in the CommBean it returns so that unPacket can read the
 * received data. unPacket checks the reply, loads the returned work keys into the pinpad, saves
 * counters and terminal parameters through ParamsUtil and sets the login flag.
 */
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
import com.braletec.cashier.utils.Doc21Uitl;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * Sign-on transaction: each failure path shows a toast and ends with RESULT_CANCELED, and only a
 * reply that passes every check reaches the login flag.
 */
public class PosLoginActivity extends TransBaseActivity {

    /**
     * Holds the outgoing request until the send step, then the reply object returned by
     * CommunicateActivity; unPacket reads its received data.
     */
    private CommBean commBean;
    /**
     * Request code used for the CommunicateActivity launch and matched in onActivityResult; it is
     * never assigned here, so it keeps the int default of 0.
     */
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
                // A new CommBean on each run, so no send or receive data is left over from an
                // earlier sign-on.
                commBean = new CommBean();
                commBean.setPayChannel("card");
                commBean.setHttp(true);
                commBean.setUrl("https://uptp.bank.example/upay/UPTP.ebf");
                // pubBean is initialised first and only then given the LOGON transaction type.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //组包
                addTraceNo();
                // Must follow addTraceNo, because setPacket copies pubBean's trace number into
                // field 11.
                setPacket();

                //发送
                Intent intent = new Intent(PosLoginActivity.this, CommunicateActivity.class);
                // The bean travels to CommunicateActivity as a Serializable extra, and the reply
                // comes back in a bean read in onActivityResult, not in this field.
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

    /**
     * Builds the sign-on request; on success commBean holds the TPDU-prefixed packet, and if the
     * layout is rejected the activity finishes canceled with no send data set.
     */
    private void setPacket() {
        //设置包结构
        String structure = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        // The layout is written with single quotes inside the Java literal; JSON needs double
        // quotes, so they are swapped before parsing.
        structure = structure.replaceAll("'", "\"");
        if (!Isojson.setBitFormat(structure)) {
            finish(Activity.RESULT_CANCELED);
            return;
        }

        JSONObject sendJson = new JSONObject();

        //clear all
        Isojson.clearAll(sendJson);

        // The message ID, processing code and service code are kept on pubBean as well as written
        // into the packet.
        pubBean.setMessageID("0800");
        pubBean.setProcessCode("940000");
        pubBean.setServerCode("14");

        //组包
        Isojson.setBit(sendJson, 0, pubBean.getMessageID());
        Isojson.setBit(sendJson, 3, pubBean.getProcessCode());
        Isojson.setBit(sendJson, 11, pubBean.getTraceNo());
        Isojson.setBit(sendJson, 25, pubBean.getServerCode());
        Isojson.setBit(sendJson, 41, pubBean.getPosID());
        Isojson.setBit(sendJson, 42, pubBean.getShopID());
        Isojson.setBit(sendJson, 58, Doc21Uitl.getField58Info());
        // Field 60 is the fixed prefix "A001" followed by the current operator number.
        Isojson.setBit(sendJson, 60, "A001" + pubBean.getCurrentOperNo());
        Isojson.setBit(sendJson, 64, "0000000000000000");

        String sendJsonStr = Isojson.json2IsoData(sendJson);
        // The packed string and the stored "bankTpdu" parameter go to addTpdu, and its result is
        // the exact data that gets sent.
        String sendStr = addTpdu(sendJsonStr, ParamsUtil.getString("bankTpdu"));

        commBean.setSendData(sendStr);
    }

    /**
     * Parses and checks the reply. Each field check stops at its first failure, so settings saved
     * by earlier checks stay stored even if a later field is bad.
     */
    private void unPacket() {
        String respBuf = commBean.getRecvData();
        if (respBuf == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        // delTpdu can also give null, so the result is checked again after the first null test.
        respBuf = delTpdu(respBuf);
        Log.i(TAG, "delTpdu len:" + (respBuf == null ? -1 : respBuf.length()));
        if (respBuf == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(Activity.RESULT_CANCELED);
            return;
        } //end if

        JSONObject respJson = Isojson.isoData3Json(respBuf);

        String field44 = Isojson.getBit(respJson, 44);
        // A missing field 44 becomes an empty string, so the hex decode below and the value stored
        // on pubBean are never null.
        field44 = field44 == null ? "" : field44;
        pubBean.setField44(field44);

        String resCode = Isojson.getBit(respJson, 39);
        // The response code must be exactly two characters; anything else is treated as a corrupt
        // packet.
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
            finish(Activity.RESULT_CANCELED);
            return;
        } //end if

        pubBean.setResCode(resCode);

        // Field 44 holds hex text, which is turned into bytes and decoded as GBK to give the
        // message shown with a failing code.
        String resMsg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
        // Any code but "00" fails; for example "05" shows "05" followed by the decoded field 44
        // text.
        if (!resCode.equals("00")) {
            ToastUtils.toastOnUiThread(this, resCode + (resMsg == null ? "" : resMsg));
            finish(Activity.RESULT_CANCELED);
            return;
        } //end if

        //保存返回信息
        saveResp(respJson);

        //61 域返回 工作密钥
        String field61 = Isojson.getBit(respJson, 61);
        // 66 is the shortest field 61 saveKEY can use: 2 characters of algorithm ID plus two
        // 32-character hex keys.
        if (field61 == null || field61.length() < 66) {
            ToastUtils.toastOnUiThread(this, "返回61域数据包错");
            finish(Activity.RESULT_CANCELED);
            return;

        } else {
            if (!saveKEY(field61)) {
                ToastUtils.toastOnUiThread(this, "工作密钥保存失败");
                finish(Activity.RESULT_CANCELED);
                return;
            } //end if
        } //end if

        //62域返回 凭证号 批次号
        String field62 = Isojson.getBit(respJson, 62);
        // Needs at least 12 characters: a six-digit invoice number followed by a six-digit batch
        // number.
        if (field62 == null || field62.length() < 12) {
            ToastUtils.toastOnUiThread(this, "返回62域数据包错");
            finish(Activity.RESULT_CANCELED);
            return;

        } else {
            try {
                String invoiceNo = field62.substring(0, 6);
                // String comparison, so the stored invoice number only moves forward; for example
                // "000120" replaces "000100". A null stored value makes compareTo throw, and that
                // is caught below. The batch number is always overwritten.
                if (invoiceNo.compareTo(ParamsUtil.getString(AppParam.System.invoice)) > 0) {
                    ParamsUtil.setString(AppParam.System.invoice, invoiceNo);//凭证号
                }
                ParamsUtil.setString(AppParam.System.batchNo, field62.substring(6, 12)); //保存新批次号

            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.toastOnUiThread(this, "参数保存失败:" + e.getMessage());
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } //end if

        //11域  系统跟踪号
        String field11 = Isojson.getBit(respJson, 11);
        if (field11 == null || field11.length() < 6) {
            ToastUtils.toastOnUiThread(this, "返回11域数据错");
            finish(Activity.RESULT_CANCELED);
            return;

        } else {
            try {
                String newTraceNo = field11.substring(0, 6);
                // The next trace number is the host's value plus one, and it is only saved if the
                // host's value is above the stored one; for example "999999" becomes 1000000,
                // wraps to 1 and is stored as "000001". A field that is not a number throws and is
                // caught.
                if (newTraceNo.compareTo(ParamsUtil.getString(AppParam.System.traceNo)) > 0) {
                    //取新的流水号，超过999999从1开始
                    int iTraceNo = Integer.parseInt(newTraceNo) + 1;
                    if (iTraceNo > 999999) {
                        iTraceNo = 1;
                    }

                    ParamsUtil.setString(AppParam.System.traceNo, String.format("%06d", iTraceNo));
                }
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtils.toastOnUiThread(this, "参数保存失败:" + e.getMessage());
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } //end if

        //63域返回 参数信息
        String field63 = Isojson.getBit(respJson, 63);
        // Field 63 is optional: if it is missing or under 304 characters it is skipped without an
        // error, and the stored parameters stay as they were.
        if (field63 != null && field63.length() >= 304) {      //长度304
            if (!savePrm(field63)) {
                ToastUtils.toastOnUiThread(this, "参数保存失败");
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } //end if

        // Reached only after fields 39, 61, 62 and 11, and field 63 when present, have all passed.
        ParamsUtil.setBoolean(AppParam.System.isLogin, true);

        ToastUtils.toastOnUiThread( this, "签到成功" );
    }
    
    /**
     * Splits field 61 at fixed offsets: characters 0-2 are the algorithm ID, 2-34 the PIN key and
     * 34-66 the MAC key, each 16 bytes once hex-decoded. Both keys are loaded under the same
     * mkeyIndex parameter. Any exception, including a pinpad error, returns false.
     */
    private boolean saveKEY(String field61){
        try {
			ParamsUtil.setString(AppParam.System.MacType, field61.substring(0, 2)); //密钥算法标识
			String pinKey = field61.substring(2, 34);
			LoggerUtils.d("PINwrkkey");
			DeviceHelper.getPinpad().loadWorkKey(2, ParamsUtil.getInt(AppParam.System.mkeyIndex), ParamsUtil.getInt(AppParam.System.mkeyIndex),
					BytesUtils.hexStringToBytes(pinKey), null);// 加载PINKEY 密钥
			// The algorithm ID and PIN key have already been stored or loaded by now, so a failure
			// here leaves them in place.
			String macKey = field61.substring(34, 66);
			LoggerUtils.d("MACwrkkey");
			DeviceHelper.getPinpad().loadWorkKey(1, ParamsUtil.getInt(AppParam.System.mkeyIndex), ParamsUtil.getInt(AppParam.System.mkeyIndex),
					BytesUtils.hexStringToBytes(macKey), null);// 加载mac
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} 
        
    }

    /**
     * Reads fixed-width slices of field 63, which the caller guarantees is at least 304 characters
     * long. An exception returns false, and the values saved before it stay stored.
     */
    private boolean savePrm(String field63) {
        try {
            ParamsUtil.setString(AppParam.System.SoftwareVer, field63.substring(0, 20));    // 软件版本号
            ParamsUtil.setString(AppParam.System.ParamVer, field63.substring(20, 40));       // 参数版本号
            ParamsUtil.setString(AppParam.System.SoftwareAddress, field63.substring(40, 120));      // 更新软件地址
            // Characters 120-200 are 80 hex digits, which is 40 bytes of GBK text; the result is
            // trimmed before it is saved.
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

            // Only "01" turns sensitive-data encryption on; every other value stores false.
            if (field63.substring(300, 302).equals("01")) {
                LoggerUtils.d("敏感数据加密true");
                ParamsUtil.setBoolean(AppParam.System.isSensitiveDataEncrypt, true); // 敏感数据是否加密
            } else {
                LoggerUtils.d("敏感数据加密false");
                ParamsUtil.setBoolean(AppParam.System.isSensitiveDataEncrypt, false); // 敏感数据是否加密
            }

            ParamsUtil.setString(AppParam.System.DccFlag, field63.substring(302, 304));       // 境外卡是否走DCC交易流程

            // The trailing settings are optional: 306 characters add the contactless flag, and 308
            // also add the default transaction.
            if(field63.length() >= 306){
                ParamsUtil.setString(AppParam.System.CTLSTransFlag,field63.substring(304, 306));// 非接是否开通
                if (field63.length() >= 308) {
                    ParamsUtil.setString(AppParam.System.DefaultTrans,field63.substring(306, 308));// 默认交易
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } //end try
        return true;
    }

    /**
     * Handles only the CommunicateActivity request. A result other than RESULT_OK is reported as a
     * user cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                // Replaces the sent bean with the returned one, which carries the received data
                // that unPacket reads.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if( commBean==null){
                    // A missing bean ends the transaction, since unPacket would have nothing to
                    // read.
                    ToastUtils.show(this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            } //end if
        } //end if

    }
}

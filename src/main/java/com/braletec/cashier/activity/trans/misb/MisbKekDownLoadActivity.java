/*
 * Runs a key download as a chain of steps registered with addStep. The steps fill a fixed-layout
 * request from pubBean and send it through CommunicateActivity, then unpack the reply into
 * pubBean. They then rebuild an ISO 8583 0810 message carrying transBmp.AbcKEK and hand it to a
 * pinpad activity over serial port or USB, and finally check the pinpad's reply. The two unpack
 * steps read commBean and pinPadBean, which onActivityResult replaces with the copies returned in
 * each child activity's result intent. transBmp, commBean, pinPadBean and pubBean are the state
 * shared by all steps.
 */
package com.braletec.cashier.activity.trans.misb;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * KEK下载
 */
public class MisbKekDownLoadActivity extends TransBaseActivity {
    private String TAG="MisKekDownLoadActivity";
    private TransBmp transBmp;
    private CommBean commBean;
    private PinPadBean pinPadBean;
    /**
     * Request codes let onActivityResult tell the communication reply (0) from the pinpad reply
     * (1).
     */
    private static int RESCODE_COMM_BMP = 0x0000;//发送旧接口获取过来
    private static int RESCODE_COMM_PINPAD = 0x0001;//发送新接口Pinpad


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
                // The transaction type is set to LOGON even though the request packet below uses
                // its own type byte.
                pubBean.setTransType(AppConstant.TransType.LOGON);
                String bmpTraceNo = pubBean.getBmpTraceNo();
                // Keeps the last 12 characters, so a 15-character number like 123456789012345
                // becomes 456789012345. Shorter numbers are left unchanged, which bounds the copy
                // into transBmp.MisTraceNo in setPacket.
                if (bmpTraceNo.length() > 12) {//截取后12位
                    pubBean.setBmpTraceNo(bmpTraceNo.substring(bmpTraceNo.length() - 12));
                }
                // New beans on each run mean setPacket starts from an empty TransBmp, and no reply
                // data survives from an earlier attempt.
                transBmp = new TransBmp();
                commBean = new CommBean();
                pinPadBean = new PinPadBean();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket must run first because it stores the send data in commBean before
                // commBean is put into the intent.
                setPacket();
                Intent intent = new Intent(MisbKekDownLoadActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);//COMMBEAN
                // RESCODE_COMM_BMP routes the result to the first branch of onActivityResult,
                // which swaps in the returned CommBean holding the reply.
                startActivity(intent, RESCODE_COMM_BMP);//跳转通讯
            }
        });

        addStep(new Runnable() {   // 解包
            @Override
            public void run() {
                unPacket();
            }
        });

        addStep(new Runnable() {   //----------------------2重组，进行对接Pinpad--------------------------
            @Override
            public void run() {
                // Reads transBmp.AbcKEK and pubBean's response code, so it only makes sense after
                // the unpack step above.
                setPacketPinpad();//重组ISO
                Intent intent;
                // A missing setting reads as 0, and any value other than the serial constant
                // selects the USB activity.
                if (AppConstant.PINPAD_INTERFACE_NOMAL_COM==ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0)){   //SerialPort
                    intent = new Intent(MisbKekDownLoadActivity.this, MisbSerialPortCtrlActivity.class);
                }else {  //usb
                    intent = new Intent(MisbKekDownLoadActivity.this, MisbUsbCtrlActivity.class);
                }
                intent.putExtra("PINPADBEAN", pinPadBean);//对接新接口
                startActivity(intent, RESCODE_COMM_PINPAD);
            }
        });

        addStep(new Runnable() {   // 解包
            @Override
            public void run() {
                unPacketPinpad();
            }
        });
    }

    /** 打包数据 上送*/
    private void setPacket() {
        /* 交易类型 */
        transBmp.TransType_2[0] = 'Q';
        /* PinPad 类型 */
        transBmp.szPinpadType[0] = '2';
        // Together these two bytes give the pinpad type "21".
        transBmp.szPinpadType[1] = '1';
        // 操作员号
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
        System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);//MisTraceNo
        System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);

        // PackTransBmp returns a buffer that can be larger than the packet, and transBmp.dataLen
        // gives the valid length, so only those bytes are copied into sendData.
        byte[] data = transBmp.PackTransBmp();  // 请求上送的包

        byte[] sendData = new byte[transBmp.dataLen];
        System.arraycopy(data, 0, sendData, 0, transBmp.dataLen);

        // Over HTTP the packet gets a hex header made of the misTpdu setting followed by the bus
        // code, which defaults to FF01. Other channels send the raw bytes.
        if (commBean.isHttp()){   //http
            String tpdu = ParamsUtil.getString("misTpdu");
            String bus_code = ParamsUtil.getString(AppParam.System.bus_code, "FF01");   //机构号默认FF01
            commBean.setSendData(addTpdu(sendData, tpdu + bus_code));//添加TPDU
        }else {   //不是http，直接发送
            commBean.setSendData(sendData);
        }
    }

    /** 解包数据 上送*/
    private void unPacket() {
        String czm = commBean.getRecvData();
        byte[] recvBytes;

        // For HTTP replies the first 14 hex characters (18 - 4, or 7 bytes) are dropped before
        // decoding. Other replies are decoded whole.
        if (commBean.isHttp()){ //http FF01输出数据
            /* 返回去掉HTTP消息头，和TPDU */
            recvBytes = BytesUtils.hexStringToBytes(czm.substring(18 - 4));
        }else{
            /* 返回值 解包前先转换成bytes格式 */
            recvBytes = BytesUtils.hexStringToBytes(czm);
        }
        // UnPackBmp writes the parsed reply into pubBean, including the response code checked
        // below.
        transBmp.UnPackBmp(recvBytes, recvBytes.length, pubBean); // 解包后，返回pubBean, 赋值了
        LoggerUtils.d("unPacket:" + pubBean.getResCode());  //返回码

        // Any code starting with "00" counts as success. Otherwise the code and field 44 are shown
        // and the activity is cancelled.
        if (!pubBean.getResCode().startsWith("00")) {//返回
            ToastUtils.showLong(MisbKekDownLoadActivity.this, pubBean.getResCode() + "-" + pubBean.getField44());//显示错误
            finish(RESULT_CANCELED);
            return;
        }
    }

    //------------------------------------对接新接口，重组Iso8583包-----------------------------------------------------//

    private void setPacketPinpad(){
        // The template defines 65 fields, F0 to F64, each with an encoding and a maximum length.
        // Isojson uses it to pack the bitmap message.
        String dfeTempleteStr = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        // Swapping single quotes for double quotes turns the template into valid JSON.
        dfeTempleteStr = dfeTempleteStr.replaceAll("'", "\"");

        // 初始化数据包
        boolean flag = Isojson.setBitFormat(dfeTempleteStr);
        // If Isojson rejects the template, the activity is cancelled before any fields are set.
        if (!flag) {
            finish(RESULT_CANCELED);
            return;
        }

        JSONObject data = new JSONObject();
        // Clearing starts the message with no fields, so only the bits set below are packed.
        Isojson.clearAll(data);

        /* 消息类型 */
        pubBean.setMessageID("0810");
        /* 处理类型 */
        pubBean.setProcessCode("900000");
        /* 服务点条件码 */
        pubBean.setServerCode("14");

        // Field 0 carries message type 0810, field 3 processing code 900000 and field 25 the value
        // 14. Field 39 forwards the response code from the first reply.
        Isojson.setBit(data, 0, pubBean.getMessageID());
        Isojson.setBit(data, 3, pubBean.getProcessCode());
        Isojson.setBit(data, 11, pubBean.getTraceNo());   //trace no
        Isojson.setBit(data, 25, pubBean.getServerCode());
        Isojson.setBit(data, 39, pubBean.getResCode());   //返回码
        Isojson.setBit(data, 41, pubBean.getPosID()); //POS终端编号
        Isojson.setBit(data, 42, pubBean.getShopID());// 商户编号

        // new String uses the platform charset. trim then removes padding characters up to U+0020,
        // including NUL bytes, on both ends.
        String abcKek = new String(transBmp.AbcKEK);  //KEK
        abcKek=abcKek.trim();  //去掉空白

        // The KEK text is hex-encoded for binary field 48, so "AB" becomes "4142".
        Isojson.setBit(data, 48, BytesUtils.bytesToHex(abcKek.getBytes())); // KEK
        String sendData = Isojson.json2IsoData(data);
        pinPadBean.setType(PinPadBean.CMD_TYPE.KEK);
        pinPadBean.setBody(sendData);
    }

    /** 解包数据 上送*/
    private void unPacketPinpad(){
        // Unlike the first reply, the pinpad code must equal "00" exactly.
        if (!"00".equals(pinPadBean.getResCode())) {
            ToastUtils.toastOnUiThread(MisbKekDownLoadActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
            finish(RESULT_CANCELED);
            return;
        }

        String recvData = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
        // An empty body is treated as success, so the success toast shows and nothing more is
        // parsed.
        if (StringUtils.isEmpty(recvData)) {
            ToastUtils.toastOnUiThread(this, "EKE下载成功");
            return;
        }
        // Field 44 defaults to an empty string when absent, so pubBean never receives null from
        // this path.
        JSONObject data = Isojson.isoData3Json(recvData);
        String msg = Isojson.getBit(data, 44);
        if (msg == null) {
            msg = "";
        }
        pubBean.setField44(msg);
        String retCode = Isojson.getBit(data, 39);
        // Only a two-character field 39 is accepted. A missing code or one of any other length is
        // reported as a packet check error.
        if (retCode != null && retCode.length() == 2) {
            pubBean.setResCode(retCode);
            // Field 44 arrives as hex, so it is decoded to bytes and then read as GBK text for the
            // error toast.
            msg = Utils.byte2GBK(Utils.hexStr2Bytes(msg));
            if (retCode.equals("00")) {
                ToastUtils.toastOnUiThread(this, "EKE下载成功");
            } else {
                ToastUtils.toastOnUiThread(this, retCode + (msg == null ? "" : msg));
                finish(RESULT_CANCELED);
                return;
            }
        } else {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错误，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK replaces commBean with the returned copy, and a null copy is recorded in field
        // 44 as a receive failure. Any other result code is handled as a user cancel.
        if (requestCode==RESCODE_COMM_BMP){
            if (resultCode == RESULT_OK) {  //通讯模块的结果
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");  // 通讯模块Activity返回
                if (null == commBean) {
                    ToastUtils.show(MisbKekDownLoadActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(MisbKekDownLoadActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }else if (requestCode==RESCODE_COMM_PINPAD){
            // This mirrors the first branch for the pinpad reply, so unPacketPinpad reads the
            // returned PinPadBean.
            if (resultCode == RESULT_OK) {  //通讯模块的结果
                pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
                if (null == pinPadBean) {
                    ToastUtils.show(MisbKekDownLoadActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(MisbKekDownLoadActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }

    }
}

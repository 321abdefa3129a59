/*
 * Runs a sign-on (LOGON) transaction in three stages: it exchanges a fixed-layout TransBmp message
 * with the host through CommunicateActivity, sends the keys and raw key data from the reply to a
 * PIN pad as an ISO 8583-style 0810 message, and then opens the EMV parameter download screen.
 * addTxnSteps queues six Runnables in order, and they share the transBmp, commBean and pinPadBean
 * fields built by the first step plus the inherited pubBean. Each step that launches a child
 * activity is followed by a step that reads the bean onActivityResult stored from that child's
 * result. A failed check shows a toast, may write the reason into pubBean field 44, and ends with
 * RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.misb;

import android.app.Activity;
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
 * 功能：签到
 *
 */

public class MisbParamDownLoadActivity extends TransBaseActivity{

    /**
     * Message buffers for the host exchange and the PIN pad exchange; they are recreated at the
     * start of each run by the first step, so earlier data never carries over.
     */
    private TransBmp transBmp;
    private CommBean commBean;
    private PinPadBean pinPadBean;
    /**
     * Left at the default 0, which keeps it distinct from the PIN pad code 1 and the EMV code 2
     * that onActivityResult compares against.
     */
    private static int RESCODE_COMM_BMP;
    private static int RESCODE_COMM_PINPAD = 1;
    private static int RESCODE_EMVPARAM = 2;
    /**
     * Prefix for the key-length log line in setPacketPinpad.
     */
    private String TAG = "MisKekDownLoadActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Steps are registered in the order init, host send, host parse, PIN pad send, PIN pad parse,
     * EMV download; each parse step depends on the bean written back by onActivityResult for the
     * send step before it.
     */
    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);

                // Keeps only the last 12 characters of the trace number because it is copied into
                // the fixed MisTraceNo buffer in setPacket; for example "12345678901234" (14
                // chars) becomes "345678901234".
                String tmpTraceNo = pubBean.getBmpTraceNo();
                if(tmpTraceNo.length() > 12)
                {
                    pubBean.setBmpTraceNo(tmpTraceNo.substring(tmpTraceNo.length() - 12));
                }

                transBmp = new TransBmp();
                commBean = new CommBean();
                pinPadBean = new PinPadBean();
            }
        });
        //组包
        addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                Intent intent = new Intent(MisbParamDownLoadActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN",commBean);
                startActivity(intent,RESCODE_COMM_BMP);
            }
        });

        //解包
        addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                setPacketPinpad();
                Intent intent;
                if(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM)
                {
                    intent = new Intent(MisbParamDownLoadActivity.this, MisbSerialPortCtrlActivity.class);
                }else{
                    intent = new Intent(MisbParamDownLoadActivity.this, MisbUsbCtrlActivity.class);
                }
                intent.putExtra("PINPADBEAN",pinPadBean);
                startActivity(intent,RESCODE_COMM_PINPAD);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                unPacketPinpad();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(MisbParamDownLoadActivity.this, MisbEmvParamDownLoadActivity.class);
                startActivity(intent,RESCODE_EMVPARAM);
            }
        });
    }


    //设置传输数据
    private void setPacket() {
        transBmp.TransType_2[0] = 'K';
        transBmp.szPinpadType[0] = '2';
        transBmp.szPinpadType[1] = '1';
        // Each copy uses the source length, not the target length, so each pubBean value must fit
        // its TransBmp array or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(),0,transBmp.OpId,0,pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(),0,transBmp.szCountNo,0,pubBean.getCountNo().getBytes().length);
        System.arraycopy(pubBean.getBmpTraceNo().getBytes(),0,transBmp.MisTraceNo,0,pubBean.getBmpTraceNo().getBytes().length);
        System.arraycopy(pubBean.getShopID().getBytes(),0,transBmp.MrchId,0,pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(),0,transBmp.TermId,0,pubBean.getPosID().getBytes().length);

        // PackTransBmp's buffer is cut to transBmp.dataLen bytes, so only the packed length is
        // sent.
        byte[] sendData = transBmp.PackTransBmp();
        byte[] sendBytes = new byte[transBmp.dataLen];
        System.arraycopy(sendData,0,sendBytes,0,transBmp.dataLen);
        // In HTTP mode a TPDU header is added in front, built from the misTpdu setting followed by
        // the bus_code setting, which defaults to "FF01".
        if(commBean.isHttp()){
            sendBytes = addTpdu(sendBytes, ParamsUtil.getString("misTpdu")+ParamsUtil.getString(AppParam.System.bus_code,"FF01"));
        }
        commBean.setSendData(sendBytes);
    }

    //解包
    private void unPacket() {
        // commBean here is the instance returned by CommunicateActivity and swapped in by
        // onActivityResult, so getRecvData holds the host reply as a hex string.
        String hexStringResp = commBean.getRecvData();
        if(commBean.isHttp())
        {
            // Drops the first 14 hex characters, which is 7 bytes, in HTTP mode, to match the
            // header added before sending.
            hexStringResp = hexStringResp.substring(14);
        }
        byte[] recvData = BytesUtils.hexStringToBytes(hexStringResp);
        // UnPackBmp fills pubBean (response code, field 44) and the key buffers that
        // setPacketPinpad reads later.
        transBmp.UnPackBmp(recvData,recvData.length,pubBean);
        LoggerUtils.d("unPacket:"+pubBean.getResCode());
        // Any response code that begins with "00" is treated as success here, while the PIN pad
        // check below needs an exact "00".
        if(!pubBean.getResCode().startsWith("00")){
            ToastUtils.showLong(this,pubBean.getResCode()+"-"+pubBean.getField44());
            finish(Activity.RESULT_CANCELED);
            return;
        }
    }

    //设置PINPAD传输报文
    private void setPacketPinpad(){
        // Field layout table given to Isojson: one entry per field index with its encoding type
        // and maximum length.
        String kekJson = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        // The table is written with single quotes, and this turns them into double quotes so it
        // becomes valid JSON before parsing.
        String temp = kekJson.replaceAll("'","\"");
        if(!Isojson.setBitFormat(temp))
        {
            finish(Activity.RESULT_CANCELED);
            return;
        }
        JSONObject json = new JSONObject();
        Isojson.clearAll(json);
        // Header values are stored on pubBean first and then read back into fields 0, 3 and 25, so
        // pubBean keeps what was sent.
        pubBean.setMessageID("0810");
        pubBean.setProcessCode("910000");
        pubBean.setServerCode("14");
        Isojson.setBit(json, 0, pubBean.getMessageID());//消息类型
        Isojson.setBit(json, 3, pubBean.getProcessCode());//交易代码
        Isojson.setBit(json, 11, pubBean.getTraceNo());//交易流水号
        Isojson.setBit(json, 25,  pubBean.getServerCode());//呼出原因代码
        Isojson.setBit(json, 39, pubBean.getResCode());//应答码
        Isojson.setBit(json, 41, pubBean.getPosID());//终端号
        Isojson.setBit(json, 42, pubBean.getShopID());//商户编号
        // Field 48 holds the hex form of the counter number's bytes.
        Isojson.setBit(json, 48,  BytesUtils.bytesToHex(pubBean.getCountNo().getBytes()));
        // The key buffers are fixed arrays, and trim removes padding so only the key text is
        // joined.
        String sPinKey = new String(transBmp.AbcPinKey).trim();
        String sMacKey = new String(transBmp.AbcMacKey).trim();
        LoggerUtils.d(TAG+" AbcPinKey len:"+sPinKey.length()+", AbcMacKey len:"+sMacKey.length());
        // Field 61 is "01" followed by the hex of the PIN key text and the MAC key text joined in
        // that order.
        String strKeyData = "01"+BytesUtils.bytesToHex(BytesUtils.getBytes(sPinKey+sMacKey));
        Isojson.setBit(json, 61, strKeyData);//PIN密钥 + MAC密钥密文
        // Only the first szRawDataLen bytes of szRawData are sent, as hex, in field 63.
        byte[] rawData = new byte[transBmp.szRawDataLen];
        System.arraycopy(transBmp.szRawData,0,rawData,0,transBmp.szRawDataLen);
        Isojson.setBit(json, 63, BytesUtils.bytesToHex(rawData));//主密钥密文

        String sendData = Isojson.json2IsoData(json);
        LoggerUtils.d("sendData:"+sendData);
        pinPadBean.setType(PinPadBean.CMD_TYPE.POSPARAM);
        pinPadBean.setBody(sendData);
    }

    private void unPacketPinpad() {
        // The PIN pad's own result must be exactly "00" before its body is looked at.
        String resCode = pinPadBean.getResCode();
        if(! "00".equals(resCode))
        {
            ToastUtils.toastOnUiThread(MisbParamDownLoadActivity.this,pinPadBean.getResCode()+"-"+pinPadBean.getResMsg());
            finish(Activity.RESULT_CANCELED);
            return;
        }
        String body = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody:"+pinPadBean.getBody());
        // An empty body is taken as success: it shows the success toast and returns without
        // parsing or finishing.
        if(StringUtils.isEmpty(body))
        {
            ToastUtils.toastOnUiThread(MisbParamDownLoadActivity.this,"IC卡参数下载成功");
            return;
        }
        // A non-empty body is parsed as an ISO message; a missing field 44 is stored as "" so
        // later string use does not hit null.
        JSONObject json = Isojson.isoData3Json(body);
        String field44 = Isojson.getBit(json,44);
        field44 = field44 == null? "":field44;
        pubBean.setField44(field44);
        resCode = Isojson.getBit(json, 39);
        // A field 39 that is present and two characters long is copied into pubBean; anything else
        // is reported as a packet check error.
        if (resCode != null && resCode.length() == 2)
        {
            pubBean.setResCode(resCode);
            // Field 44 is treated as hex text and decoded to GBK characters for the failure
            // message.
            String msg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
            if(!resCode.equals("00"))
            {

                ToastUtils.toastOnUiThread(MisbParamDownLoadActivity.this,resCode+(msg == null?"":msg));
                finish(Activity.RESULT_CANCELED);
                return;
            }
        }
        else{

            ToastUtils.toastOnUiThread(MisbParamDownLoadActivity.this,"交易失败, 数据包校验错，请重做交易!");
            finish(Activity.RESULT_CANCELED);
            return;
        }
        // Reached only when field 39 is "00".
        ToastUtils.toastOnUiThread(MisbParamDownLoadActivity.this,"IC卡参数下载成功");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the host and PIN pad request codes are handled here; other results, such as
        // RESCODE_EMVPARAM, reach only the superclass handler.
        if(requestCode == RESCODE_COMM_BMP)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Replaces the local commBean with the child's copy so unPacket sees the received
                // data; a null extra finishes with "数据接收失败" stored in field 44.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if(commBean  == null){
                    ToastUtils.show(this,"数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            }else{
                // Any result other than RESULT_OK counts as a user cancel, and that reason is
                // stored in field 44 before finishing.
                ToastUtils.show(this,"用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }else if(requestCode == RESCODE_COMM_PINPAD)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // Same handling for the PIN pad child: its returned PinPadBean becomes the one
                // that unPacketPinpad reads.
                pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
                if(pinPadBean  == null){
                    ToastUtils.show(this,"数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            }else{
                ToastUtils.show(this,"用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }
    }

}

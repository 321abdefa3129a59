/*
 * Runs a bank-card balance inquiry as a chain of registered steps. The steps check bank sign-in,
 * reset the beans, ask the PIN pad for card data, send a packed TransBmp request to the host
 * through CommunicateActivity, and finish EMV processing on the pad for entry modes starting "05".
 * They then check the host response code and have the pad show the balance. The steps share state
 * through the fields transBmp, commBean and pinPadBean and the inherited pubBean, and each step
 * reads what an earlier one left there. onActivityResult swaps in the beans returned by child
 * activities and cancels the whole transaction on any failure.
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
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

/**
 * 余额查询
 */

public class MisbBalanceActivity extends TransBaseActivity {
    /**
     * Used only as the log prefix for the balance value in setPacketPinpadDispBalance.
     */
    private String TAG = MisbBalanceActivity.class.getSimpleName();

    /**
     * Request codes that onActivityResult uses to tell replies apart: 0 for the host exchange and
     * 1 for every PIN pad command. The sign-in activity uses 100, so these values must stay
     * distinct from each other and from 100.
     */
    private static int RESCODE_COMM_BMP = 0;
    private static int RESCODE_COMM_PINPAD = 1;

    /**
     * Holds the host request fields before PackTransBmp and the reply fields after UnPackBmp,
     * including Balance, which setPacketPinpadDispBalance reads.
     */
    private TransBmp transBmp;
    /**
     * Carries the packed request to CommunicateActivity. It is then replaced by the bean that
     * activity returns, which is where unPacket reads getRecvData.
     */
    private CommBean commBean;
    /**
     * Reused for all three pad commands. After each command it is replaced by the returned bean,
     * so getResCode and getBody in the unPacket methods describe the pad's reply, not the request.
     */
    private PinPadBean pinPadBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Sign-in is needed when the stored flag is false or the stored date is not
                // today's date. For example, a login dated yesterday with the flag true still
                // starts MisbLoginActivity. Because of the short-circuit, the date is not compared
                // when the flag is already false. A failed sign-in is handled under request code
                // 100 in onActivityResult.
                boolean is_bank_login = ParamsUtil.getBoolean("is_bank_login", false);
                String bank_login_time = ParamsUtil.getString("bank_login_time");
                LoggerUtils.d("判断签到状态：" + is_bank_login + bank_login_time);
                LoggerUtils.d("判断签到状态：" + TimeUtils.getCurrentDate());
                if (!is_bank_login || !bank_login_time.equals(TimeUtils.getCurrentDate())) {
                    Intent intent = new Intent(MisbBalanceActivity.this, MisbLoginActivity.class);
                    startActivity(intent, 100);
                }
            }
        });

        // 初始化Bean
        addStep(new Runnable() {
            @Override
            public void run() {
                // pubBean is rebuilt before anything reads it. The trace number keeps only its
                // last 12 characters: a 15-character "000001234567890" becomes substring(3),
                // "001234567890", so at most 12 bytes are copied into MisTraceNo in setPacket.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.BALANCE);
                String bmpTraceNo = pubBean.getBmpTraceNo();
                if (bmpTraceNo.length() > 12) {
                    pubBean.setBmpTraceNo(bmpTraceNo.substring(bmpTraceNo.length() - 12));
                }
                // Fresh beans for this run, so no field left from an earlier transaction is packed
                // again.
                transBmp = new TransBmp();
                commBean = new CommBean();
                pinPadBean = new PinPadBean();
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // The pad request is built first so that pinPadBean already has its type and body
                // when it is put into the intent. The MIS_PINPAD_INTERFACE parameter, default 0,
                // picks the serial-port activity when it equals PINPAD_INTERFACE_NOMAL_COM; any
                // other value picks the USB one.
                setPacketPinpadBalance();
                Intent intent;
                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
                    intent = new Intent(MisbBalanceActivity.this, MisbSerialPortCtrlActivity.class);
                } else {
                    intent = new Intent(MisbBalanceActivity.this, MisbUsbCtrlActivity.class);
                }
                intent.putExtra("PINPADBEAN", pinPadBean);
                startActivity(intent, RESCODE_COMM_PINPAD);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Moves the card data returned by the pad into pubBean and transBmp, which the
                // next step packs.
                unPacketPinpadBalance();
            }
        });

        // pack trans message data
        addStep(new Runnable() {
            @Override
            public void run() {
                // setPacket reads the operator, counter, trace, shop and terminal values that
                // earlier steps left in pubBean.
                setPacket();

                Intent intent = new Intent(MisbBalanceActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM_BMP);
            }
        });

        // unpack return datas
        addStep(new Runnable() {
            @Override
            public void run() {
                // Fills transBmp and pubBean from the host reply, including the response code
                // checked two steps later.
                unPacket();
            }
        });

        // pack trans message data
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when the entry mode from pad field 22 starts with "05". It sends the
                // field 55 bytes saved in transBmp.szRawData back to the pad. An entry mode
                // starting "07" is marked as an IC card in unPacketPinpadBalance but skips this
                // step. A null mode skips it as well.
                if (pubBean.getCardInputMode() != null && pubBean.getCardInputMode().substring(0, 2).equals("05")) {

                    setPacketPinpadEmvComplete();

                    Intent intent;
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
                        intent = new Intent(MisbBalanceActivity.this, MisbSerialPortCtrlActivity.class);
                    } else {
                        intent = new Intent(MisbBalanceActivity.this, MisbUsbCtrlActivity.class);
                    }
                    intent.putExtra("PINPADBEAN", pinPadBean);
                    startActivity(intent, RESCODE_COMM_PINPAD);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Uses the same test as the previous step, so the reply is only checked when the
                // completion command was sent.
                if (pubBean.getCardInputMode() != null && pubBean.getCardInputMode().substring(0, 2).equals("05")) {
                    unPacketPinpadEmvComplete();
                }
            }
        });


        // unpack return datas
        addStep(new Runnable() {
            @Override
            public void run() {
                LoggerUtils.d("unPacket:" + pubBean.getResCode());
                // Only a host response code beginning with "00" lets the flow go on to the balance
                // display. Any other code is shown together with field 44 and the transaction is
                // cancelled.
                if (pubBean.getResCode().startsWith("00")) {
                    return;
                } else {
                    ToastUtils.showLong(MisbBalanceActivity.this, pubBean.getResCode() + "-" + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Sends the host response code and balance to the pad using the same serial/USB
                // choice as the earlier pad steps.
                setPacketPinpadDispBalance();
                Intent intent;
                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
                    intent = new Intent(MisbBalanceActivity.this, MisbSerialPortCtrlActivity.class);
                } else {
                    intent = new Intent(MisbBalanceActivity.this, MisbUsbCtrlActivity.class);
                }
                intent.putExtra("PINPADBEAN", pinPadBean);
                startActivity(intent, RESCODE_COMM_PINPAD);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Fails the transaction if the pad rejects the display command or reports a bad or
                // non-"00" field 39.
                unPacketPinpadDispBalance();
            }
        });
    }

    private void setPacket() {
        // The header bytes are fixed constants. Each copied value starts at offset 0 and uses its
        // own byte length (platform default charset), so every target array must be at least that
        // long or arraycopy throws.
        transBmp.TransType_2[0] = 0x37;
        transBmp.szPinpadType[0] = 0x32;
        transBmp.szPinpadType[1] = 0x31;
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
        System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
        System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);
        // PackTransBmp may return a larger buffer; only the first dataLen bytes are sent.
        byte[] tmp = transBmp.PackTransBmp();
        byte[] buf = new byte[transBmp.dataLen];
        System.arraycopy(tmp, 0, buf, 0, transBmp.dataLen);

        // HTTP sends get a header built by addTpdu from the misTpdu parameter followed by
        // bus_code, which defaults to "FF01". Other channels send the packed bytes unchanged.
        if (commBean.isHttp()) {
            String bus_code = ParamsUtil.getString(AppParam.System.bus_code, "FF01");
            commBean.setSendData(addTpdu(buf,ParamsUtil.getString("misTpdu")+bus_code));
        } else {
            commBean.setSendData(buf);
        }

    }

    /**
     * The received data is a hex string. Over HTTP, the first 14 hex digits (7 bytes) are dropped
     * before decoding; otherwise the whole string is decoded.
     */
    private void unPacket() {
        byte[] rcv;
        //去包头
        if (commBean.isHttp()) {
            //http报文，加4+10
            rcv = BytesUtils.hexStringToBytes(commBean.getRecvData().substring(14));
        } else {
            rcv = BytesUtils.hexStringToBytes(commBean.getRecvData());
        }
        // Writes the reply into transBmp and pubBean. Later steps use pubBean's response code and
        // field 44 and transBmp.Balance.
        transBmp.UnPackBmp(rcv, rcv.length, pubBean);

    }

    private void setPacketPinpadBalance() {
        // Field layout for fields 0 to 64, given to Isojson before any bit is set. Single quotes
        // are swapped for double quotes so the string parses as JSON. If the layout is rejected,
        // the transaction is cancelled and no request is built.
        String isoFormat = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        isoFormat = isoFormat.replaceAll("'", "\"");
        if (!Isojson.setBitFormat(isoFormat)) {
            finish(RESULT_CANCELED);
            return;
        }
        JSONObject isoJsonObj = new JSONObject();
        Isojson.clearAll(isoJsonObj);        //清

        // The message ID, processing code and server code are stored in pubBean as well as in
        // fields 0, 3 and 25. Fields 11, 41 and 42 come from pubBean, and field 64 is filled with
        // sixteen '0' characters.
        pubBean.setMessageID("0200");
        pubBean.setProcessCode("310000");
        pubBean.setServerCode("14");
        Isojson.setBit(isoJsonObj, 0, pubBean.getMessageID());
        Isojson.setBit(isoJsonObj, 3, pubBean.getProcessCode());

        Isojson.setBit(isoJsonObj, 11, pubBean.getTraceNo());
        Isojson.setBit(isoJsonObj, 25, pubBean.getServerCode());

        Isojson.setBit(isoJsonObj, 41, pubBean.getPosID());
        Isojson.setBit(isoJsonObj, 42, pubBean.getShopID());
        Isojson.setBit(isoJsonObj, 64, "0000000000000000");

        String sendData = Isojson.json2IsoData(isoJsonObj);

        LoggerUtils.d("sendData:" + sendData);

        // The type tells the pad control activity which command this body belongs to.
        pinPadBean.setType(PinPadBean.CMD_TYPE.BALANCE);
        pinPadBean.setBody(sendData);
    }

    private void unPacketPinpadBalance() {

        // Any pad result other than "00" is shown on the UI thread and ends the transaction. An
        // empty body returns without copying anything, so transBmp keeps the values from its
        // constructor.
        if (!"00".equals(pinPadBean.getResCode())) {
            ToastUtils.toastOnUiThread(MisbBalanceActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
            finish(RESULT_CANCELED);
            return;
        }
        String body = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody length:" + (body == null ? 0 : body.length()));
        if (StringUtils.isEmpty(body)) {
            return;
        }
        // saveResp is inherited and receives the parsed reply first. The PAN, time, date and
        // expiry date are not set in this method; whatever pubBean already holds is copied into
        // transBmp.
        JSONObject isoJsonObj = Isojson.isoData3Json(body);
        saveResp(isoJsonObj);

        if (pubBean.getPan() != null) {
            byte[] buf = pubBean.getPan().getBytes();
            copyField(buf, transBmp.Pan);

            LoggerUtils.d("pan length:" + buf.length);
        }

        // The trace number from field 11 overwrites pubBean's value. That overwritten value is
        // what setPacketPinpadDispBalance later sends.
        pubBean.setTraceNo(Isojson.getBit(isoJsonObj, 11));
        if (pubBean.getTraceNo() != null) {
            byte[] buf = pubBean.getTraceNo().getBytes();
            copyField(buf, transBmp.TraceNo);

            LoggerUtils.d("TraceNo:" + BytesUtils.getString(transBmp.TraceNo));
        }

        if (pubBean.getTime() != null) {
            byte[] buf = pubBean.getTime().getBytes();
            copyField(buf, transBmp.TransTime);

            LoggerUtils.d("TransTime:" + BytesUtils.getString(transBmp.TransTime));
        }
        if (pubBean.getDate() != null) {
            byte[] buf = pubBean.getDate().getBytes();
            copyField(buf, transBmp.TransDate);

            LoggerUtils.d("TransDate:" + BytesUtils.getString(transBmp.TransDate));
        }

        if (pubBean.getExpDate() != null) {
            byte[] buf = pubBean.getExpDate().getBytes();
            copyField(buf, transBmp.ExpiryDate);

            LoggerUtils.d("ExpiryDate:" + BytesUtils.getString(transBmp.ExpiryDate));
        }

        // Field 22 decides the EMV flag. A mode starting "05" or "07" marks the card as IC and
        // sets szEmvFlag to one value; any other mode sets the other value. A null mode leaves the
        // flag untouched.
        pubBean.setCardInputMode(Isojson.getBit(isoJsonObj, 22));
        if (pubBean.getCardInputMode() != null) {
            byte[] buf = pubBean.getCardInputMode().getBytes();
            copyField(buf, transBmp.EntryMode);
            LoggerUtils.d("EntryMode:" + BytesUtils.getString(transBmp.EntryMode));
            String cardInputMode = pubBean.getCardInputMode();
            if (cardInputMode.substring(0, 2).equals("05") || cardInputMode.substring(0, 2).equals("07")) {//ic卡
                pubBean.setIcCard(true);
                //有55域,设置 emvflag
                transBmp.szEmvFlag[0] = 0x33;
            } else {
                transBmp.szEmvFlag[0] = 0x30;
            }
        }

        // Each remaining field is copied only when present, truncated by copyField to the target
        // array size.
        pubBean.setPanSn(Isojson.getBit(isoJsonObj, 23));
        if (pubBean.getPanSn() != null) {
            byte[] buf = pubBean.getPanSn().getBytes();
            copyField(buf, transBmp.szCardSeqNo);

            LoggerUtils.d("panSn:" + BytesUtils.getString(transBmp.szCardSeqNo));
        }

        pubBean.setTrackData2(Isojson.getBit(isoJsonObj, 35));
        if (pubBean.getTrackData2() != null) {
            byte[] buf = pubBean.getTrackData2().getBytes();
            copyField(buf, transBmp.Track2);

            LoggerUtils.d("Track2 length:" + buf.length);
        }

        pubBean.setTrackData3(Isojson.getBit(isoJsonObj, 36));
        if (pubBean.getTrackData3() != null) {
            byte[] buf = pubBean.getTrackData3().getBytes();
            copyField(buf, transBmp.Track3);

            LoggerUtils.d("Track3 length:" + buf.length);
        }

        pubBean.setPinBlock(Isojson.getBit(isoJsonObj, 52));
        if (pubBean.getPinBlock() != null) {
            byte[] buf = pubBean.getPinBlock().getBytes();
            copyField(buf, transBmp.PIN);

            LoggerUtils.d("PIN length:" + buf.length);
        }

        // Field 55 arrives as hex and is stored as bytes. For example, 40 hex digits become 20
        // bytes, and szRawDataLen becomes 20 if szRawData holds at least 20. That length bounds
        // the body of the EMV completion command.
        pubBean.setField55(Isojson.getBit(isoJsonObj, 55));
        if (pubBean.getField55() != null) {
            byte[] buf = BytesUtils.hexStringToBytes(pubBean.getField55());
            transBmp.szRawDataLen = copyField(buf, transBmp.szRawData);
            LoggerUtils.d("szRawData length:" + transBmp.szRawDataLen);
        }

        // Unlike field 55, field 60 is copied as its characters, not hex-decoded.
        pubBean.setEncField60(Isojson.getBit(isoJsonObj, 60));
        if (pubBean.getEncField60() != null) {
            byte[] buf = pubBean.getEncField60().getBytes();
            copyField(buf, transBmp.szEncryptData);

            LoggerUtils.d("szEncryptData length:" + buf.length);
        }

    }

    /**
     * Copies as many bytes as both arrays allow and returns that count. A 19-byte source into a
     * 10-byte target copies 10 and returns 10. A shorter source leaves the rest of the target as
     * it was.
     */
    private static int copyField(byte[] src, byte[] dest) {
        int len = Math.min(src.length, dest.length);
        System.arraycopy(src, 0, dest, 0, len);
        return len;
    }

    private void setPacketPinpadEmvComplete() {
        // Takes only the first szRawDataLen bytes, so bytes past the field 55 data are not sent;
        // the pad receives them as a hex string.
        byte[] buf = new byte[transBmp.szRawDataLen];
        System.arraycopy(transBmp.szRawData, 0, buf, 0, transBmp.szRawDataLen);


        pinPadBean.setType(PinPadBean.CMD_TYPE.EMVCOMPLETE);
        pinPadBean.setBody(BytesUtils.bytesToHex(buf));
    }

    private void unPacketPinpadEmvComplete() {

        // Only the pad's result code is checked; a non-empty body is logged but not parsed.
        if (!"00".equals(pinPadBean.getResCode())) {
            ToastUtils.toastOnUiThread(MisbBalanceActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
            finish(RESULT_CANCELED);
            return;
        }
        String body = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
        if (StringUtils.isEmpty(body)) {
            return;
        }
    }

    private void setPacketPinpadDispBalance() {
        // Same layout as the balance request. The processing code here is "31A000", and the
        // request also carries the host response code in field 39 and the balance in field 54.
        String isoFormat = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
        isoFormat = isoFormat.replaceAll("'", "\"");
        if (!Isojson.setBitFormat(isoFormat)) {
            finish(RESULT_CANCELED);
            return;
        }
        JSONObject isoJsonObj = new JSONObject();
        Isojson.clearAll(isoJsonObj);        //清

        pubBean.setMessageID("0200");
        pubBean.setProcessCode("31A000");
        pubBean.setServerCode("14");
        Isojson.setBit(isoJsonObj, 0, pubBean.getMessageID());
        Isojson.setBit(isoJsonObj, 3, pubBean.getProcessCode());

        Isojson.setBit(isoJsonObj, 11, pubBean.getTraceNo());
        Isojson.setBit(isoJsonObj, 25, pubBean.getServerCode());

        Isojson.setBit(isoJsonObj, 39, pubBean.getResCode());
        Isojson.setBit(isoJsonObj, 41, pubBean.getPosID());
        Isojson.setBit(isoJsonObj, 42, pubBean.getShopID());

        // Balance is read as text and trimmed, which strips trailing zero bytes and spaces. For
        // example, "000000012345" followed by zero bytes is sent as "000000012345".
        String balance = new String(transBmp.Balance).trim();
        LoggerUtils.d(TAG + " balance:" + balance);
        Isojson.setBit(isoJsonObj, 54, balance);
        Isojson.setBit(isoJsonObj, 64, "0000000000000000");

        String sendData = Isojson.json2IsoData(isoJsonObj);

        LoggerUtils.d("sendData:" + sendData);

        pinPadBean.setType(PinPadBean.CMD_TYPE.DISPBALANCE);
        pinPadBean.setBody(sendData);
    }

    private void unPacketPinpadDispBalance() {
        // Field 44 is stored in pubBean as the raw hex text, and missing becomes "". It is decoded
        // from hex to GBK only for the toast message.
        if (!"00".equals(pinPadBean.getResCode())) {
            ToastUtils.toastOnUiThread(MisbBalanceActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
            finish(RESULT_CANCELED);
            return;
        }
        String body = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
        if (StringUtils.isEmpty(body)) {
            return;
        }
        JSONObject isoJsonObj;

        isoJsonObj = Isojson.isoData3Json(body);

        String field44 = Isojson.getBit(isoJsonObj, 44);
        if (field44 == null)
            field44 = "";
        pubBean.setField44(field44);


        String resCode = Isojson.getBit(isoJsonObj, 39);
        // A field 39 that is missing or not exactly two characters is treated as a damaged packet.
        // A well-formed code other than "00" is shown with the decoded field 44 text, and the
        // transaction is cancelled.
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(MisbBalanceActivity.this, "交易失败, 数据包校验错，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        } else {
            pubBean.setResCode(resCode);

            String msg = Utils.byte2GBK(Utils.hexStr2Bytes(field44));

            if (!resCode.equals("00")) {
                ToastUtils.toastOnUiThread(MisbBalanceActivity.this, resCode + (msg == null ? "" : msg));
                finish(RESULT_CANCELED);
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK from the sign-in activity, code 100, cancels the transaction.
        // For the host and pad codes, an OK result must carry its bean back; if the bean is
        // missing, the failure text goes to field 44 and the transaction is cancelled. A non-OK
        // result is recorded as a user cancel.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(this, "签到失败");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM_BMP) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM_PINPAD) {
            if (resultCode == RESULT_OK) {
                pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
                if (pinPadBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }

        }
    }
}

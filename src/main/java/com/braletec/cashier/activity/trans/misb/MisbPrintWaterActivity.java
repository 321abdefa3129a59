/*
 * Sends a stored transaction's data to an external PIN pad as a print command and checks the PIN
 * pad's reply. Three steps run in order. The first restores the saved transaction into pubBean and
 * trims its trace number. The second packs the fields into an ISO 8583-style message and starts a
 * serial or USB controller activity with the PinPadBean. The third checks the response code, after
 * onActivityResult has swapped in the PinPadBean the controller returned, so pinPadBean is state
 * shared by all three steps and the result callback.
 */
package com.braletec.cashier.activity.trans.misb;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;

import org.json.JSONObject;

public class MisbPrintWaterActivity extends TransBaseActivity {
    private String TAG = MisbPrintWaterActivity.class.getSimpleName();
    /**
     * Request code for the controller activity; onActivityResult acts only on results that carry
     * it.
     */
    private static int RESCODE_COMM_PINPAD = 1;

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
                //进入交易之前使用之前保存的数据
                pubBean = oldPubBean;
                String bmpTraceNo = pubBean.getBmpTraceNo();
                // Only values longer than 12 characters are trimmed: a 15-character trace number
                // loses its first 3 characters and keeps the last 12. Shorter values pass through
                // unchanged.
                if (bmpTraceNo.length() > 12) {
                    // 截取后12位流水号
                    pubBean.setBmpTraceNo(bmpTraceNo.substring(bmpTraceNo.length() - 12));
                }

                // A fresh bean for each run; the second step fills it, and onActivityResult
                // replaces it with the controller's copy.
                pinPadBean = new PinPadBean();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                setPacketPinpad();
                // The body stays unset when packing was rejected and the activity was finished.
                if (pinPadBean.getBody() == null) {
                    return;
                }

                Intent intent;
                // The parameter defaults to 0 when unset; only the normal serial interface value
                // picks the serial controller, and every other value goes to the USB controller.
                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
                    intent = new Intent(MisbPrintWaterActivity.this, MisbSerialPortCtrlActivity.class);
                } else {
                    intent = new Intent(MisbPrintWaterActivity.this, MisbUsbCtrlActivity.class);
                }
                // The bean travels as an extra under the same key that onActivityResult reads
                // back.
                intent.putExtra("PINPADBEAN", pinPadBean);
                startActivity(intent, RESCODE_COMM_PINPAD);
            }
        });



        addStep(new Runnable() {
            @Override
            public void run() {

                // Expects pinPadBean to hold the reply that onActivityResult stored, not the
                // request built in the previous step.
                unPacketPinpad();
            }
        });
    }

    private void setPacketPinpad() {
        // The layout lists fields 0 through 64, each with its encoding and maximum length. Single
        // quotes are rewritten to double quotes so the string is valid JSON before Isojson parses
        // it. If the format is rejected, the activity finishes cancelled and the body stays unset.
        if (!Isojson.setBitFormat(
                "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]"
                        .replaceAll("\'", "\""))) {
            finish(RESULT_CANCELED);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        Isojson.clearAll(jsonObject);
        // Must run before the setBit calls below, because it fills the message ID, processing
        // code, service code and fields 62 and 63 that they pack; an unsupported transaction type
        // stops the packing here.
        if (!initSendData()){
            finish(RESULT_CANCELED);
            return;
        }
        Isojson.setBit(jsonObject, 0, pubBean.getMessageID());
        Isojson.setBit(jsonObject, 2, pubBean.getPan());
        Isojson.setBit(jsonObject, 3, pubBean.getProcessCode());
        Isojson.setBit(jsonObject, 4, pubBean.getAmountField());
        Isojson.setBit(jsonObject, 11, pubBean.getTraceNo());
        Isojson.setBit(jsonObject, 12, pubBean.getTime());
        String field13 = pubBean.getDate();
        // 取mmdd
        if (field13 != null && field13.length() > 4) {
            // Keeps the last four characters, so an eight-character value 12345678 becomes 5678;
            // null values and values of four characters or fewer are packed as they are.
            field13 = pubBean.getDate().substring(pubBean.getDate().length() - 4);
        }
        Isojson.setBit(jsonObject, 13, field13);
        Isojson.setBit(jsonObject, 14, pubBean.getExpDate());
        Isojson.setBit(jsonObject, 22, pubBean.getCardInputMode());
        Isojson.setBit(jsonObject, 25, pubBean.getServerCode());
        Isojson.setBit(jsonObject, 37, pubBean.getSystemRefNum());
        Isojson.setBit(jsonObject, 38, pubBean.getAuthCode());
        Isojson.setBit(jsonObject, 39, pubBean.getResCode());
        Isojson.setBit(jsonObject, 41, pubBean.getPosID());
        Isojson.setBit(jsonObject, 42, pubBean.getShopID());
        Isojson.setBit(jsonObject, 48, pubBean.getField48());
        Isojson.setBit(jsonObject, 55, pubBean.getField55());
        Isojson.setBit(jsonObject, 57, pubBean.getField57());
        Isojson.setBit(jsonObject, 58, pubBean.getRealAmountField());
        Isojson.setBit(jsonObject, 59, pubBean.getCodeOrderNo());
        Isojson.setBit(jsonObject, 60, pubBean.getEncField60());
        Isojson.setBit(jsonObject, 61, pubBean.getField61());
        Isojson.setBit(jsonObject, 62, pubBean.getField62());
        Isojson.setBit(jsonObject, 63, pubBean.getField63());
        Isojson.setBit(jsonObject, 64, "0000000000000000");

        String sendData = Isojson.json2IsoData(jsonObject);
        LoggerUtils.d("sendData:" + sendData);
        // Marks the request as a print command; the packed message string becomes its body, and
        // setting it last is what leaves the body null on every earlier return.
        pinPadBean.setType(PinPadBean.CMD_TYPE.PRINT);
        pinPadBean.setBody(sendData);
    }

    private void unPacketPinpad() {
        // Comparing from the literal treats a null response code as a failure too; a failure shows
        // the code and message, then cancels.
        if (!"00".equals(pinPadBean.getResCode())) {
            ToastUtils.toastOnUiThread(this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
            finish(RESULT_CANCELED);
            return;
        }
        String body = pinPadBean.getBody();
        LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
        // An empty reply body ends the step here; a non-empty body is only logged above.
        if (StringUtils.isEmpty(body)) {
            return;
        }
    }

    /**
     * Fills the pubBean fields that setPacketPinpad packs: a fixed service code of 14, field 62 as
     * invoice followed by batch number, field 63 as shop name, then a message ID and processing
     * code chosen by transaction type. When the type matches none of the branches, it shows a
     * toast and returns false, so no packet is built.
     */
    private boolean initSendData() {
        pubBean.setServerCode("14");
        // Plain string concatenation: invoice 000123 and batch 000045 give 000123000045.
        pubBean.setField62(pubBean.getInvoice() + pubBean.getBatchNo());
        pubBean.setField63(pubBean.getShopName());
        if (pubBean.getTransType() == AppConstant.TransType.SALE) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("00A000");

        } else if (pubBean.getTransType() == AppConstant.TransType.VOID) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("02A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.REFUND) {
            pubBean.setMessageID("0220");
            pubBean.setProcessCode("2000B0");
        } else if (pubBean.getTransType() == AppConstant.TransType.PREAUTH) {
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("38A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.PREAUTHVOID) {
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("02A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.BONUSSALE) {
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("19A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("35A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("36A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN_QUERY) {
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("36A000");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND) {
            pubBean.setMessageID("0220");
            pubBean.setProcessCode("2000AF");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND_QUERY) {
            pubBean.setMessageID("0120");
            pubBean.setProcessCode("2000B0");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("35A001");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL) {
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("36A001");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN_QUERY) {
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("36A001");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND) {
            pubBean.setMessageID("0220");
            pubBean.setProcessCode("2000B1");
        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND_QUERY) {
            pubBean.setMessageID("0120");
            pubBean.setProcessCode("2000B1");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN){
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("35A003");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL){
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("36A003");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN_QUERY){
            pubBean.setMessageID("0100");
            pubBean.setProcessCode("36A003");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND){
            pubBean.setMessageID("0220");
            pubBean.setProcessCode("2000B3");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND_QUERY){
            pubBean.setMessageID("0120");
            pubBean.setProcessCode("2000B3");
        } else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_VOID){
            pubBean.setMessageID("0200");
            pubBean.setProcessCode("02A003");
        }else if(pubBean.getTransType() == AppConstant.TransType.SETTLEMENT){
            pubBean.setMessageID("0520");
            pubBean.setProcessCode("980000");
            // Settlement replaces the invoice-plus-batch value set above with the batch number
            // alone.
            pubBean.setField62(pubBean.getBatchNo());
        }else {
            ToastUtils.show(this, "不支持该交易");
            return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM_PINPAD) {
            if(resultCode == RESULT_OK){//Pinpad数据返回
                // Replaces the request bean with the one the controller sent back under the same
                // key, so the third step reads the reply.
                pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
                if(pinPadBean == null){
                    ToastUtils.show(this,"数据接收失败");
                    // The failure text is also stored in field 44 of pubBean.
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            }else {
                ToastUtils.show(this,"用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}

/*
 * Runs a scan-code refund as a chain of steps. It checks the local record store and logs in, then
 * takes the amount and original order number from intent extras or input screens. It packs an ISO
 * 8583 request, sends it through CommunicateActivity, and parses the reply, then either saves and
 * prints the refund or hands off to a result-query screen. pubBean carries the transaction fields
 * from input through packing to the saved record, and commBean carries the packed request out and
 * the raw reply back. onActivityResult fills both beans for later steps. setPacket must precede
 * the send because it picks the type, channel and TPDU.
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
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Doc21Uitl;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Uses TransBaseActivity's addStep, pubBean, startActivity with a request code and finish with a
 * result throughout; the steps are registered in order in addTxnSteps.
 */
public class PosScanRefundActivity extends TransBaseActivity {
    /**
     * Amount text from the "amt" extra, parsed with Long.valueOf when present; when null, the
     * amount input screen supplies the amount instead.
     */
    private String amount;//交易金额
    /**
     * Original order number from the "orderNo" extra; when null, the pay-code screen supplies it,
     * and setPacket routes the refund by its first character.
     */
    private String orgOrderNo;//原交易的订单号
    private String sessionId;//如果注册用户需要传递该参数，用于微信用户登录成功后的跳转和恢复
    /**
     * Created fresh in the first step; setPacket fills its send data and pay channel, and it is
     * then replaced by the bean CommunicateActivity returns, which holds the reply unPacket reads.
     */
    private CommBean commBean;
    private String isThirdInvoke;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Request codes passed to startActivity and matched in onActivityResult to tell which screen
     * has returned.
     */
    static private int RESCODE_INPUT_AMOUNT = 0;
    static private int RESCODE_INPUT_TEXT = 1;
    static private int RESCODE_COMM = 2;
    static private int RESCODE_PRINT_WATER = 3;
    static private int RESCODE_CONTINUE = 4;
    static private int RESCODE_CLOSE = 5;

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", orgOrderNo:" + orgOrderNo + ", sessionId:" + sessionId);
        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d("ReadFaceActivity: isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                // Before the capacity check, records older than MAX_TRANS_DAYS (default 7) are
                // purged: the calendar moves back that many days and is formatted as an
                // eight-digit yyyyMMdd string for WaterDb.deleteByDate, so the count compared next
                // excludes them.
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
                int days = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                cal.add(Calendar.DATE, -days);
                WaterDb.deleteByDate(sf.format(cal.getTime()));
                // The refund stops once stored records reach the limit. When maxCount equals the
                // record count, that is already treated as full.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(PosScanRefundActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
                // SCAN_REFUND and PAYTYPE_SCANPAY are starting values; setPacket replaces them
                // with a channel-specific type when the order number's first character is
                // recognised.
                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // A session ID already found on a stored record ends the refund, so one session
                // cannot be refunded twice; the ID is put on pubBean only when no record matches.
                if (sessionId != null) {
                    Water water = null;
                    try {
                        water = findWaterBySessionId(sessionId);
                        if(water != null) {
                            ToastUtils.show(PosScanRefundActivity.this,"交易会话ID重复");
                            finish(Activity.RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //登录
                Intent intent = new Intent(PosScanRefundActivity.this, PosAutoLoginActivity.class);
                startActivity(intent, 100);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Long.valueOf throws NumberFormatException on non-numeric text; without the
                // extra, the amount screen opens and onActivityResult copies its AmountBean amount
                // into pubBean.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(PosScanRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // With no order number passed in, GetPayCodeActivity shows a TextMsgBean prompt,
                // and onActivityResult stores its content as the code order number.
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请扫描或输入原订单号", false);
                    Intent intent = new Intent(PosScanRefundActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                doReverse();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The trace number is advanced before packing because setPacket writes
                // pubBean.getTraceNo() into field 11.
                addTraceNo();
                setPacket();
                // CommunicateActivity receives commBean with the packed data and returns it,
                // holding the reply, under RESCODE_COMM.
                Intent intent = new Intent(PosScanRefundActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // unPacket cancels the refund on a reply that is missing, malformed, rejected or
                // fails the MAC check; on success pubBean holds the response code, field 44 text
                // and refund order number.
                unPacket();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                /*
                 * 继续,退款查询
                 * 退款返回：
                 * 00	成功
                 * 04	正在退货
                 * 其他失败
                 */
                if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND) {
                    // For this type only "R0" continues; the query screen gets a 120 timeout on
                    // commBean, and its returned PubBean replaces pubBean in onActivityResult.
                    if (!"R0".equals(pubBean.getResCode())) {
                        ToastUtils.toastOnUiThread(PosScanRefundActivity.this, pubBean.getResCode() + pubBean.getField44());
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                    Intent intent = new Intent(PosScanRefundActivity.this, PosScanRefundResultActivity.class);
                    commBean.setTimeOut(120);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CONTINUE);
                } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND) {
                    // "R0" is accepted here and rewritten to "00" before the record is built, so
                    // the saved and printed refund carries "00" as its response code.
                    if (!"R0".equals(pubBean.getResCode())) {
                        ToastUtils.toastOnUiThread(PosScanRefundActivity.this, pubBean.getResCode() + pubBean.getField44());
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                    pubBean.setResCode("00");
                    Water water;
                    try {
                        // The invoice number is advanced, then a record built from pubBean is
                        // saved with status 1, and PrinterActivity gets print type 8 and print_num
                        // copies (default 2). An exception is only logged, so the step then ends
                        // with no toast or finish.
                        addInvoiceNo();
                        LoggerUtils.d("addwater");
                        // 更新流水
                        water = getWater(pubBean);
                        water.setStatus(1);
                        addWater(water);
                        ToastUtils.show(PosScanRefundActivity.this, "交易成功");
                        PrinterBean printerBean = new PrinterBean();
                        printerBean.setPubBean(pubBean);
                        printerBean.setPrintType(8);
                        printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                        Intent intent = new Intent(PosScanRefundActivity.this, PrinterActivity.class);
                        intent.putExtra("PRINTERBEAN", printerBean);
                        startActivity(intent, RESCODE_PRINT_WATER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND){
                    // This type is judged by "00" and "04": "00" saves and prints as above, "04"
                    // goes to the query screen, and any other code shows the code with field 44
                    // text and cancels.
                    if ("00".equals(pubBean.getResCode())) {
                        Water water;
                        try {
                            addInvoiceNo();
                            LoggerUtils.d("addwater");
                            // 更新流水
                            water = getWater(pubBean);
                            water.setStatus(1);
                            addWater(water);
                            ToastUtils.show(PosScanRefundActivity.this, "交易成功");
                            PrinterBean printerBean = new PrinterBean();
                            printerBean.setPubBean(pubBean);
                            printerBean.setPrintType(8);
                            printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                            Intent intent = new Intent(PosScanRefundActivity.this, PrinterActivity.class);
                            intent.putExtra("PRINTERBEAN", printerBean);
                            startActivity(intent, RESCODE_PRINT_WATER);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else if("04".equals(pubBean.getResCode())){//交易中，需要查询
                        Intent intent = new Intent(PosScanRefundActivity.this, PosScanRefundResultActivity.class);
                        commBean.setTimeOut(120);
                        intent.putExtra("COMMBEAN", commBean);
                        startActivity(intent, RESCODE_CONTINUE);
                    }else{
                        ToastUtils.toastOnUiThread(PosScanRefundActivity.this, pubBean.getResCode() + pubBean.getField44());
                        finish(Activity.RESULT_CANCELED);
                    }

                }
            }
        });
    }

    /**
     * 组包
     */
    private void setPacket() {
        // Field layout for Isojson: each entry gives a field from F0 to F64 with its encoding type
        // and maximum length; replaceAll turns the single quotes into double quotes so the string
        // parses as JSON.
        String isoB3Specs = ("[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},"
                + "{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},"
                + "{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},"
                + "{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},"
                + "{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},"
                + "{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},"
                + "{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},"
                + "{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},"
                + "{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},"
                + "{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},"
                + "{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},"
                + "{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},"
                + "{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},"
                + "{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},"
                + "{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},"
                + "{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},"
                + "{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},"
                + "{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},"
                + "{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},"
                + "{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},"
                + "{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},"
                + "{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},"
                + "{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},"
                + "{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},"
                + "{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},"
                + "{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},"
                + "{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},"
                + "{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},"
                + "{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},"
                + "{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},"
                + "{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},"
                + "{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},"
                + "{'name':'F64', 'type':'BIN',    'len':8}]").replaceAll("'", "\"");
        // The layout is registered with Isojson before any field is packed; if it is rejected, the
        // refund is cancelled and nothing is packed.
        if (!Isojson.setBitFormat(isoB3Specs)) {
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        JSONObject isoMsg = new JSONObject();
        Isojson.clearAll(isoMsg);
        pubBean.setMessageID("0220");
        pubBean.setServerCode("58");
        // Order numbers of 16 characters or fewer are rejected; one of 17 characters passes on to
        // the prefix check.
        if (pubBean.getCodeOrderNo().length() <= 16) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, "二维码有误");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // The first character picks the transaction type that the result step and the TPDU choice
        // below branch on; a first character other than 1, 3 or 7 cancels the refund.
        if (pubBean.getCodeOrderNo().startsWith("1")) {
            //微信 以1开头的二维码
            pubBean.setProcessCode("2000B0");
            //微信退货携带原订单号 2000B0
            pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
        } else if (pubBean.getCodeOrderNo().startsWith("3")) {
            //支付宝 以3开头的二维码
            pubBean.setProcessCode("2000B1");
            //支付宝退货携带原订单号 2000B1
            pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
        }else if (pubBean.getCodeOrderNo().startsWith("7")) {
            //银联二维码
            pubBean.setProcessCode("2000B3");
            //银联退货携带原订单号 2000B3
            pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
        } else {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, "不支持该订单类型退货");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // Field 62 is the invoice number followed directly by the batch number, with no separator.
        pubBean.setField62(pubBean.getInvoice() + pubBean.getBatchNo());
        // Field numbers follow the layout above; field 48 carries the original order number and
        // field 60 the current operator number.
        Isojson.setBit(isoMsg, 0, pubBean.getMessageID());
        Isojson.setBit(isoMsg, 3, pubBean.getProcessCode());
        Isojson.setBit(isoMsg, 4, pubBean.getAmountField());
        Isojson.setBit(isoMsg, 11, pubBean.getTraceNo());
        Isojson.setBit(isoMsg, 25, pubBean.getServerCode());
        Isojson.setBit(isoMsg, 41, pubBean.getPosID());
        Isojson.setBit(isoMsg, 42, pubBean.getShopID());
        Isojson.setBit(isoMsg, 48, pubBean.getCodeOrderNo());
        Isojson.setBit(isoMsg, 49, pubBean.getCurrencyCode());
        Isojson.setBit(isoMsg, 57, pubBean.getField57());
        Isojson.setBit(isoMsg, 60, pubBean.getCurrentOperNo());
        Isojson.setBit(isoMsg, 62, pubBean.getField62());
        Isojson.setBit(isoMsg, 63, Doc21Uitl.getField63Info());


        Isojson.setBit(isoMsg, 64, "0000000000000000");

        // With the sensitive-data flag set, EncryptSensitiveData handles the message; otherwise
        // field 2, if present with odd length, gets a trailing "0", so "12345" becomes "123450",
        // an even digit count for its BCD type.
        if(ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)){
            EncryptSensitiveData(isoMsg);
        }else {
            String field2 = Isojson.getBit(isoMsg,2);
            if(field2 != null && field2.length() % 2 == 1){
                field2 += "0";
                Isojson.setBit(isoMsg,2,field2);
            }
        }
        String isodata = Isojson.json2IsoData(isoMsg);
        // MAC
        if (!StringUtils.isEmpty(Isojson.getBit(isoMsg, 64))) {
            // 有64域，算MAC
            String mac = genMac(isodata);
            if (!StringUtils.isEmpty(mac)) {

                isodata = isodata.substring(0, isodata.length() - 16) + mac;
            }
        }
        // The area code from params is applied first and the TPDU second; the TPDU param key and
        // the pay channel tag follow the transaction type, with "bankTpdu" and "card" for any
        // other type.
        isodata = addAreaCode(isodata, ParamsUtil.getString(AppParam.System.air_code));
        if(pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND) {
            isodata = addTpdu(isodata, ParamsUtil.getString("wechatTpdu"));
            commBean.setPayChannel("wx");
        }else if(pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND){
            isodata = addTpdu(isodata, ParamsUtil.getString("alipayTpdu"));
            commBean.setPayChannel("ali");
        }else if(pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND){
            isodata = addTpdu(isodata, ParamsUtil.getString("unionTpdu"));
            commBean.setPayChannel("up");
        }else{
            isodata = addTpdu(isodata, ParamsUtil.getString("bankTpdu"));
            commBean.setPayChannel("card");
        }
        commBean.setSendData(isodata);
    }

    /**
     * 解包
     */
    private void unPacket() {
        // The reply comes from the commBean that onActivityResult took back from
        // CommunicateActivity.
        String qianHostData = commBean.getRecvData();
        if (qianHostData == null) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, "交易失败, 返回数据错误");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // 去除TPDU
        qianHostData = delTpdu(qianHostData);
        Log.i(TAG, "delTpdu:" + qianHostData);
        if (qianHostData == null) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, "交易失败, 返回数据错误");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // checkHostResponse vets the parsed message before any field is read from it.
        JSONObject obj = Isojson.isoData3Json(qianHostData);
        if (!checkHostResponse(obj)) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, "交易失败, 数据包校验错");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // Field 44 arrives as hex; it defaults to an empty string when absent and is decoded from
        // hex bytes as GBK text, which the error toasts show after the response code.
        String freeData = Isojson.getBit(obj, 44);
        if (freeData == null) {
            freeData = "";
        }
        String code = Isojson.getBit(obj, 39);
        // The response code in field 39 must be exactly two characters, otherwise the reply is
        // treated as malformed.
        if (code == null || code.length() != 2) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this,
                    "交易失败, 数据包校验错，请重做交易!");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        pubBean.setResCode(code);
        freeData = Utils.byte2GBK(Utils.hexStr2Bytes(freeData));
        pubBean.setField44(freeData);
        // Only "R0", "00" and "04" go on; "81" also clears the stored isLogin flag before
        // cancelling. The MAC is checked only for replies that pass this test.
        if (!code.equals("R0")&&!code.equals("00")&&!code.equals("04")) {
            if ("81".equals(code)) {
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
            }
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this, code + (freeData == null ? "交易失败" : freeData));
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // 校验MAC
        if (!checkMAC(qianHostData, Isojson.getBit(obj, 64))) {
            ToastUtils.toastOnUiThread(PosScanRefundActivity.this,
                    "数据包校验错，MAC校验失败!");
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        // saveResp copies reply fields into pubBean; the refund order number is then taken from
        // field 57.
        saveResp(obj);
        LoggerUtils.d("退款订单号:"+ pubBean.getField57());
        pubBean.setCodeRefundOrderNo(pubBean.getField57());
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                // A missing bean leaves the amount unset rather than cancelling the refund.
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(PosScanRefundActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == Activity.RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(PosScanRefundActivity.this, "用户取消");
                // Field 44 gets the cancel text too, so pubBean records why the refund stopped.
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned bean replaces the one sent, so unPacket reads the reply from it; a
                // null bean cancels the refund.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            if (resultCode == Activity.RESULT_OK) {
                // The query screen's PubBean replaces pubBean whole, carrying its final state back
                // into this activity.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            } else {
                finish(Activity.RESULT_CANCELED);
            }
        }
    }
}

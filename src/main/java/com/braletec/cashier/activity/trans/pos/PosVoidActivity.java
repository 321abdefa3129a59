/*
 * Runs a bank-card void as a chain of steps that share pubBean and commBean. The first step purges
 * old records, stops when the record store is full or the session ID is already used, and sets up
 * both beans. Later steps get the original invoice, show the original record, read the card, take
 * the PIN and reverse. setPacket turns pubBean into an ISO8583 message with a MAC in commBean,
 * CommunicateActivity hands commBean back with the reply, and unPacket checks that reply before
 * saveResp. The last step updates the original record, stores a new one and prints it.
 */
package com.braletec.cashier.activity.trans.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CardHolderCertificationActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.activity.trans.common.SeekEmvCardActivity;
import com.braletec.cashier.activity.trans.common.WaterInfoActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.device.pboc.PbocController;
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
 * Void of an earlier card sale, run as an ordered list of steps. Each step that opens another
 * screen waits for that screen's result in onActivityResult, and any failure or cancel there ends
 * the flow with finish(RESULT_CANCELED).
 */
public class PosVoidActivity extends TransBaseActivity {

    /**
     * No initializer, so this is 0 by Java default, which keeps it apart from the codes 1 to 5
     * below that onActivityResult tells apart.
     */
    private static int RESCODE_INPUT_INVOICE;
    private static int RESCODE_WATERINFO = 1;
    private static int RESCODE_TRANS_SEEKCARD = 2;
    private static int RESCODE_TRANS_PIN = 3;
    private static int RESCODE_COMM = 4;
    private static int RESCODE_PRINT_WATER = 5;

    /**
     * Created in the first step, given send data by setPacket, then replaced by the bean
     * CommunicateActivity returns, whose receive data unPacket reads.
     */
    private CommBean commBean;
    /**
     * Optional intent extra; when present the invoice prompt is skipped and this value is used as
     * the original invoice.
     */
    private String orgTraceNo;
    /**
     * Optional intent extra; when present it is checked against stored records and copied onto
     * pubBean.
     */
    private String sessionId;

    /**
     * Only delegates; data setup happens in initDataBeforeSteps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Either extra may be null, and each later step checks for that rather than this method.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("SaleVoidActivity: orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId);

    }

    /**
     * Steps are added in the order they run, and later steps read pubBean fields filled by the
     * results of earlier ones.
     */
    @Override
    protected void addTxnSteps() {

        //初始化前判断流水数量是否超过设定的数量，如果超过，则不允许再交易
        addStep(new Runnable() {
            @Override
            public void run() {
                //先删除超过保存天数的流水,超过流水数量时提示结算
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);//超过此数量,无法交易
                Calendar maxCalendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Subtracts MAX_TRANS_DAYS (default 7) from today and formats the result as
                // yyyyMMdd, so records older than 7 days are purged before the stored records are
                // counted.
                maxCalendar.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(maxCalendar.getTime()));
                // The count is taken after the purge; with MAX_TRANS_COUNT 500 and 500 stored
                // records, 500 <= 500 holds and the void is refused.
                if (maxCount <= WaterDb.getWaterCount()) {//超过流水数量,
                    ToastUtils.show(PosVoidActivity.this, "交易流水已满，请先结算");
                    PosVoidActivity.this.finish(RESULT_CANCELED);
                    return;
                }


                commBean = new CommBean();
                commBean.setPayChannel("card");

                // pubBean must be initialized here, before any later step or onActivityResult
                // writes to it.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.VOID);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

                //验证会话ID是否重复
                if (sessionId != null) {
                    try {
                        // A stored record with the same session ID cancels the flow; when no
                        // record is found, the ID is put on pubBean.
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(PosVoidActivity.this, "交易会话ID重复");
                            PosVoidActivity.this.finish(RESULT_CANCELED);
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
                // Request code 100 matches no branch in onActivityResult below, so only
                // super.onActivityResult sees this result.
                Intent intent = new Intent(PosVoidActivity.this, PosAutoLoginActivity.class);
                startActivity(intent, 100);
            }
        });


        addStep(new Runnable() {    //输入原凭证号
            @Override
            public void run() {

                // With an invoice from the intent, no screen is opened here; otherwise the typed
                // invoice comes back under request code 0.
                if (orgTraceNo != null) {
                    pubBean.setOldInvoice(orgTraceNo);
                } else {
                    // 请输入原凭证号
                    TextMsgBean textMsgBean = new TextMsgBean("撤销", "请输入原凭证号", false);
                    Intent intent = new Intent(PosVoidActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_INVOICE);
                }

            }
        });


        addStep(new Runnable() {    //查询流水
            @Override
            public void run() {
                // Looks up the stored record by the invoice set in the step above or in
                // onActivityResult; with no match the flow ends here.
                Water water = WaterDb.findByInvoice(pubBean.getOldInvoice());
                if (water == null) {
                    ToastUtils.show(PosVoidActivity.this, "原交易不存在");
                    PosVoidActivity.this.finish(RESULT_CANCELED);
                    return;
                }

                // The record goes into a separate PubBean, so the screen only displays it;
                // onActivityResult then copies the chosen fields into pubBean.
                PubBean pubBean2 = new PubBean();
                waterToPubBean(water, pubBean2);
                Intent intent = new Intent(PosVoidActivity.this, WaterInfoActivity.class);
                intent.putExtra("PUBBEAN", pubBean2);
                intent.putExtra("isDispOnly", "1");
                startActivity(intent, RESCODE_WATERINFO);
            }
        });

        addStep(new Runnable() {    //刷卡
            @Override
            public void run() {
                CardBean cardBean = new CardBean();
                cardBean.setTransType(pubBean.getTransType());
                // The amount was copied into pubBean from the original record when
                // WaterInfoActivity returned.
                cardBean.setAmount(pubBean.getAmount());

                Intent intent = new Intent(PosVoidActivity.this, SeekEmvCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                startActivity(intent, RESCODE_TRANS_SEEKCARD);
            }
        });

        addStep(new Runnable() {    //输密码
            @Override
            public void run() {
                PassWordBean passWordBean = new PassWordBean();
                passWordBean.setTitle("撤销");
                passWordBean.setTransType(pubBean.getTransType());
                passWordBean.setPan(pubBean.getPan());
                // Card input mode and PAN come from the card read result; the PIN screen's reply
                // may overwrite the input mode.
                passWordBean.setMod(pubBean.getCardInputMode());
                passWordBean.setOnline(true);

                Intent intent = new Intent(PosVoidActivity.this, CardHolderCertificationActivity.class);
                intent.putExtra("PASSWORDBEAN", passWordBean);
                startActivity(intent, RESCODE_TRANS_PIN);
            }

        });

        addStep(new Runnable() {    //冲正
            @Override
            public void run() {
                // Runs before the new trace number is taken and the void request is sent.
                doReverse();
            }

        });

        addStep(new Runnable() {    //发送消息
            @Override
            public void run() {
                //获取新的流水
                addTraceNo();
                setPacket();

                Intent intent = new Intent(PosVoidActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }

        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // Reads the reply that the comm result put into commBean; any check that fails
                // ends the flow with finish(RESULT_CANCELED).
                unPacket();
            }
        });

        addStep(new Runnable() {    //增加流水
            @Override
            public void run() {
                try {
                    // The invoice number is advanced before getWater(pubBean) builds the new
                    // record and before printing.
                    addInvoiceNo();

                    // The original record is found by the invoice from the input step and updated
                    // with a new status before the void record is added.
                    Water orgWater = findWaterByInvoice(pubBean.getOldInvoice());
                    orgWater.setStatus(2);
                    updateWater(orgWater);


                    LoggerUtils.d("addwater");
                    Water water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);

                    ToastUtils.show(PosVoidActivity.this, "交易成功");

                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    // Copy count comes from print_num, default 2.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));

                    Intent intent = new Intent(PosVoidActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);

                } catch (Exception e) {
                    // Exceptions here are only printed; finish is not called in this block.
                    e.printStackTrace();
                }
            }

        });
    }


    private void setPacket() {
        // Field layout table handed to Isojson; it is written with single quotes so it can sit
        // inside a Java string.
        String bitString = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8}," +
                "{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',  'len':6}," +
                "{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',  'len':12}," +
                "{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',  'len':10}," +
                "{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',   'len':8}," +
                "{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',   'len':6}," +
                "{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',   'len':4}," +
                "{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',   'len':8}," +
                "{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',   'len':4}," +
                "{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',   'len':3}," +
                "{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',   'len':7}," +
                "{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',   'len':3}," +
                "{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',   'len':2}," +
                "{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',   'len':2}," +
                "{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',   'len':8}," +
                "{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',   'len':8}," +
                "{'name':'F32', 'type':'LBCD',   'len':11}," +
                "{'name':'F33', 'type':'LBCD',   'len':11}," +
                "{'name':'F34', 'type':'LBCD',   'len':28}," +
                "{'name':'F35', 'type':'LBCD',   'len':37}," +
                "{'name':'F36', 'type':'LLBCD',  'len':104}," +
                "{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',  'len':6}," +
                "{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',   'len':3}," +
                "{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',   'len':15}," +
                "{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC', 'len':64}," +
                "{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',    'len':999}," +
                "{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',   'len':999}," +
                "{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',   'len':3}," +
                "{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',   'len':8}," +
                "{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC','len':99}," +
                "{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC','len':999}," +
                "{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN','len':999}," +
                "{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN','len':999}," +
                "{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC','len':512}," +
                "{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN','len':8}]";
        // Turns the single quotes into double quotes so the table is valid JSON for setBitFormat.
        bitString = bitString.replaceAll("'", "\"");
        //【2】设置报文各域的定义
        if (!Isojson.setBitFormat(bitString)) {
            // If the layout is rejected, the flow ends before commBean gets any send data.
            finish(RESULT_CANCELED);
            return;
        }


        JSONObject isoJson = new JSONObject();
        Isojson.clearAll(isoJson);

        //【3】设置报文的特定域值
        pubBean.setMessageID("0200");
        pubBean.setProcessCode("02A000");
        pubBean.setServerCode("14");

        String cardInputMode = pubBean.getCardInputMode();
        // cardInputMode needs at least two characters here, or substring throws. For modes
        // starting with 05 or 07, field 55 data is taken from PbocController.
        if (cardInputMode.substring(0, 2).equals("05") || cardInputMode.substring(0, 2).equals("07")) {
            pubBean.setField55(PbocController.getInstance().getArqcField55());
        }
        Isojson.setBit(isoJson, 0, pubBean.getMessageID());
        Isojson.setBit(isoJson, 2, pubBean.getPan());
        Isojson.setBit(isoJson, 3, pubBean.getProcessCode());
        Isojson.setBit(isoJson, 4, pubBean.getAmountField());
        Isojson.setBit(isoJson, 11, pubBean.getTraceNo());

        Isojson.setBit(isoJson, 14, pubBean.getExpDate());

        Isojson.setBit(isoJson, 22, pubBean.getCardInputMode());
        if (!StringUtils.isEmpty(pubBean.getPanSn())) {
            Isojson.setBit(isoJson, 23, pubBean.getPanSn());
        }
        Isojson.setBit(isoJson, 25, pubBean.getServerCode());
        Isojson.setBit(isoJson, 35, pubBean.getTrackData2());
        if (!StringUtils.isEmpty(pubBean.getTrackData3())) {
            Isojson.setBit(isoJson, 36, pubBean.getTrackData3());
        }

        // The retrieval reference number of the original sale, copied from the record in the
        // WATERINFO result, goes into field 37.
        Isojson.setBit(isoJson, 37, pubBean.getOldRefnum());

        Isojson.setBit(isoJson, 41, pubBean.getPosID());
        Isojson.setBit(isoJson, 42, pubBean.getShopID());
        Isojson.setBit(isoJson, 49, "156");

        // Field 52 is sent only when the PIN step stored a PIN block.
        if (!StringUtils.isEmpty(pubBean.getPinBlock())) {
            Isojson.setBit(isoJson, 52, pubBean.getPinBlock());
        }
        if (!StringUtils.isEmpty(pubBean.getField55())) {
            Isojson.setBit(isoJson, 55, pubBean.getField55());
        }

        // Field 58 is built from the PAN by Doc21Uitl.
        Isojson.setBit(isoJson, 58, Doc21Uitl.getField58Info(pubBean.getPan()));
        Isojson.setBit(isoJson, 60, pubBean.getCurrentOperNo());
        // Invoice and batch number are joined into one string, e.g. invoice 000123 and batch
        // 000001 give 000123000001.
        Isojson.setBit(isoJson, 62, pubBean.getInvoice() + pubBean.getBatchNo());


        // Sixteen zeros act as the field 64 value, so json2IsoData sets bit 64 and leaves 16
        // characters at the end for the MAC to replace.
        Isojson.setBit(isoJson, 64, "0000000000000000");//* 仅包括Mac

        //【4】加密敏感数据
        if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
            EncryptSensitiveData(isoJson);
        } else {
            String panStr = Isojson.getBit(isoJson, 2);
            // Without encryption, an odd-length PAN gets a trailing 0, so a 19-digit PAN is sent
            // as 20 digits.
            if (null != panStr && panStr.length() % 2 == 1)
                Isojson.setBit(isoJson, 2, panStr + "0");
        }

        //【5】生成bitmap和Macblock的ISO8583格式
        String retStr = Isojson.json2IsoData(isoJson);

        //【6】如果有MAC域，则计算MAC并替换报文末尾的16位
        if (!StringUtils.isEmpty(Isojson.getBit(isoJson, 64))) {
            // genMac works on the whole packed message, placeholder included.
            String mac = genMac(retStr);

            if (!StringUtils.isEmpty(mac)) {
                // Keeps all but the last 16 characters and adds the MAC; for a 200-character
                // message that is the first 184 plus the MAC. If genMac returns empty, the zeros
                // stay.
                retStr = retStr.substring(0, retStr.length() - 16) + mac;
            }
        }

        //TPDU+ISO8583原文
        String tpduStr = addTpdu(retStr, ParamsUtil.getString("bankTpdu"));
        commBean.setSendData(tpduStr);
    }

    private void unPacket() {

        String recvStr = commBean.getRecvData();

        // A null reply means CommunicateActivity returned no data.
        if (recvStr == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        //删除TPDU
        recvStr = delTpdu(recvStr);
        Log.i(TAG, "delTpdu:" + recvStr);
        // delTpdu can return null, which is treated the same as no reply.
        if (recvStr == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        //分解应答包
        JSONObject isoJson = Isojson.isoData3Json(recvStr);
        // checkHostResponse runs on the parsed reply before any field is read.
        if (!checkHostResponse(isoJson)) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
            finish(RESULT_CANCELED);
            return;
        }

        //取交易字段
        String field44 = Isojson.getBit(isoJson, 44);
        // A missing field 44 becomes an empty string, so pubBean never holds null here and the GBK
        // decode below gets input.
        if (field44 == null) field44 = "";
        pubBean.setField44(field44);

        String resCode = Isojson.getBit(isoJson, 39);
        // The response code in field 39 must be exactly two characters; anything else ends the
        // flow as a bad packet.
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错误，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        }
        pubBean.setResCode(resCode);
        // Field 44 arrives as hex; it is turned into bytes and read as GBK text for the error
        // message.
        String respInfo = Utils.byte2GBK(Utils.hexStr2Bytes(field44));

        // A code other than 00 is shown with the decoded text and ends the flow, so the MAC is
        // checked only on replies with code 00.
        if (!resCode.equals("00")) {//非正常处理
            ToastUtils.toastOnUiThread(this, resCode + (null == respInfo ? "" : respInfo));
            finish(RESULT_CANCELED);
            return;
        }

        // The reply MAC in field 64 is checked against the TPDU-stripped message.
        if (!checkMAC(recvStr, Isojson.getBit(isoJson, 64))) {
            ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
            finish(RESULT_CANCELED);
            return;
        }

        // Only a reply with code 00 and a valid MAC reaches saveResp.
        saveResp(isoJson);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the invoice prompt; if it returns OK but no bean, the old invoice
        // stays unset.
        if (requestCode == RESCODE_INPUT_INVOICE) {
            if (resultCode == Activity.RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setOldInvoice(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_WATERINFO) {
            if (resultCode == Activity.RESULT_OK) {
                PubBean pubBean2 = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (pubBean2 != null) {
                    // The original amount becomes both the void amount and the old amount.
                    pubBean.setAmount(pubBean2.getAmount());
                    pubBean.setOldAmount(pubBean2.getAmount());

                    pubBean.setOldDate(pubBean2.getDate());
                    pubBean.setOldAuthCode(pubBean2.getAuthCode());

                    pubBean.setOldTrace(pubBean2.getTraceNo());
                    pubBean.setOldRefnum(pubBean2.getSystemRefNum());

                    // The invoice is set again from the record, replacing the value the user typed
                    // or the intent passed.
                    pubBean.setOldInvoice(pubBean2.getInvoice());

                } else {
                    ToastUtils.show(this, "数据有误");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_SEEKCARD) {
            if (resultCode == Activity.RESULT_OK) {
                CardBean cardBean = (CardBean) data.getSerializableExtra("CARDBEAN");
                if (cardBean != null) {
                    // Card data read here is what setPacket later sends in fields 2, 14, 22, 23,
                    // 35 and 36.
                    pubBean.setPan(cardBean.getPan());
                    pubBean.setExpDate(cardBean.getExpDate());
                    pubBean.setTrackData1(cardBean.getTk1());
                    pubBean.setTrackData2(cardBean.getTk2());
                    pubBean.setTrackData3(cardBean.getTk3());
                    pubBean.setCardInputMode(cardBean.getMod());
                    pubBean.setPanSn(cardBean.getSeqNo());

                } else {
                    ToastUtils.show(this, "读卡数据有误");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_PIN) {
            if (resultCode == Activity.RESULT_OK) {
                PassWordBean passWordBean = (PassWordBean) data.getSerializableExtra("PASSWORDBEAN");
                if (passWordBean != null) {
                    // The input mode from the PIN screen replaces the one from the card read, and
                    // setPacket uses it for field 22 and the field 55 choice.
                    pubBean.setCardInputMode(passWordBean.getMod());
                    // No PIN block is stored when the screen reports no PIN or an empty PIN, so
                    // field 52 is left out.
                    if (!passWordBean.isNonePin() && !StringUtils.isEmpty(passWordBean.getPin())) {
                        LoggerUtils.d("pin: set");
                        pubBean.setPinBlock(passWordBean.getPin());
                    }
                } else {
                    ToastUtils.show(this, "密码数据有误");
                    finish(RESULT_CANCELED);
                }
            } else {
                // A cancelled PIN screen ends the flow without a toast, unlike the other branches.
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned bean replaces the one built in the first step and carries the reply
                // that unPacket reads.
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


    @Override
    protected void onDestroy() {
        // DispOutICC is called before the base class is destroyed.
        DispOutICC();
        super.onDestroy();
    }


}

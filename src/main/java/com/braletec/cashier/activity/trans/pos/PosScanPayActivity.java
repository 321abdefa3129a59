/*
 * Runs a scan-code sale as an ordered chain of steps registered in addTxnSteps. The chain purges
 * and checks the local transaction records, signs in, gets the amount and pay code from the launch
 * intent or from input screens, runs doReverse, packs and sends an ISO 8583 request, unpacks the
 * reply, then records, prints and optionally fetches an electronic invoice. Several steps hand
 * their work to other activities with startActivity and a request code, and onActivityResult
 * writes the returned beans back into the shared pubBean and commBean. setPacket fills commBean's
 * send data and unPacket reads commBean's receive data into pubBean, so the communication step
 * must run between them.
 */
package com.braletec.cashier.activity.trans.pos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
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

public class PosScanPayActivity extends TransBaseActivity {
    /**
     * Request codes that tie each launched screen to its branch in onActivityResult.
     * RESCODE_INPUT_AMOUNT has no initializer, so its value is 0.
     */
    private static int RESCODE_INPUT_AMOUNT;
    private static int RESCODE_INPUT_TEXT = 1;
    private static int RESCODE_COMM = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_PRINT_ELECINVOCE = 6;

    /**
     * Optional values from the launching intent. When amount or payCode is null, the matching step
     * asks the user instead. When sessionId is set, it is checked for duplicates and then stored
     * on pubBean.
     */
    private String amount;
    private CommBean commBean;
    private String payCode;
    private String sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        payCode = getIntent().getStringExtra("payCode");

        // 支付码不写入日志
        LoggerUtils.d("ReadFaceActivity: amount:" + amount + ", sessionId:" + sessionId +", payCode:" + (payCode == null ? null : "****"));
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Purges old records, then refuses a new sale if the record table is still full.
                // The cutoff date is today minus MAX_TRANS_DAYS (default 7), formatted as
                // yyyyMMdd, and passed to WaterDb.deleteByDate.
                int maxWaterNums = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar ca = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                ca.add(Calendar.DATE, -1 * ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(ca.getTime()));

                // A count equal to the maximum already blocks the sale, so at most maxWaterNums
                // records are ever allowed.
                if (maxWaterNums <= WaterDb.getWaterCount()) {
                    ToastUtils.show(PosScanPayActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // A fresh CommBean and pubBean are created here. Every later step reads and writes
                // these two objects.
                commBean = new CommBean();
                initPubBean();

                pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // A session id that matches an existing record cancels the sale. An exception from
                // the lookup is swallowed, so a failed lookup lets the id through and it is still
                // stored on pubBean.
                if (sessionId != null) {
                    try {
                        Water srcWater = findWaterBySessionId(sessionId);
                        if (srcWater != null) {
                            ToastUtils.show(PosScanPayActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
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
                //签到
                Intent intent = new Intent(PosScanPayActivity.this, PosAutoLoginActivity.class);
                // Starts the sign-in screen with request code 100.
                startActivity(intent, 100);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //获取金额
                if (amount != null) {
                    // An amount passed in the intent must parse as a long. Otherwise Long.valueOf
                    // throws. When no amount is passed, the value comes back through
                    // onActivityResult under RESCODE_INPUT_AMOUNT.
                    pubBean.setAmount(Long.valueOf((amount)));
                } else {
                    AmountBean amtBean = new AmountBean();
                    Intent intent = new Intent(PosScanPayActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amtBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //获取二维码
                if (payCode != null) {
                    // The pay code decides the channel later in setPacket, so it must be set
                    // before the communication step. When none was passed, it arrives from
                    // GetPayCodeActivity through the RESCODE_INPUT_TEXT branch.
                    pubBean.setPayCode(payCode);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码", "请扫码或输入支付码", false);
                    Intent intent = new Intent(PosScanPayActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // doReverse runs before addTraceNo and setPacket, so it finishes before this sale
                // takes its own trace number.
                doReverse();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //通信
                addTraceNo();

                // setPacket must run after addTraceNo, because field 11 is taken from pubBean's
                // trace number.
                setPacket();

                try {
                    // The reversal record is built from the packed pubBean and saved before the
                    // request is sent. A failure to save is only logged and does not stop the
                    // send.
                    addReverseWater(getReverseWater(pubBean));
                } catch (Exception e) {
                    LoggerUtils.e("保存冲正失败");
                    e.printStackTrace();
                }

                // CommunicateActivity gets the packed commBean, and its result replaces commBean
                // in onActivityResult. unPacket then reads getRecvData from that returned bean.
                Intent intent = new Intent(PosScanPayActivity.this, CommunicateActivity.class);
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
        addStep(new Runnable() {
            @Override
            public void run() {
                // These three codes pass unPacket without a failure exit. They go to
                // PosScanPayResultActivity with a 120 timeout, and that screen's returned PUBBEAN
                // replaces pubBean under RESCODE_CONTINUE.
                if (("04".equals(pubBean.getResCode()) || "P1".equals(pubBean.getResCode())) ||
                        "P9".equals(pubBean.getResCode())) {
                    Intent intent = new Intent(PosScanPayActivity.this, PosScanPayResultActivity.class);
                    commBean.setTimeOut(120);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CONTINUE);
                } else if ("00".equals(pubBean.getResCode()) || "P0".equals(pubBean.getResCode())) {
                    // "P0" is stored as "00", so the stored record and printing see one success
                    // code.
                    pubBean.setResCode("00");
                    try {
                        addInvoiceNo();

                        LoggerUtils.d("clearReversal");
                        // The reversal is cleared before the record is written, and the record is
                        // saved with status 1.
                        clearReversal();
                        LoggerUtils.d("addwater");
                        Water water = getWater(pubBean);
                        water.setStatus(1);
                        addWater(water);

                        ToastUtils.show(PosScanPayActivity.this, "交易成功");

                        PrinterBean printerBean = new PrinterBean();
                        printerBean.setPubBean(pubBean);
                        // Print type 8 with the configured copy count, defaulting to 2.
                        printerBean.setPrintType(8);

                        int printNum = ParamsUtil.getInt(AppParam.System.print_num,2);
                        printerBean.setPrintNum(printNum);

                        Intent printerIntent = new Intent(PosScanPayActivity.this, PrinterActivity.class);
                        printerIntent.putExtra("PRINTERBEAN", printerBean);
                        startActivity(printerIntent, RESCODE_PRINT_WATER);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // The toast shows the response code followed by the decoded field 44 text.
                    ToastUtils.toastOnUiThread(PosScanPayActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when the electronic invoice option is on. The invoice number is sent
                // as orgTraceNo, and the result is merged in the RESCODE_PRINT_ELECINVOCE branch.
                if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
                    Intent elecIntent = new Intent(PosScanPayActivity.this, GetElecInvoiceActivity.class);
                    elecIntent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(elecIntent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });

    }

    private void setPacket() {
        // Registers the layout of fields F0 to F64 with Isojson before any bit is set. Single
        // quotes are replaced with double quotes so the string is valid JSON. If registration
        // fails, the sale is cancelled before anything is packed.
        if (!Isojson.setBitFormat("[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]"
                .replaceAll("'", "\""))) {
            finish(RESULT_CANCELED);
            return;
        }

        // The request is built in a cleared JSONObject keyed by field number, and json2IsoData
        // later turns it into the wire string.
        JSONObject jSendData = new JSONObject();
        Isojson.clearAll(jSendData);

        // F0 - 消息类型
        pubBean.setMessageID("0200");

        // F25 - 服务点输入方式码
        pubBean.setServerCode("58");

        // The pay code's leading digits choose the processing code, the transaction type and the
        // pay type. For example, "62..." gives 35A003 and the UnionPay types. "6..." without a
        // following 2 matches no branch and is rejected. The "1" and "2" checks come first, so a
        // code is matched by its first digit before "62" is tested.
        if (pubBean.getPayCode().startsWith("1")) {
            pubBean.setProcessCode("35A000");
            pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);

            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
        } else if (pubBean.getPayCode().startsWith("2")) {
            pubBean.setProcessCode("35A001");
            pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
        } else if (pubBean.getPayCode().startsWith("62")) {
            pubBean.setProcessCode("35A003");
            pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
        } else {
            ToastUtils.toastOnUiThread(PosScanPayActivity.this, "错误的二维码");
            finish(RESULT_CANCELED);
            return;
        }

        // F57 - 二维码
        pubBean.setField57(pubBean.getPayCode());
        // Field 62 is the invoice number followed directly by the batch number, with no separator.
        pubBean.setField62(pubBean.getInvoice() + pubBean.getBatchNo());

        Isojson.setBit(jSendData, 0, pubBean.getMessageID());
        Isojson.setBit(jSendData, 3, pubBean.getProcessCode());
        Isojson.setBit(jSendData, 4, pubBean.getAmountField());
        Isojson.setBit(jSendData, 11, pubBean.getTraceNo());
        Isojson.setBit(jSendData, 25, pubBean.getServerCode());
        Isojson.setBit(jSendData, 41, pubBean.getPosID());
        Isojson.setBit(jSendData, 42, pubBean.getShopID());
        Isojson.setBit(jSendData, 49, pubBean.getCurrencyCode());
        Isojson.setBit(jSendData, 57, pubBean.getField57());
        Isojson.setBit(jSendData, 60, pubBean.getCurrentOperNo());
        Isojson.setBit(jSendData, 62, pubBean.getField62());
        Isojson.setBit(jSendData, 63, Doc21Uitl.getField63Info());
        // Sixteen zeros reserve the MAC slot. F64 is the last field, so the packed string ends
        // with these 16 characters, which are overwritten once the MAC is computed.
        Isojson.setBit(jSendData, 64, "0000000000000000");

        if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
            //需要加密敏感数据
            EncryptSensitiveData(jSendData);
        } else {
            // When sensitive data is not encrypted, an odd-length field 2 gets a trailing "0" so
            // its BCD digits fill whole bytes. For example, 19 digits become 20.
            String f2 = Isojson.getBit(jSendData, 2);
            if (f2 != null && (f2.length() % 2) == 1) {
                Isojson.setBit(jSendData, 2, f2 + "0");
            }
        }

        String strSendData = Isojson.json2IsoData(jSendData);

        // The one-pass loop lets either empty check skip the MAC with a break. The MAC is computed
        // over the whole packed string, including the zero placeholder, and then replaces its last
        // 16 characters.
        do {
            if (StringUtils.isEmpty(Isojson.getBit(jSendData, 64))) {
                break;
            }

            // 计算MAC
            String mac = genMac(strSendData);
            if (StringUtils.isEmpty(mac)) {
                break;
            }

            // 重新填入MAC
            strSendData = strSendData.substring(0, strSendData.length() - 16) + mac;
        } while (false);

        // The area code is added before the TPDU, so the TPDU ends up in front of the area code.
        strSendData = addAreaCode(strSendData, ParamsUtil.getString(AppParam.System.air_code));

        // The TPDU parameter and the channel tag follow the transaction type that setPacket chose
        // above. The final "card" branch is reached only if the type is none of the three scan
        // types.
        if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN) {
            strSendData = addTpdu(strSendData, ParamsUtil.getString("wechatTpdu"));

            commBean.setPayChannel("wx");

        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN) {
            strSendData = addTpdu(strSendData, ParamsUtil.getString("alipayTpdu"));

            commBean.setPayChannel("ali");

        } else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN) {
            strSendData = addTpdu(strSendData, ParamsUtil.getString("unionTpdu"));
            commBean.setPayChannel("up");

        } else {
            strSendData = addTpdu(strSendData, ParamsUtil.getString("bankTpdu"));
            commBean.setPayChannel("card");
        }

        // This packed string is what CommunicateActivity sends.
        commBean.setSendData(strSendData);
    }

    private void unPacket() {
        String recvData = commBean.getRecvData();
        // A null reply and a reply whose TPDU cannot be removed both end the sale with the same
        // message.
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        String data = delTpdu(recvData);
        Log.i(TAG, "delTpdu:" + data);
        if (data == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }

        // checkHostResponse validates the parsed reply before any field is trusted.
        JSONObject retJson = Isojson.isoData3Json(data);

        if (!checkHostResponse(retJson)) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
            finish(RESULT_CANCELED);
            return;
        }

        // Field 44 is hex text and may be missing. It becomes "", so byte2GBK gets empty input.
        // Field 39 must be exactly two characters.
        String msg = Isojson.getBit(retJson, 44);
        if (msg == null) msg = "";
        String resCode = Isojson.getBit(retJson, 39);
        if (resCode == null || resCode.length() != 2) {
            ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
            finish(RESULT_CANCELED);
            return;
        }

        pubBean.setResCode(resCode);
        // The message text is decoded from hex bytes as GBK and kept in field44 for the toasts in
        // the result step.
        String retMsg = Utils.byte2GBK(Utils.hexStr2Bytes(msg));
        pubBean.setField44(retMsg);

        // Any code outside the five codes handled in the result step clears the reversal flag and
        // ends the sale here. Code "81" also clears the stored sign-in flag.
        if (!(resCode.equals("00") || resCode.equals("P0") || resCode.equals("04")
            || resCode.equals("P1") || resCode.equals("P9"))) {
            setReversalFlg(false);
            if ("81".equals(resCode)) {
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
            }

            ToastUtils.toastOnUiThread(this, resCode + (retMsg == null ? "交易失败" : retMsg));
            finish(RESULT_CANCELED);
            return;
        }

        // The MAC is checked only after the response code is accepted. A mismatch marks the saved
        // reversal record with "A0" and cancels the sale without saving the reply.
        String mac = Isojson.getBit(retJson, 64);
        if (!checkMAC(data, mac)) {
            try {
                updateReverseWater("A0", null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
            finish(RESULT_CANCELED);
            return;
        }

        // saveResp copies the reply into pubBean, and field 48 from it becomes the code order
        // number.
        saveResp(retJson);
        LoggerUtils.d("field48:"+pubBean.getField48());
        pubBean.setCodeOrderNo(pubBean.getField48());

        // F54 - 实收金额，格式为 元.分，转换为分
        String realAmountStr = Isojson.getBit(retJson, 54);
        LoggerUtils.d("实收金额："+realAmountStr);
        if(!StringUtils.isEmpty(realAmountStr)){
            String[] amountStr =  realAmountStr.split("\\.");
            // Field 54 holds yuan and fen separated by a dot and is stored in fen. For example,
            // "12.34" gives 12 × 100 + 34 = 1234, and "12" gives 1200.
            long realAmount = Long.parseLong(amountStr[0]) * 100 + (amountStr.length > 1 ? Integer.parseInt(amountStr[1]) : 0);
            pubBean.setRealAmount(realAmount);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result from the amount, pay code or communication screens cancels the whole
        // sale. An OK result with a missing bean leaves pubBean unchanged, except in the
        // communication branch, where it cancels.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setPayCode(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned CommBean replaces the one built in setPacket, so getRecvData in
                // unPacket reads the reply from this bean.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            if (resultCode == RESULT_OK) {
                // On OK, the result screen's PubBean replaces the whole pubBean, so later steps
                // work from the state that screen returned.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            } else {
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
            // A failed or empty invoice result is ignored and leaves pubBean as it was. Only a
            // non-empty invoice string is copied over.
            if (resultCode == RESULT_OK && data != null) {
                PubBean tmpPubBean = (PubBean)data.getSerializableExtra("PUBBEAN");
                if (tmpPubBean != null && !StringUtils.isEmpty(tmpPubBean.getElecInvoiceStr())) {
                    pubBean.setElecInvoiceStr(tmpPubBean.getElecInvoiceStr());
                    Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                }
            }
        }
    }

}

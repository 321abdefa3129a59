/*
 * Runs a void of an earlier payment through an HTTP payment gateway as an ordered series of steps
 * registered with addStep. Caller inputs come from intent extras read in initDataBeforeSteps. Any
 * input the caller leaves out is gathered from three screens: a supervisor password, a lookup of
 * the original record and an amount entry. Their results come back through onActivityResult into
 * the shared pubBean and fields. A local record is saved before sending, setPacket builds the
 * request into commBean, CommunicateActivity exchanges it, and unPacket parses and checks the
 * reply into pubBean. On response code 00 the saved record is updated and a receipt printed;
 * failures finish with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant.TransType;
import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetVoidWaterActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-transaction state lives in instance fields that later steps read and earlier steps or screen
 * results write, so each step relies on the ones before it.
 */
public class BmpcVoidActivity extends TransBaseActivity {
    private String TAG = "BmpcVoidActivity";

    /**
     * Local record of this void; the save step creates it and reads it back so it carries its
     * database id, and the final step updates it.
     */
    private Water water;
    /**
     * Gateway request and response holder. The first step creates it, setPacket fills its send
     * data, and onActivityResult replaces it with the instance returned by CommunicateActivity,
     * whose receive data unPacket reads.
     */
    private CommBean commBean;

    /**
     * Has no initializer, so it is 0 and the codes below are 1 through 7; each screen gets a
     * distinct code, which lets onActivityResult tell them apart.
     */
    private static int RESCODE_INPUT_AMOUNT;
    private static int RESCODE_INPUT_INVOICE = RESCODE_INPUT_AMOUNT + 1;
    private static int RESCODE_COMM = RESCODE_INPUT_AMOUNT + 2;
    private static int RESCODE_CONTINUE = RESCODE_INPUT_AMOUNT + 3;
    private static int RESCODE_PRINT_WATER = RESCODE_INPUT_AMOUNT + 4;
    private static int RESCODE_CLOSE = RESCODE_INPUT_AMOUNT + 5;
    private static int RESCODE_PRINT_ELECINVOCE = RESCODE_INPUT_AMOUNT + 6;
    private static int RESCODE_INPUT_PASSWORD = RESCODE_INPUT_AMOUNT + 7;

    /**
     * Caller inputs; each stays null when its extra is absent, and that null decides whether the
     * matching step shows a screen. amount must parse as a long.
     */
    private String amount = null;
    private String sessionId = null;
    private String paymode = null;
    private String orgBmpTrace = null;
    private String orgTraceNo = null;
    private String orgRefNo = null;
    private String isThirdInvoke = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads every caller input once, before any step runs; all are string extras.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId);

        paymode = getIntent().getStringExtra("paymode");
        orgBmpTrace = getIntent().getStringExtra("orgBmpTrace");
        LoggerUtils.d(TAG + ": paymode" + paymode + ", orgBmpTrace:" + orgBmpTrace);

        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        LoggerUtils.d(TAG + ": orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId + "orgRefNo" + orgRefNo);

        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d(TAG + ": isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Records older than MAX_TRANS_DAYS (default 7) are purged first, using today
                // minus that many days formatted as yyyyMMdd as the cutoff. The count is checked
                // only after the purge, so old records can free room before the full-log test.
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                int maxdays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                calendar.add(Calendar.DAY_OF_MONTH, -maxdays);
                WaterDb.deleteByDate(sdf.format(calendar.getTime()));
                // Equality already blocks, since this void adds one more record.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpcVoidActivity.this, "交易流水已满，请先结算");
                    BmpcVoidActivity.this.finish(Activity.RESULT_CANCELED);
                    return;
                }

                // Created only past the capacity check; setPacket and the communicate step use it
                // later.
                commBean = new CommBean();
                commBean.setHttp(true);
                commBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                commBean.setPayChannel("bmpc");

                initPubBean();
                // paymode 2 and 3 pick the two specific void types, and any other value, including
                // null, falls back to a bank card void. A successful original-record lookup in
                // onActivityResult can replace this choice.
                if ("2".equals(paymode)) {
                    pubBean.setTransType(TransType.ZH_YINLIAN_VOID);
                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                } else if ("3".equals(paymode)) {
                    pubBean.setTransType(TransType.FACE_VOID);
                    pubBean.setPayType(AppConstant.PAYTYPE_FACE);
                } else {
                    pubBean.setTransType(TransType.VOID);
                    pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                }
                // A session id already in the log aborts the void, so one caller session cannot be
                // recorded twice. An exception from the lookup is ignored and the id is still
                // stored.
                if (sessionId != null) {
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(BmpcVoidActivity.this, "交易会话ID重复");
                            BmpcVoidActivity.this.finish(Activity.RESULT_CANCELED);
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
                // Only a caller passing isThirdInvoke "1" skips the supervisor password; any other
                // value, including null, shows the screen, and a non-OK result cancels in
                // onActivityResult.
                if (!"1".equals(isThirdInvoke)) {
                    PassWordBean passWordBean = new PassWordBean("撤销", "请输入主管密码", false);
                    passWordBean.setCheckPassWord(2);
                    Intent intent = new Intent(BmpcVoidActivity.this, InputPassWordActivity.class);
                    intent.putExtra("PASSWORDBEAN", passWordBean);
                    startActivity(intent, RESCODE_INPUT_PASSWORD);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The lookup screen appears only when no original gateway serial was supplied; its
                // result sets orgBmpTrace, which setPacket sends as orig_terminal_serialno. A
                // supplied trace number takes precedence over a reference number for pre-filling
                // the screen.
                if (StringUtils.isEmpty(orgBmpTrace)) {
                    TextMsgBean textMsgBean = new TextMsgBean("撤销", "请输入原凭证号", false);
                    Intent intent = new Intent(BmpcVoidActivity.this, GetVoidWaterActivity.class);

                    if (orgTraceNo != null) {
                        pubBean.setOldInvoice(orgTraceNo);
                        textMsgBean.setContent(orgTraceNo);
                    } else if (orgRefNo != null) {
                        pubBean.setOldRefnum(orgRefNo);
                        textMsgBean.setContent(orgRefNo);
                    }
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_INVOICE);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // After a successful lookup, amount holds the original record's amount field, so
                // this screen appears only when neither the caller nor the lookup supplied an
                // amount.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(BmpcVoidActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Assigns a new invoice number, saves the record, then reads it back by that
                // invoice so water carries the database id that updateWater needs later. Any
                // failure here, including a failed read-back, cancels before anything is sent.
                try {
                    //保存流水
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    LoggerUtils.i("pubBean invoice:" + pubBean.getInvoice());
                    water = findWaterByInvoice(pubBean.getInvoice());
                    LoggerUtils.i("addwater Id:" + water.getId());
                    LoggerUtils.i("addwater invoice:" + water.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpcVoidActivity.this, "交易失败, 流水保存失败");
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The body is built just before sending so it includes the amount, trace and
                // invoice fields set by earlier steps; 90 is passed as the communication timeout.
                setPacket();
                Intent intent = new Intent(BmpcVoidActivity.this, CommunicateActivity.class);
                commBean.setTimeOut(90);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs once CommunicateActivity has returned, when commBean is the returned
                // instance holding the receive data.
                unPacket();
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // Only response code 00 counts as success. The record takes the reply values that
                // unPacket copied into pubBean, and both flags are set to 1 before it is saved. An
                // update error is only logged, so the receipt still prints.
                if ("00".equals(pubBean.getResCode())) {
                    try {//撤销成功
                        pubBeanToWater(water, pubBean);
                        water.setStatus(1);
                        water.setSendFlag(1);

                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                        updateWater(water);

                        ToastUtils.show(BmpcVoidActivity.this, "交易成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    // 8 is passed as the print type, and print_num (default 2) as the number of
                    // copies.
                    printerBean.setPrintType(8);
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent = new Intent(BmpcVoidActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                } else {
                    // The toast joins the response code with the gateway's result text, which
                    // unPacket stored in field 44.
                    ToastUtils.toastOnUiThread(BmpcVoidActivity.this, pubBean.getResCode() + (pubBean.getField44()));
                    BmpcVoidActivity.this.finish(Activity.RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * Builds the request as a 4-byte channel number followed by the JSON body and stores it as
     * commBean's send data. Pay type 0 sends paymode 1 on the bank card channel (default 0002).
     * Pay type 4 sends paymode 2 and the payment code on the scan channel (default 0004). Pay type
     * 12 sends paymode 3 on the bank card channel. Any JSON or copy error finishes cancelled.
     */
    private void setPacket() {
        try {
            JSONObject jobj = new JSONObject();
            String channelno = "";
            switch (pubBean.getPayType()) {
                case 0:
                    jobj.put("paymode", "1");
                    channelno = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
                case 4:
                    jobj.put("paymode", "2");
                    jobj.put("channelno", "4");
                    jobj.put("auth_code", pubBean.getPayCode());
                    channelno = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 12:
                    jobj.put("paymode", "3");
                    channelno = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
            }


            // transtype is fixed at 2 here; terminal_serialno identifies this request and
            // orig_terminal_serialno the payment being voided.
            jobj.put("transtype", "2");
            jobj.put("countno", pubBean.getCountNo());
            jobj.put("countseq", "0");
            jobj.put("terminal_serialno", pubBean.getBmpTraceNo());

            jobj.put("orig_terminal_serialno", orgBmpTrace);

            jobj.put("amount", FormatUtils.formatAmount(pubBean.getAmountField()));

            // macdata is the Base64 of an RSA encryption, under the server public key, of
            // transtype, amount and terminal_serialno joined in that order, e.g. "2" followed by
            // the formatted amount and then the serial. An encryption error is only logged, so the
            // request then goes out without macdata.
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(jobj.getString("transtype"));
                sb.append(jobj.getString("amount"));
                sb.append(jobj.getString("terminal_serialno"));
                byte[] encryptedData = RSAUtils.encryptByPublicKey(sb.toString().getBytes(), BmpSecretKey.getServerPublicKey());
                jobj.put("macdata", Base64Util.encode(encryptedData));
            } catch (Exception e) {
                e.printStackTrace();
            }

            String jsondata = jobj.toString();

            // 4-byte channel number followed by the JSON body
            byte[] content = new byte[4 + StringUtils.length(jsondata)];
            // If the pay type matched no case, channelno is empty and copying four bytes from it
            // throws, which the outer catch turns into a cancelled finish; a configured channel
            // shorter than four bytes fails the same way. The array is sized by string length,
            // e.g. a 120-character body gives 124 bytes.
            System.arraycopy(channelno.getBytes(), 0, content, 0, 4);
            System.arraycopy(BytesUtils.getBytes(jsondata), 0, content, 4, StringUtils.length(jsondata));

            commBean.setSendData(content);
        } catch (JSONException e) {
            e.printStackTrace(); finish(Activity.RESULT_CANCELED);
        } catch (Exception e) {
            e.printStackTrace(); finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Decodes the hex receive data, skips the 4-byte prefix and parses the rest as GBK JSON. Each
     * field present in the reply is copied into pubBean, and an absent field leaves the value
     * already there. The reply's macdata is then checked, and any mismatch or parse error finishes
     * cancelled.
     */
    private void unPacket() {
        byte[] recvdata = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            String jsondata = new String(BytesUtils.subBytes(recvdata, 4, recvdata.length - 4), "GBK");
            LoggerUtils.d("jsondata:" + jsondata);
            JSONObject jsonObj = new JSONObject(jsondata);
            if (jsonObj.has("respcode")) {
                pubBean.setResCode(jsonObj.getString("respcode"));
            }
            if (jsonObj.has("result")) {
                pubBean.setField44(jsonObj.getString("result"));
            }

            if (jsonObj.has("merchant_code")) {
                pubBean.setShopID(jsonObj.getString("merchant_code"));
            }
            if (jsonObj.has("terminal_code")) {
                pubBean.setPosID(jsonObj.getString("terminal_code"));
            }
            if (jsonObj.has("transdate")) {
                pubBean.setDate(jsonObj.getString("transdate"));
            }
            if (jsonObj.has("transtime")) {
                pubBean.setTime(jsonObj.getString("transtime"));
            }
            if (jsonObj.has("abctraceno")) {
                pubBean.setTraceNo(jsonObj.getString("abctraceno"));
            }
            if (jsonObj.has("abcbatchno")) {
                pubBean.setBatchNo(jsonObj.getString("abcbatchno"));
            }
            if (jsonObj.has("abcvoucherno")) {
                pubBean.setInvoice(jsonObj.getString("abcvoucherno"));
            }
            if (jsonObj.has("rrn")) {
                pubBean.setSystemRefNum(jsonObj.getString("rrn"));
            }

            if (jsonObj.has("orderid")) {
                pubBean.setCodeRefundOrderNo(jsonObj.getString("orderid"));
            }

            if (jsonObj.has("origorderId")) {
                pubBean.setCodeOrderNo(jsonObj.getString("origorderId"));
            }

            // payamount is a decimal string turned into minor units: "12.5" scales to 12.50 and
            // multiplies to 1250. setScale(2) without a rounding mode throws when there are more
            // than two decimals, e.g. "1.234"; that error is ignored and the real amount stays
            // unchanged.
            if (jsonObj.has("payamount")) {
                String payamountStr = jsonObj.getString("payamount");
                try {
                    BigDecimal db = new BigDecimal(payamountStr);
                    db = db.setScale(2);
                    pubBean.setRealAmount(db.multiply(new BigDecimal("100")).longValue());
                    LoggerUtils.d("real amount:" + pubBean.getRealAmount());
                } catch (Exception e) {
                }
            }

            if (jsonObj.has("user_id")) {
                pubBean.setUserId(jsonObj.getString("user_id"));
            }

            // sub_openid takes precedence; without it, a non-empty user_id is reused as the sub
            // open id.
            if (jsonObj.has("sub_openid")) {
                pubBean.setSubOpenId(jsonObj.getString("sub_openid"));
            } else if (!StringUtils.isEmpty(pubBean.getUserId())){
                pubBean.setSubOpenId(pubBean.getUserId());
            }

            // A reply with code 00 must carry macdata. A reply with any other code and no macdata
            // skips the check, so the final step can still show its code and text.
            if (!jsonObj.has("macdata") && "00".equals(pubBean.getResCode())) {
                ToastUtils.toastOnUiThread(BmpcVoidActivity.this, "数据校验失败!");
                finish(Activity.RESULT_CANCELED);
                return;
            }
            if (jsonObj.has("macdata")) {
                // The expected block is the reply's transtype, amount, terminal_serialno and
                // respcode joined in that order, and macdata must decrypt under the client private
                // key to exactly that string. A missing field, bad Base64 or failed decryption
                // lands in the catch and counts as a mismatch.
                try {
                    String macdata = jsonObj.getString("macdata");
                    LoggerUtils.d("macdata:" + macdata);
                    byte[] debytes = RSAUtils.decryptByPrivateKey(Base64Util.decode(macdata), BmpSecretKey.getClientPrivateKey());
                    StringBuilder sb = new StringBuilder();
                    sb.append(jsonObj.getString("transtype"));
                    sb.append(jsonObj.getString("amount"));
                    sb.append(jsonObj.getString("terminal_serialno"));
                    sb.append(jsonObj.getString("respcode"));
                    String block = sb.toString();
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(debytes));
                    if (!block.equals(new String(debytes))) {
                        ToastUtils.toastOnUiThread(BmpcVoidActivity.this, "数据校验失败!");
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpcVoidActivity.this, "数据校验失败!");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong(BmpcVoidActivity.this, "返回数据有误！");
            finish(Activity.RESULT_CANCELED);
        }

    }

    /**
     * Each branch handles one screen started by the steps. A cancelled or unusable result finishes
     * with RESULT_CANCELED, and the amount and lookup branches also store the cancel reason in
     * field 44.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESCODE_INPUT_AMOUNT) {//从InputAmountActivity返回
            if (resultCode == Activity.RESULT_OK) {
                // A null bean leaves the amount as it was.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(BmpcVoidActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_INPUT_INVOICE) {//从GetVoidWaterActivity返回
            if (resultCode == Activity.RESULT_OK) {
                // Only an original SALE or ZH_YINLIAN_SCAN can be voided, and the void type set
                // here replaces the one chosen from paymode. Both branches copy the same fields
                // and set orgBmpTrace and amount, so the amount step skips its screen. A null bean
                // changes nothing.
                PubBean oldpubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (oldpubBean != null) {
                    if (oldpubBean.getTransType() == TransType.SALE) {
                        pubBean.setTransType(TransType.VOID);
                        pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                        pubBean.setAmount(oldpubBean.getAmount());
                        pubBean.setOldInvoice(oldpubBean.getInvoice());
                        pubBean.setOldRefnum(oldpubBean.getOldRefnum());
                        pubBean.setCodeOrderNo(oldpubBean.getCodeOrderNo());
                        orgBmpTrace = oldpubBean.getBmpTraceNo();
                        amount = oldpubBean.getAmountField();
                    } else if (oldpubBean.getTransType() == TransType.ZH_YINLIAN_SCAN) {
                        pubBean.setTransType(TransType.ZH_YINLIAN_VOID);
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        pubBean.setAmount(oldpubBean.getAmount());
                        pubBean.setOldInvoice(oldpubBean.getInvoice());
                        pubBean.setOldRefnum(oldpubBean.getOldRefnum());
                        pubBean.setCodeOrderNo(oldpubBean.getCodeOrderNo());
                        orgBmpTrace = oldpubBean.getBmpTraceNo();
                        amount = oldpubBean.getAmountField();
                    } else {
                        ToastUtils.show(BmpcVoidActivity.this, "该交易不支持撤销");
                        pubBean.setField44("该交易不支持撤销");
                        finish(Activity.RESULT_CANCELED);
                    }
                }
            } else {
                ToastUtils.show(BmpcVoidActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {//从CommunicateActivity返回
            if (resultCode == Activity.RESULT_OK) {
                // The returned instance replaces the one sent, because it carries the receive data
                // that unPacket reads.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcVoidActivity.this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcVoidActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_PASSWORD) {//从InputPassWordActivity返回
            // Only a non-OK password result needs handling; an OK result carries no data to read.
            if (resultCode != Activity.RESULT_OK) {
                ToastUtils.show(BmpcVoidActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }
    }

}

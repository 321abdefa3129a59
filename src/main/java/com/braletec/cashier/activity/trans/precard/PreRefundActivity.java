/*
 * Runs a refund against the stored-value card platform as an ordered chain of steps that all fill
 * one shared pubBean. Setup purges old records, checks record capacity and the platform address,
 * and prepares the cancel_order request. The amount, original reference number and order number
 * come from intent extras or, when an extra is absent, from input screens whose results
 * onActivityResult copies back. A contactless card read follows, then any pending reversal, then
 * setPacket builds the signed request, PreCommunicateActivity exchanges it and unPacket checks the
 * reply before the record is stored and a slip printed.
 */
package com.braletec.cashier.activity.trans.precard;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 退货交易
 */
public class PreRefundActivity extends TransBaseActivity {

    /**
     * Request codes passed to startActivity and matched in onActivityResult to tell which
     * sub-screen returned, so every value must stay distinct.
     */
    private static int RESCODE_INPUT_REFNUM = 1;
    private static int RESCODE_INPUT_ORDER = 2;
    private static int RESCODE_TRANS_SEEKCARD = 3;
    private static int RESCODE_COMM = 4;
    private static int RESCODE_PRINT_WATER = 5;
    private static int RESCODE_INPUT_AMOUNT = 0;

    /**
     * Created in the first step, then replaced by the copy the communication screen returns, which
     * carries the response text that unPacket reads.
     */
    private CommBean commBean;

    /**
     * Optional values from the launching intent; when one is null, its step asks the operator
     * instead.
     */
    private String orgRefNo, orderNo, amount, sessionId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        // Any of these is null when the caller omits that extra, which decides whether an input
        // screen is shown later.
        amount = getIntent().getStringExtra("amt");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        orderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");

        LoggerUtils.d("PreRefundActivity: orgRefNo" + orgRefNo + ", orderNo:" + orderNo + ", amount:" + amount
                + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {

            @Override
            public void run() {
                int transCountAllowed = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // 删除超过保存天数的流水
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // The cutoff is today minus MAX_TRANS_DAYS (7 when unset), formatted as yyyyMMdd
                // and handed to WaterDb.deleteByDate, so the capacity check below counts the table
                // after the purge.
                cal.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(cal.getTime()));

                // Refuses once stored records reach the limit: with a limit of 500, 500 stored
                // records already block a new refund until the operator settles.
                if (transCountAllowed <= WaterDb.getWaterCount()) {
                    ToastUtils.show(PreRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // The platform base URL is required because this request URL and the reversal URL
                // are both built from it.
                if (StringUtils.isEmpty(ParamsUtil.getString("precardUrl"))) {
                    ToastUtils.show(PreRefundActivity.this, "请设置储值卡平台通讯地址");
                    finish(RESULT_CANCELED);
                    return;
                }

                commBean = new CommBean();
                commBean.setUrl(ParamsUtil.getString("precardUrl") + "/pos/cancel_order");
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.PRE_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_PRECARD);
                // A session id is applied only when the caller passed one; otherwise pubBean's
                // session id is left untouched.
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                if (amount != null) {
                    // The extra must be a whole-number string, as Long.valueOf throws otherwise;
                    // when present, no amount screen is shown.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(PreRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    // The entered amount comes back through onActivityResult under
                    // RESCODE_INPUT_AMOUNT.
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                if (orgRefNo != null) {
                    // The original reference number is later sent as oldrrn by setPacket.
                    pubBean.setOldRefnum(orgRefNo);
                } else {
                    TextMsgBean txtMsgBean = new TextMsgBean("退货", "请输入原参考号", false);
                    Intent intent = new Intent(PreRefundActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", txtMsgBean);
                    startActivity(intent, RESCODE_INPUT_REFNUM);
                }
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                if (orderNo != null) {
                    // The order number is kept in the BmpTraceNo field and sent as orderid in the
                    // request.
                    pubBean.setBmpTraceNo(orderNo);
                } else {
                    TextMsgBean txtMsgBean = new TextMsgBean("退货", "请输入原订单号", false);
                    Intent it = new Intent(PreRefundActivity.this, InputTextActivity.class);
                    it.putExtra("TEXTMSGBEAN", txtMsgBean);
                    startActivity(it, RESCODE_INPUT_ORDER);
                }
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // The reader is restricted to contactless cards, with magnetic stripe and contact
                // chip disabled; the amount is copied from pubBean, so this step has to follow the
                // amount step.
                CardBean cardBean = new CardBean();
                cardBean.setAmount(pubBean.getAmount());
                cardBean.setSupportMag(false);
                cardBean.setSupportIc(false);
                cardBean.setSupportRF(true);
                Intent intent = new Intent(PreRefundActivity.this, PreSeekCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                startActivity(intent, RESCODE_TRANS_SEEKCARD);
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // 检查是否有冲正文件，如果有，先冲正
                doReverse();
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                addTraceNo();
                // setPacket must run after the card read because it takes the PAN and track 2 that
                // onActivityResult stored from the reader.
                setPacket();
                Intent intent = new Intent(PreRefundActivity.this, PreCommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // Either fills balance and reference number into pubBean or finishes the activity
                // on a rejected or unreadable reply.
                unPacket();
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // Invoice assignment and record storage share one try block: an exception there is
                // only logged, and the slip below is still printed.
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    Water water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);

                    ToastUtils.show(PreRefundActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The slip is built from the same pubBean, including the balance and reference
                // number set by unPacket, and printed once.
                PrinterBean printBean = new PrinterBean();
                printBean.setPubBean(pubBean);
                printBean.setPrintType(8);
                printBean.setPrintNum(1);

                Intent it = new Intent(PreRefundActivity.this, PrinterActivity.class);
                it.putExtra("PRINTERBEAN", printBean);
                startActivity(it, RESCODE_PRINT_WATER);
            }
        });
    }

    /**
     * Builds the request body: the business fields are serialized, the UTF-8 bytes of that JSON
     * are Base64-encoded into data, and getSign signs data with the terminal id. A JSONException
     * is only logged, leaving the remaining fields out.
     */
    private void setPacket() {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("subm_code", pubBean.getShopID());
            jobj.put("merchid", pubBean.getShopID());
            jobj.put("device_code", pubBean.getPosID());
            jobj.put("orderid", pubBean.getBmpTraceNo());
            jobj.put("cardno", pubBean.getPan());
            jobj.put("track2", pubBean.getTrackData2());
            jobj.put("oldrrn", pubBean.getOldRefnum());
            jobj.put("transtime", FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime()));
            jobj.put("transamt", FormatUtils.formatAmount(pubBean.getAmountField()));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Encoding happens before data and sign are added, so the signature covers only the
        // business fields, while the sent body carries both those plain fields and the data and
        // sign pair.
        Charset charset = Charset.forName("UTF-8");
        String data1 = Base64Util.encode(jobj.toString().getBytes(charset));
        String sign = PreCommunicateActivity.getSign(pubBean.getPosID(), data1);

        try {
            jobj.put("data", data1);
            jobj.put("sign", sign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        commBean.setSendData(jobj.toString());
    }

    private void unPacket() {
        // The reply text was stored in commBean by the communication screen and handed back
        // through onActivityResult.
        String recvStr = commBean.getRecvData();
        try {
            JSONObject jobj = new JSONObject(recvStr);
            // Missing keys leave empty strings, so a reply without respcode fails the 0000 check
            // below.
            String respCode = "";
            String respMsg = "";

            if (jobj.has("respcode")) {
                respCode = jobj.getString("respcode");
            }
            if (jobj.has("msg")) {
                respMsg = jobj.getString("msg");
            }

            // Only 0000 counts as success; any other code, or none, is shown joined with the
            // message and ends the refund as cancelled.
            if (!"0000".equals(respCode)) {
                ToastUtils.show(this, respCode + respMsg);
                finish(RESULT_CANCELED);
                return;
            }

            // Success is recorded in pubBean with the code 00, not the platform's 0000.
            pubBean.setResCode("00");
            if (jobj.has("cardno")) {
                String cardno = jobj.getString("cardno");
            }
            if (jobj.has("balance")) {
                String amountStr = jobj.getString("balance");
                pubBean.setBalance(amountStr);
            }
            if (jobj.has("rrn")) {
                String rrn = jobj.getString("rrn");
                // The platform's rrn becomes the system reference number used by the stored record
                // and the slip.
                pubBean.setSystemRefNum(rrn);
            }
        } catch (JSONException e) {
            // Unparseable reply text is treated like a rejection and cancels the refund.
            e.printStackTrace();
            ToastUtils.show(this, "数据接收失败");
            finish(RESULT_CANCELED);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch copies one sub-screen's result into pubBean; any result other than RESULT_OK
        // shows a cancel toast and ends the whole refund.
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
        } else if (requestCode == RESCODE_INPUT_REFNUM) {
            if (resultCode == RESULT_OK) {
                TextMsgBean txtBean = (TextMsgBean) data
                        .getSerializableExtra("TEXTMSGBEAN");
                if (txtBean != null) {
                    pubBean.setOldRefnum(txtBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_ORDER) {
            if (resultCode == RESULT_OK) {
                TextMsgBean amountBean = (TextMsgBean) data
                        .getSerializableExtra("TEXTMSGBEAN");
                if (amountBean != null) {
                    pubBean.setBmpTraceNo(amountBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_SEEKCARD) {
            if (resultCode == RESULT_OK) {
                CardBean cardBean = (CardBean) data.getSerializableExtra("CARDBEAN");
                if (cardBean != null) {
                    // Card data from the reader; the PAN and track 2 copied here are sent as
                    // cardno and track2.
                    pubBean.setPan(cardBean.getPan());
                    pubBean.setExpDate(cardBean.getExpDate());
                    pubBean.setTrackData1(cardBean.getTk1());
                    pubBean.setTrackData2(cardBean.getTk2());
                    pubBean.setTrackData3(cardBean.getTk3());
                    pubBean.setCardInputMode(cardBean.getMod());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned bean replaces the field so unPacket reads its received data; a null
                // bean ends the refund before unPacket runs.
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

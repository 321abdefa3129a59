/*
 * Runs a prepaid-card sale as a chain of steps registered with the base class: it checks record
 * limits and the platform address, takes the amount from the launching intent or an amount screen,
 * reads a contactless card, sends a signed JSON request, reads the reply, stores the sale and
 * prints a receipt. The shared pubBean collects values across the steps, and onActivityResult
 * copies results from the amount, card and communication screens into it or into commBean. A
 * reversal record is saved before sending and is cleared once a readable reply arrives, whether it
 * approves or declines.
 */
package com.braletec.cashier.activity.trans.precard;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PreSaleActivity extends TransBaseActivity {
    /**
     * Request codes 0 to 3 tell apart the four screens started here; onActivityResult handles only
     * the first three, so the printer's result goes only to the base class.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_TRANS_SEEKCARD = 1;
    private static int RESCODE_COMM = 2;
    private static int RESCODE_PRINT_WATER = 3;
    /**
     * Optional session id from the launching intent; it is copied into pubBean only when present.
     */
    private String sessionId;
    /**
     * Starts as the outgoing URL and request body, then is replaced by the bean returned from
     * PreCommunicateActivity, which carries the reply that unPacket reads.
     */
    private CommBean commBean;
    /**
     * Amount passed by the caller as text; when it is null, the amount screen is shown instead.
     */
    private String amount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        this.amount = getIntent().getStringExtra("amt");

        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);

    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                int count = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // With MAX_TRANS_DAYS unset, the default 7 gives i = -7, so the calendar moves
                // back seven days and that date, formatted as yyyyMMdd, is passed to
                // WaterDb.deleteByDate before the count is checked.
                int i = 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                cal.add(Calendar.DATE, i);
                WaterDb.deleteByDate(sdf.format(cal.getTime()));
                // Refuses the sale once the stored records reach the limit; with a limit of 500
                // and 500 records, 500 <= 500, so the activity cancels.
                if (count <= WaterDb.getWaterCount()) {
                    ToastUtils.show(PreSaleActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                if (StringUtils.isEmpty(ParamsUtil.getString("precardUrl"))) {
                    ToastUtils.show(PreSaleActivity.this, "请设置储值卡平台通讯地址");
                    finish(RESULT_CANCELED);
                    return;
                }
                commBean = new CommBean();
                // The request goes to the configured base address plus /pos/card_pay; the empty
                // check above means a base address is always set here.
                commBean.setUrl(ParamsUtil.getString("precardUrl") + "/pos/card_pay");
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.PRE_SALE);
                pubBean.setPayType(AppConstant.PAYTYPE_PRECARD);
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                if (amount != null) {
                    // The caller's amount is used as is and must be a whole-number string, since
                    // Long.valueOf throws on any other text.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(PreSaleActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Only contactless reading is enabled; magnetic stripe and chip are switched off
                // for this card.
                CardBean cardBean = new CardBean();
                cardBean.setAmount(pubBean.getAmount());
                cardBean.setSupportMag(false);
                cardBean.setSupportIc(false);
                cardBean.setSupportRF(true);
                Intent intent = new Intent(PreSaleActivity.this, PreSeekCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                startActivity(intent, RESCODE_TRANS_SEEKCARD);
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
                // The trace number is assigned before setPacket builds the request, which puts
                // pubBean's trace number into orderid.
                addTraceNo();
                setPacket();
                try {
                    // The reversal record is stored before the request is sent; if storing fails,
                    // the activity cancels and the communication screen is never started.
                    ReverseWater reverseWater = getReverseWater(pubBean);
                    addReverseWater(reverseWater);
                } catch (Exception e) {
                    LoggerUtils.e("保存冲正失败");
                    e.printStackTrace();
                    PreSaleActivity.this.finish(RESULT_CANCELED);
                    return;
                }

                Intent intent = new Intent(PreSaleActivity.this, PreCommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);

                startActivity(intent, RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });
        /* 打印 */
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // After an approved reply, the reversal record is cleared and the sale is
                    // stored with status 1; any exception is only printed, so the receipt is still
                    // printed.
                    addInvoiceNo();
                    LoggerUtils.d("clearReversal");
                    clearReversal();
                    LoggerUtils.d("addwater");
                    Water water = getWater(pubBean);
                    water.setStatus(1);
                    addWater(water);
                    ToastUtils.show(PreSaleActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                PrinterBean printerBean = new PrinterBean();
                // The printer gets the whole pubBean, including the balance and reference number
                // set in unPacket.
                printerBean.setPubBean(pubBean);
                printerBean.setPrintType(8);
                printerBean.setPrintNum(1);
                Intent intent = new Intent(PreSaleActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
    }

    private void setPacket() {
        // Builds the request body from pubBean's merchant, device, order, amount, time and card
        // fields, then adds a Base64 copy of those fields and a signature.
        JSONObject smsJson = new JSONObject();
        try {
            // The shop ID fills both subm_code and merchid.
            smsJson.put("subm_code", pubBean.getShopID());
            smsJson.put("merchid", pubBean.getShopID());
            smsJson.put("device_code", pubBean.getPosID());
            smsJson.put("orderid", pubBean.getBmpTraceNo());
            smsJson.put("amount", FormatUtils.formatAmount(pubBean.getAmountField()));
            smsJson.put("paytime", FormatUtils.timeFormat(pubBean.getDate(), pubBean.getTime()));
            smsJson.put("cardno", pubBean.getPan());
            smsJson.put("track2", pubBean.getTrackData2());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The signed content is the Base64 of this JSON as it stands now, before data and sign are
        // added; adding them earlier would change what gets signed.
        String totel = smsJson.toString();
        byte[] temp = totel.getBytes(Charset.forName("UTF-8"));
        String data = Base64Util.encode(temp);
        String posID = pubBean.getPosID();
        String signStr = PreCommunicateActivity.getSign(posID, data);
        try {
            // data and sign go into the same object, so the request carries the plain fields along
            // with their Base64 copy and signature.
            smsJson.put("data", data);
            smsJson.put("sign", signStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSONException above is only printed, so a body missing some fields is still sent.
        commBean.setSendData(smsJson.toString());
    }

    private void unPacket() {
        // Reads the reply in commBean, cancels on a decline or bad JSON, and on approval copies
        // balance and reference number into pubBean.
        String recvData = commBean.getRecvData();
        try {
            JSONObject totelJsonObject = new JSONObject(recvData);
            // A missing respcode leaves the empty string, which is not 0000, so the reply counts
            // as a decline.
            String code = "";
            if (totelJsonObject.has("respcode")) {
                code = totelJsonObject.getString("respcode");
            }
            String msg = "";
            if (totelJsonObject.has("msg")) {
                msg = totelJsonObject.getString("msg");
            }
            if (!"0000".equals(code)) {
                // Code and message are joined with no separator; respcode 1001 with msg x shows as
                // 1001x.
                ToastUtils.show(PreSaleActivity.this, code + msg);
                clearReversal();
                finish(RESULT_CANCELED);
                return;
            } else
                pubBean.setResCode("00");
            if (totelJsonObject.has("cardno")) {
                String cardno = totelJsonObject.getString("cardno");
            }
            // balance and rrn are optional; when either is absent, pubBean keeps its earlier
            // value.
            if (totelJsonObject.has("balance")) {
                String balance = totelJsonObject.getString("balance");
                pubBean.setBalance(balance);
            }
            if (totelJsonObject.has("rrn")) {
                String rrn = totelJsonObject.getString("rrn");
                pubBean.setSystemRefNum(rrn);
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON cancels without clearing the reversal record, unlike
            // a decline.
            e.printStackTrace();
            ToastUtils.show(PreSaleActivity.this, "数据接收失败");
            finish(RESULT_CANCELED);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK from these three screens shows a cancel notice and ends
        // the activity.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                Serializable amountSer = data.getSerializableExtra("AMOUNTBEAN");
                // A missing bean leaves pubBean's amount unchanged.
                if (amountSer != null) {
                    AmountBean amountBean = (AmountBean) amountSer;
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(PreSaleActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_SEEKCARD) {
            if (resultCode == RESULT_OK) {
                Serializable cardSe = data.getSerializableExtra("CARDBEAN");
                // Only the card number, expiry, three tracks and entry mode are copied; track 2 is
                // later sent in the request.
                if (cardSe != null) {
                    CardBean readCardBean = (CardBean) cardSe;
                    pubBean.setPan(readCardBean.getPan());
                    pubBean.setExpDate(readCardBean.getExpDate());
                    pubBean.setTrackData1(readCardBean.getTk1());
                    pubBean.setTrackData2(readCardBean.getTk2());
                    pubBean.setTrackData3(readCardBean.getTk3());
                    pubBean.setCardInputMode(readCardBean.getMod());
                }
            } else {
                ToastUtils.show(PreSaleActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // Replaces the request bean with the returned one so unPacket reads its received
                // data; a null bean cancels the sale.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(PreSaleActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(PreSaleActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

}

/*
 * Runs a face-payment sale as a chain of steps registered with addStep. The chain purges old
 * records, checks record capacity and the session ID, and obtains the amount from the intent or an
 * amount-entry screen. It then stores a pending record, sends a JSON request through
 * ComPosBluetoothCtlActivity, parses the reply into pubBean, marks the record complete and
 * optionally requests an electronic invoice. The fields amount, sessionId, misBean and water carry
 * state from step to step, and onActivityResult feeds the results of launched screens back into
 * pubBean and misBean.
 */
package com.braletec.cashier.activity.trans.compos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ComPosFaceSaleActivity extends TransBaseActivity {
    private String TAG = ComPosFaceSaleActivity.class.getSimpleName();
    /**
     * Request codes passed to startActivity and matched in onActivityResult; RESCODE_MIS_COMM has
     * no initializer, so its value is 0.
     */
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_MIS_COMM;
    private static int RESCODE_PRINT_ELECINVOCE = 6;

    /**
     * Created fresh in the first step and filled with the request, then replaced in
     * onActivityResult by the instance the communication screen returns, whose received data
     * unPackRsp parses.
     */
    private MisBean misBean;
    /**
     * Optional intent extras read in initDataBeforeSteps: a null amount leads to manual entry, and
     * a null sessionId skips the duplicate-session check.
     */
    private String amount;
    private String sessionId;
    /**
     * Set by the storage step from the lookup by invoice, then read and modified by the update
     * step after the reply is parsed.
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = this.getIntent().getStringExtra("amt");
        sessionId = this.getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // 检查是否限制交易流水笔数
                int maxcount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // The purge cut-off is today minus MAX_TRANS_DAYS days (default 7), formatted as
                // yyyyMMdd; with the default the offset is 0 - 7 = -7 days. Purging runs before
                // the count so that whatever deleteByDate removes is not counted.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                cal.add(Calendar.DAY_OF_MONTH,
                        0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(fmt.format(cal.getTime()));
                // The test uses <=, so the sale is refused as soon as the stored count reaches the
                // maximum: with a maximum of 500, a count of 500 already refuses.
                if (maxcount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ComPosFaceSaleActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                // 初始化pubBean
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.FACE_SALE);
                pubBean.setPayType(AppConstant.PAYTYPE_FACE);
                // A sessionId that already has a stored record ends the sale before anything is
                // stored. An exception from the lookup is swallowed and treated like no match, so
                // the sessionId is still copied into pubBean.
                if (sessionId != null) {
                    try {
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(ComPosFaceSaleActivity.this, "交易会话ID重复");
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
                // An amount from the intent is parsed with Long.valueOf and used as-is, so "1250"
                // becomes 1250. Without it InputAmountActivity is opened and the entered amount
                // arrives through onActivityResult.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    //输入金额
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ComPosFaceSaleActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        //2.流水入库
        addStep(new Runnable() {
            @Override
            public void run() {
                // The invoice number is assigned before the record is built from pubBean, because
                // the record is then looked up again by that same invoice. Any exception here
                // cancels the sale before a request is sent.
                try {
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });

        //3.组包、通讯

        addStep(new Runnable() {
            @Override
            public void run() {
                // The request is a single JSON object with the transaction code, pubBean's session
                // ID and getAmountField. A JSONException from put is ignored, which leaves
                // whatever keys were already added.
                misBean.setTimeOut(300);
                misBean.clearCont();
                //组包
                JSONObject jtmp = new JSONObject();
                try {
                    jtmp.put("transId", "09");
                    jtmp.put("sessionId", pubBean.getSessionId());
                    jtmp.put("amt", pubBean.getAmountField());
                } catch (Exception e) {
                }
                misBean.addData(jtmp.toString());
                //通讯
                Intent intent1 = new Intent(ComPosFaceSaleActivity.this, ComPosBluetoothCtlActivity.class);
                intent1.putExtra("MISBEAN", misBean);
                startActivity(intent1, RESCODE_MIS_COMM);
            }
        });
        //解析包
        addStep(new Runnable() {
            @Override
            public void run() {
                unPackRsp();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Copies the parsed reply from pubBean into the stored record and sets status
                    // 1. An exception is only logged, so the success message is skipped but the
                    // sale still goes on to the invoice step.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);

                    ToastUtils.show(ComPosFaceSaleActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The electronic-invoice screen opens only when the isElecInvoce parameter is true
                // (default false). It receives pubBean's invoice, which by now may hold the
                // reply's checkNo value.
                boolean isElecInvoce = ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false);
                if (isElecInvoce) {
                    Intent intent = new Intent(ComPosFaceSaleActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice());
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
                }
            }
        });
    }

    /**
     * Decodes misBean's received bytes as UTF-8 JSON and copies each key that is present into
     * pubBean, so absent keys leave their fields unchanged. If a value fails to parse, for example
     * a non-numeric paytype or orgAmt, the exception stops the copying there and every key after
     * it is skipped.
     */
    private void unPackRsp() {
        try {
            JSONObject rspJson = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
            if (rspJson.has("resCode")) {
                pubBean.setResCode(rspJson.getString("resCode"));
            }
            if (rspJson.has("resMsg")) {
                pubBean.setField44(rspJson.getString("resMsg"));
            }
            //商户名称
            if (rspJson.has("merchantName")) {
                pubBean.setShopName(rspJson.getString("merchantName"));
            }
            //商户号
            if (rspJson.has("merchantID")) {
                pubBean.setShopID(rspJson.getString("merchantID"));
            }
            //终端号
            if (rspJson.has("terminalID")) {
                pubBean.setPosID(rspJson.getString("terminalID"));
            }
            //操作员号
            if (rspJson.has("operID")) {
                pubBean.setCurrentOperNo(rspJson.getString("operID"));
            }
            //发卡行号
            if (rspJson.has("cardIssuer")) {
                pubBean.setIssuerCode(rspJson.getString("cardIssuer"));
            }
            //主账号
            if (rspJson.has("cardNo")) {
                pubBean.setPan(rspJson.getString("cardNo"));
            }
            //卡输入模式
            if (rspJson.has("cardInputMethod")) {
                pubBean.setCardInputMode(rspJson.getString("cardInputMethod"));
            }
            if (rspJson.has("expDate")) {
                pubBean.setExpDate(rspJson.getString("expDate"));
            }
            if (rspJson.has("transName")) {
                pubBean.setTransName(rspJson.getString("transName"));
            }
            //批次号
            if (rspJson.has("batchNo")) {
                pubBean.setBatchNo(rspJson.getString("batchNo"));
            }
            //流水号
            if (rspJson.has("traceNo")) {
                pubBean.setTraceNo(rspJson.getString("traceNo"));
            }
            //账单号ID
            if (rspJson.has("checkNo")) {
                // Overwrites the invoice that the storage step assigned, so later reads of
                // getInvoice return the reply's value.
                pubBean.setInvoice(rspJson.getString("checkNo"));
            }
            //交易参考号
            if (rspJson.has("refNo")) {
                pubBean.setSystemRefNum(rspJson.getString("refNo"));
            }
            //授权号
            if (rspJson.has("authCode")) {
                pubBean.setAuthCode(rspJson.getString("authCode"));
            }
            //交易日期
            if (rspJson.has("transDate")) {
                pubBean.setDate(rspJson.getString("transDate"));
            }
            //交易时间
            if (rspJson.has("transTime")) {
                pubBean.setTime(rspJson.getString("transTime"));
            }
            //交易金额
            if (rspJson.has("amt")) {
                pubBean.setAmount(rspJson.getString("amt"));
            }
            //用户订单号
            if (rspJson.has("orderNo")) {
                pubBean.setCodeOrderNo(rspJson.getString("orderNo"));
            }
            //支付类型
            if (rspJson.has("paytype")) {
                pubBean.setPayType(rspJson.getInt("paytype"));
            }
            //原交易流水号
            if (rspJson.has("orgTraceNo")) {
                pubBean.setOldTrace(rspJson.getString("orgTraceNo"));
            }
            //原交易参考号
            if (rspJson.has("orgRefNo")) {
                pubBean.setOldRefnum(rspJson.getString("orgRefNo"));
            }
            //退款订单号
            if (rspJson.has("refundOrderNo")) {
                pubBean.setCodeRefundOrderNo(rspJson.getString("refundOrderNo"));
            }
            //原交易金额
            if (rspJson.has("orgAmt")) {
                pubBean.setOldAmount(rspJson.getLong("orgAmt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any resCode other than "00" shows the code and the message held in field 44 (set from
        // resMsg above) and cancels the sale.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) { // 返回金额
            if (resultCode == RESULT_OK) {
                // A null AmountBean leaves pubBean's amount unchanged, and the sale continues with
                // it.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned MisBean replaces the one that was sent and carries the received
                // data that unPackRsp reads; a null bean means nothing was received, and the sale
                // is cancelled.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                if (misBean == null) {
                    ToastUtils.show(ComPosFaceSaleActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(ComPosFaceSaleActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
            // The invoice string is copied only when the result is OK and the string is non-empty;
            // any other outcome is ignored, and the completed sale is not cancelled.
            if (resultCode == RESULT_OK && data != null) {
                PubBean tPubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                if (tPubBean != null && !StringUtils.isEmpty(tPubBean.getElecInvoiceStr())) {
                    pubBean.setElecInvoiceStr(tPubBean.getElecInvoiceStr());
                    Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                }
            }
        }
    }
}

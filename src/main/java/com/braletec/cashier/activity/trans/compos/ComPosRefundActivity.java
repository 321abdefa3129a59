/*
 * Runs a bank-card refund through the external terminal in seven steps and keeps a local
 * transaction record for it. Amount, original reference number and session ID may arrive as intent
 * extras. When the amount or reference number is absent, an input screen asks for it, and
 * onActivityResult writes the answer into pubBean before the next step reads it. Before the
 * terminal is contacted, old records are pruned, the record limit and the session ID's uniqueness
 * are checked, and a record is saved. The "04" request then goes through
 * ComPosBluetoothCtlActivity, the reply is parsed into pubBean, and the saved record is updated
 * from pubBean and given status 1.
 */
package com.braletec.cashier.activity.trans.compos;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ComPosRefundActivity extends TransBaseActivity {
    private String TAG = "ComPosRefundActivity";

    private MisBean misBean;
    /**
     * Saved in step four and updated in step seven; it is reloaded from the database after
     * insertion rather than kept as built.
     */
    private Water water;
    /**
     * Optional extras from the launching intent. A null amount or orgRefNo means the user is
     * prompted, and a null sessionId skips the duplicate check and keeps the ID initPubBean set.
     */
    private String amount;
    private String orgRefNo;
    private String sessionId;

    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_REFNO = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_PRINT_ELECINVOCE = 6;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Read here, before any step runs, so steps one to three can decide whether to prompt or
        // check.
        amount = getIntent().getStringExtra("amt");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        sessionId = getIntent().getStringExtra("sessionId");

        LoggerUtils.d(TAG + ": orgRefNo" + orgRefNo + ", amount:" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {

        //第一步:初始化数据
        addStep(new Runnable() {
            @Override
            public void run() {

                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                //删除历史流水
                cal.add(Calendar.DAY_OF_MONTH, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(cal.getTime()));
                // The count is taken after the purge, so deleting old records can make room; with
                // a limit of 500 and 500 records left, the refund is refused.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ComPosRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                //初始化misbean
                misBean = new MisBean();
                //初始化pubBean
                LoggerUtils.d(TAG +" misBean.session:"+ misBean.getSessionId());
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

                // 是否有会话号？，如果有会话号，判断重复性
                if (sessionId != null) {
                    try {
                        if (findWaterBySessionId(sessionId) != null) {
                            ToastUtils.show(ComPosRefundActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    // Replaces the session ID initPubBean produced, so the step-five request
                    // carries the caller's ID.
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        //第二步:输入交易金额
        addStep(new Runnable() {
            @Override
            public void run() {
                if (amount != null) {
                    // The extra is parsed as a decimal integer string, e.g. "1500" becomes 1500L;
                    // without it the amount arrives through onActivityResult under
                    // RESCODE_INPUT_AMOUNT.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ComPosRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        //第三步:输入原交易参考号
        addStep(new Runnable() {
            @Override
            public void run() {
                // A supplied reference number skips the prompt; otherwise the typed text arrives
                // through onActivityResult under RESCODE_INPUT_REFNO.
                if (orgRefNo != null) {
                    pubBean.setOldRefnum(orgRefNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("退货", "请输入原交易参考号", false);
                    Intent intent = new Intent(ComPosRefundActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_REFNO);
                }
            }
        });

        //第四步:保存流水（准备工作）
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // 1、生成交易流水号
                    addInvoiceNo();
                    // 2、保存交易数据
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    // 3、重新查看交易流水用于之后的操作
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure while numbering or saving the record cancels the activity.
                    finish(RESULT_CANCELED);
                }
            }
        });

        //第五步:发送退货请求
        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setTimeOut(180);
                misBean.clearCont();
                JSONObject json = new JSONObject();
                try {
                    json.put("transId", "04");//04退货
                    json.put("sessionId", pubBean.getSessionId());//会话ID
                    // Amount and original reference number are whatever steps two and three put
                    // into pubBean, from the extras or from user input.
                    json.put("amt", pubBean.getAmountField());//金额
                    json.put("orgRefNo", pubBean.getOldRefnum());//原参考号
                } catch (Exception e) {
                }
                misBean.addData(json.toString());
                Intent intent = new Intent(ComPosRefundActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        //第六步:解析返回数据
        addStep(new Runnable() {
            @Override
            public void run() {
                //所有数据进行解析
                unPackRsp();

            }
        });

        //第七步:更新流水数据
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // water is the record fetched in step four, before unPackRsp could replace
                    // pubBean's invoice with the reply's checkNo; pubBeanToWater then copies the
                    // parsed reply into it.
                    pubBeanToWater(water, pubBean);
                    // Status 1 is assigned here, after the reply has been parsed; the status saved
                    // in step four is whatever getWater produced.
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(ComPosRefundActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Parses the reply like the sign-in flow, with card and transaction fields added and no values
     * written to ParamsUtil. All keys are read in one try block, so a failing getInt or getLong,
     * for example a non-numeric paytype, stops the copying of every key after it.
     */
    private void unPackRsp() {
        try {
            JSONObject data = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
            if (data.has("resCode")) {//返回码
                pubBean.setResCode(data.getString("resCode"));
            }
            if (data.has("resMsg")) {//返回信息
                pubBean.setField44(data.getString("resMsg"));
            }
            if (data.has("merchantName")) {//商户名
                pubBean.setShopName(data.getString("merchantName"));
            }
            if (data.has("merchantID")) {//商户号
                pubBean.setShopID(data.getString("merchantID"));
            }
            if (data.has("terminalID")) {//终端号
                pubBean.setPosID(data.getString("terminalID"));
            }
            if (data.has("operID")) {//当前操作员
                pubBean.setCurrentOperNo(data.getString("operID"));
            }
            if (data.has("cardIssuer")) {//发卡行
                pubBean.setIssuerCode(data.getString("cardIssuer"));
            }
            if (data.has("cardNo")) {//卡号
                pubBean.setPan(data.getString("cardNo"));
            }
            if (data.has("cardInputMethod")) {//录入方式
                pubBean.setCardInputMode(data.getString("cardInputMethod"));
            }
            if (data.has("expDate")) {//有效期
                pubBean.setExpDate(data.getString("expDate"));
            }
            if (data.has("transName")) {//交易名称
                pubBean.setTransName(data.getString("transName"));
            }
            if (data.has("batchNo")) {//批次号
                pubBean.setBatchNo(data.getString("batchNo"));
            }
            if (data.has("traceNo")) {//流水号
                pubBean.setTraceNo(data.getString("traceNo"));
            }
            if (data.has("checkNo")) {//校检号
                // checkNo replaces pubBean's invoice, the value step four used to look up the
                // stored record.
                pubBean.setInvoice(data.getString("checkNo"));
            }
            if (data.has("refNo")) {//参考号
                pubBean.setSystemRefNum(data.getString("refNo"));
            }
            if (data.has("authCode")) {//授权码
                pubBean.setAuthCode(data.getString("authCode"));
            }
            if (data.has("transDate")) {//交易日期
                pubBean.setDate(data.getString("transDate"));
            }
            if (data.has("transTime")) {//交易时间
                pubBean.setTime(data.getString("transTime"));
            }
            if (data.has("amt")) {//金额
                // The reply's amount goes through the String setter, unlike the Long passed in
                // step two.
                pubBean.setAmount(data.getString("amt"));
            }
            if (data.has("orderNo")) {//订单号
                pubBean.setCodeOrderNo(data.getString("orderNo"));
            }
            if (data.has("paytype")) {//支付类型
                // A paytype in the reply replaces the PAYTYPE_BANKCARD set in step one.
                pubBean.setPayType(data.getInt("paytype"));
            }
            if (data.has("orgTraceNo")) {//原交易的流水号
                pubBean.setOldTrace(data.getString("orgTraceNo"));
            }
            if (data.has("orgRefNo")) {//原交易参考号
                pubBean.setOldRefnum(data.getString("orgRefNo"));
            }
            if (data.has("refundOrderNo")) {//退款订单号
                pubBean.setCodeRefundOrderNo(data.getString("refundOrderNo"));
            }
            if (data.has("orgAmt")) {//原交易金额
                pubBean.setOldAmount(data.getLong("orgAmt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing resCode also fails, because "00".equals(null) is false; e.g. resCode "12" with
        // resMsg text shows 交易失败：12-text and cancels.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Each launch answers under its own request code; a non-OK result from any of the three
        // records 用户取消 in field 44 and cancels.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) result.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    // On an OK result with a bean, the entered amount replaces whatever pubBean
                    // held.
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_REFNO) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) result.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    // The original reference number is the text typed into the input screen.
                    pubBean.setOldRefnum(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned bean replaces the one sent, so unPackRsp reads the received data
                // from the reply.
                misBean = (MisBean) result.getSerializableExtra("MISBEAN");
                if (misBean == null) {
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

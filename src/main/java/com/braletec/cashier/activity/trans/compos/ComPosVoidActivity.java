/*
 * Runs a bank-card void against a paired terminal, driven by steps registered with addStep in
 * order. The first step prunes old local transaction records, refuses the void when the store is
 * full and rejects a session ID that is already used. Later steps resolve the original voucher and
 * save an initial record. The request is then sent through ComPosBluetoothCtlActivity, and the
 * reply comes back via onActivityResult. unPackRsp parses that reply into pubBean, and the final
 * step writes pubBean back into the saved record. The misBean, pubBean and water fields carry
 * state between the steps.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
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

public class ComPosVoidActivity extends TransBaseActivity {
    /**
     * Request container handed to the Bluetooth activity; onActivityResult replaces it with the
     * returned copy, whose received bytes unPackRsp parses.
     */
    private MisBean misBean;
    /**
     * Launch extras read in initDataBeforeSteps; the second step prefers orgTraceNo over orgRefNo
     * and asks the cashier when both are null.
     */
    private String orgTraceNo;
    private String sessionId;
    private String orgRefNo;

    /**
     * Record inserted before the terminal exchange and updated in place by the last step.
     */
    private Water water;
    private static int RESCODE_INPUT_AMOUNT = 1;   //输入金额返回码
    private static int RESCODE_INPUT_INVOICE = 2; //输入原凭证号返回码
    private static int RESCODE_PRINT_WATER = 3; // 打印签购单返回码
    private static int RESCODE_PRINT_ELECINVOCE = 6;// 打印电子发票
    /**
     * Request code for the Bluetooth exchange; onActivityResult uses it to take back the returned
     * MisBean.
     */
    private static int RESCODE_MIS_COMM = 0;

    private String TAG = "ComPosSaleActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        sessionId = getIntent().getStringExtra("sessionId");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        LoggerUtils.d(TAG + ": orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId+"orgRefNo"+orgRefNo);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                //判断是否已满
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // Prunes stored records older than MAX_TRANS_DAYS before counting, default 7. The
                // calendar moves back that many days and is formatted as yyyyMMdd, so 7 passes the
                // date one week before today to deleteByDate.
                Calendar   calendar   = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                calendar.add(Calendar.DATE, 0 -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS,7));
                WaterDb.deleteByDate(sdf.format(calendar.getTime()));
                // The count is taken after pruning, so with MAX_TRANS_COUNT 500 a store still
                // holding 500 records is full and the void is cancelled.
                if(maxCount <= WaterDb.getWaterCount()){
                    ToastUtils.show(ComPosVoidActivity.this,"交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // A fresh bean for this transaction; the fourth step fills it with the request.
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.VOID);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                // A supplied session ID must match no stored record. An exception during the
                // lookup is swallowed, and the ID is still used.
                if (sessionId != null) {
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(ComPosVoidActivity.this, "交易会话ID重复");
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
                // When neither a trace number nor a reference number came in, InputTextActivity
                // collects the original voucher number, and onActivityResult stores it as the old
                // invoice.
                if (orgTraceNo != null) {
                    pubBean.setOldInvoice(orgTraceNo);
                }
                else if(orgRefNo !=null){
                    pubBean.setOldRefnum(orgRefNo);
                }
                else{
                    TextMsgBean textMsgBean = new TextMsgBean("撤销", "请输入原凭证号", false);
                    Intent intent = new Intent(ComPosVoidActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    ComPosVoidActivity.this.startActivity(intent, RESCODE_INPUT_INVOICE);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // Allocates an invoice number and inserts a record built from pubBean. It then
                    // reads the record back by that invoice, so the last step updates the stored
                    // copy. Any exception cancels the void.
                    addInvoiceNo();
                    //增加初始流水
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());// 获取交易流水信息
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // Sets a 180 timeout and clears any earlier content before the request JSON is
                // added.
                misBean.setTimeOut(180);
                misBean.clearCont();
                JSONObject jsonObject = new JSONObject();
                try {
                    // Request code 03, with the session ID and the old invoice set in the second
                    // step.
                    jsonObject.put("transId", "03");
                    jsonObject.put("sessionId", pubBean.getSessionId());
                    jsonObject.put("orgTraceNo", pubBean.getOldInvoice());
                } catch (Exception e) {

                }
                misBean.addData(jsonObject.toString());
                Intent intent = new Intent(ComPosVoidActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                // The reply returns through onActivityResult with RESCODE_MIS_COMM, which swaps in
                // the returned MisBean before the next step parses it.
                ComPosVoidActivity.this.startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                unPackRsp();
            }
        });

        addStep(new Runnable() { // 保存交易流水
            @Override
            public void run() {
                try {
                    LoggerUtils.d("updateWater");
                    // Copies the parsed reply into the record looked up in the third step. That
                    // lookup ran before checkNo could replace pubBean's invoice. The record is
                    // marked status 1 and saved; failures are only logged.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(ComPosVoidActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decodes the received bytes as UTF-8 JSON and copies each key that is present into pubBean,
     * so absent keys keep earlier values. resMsg goes to field44, paytype is read as an int and
     * orgAmt as a long.
     */
    private void unPackRsp() {
        try {
            JSONObject json = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
            if (json.has("resCode")) {
                pubBean.setResCode(json.getString("resCode"));
            }
            if (json.has("resMsg")) {
                pubBean.setField44(json.getString("resMsg"));
            }
            if (json.has("merchantName")) {
                pubBean.setShopName(json.getString("merchantName"));
            }
            if (json.has("merchantID")) {
                pubBean.setShopID(json.getString("merchantID"));
            }
            if (json.has("terminalID")) {
                pubBean.setPosID(json.getString("terminalID"));
            }
            if (json.has("operID")) {
                pubBean.setCurrentOperNo(json.getString("operID"));
            }
            if (json.has("cardIssuer")) {
                pubBean.setIssuerCode(json.getString("cardIssuer"));
            }
            if (json.has("cardNo")) {
                pubBean.setPan(json.getString("cardNo"));
            }
            if (json.has("cardInputMethod")) {
                pubBean.setCardInputMode(json.getString("cardInputMethod"));
            }
            if (json.has("expDate")) {
                pubBean.setExpDate(json.getString("expDate"));
            }
            if (json.has("transName")) {
                pubBean.setTransName(json.getString("transName"));
            }
            if (json.has("batchNo")) {
                pubBean.setBatchNo(json.getString("batchNo"));
            }
            if (json.has("traceNo")) {
                pubBean.setTraceNo(json.getString("traceNo"));
            }
            if (json.has("checkNo")) {
                pubBean.setInvoice(json.getString("checkNo")); // 系统流水号
            }
            if (json.has("refNo")) { //检索参考号
                pubBean.setSystemRefNum(json.getString("refNo"));
            }
            if (json.has("authCode")) {
                pubBean.setAuthCode(json.getString("authCode"));
            }
            if (json.has("transDate")) {
                pubBean.setDate(json.getString("transDate"));
            }
            if (json.has("transTime")) {
                pubBean.setTime(json.getString("transTime"));
            }
            if (json.has("amt")) {
                pubBean.setAmount(json.getString("amt"));
            }
            if (json.has("orderNo")) {
                pubBean.setCodeOrderNo(json.getString("orderNo"));
            }
            if (json.has("paytype")) {
                pubBean.setPayType(json.getInt("paytype"));
            }
            if (json.has("orgTraceNo")) {
                pubBean.setOldTrace(json.getString("orgTraceNo"));
            }
            if (json.has("orgRefNo")) {
                pubBean.setOldRefnum(json.getString("orgRefNo"));
            }
            if (json.has("refundOrderNo")) {
                pubBean.setCodeRefundOrderNo(json.getString("refundOrderNo"));
            }
            if (json.has("orgAmt")) {
                pubBean.setOldAmount(json.getLong("orgAmt"));
            }
        } catch (Exception e) {
            // A parse or type error is only logged. The resCode check below still runs on whatever
            // pubBean holds at that point.
            e.printStackTrace();
        }

        // Only 00 is success. Any other code shows code and message and cancels; for example, code
        // 55 with message X shows 交易失败：55-X. If the reply had no resCode, the value pubBean
        // already held decides.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            this.finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // For each handled request code, any result other than RESULT_OK cancels the void, and
        // field44 records the reason.
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) intent.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_INVOICE) {
            if (resultCode == Activity.RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) intent.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    // The entered text becomes the old invoice that the fourth step sends as
                    // orgTraceNo.
                    pubBean.setOldInvoice(textMsgBean.getContent());// 原系统流水号
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned bean replaces the one sent because it carries the received data; a
                // null bean cancels with 数据接收失败.
                misBean = (MisBean) intent.getSerializableExtra("MISBEAN");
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

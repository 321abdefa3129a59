/*
 * Runs a bank-card sale as a chain of steps registered with the base activity: prune and check
 * stored transaction records, get an amount, store a pending record, exchange JSON with
 * ComPosBluetoothCtlActivity, parse the reply into pubBean, then update the record and optionally
 * fetch an electronic invoice. The steps share the pubBean, misBean and water fields. Steps that
 * launch another activity get their results back through onActivityResult. The amount and session
 * id may arrive as intent extras, and the amount screen is launched only when no amount was
 * passed. A full record store, a repeated session id, a cancelled screen, a failed receive or a
 * non-"00" reply code ends the activity with RESULT_CANCELED.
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

public class ComPosSaleActivity extends TransBaseActivity{
    /**
     * Request codes passed to startActivity; onActivityResult compares against them to tell which
     * launched screen has returned.
     */
    private static int RESCODE_INPUT_AMOUNT = 1; //request code for input amount
    private static int RESCODE_MIS_COMM = 0; //request code for bluetooth communication
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 6;


    /**
     * Created in the first step, then replaced by the instance returned from the communication
     * screen, whose received data unPackRsp parses.
     */
    private MisBean misBean;
    /**
     * Raw "amt" and "sessionId" intent extras; each is null when the caller leaves it out, which
     * decides whether the amount screen and the duplicate-session check run.
     */
    private String amount;
    private String sessionId;
    /**
     * Record built and stored by the add-water step, then re-read by invoice and rewritten by the
     * update step.
     */
    private Water water;

    private String TAG = "ComPosSaleActivity";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Reads the caller's extras into fields that the first two steps test for null.
     */
    protected void  initDataBeforeSteps()
    {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");

        sessionId = getIntent().getStringExtra("sessionId");;
        LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId);
    }

    /**
     *add transaction steps
     */
    @Override
    protected void addTxnSteps() {

        //first, check water count and init pubBean
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxTranCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);

                Calendar date = Calendar.getInstance();
                SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMdd");
                // Moves the calendar back by MAX_TRANS_DAYS days, default 7, and formats that day
                // as yyyyMMdd for WaterDb.deleteByDate; pruning happens before counting, so
                // removed records free room for this sale.
                date.add(Calendar.DATE, -1 * ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String onedaybefore = dateformat.format(date.getTime());
                WaterDb.deleteByDate(onedaybefore);

                // Cancels once the stored count has reached the limit: with a limit of 500, 500
                // stored records cancel and 499 let the sale continue.
                if(maxTranCount <= WaterDb.getWaterCount())
                {
                    ToastUtils.show(ComPosSaleActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                initPubBean();


                pubBean.setTransType(AppConstant.TransType.SALE);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                // A caller-supplied session id must not match an existing record; a lookup that
                // throws is ignored, so the id is still set on pubBean.
                if(sessionId != null)
                {
                    try {
                        Water tmpWater = findWaterBySessionId(sessionId);
                        if(tmpWater != null)
                        {
                            ToastUtils.show(ComPosSaleActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }

                    }catch (Exception e){
                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        //input amount
        addStep(new Runnable() {
            @Override
            public void run() {
                //check input amount
                if (amount != null) {
                    // Parses the passed string as a decimal long; a non-numeric value throws
                    // NumberFormatException out of this step.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    //step1. input amount
                    AmountBean amountBen = new AmountBean();
                    Intent intent = new Intent(ComPosSaleActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBen); //send amountBean
                    // The amount is filled in later by onActivityResult under
                    // RESCODE_INPUT_AMOUNT, or the activity is cancelled there.
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });
        //add water
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    //add invoiceNo
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    // getWater's result is stored first; the record is then read back by the
                    // invoice number set by addInvoiceNo, so the update step works on the stored
                    // copy.
                    water = getWater(pubBean);//增加一个water的记录
                    addWater(water);
                    water = findWaterByInvoice(pubBean.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while numbering or storing the record cancels the sale before
                    // anything is sent to the card side.
                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //step2. request bluetooth communication to get payment info
                misBean.setTimeOut(180);
                // Clears content from any earlier use before the request is added, so only this
                // sale's JSON is sent.
                misBean.clearCont();


                // The request carries a transaction id, the session id, if one was set in the
                // first step, and the amount in pubBean's field format.
                JSONObject request = new JSONObject();
                try {
                    request.put("transId", "02");
                    request.put("sessionId", pubBean.getSessionId());
                    request.put("amt", pubBean.getAmountField());
                }catch (Exception e){

                }

                misBean.addData(request.toString());

                Intent intent = new Intent(ComPosSaleActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean); //send misBean
                // The reply arrives in onActivityResult, which swaps in the returned MisBean; its
                // received data is what unPackRsp decodes in the next step.
                startActivity(intent, RESCODE_MIS_COMM);

            }
        });

        //parse rsp data
        addStep(new Runnable() {
            @Override
            public void run() {
                //step3. parse rsp data

                unPackRsp();
            }
        });

        //update water
        addStep(new Runnable() {
            @Override
            public void run() {

                try {
                    //save water to db
                    LoggerUtils.d("updateWater");
                    // Copies the parsed reply fields from pubBean onto the record and sets status
                    // 1 before writing it; a failure here is only logged and the activity is not
                    // cancelled.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);

                    updateWater(water);
                    ToastUtils.show(ComPosSaleActivity.this, "交易成功");

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        //elec invoice
       addStep(new Runnable() {
            @Override
            public void run() {
                // Runs only when the isElecInvoce parameter is true, default false; the sale's
                // invoice number is passed as orgTraceNo.
                if(ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {

                    Intent intent = new Intent(ComPosSaleActivity.this, GetElecInvoiceActivity.class);
                    intent.putExtra("orgTraceNo", pubBean.getInvoice()); //send orgTraceNo
                    startActivity(intent, RESCODE_PRINT_ELECINVOCE);
               }
           }
        });
    }

    /**
     * Decodes the received bytes as UTF-8 JSON and copies each key that is present into its
     * pubBean field, so absent keys leave earlier values in place. Keys are read in order, so if
     * one throws, for example "paytype" or "orgAmt" holding text that getInt or getLong cannot
     * read, the keys after it are skipped and parsing goes straight to the result check.
     */
    private void unPackRsp(){
        try {

            JSONObject response = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
            ;
            if (response.has("resCode")) {
                pubBean.setResCode(response.getString("resCode"));
            }
            if (response.has("resMsg")) {
                // resMsg is kept in field44, which the failure message below and the cancel paths
                // in onActivityResult also use.
                pubBean.setField44(response.getString("resMsg"));
            }
            if (response.has("merchantName")) {
                pubBean.setShopName(response.getString("merchantName"));
            }
            if (response.has("merchantID")) {
                pubBean.setShopID(response.getString("merchantID"));
            }
            if (response.has("terminalID")) {
                pubBean.setPosID(response.getString("terminalID"));
            }
            if (response.has("operID")) {
                pubBean.setCurrentOperNo(response.getString("operID"));
            }
            if (response.has("cardIssuer")) {
                pubBean.setIssuerCode(response.getString("cardIssuer"));
            }
            if (response.has("cardNo")) {
                pubBean.setPan(response.getString("cardNo"));
            }
            if (response.has("cardInputMethod")) {
                pubBean.setCardInputMode(response.getString("cardInputMethod"));
            }
            if (response.has("expDate")) {
                pubBean.setExpDate(response.getString("expDate"));
            }
            if (response.has("transName")) {
                pubBean.setTransName(response.getString("transName"));
            }
            if (response.has("batchNo")) {
                pubBean.setBatchNo(response.getString("batchNo"));
            }
            if (response.has("traceNo")) {
                pubBean.setTraceNo(response.getString("traceNo"));
            }
            if (response.has("checkNo")) {
                // checkNo replaces the invoice number, which the invoice step later sends as
                // orgTraceNo.
                pubBean.setInvoice(response.getString("checkNo"));
            }
            if (response.has("refNo")) {
                pubBean.setSystemRefNum(response.getString("refNo"));
            }
            if (response.has("authCode")) {
                pubBean.setAuthCode(response.getString("authCode"));
            }
            if (response.has("transDate")) {
                pubBean.setDate(response.getString("transDate"));
            }
            if (response.has("transTime")) {
                pubBean.setTime(response.getString("transTime"));
            }
            if (response.has("amt")) {
                pubBean.setAmount(response.getString("amt"));
            }
            if (response.has("orderNo")) {
                pubBean.setCodeOrderNo(response.getString("orderNo"));
            }
            if (response.has("paytype")) {
                pubBean.setPayType(response.getInt("paytype"));
            }
            if (response.has("orgTraceNo")) {
                pubBean.setOldTrace(response.getString("orgTraceNo"));
            }
            if (response.has("orgRefNo")) {
                pubBean.setOldRefnum(response.getString("orgRefNo"));
            }
            if (response.has("refundOrderNo")) {
                pubBean.setCodeRefundOrderNo(response.getString("refundOrderNo"));
            }
            if (response.has("orgAmt")) {
                pubBean.setOldAmount(response.getLong("orgAmt"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Only "00" counts as success; a missing resCode leaves whatever pubBean already held, and
        // a null value also fails here.
        if (!"00".equals(pubBean.getResCode())) {
            //交易失败
            ToastUtils.show(ComPosSaleActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }
    }
    /**
     * get result of functions called by startActivity
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // A null bean leaves the amount unset without cancelling; any non-OK result sets
                // the cancel reason in field44 and finishes.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount()); //get amount
                }
            }
            else {
                //canceled
                ToastUtils.show(ComPosSaleActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {

                // The returned bean replaces the one that was sent, so getRecvData in unPackRsp
                // reads the reply; if it is missing the sale is cancelled with a receive-failure
                // message.
                misBean = (MisBean)data.getSerializableExtra("MISBEAN");
                if(misBean == null)
                {
                    //receive failed
                    ToastUtils.show(ComPosSaleActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }

            }
            else {
                //canceled
                ToastUtils.show(ComPosSaleActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }  else if(requestCode == RESCODE_PRINT_ELECINVOCE) {
            // Only an OK result with a non-empty invoice string updates pubBean; a cancelled or
            // empty result is ignored and the sale stays successful.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    PubBean bean = (PubBean)data.getSerializableExtra("PUBBEAN");
                    if(bean != null  && !StringUtils.isEmpty(bean.getElecInvoiceStr())) {
                        pubBean.setElecInvoiceStr(bean.getElecInvoiceStr());
                        Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
                    }
                }
            }
        }
    }
}

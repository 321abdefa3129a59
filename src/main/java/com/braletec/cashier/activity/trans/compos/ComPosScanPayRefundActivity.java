/*
 * Runs a scan-pay refund as an ordered chain of steps queued with addStep. The chain prunes old
 * transaction-log rows and refuses the refund when the log is full or the session id is already
 * used. It takes the amount and original order number from intent extras or from input screens,
 * then saves a log record. It sends a JSON request through ComPosBluetoothCtlActivity, copies the
 * reply into pubBean and updates the saved record. pubBean, misBean and water are shared by all
 * steps, and onActivityResult copies each launched screen's result into them before later steps
 * read them.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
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

public class ComPosScanPayRefundActivity extends TransBaseActivity {
    /**
     * Request codes passed to startActivity and matched in onActivityResult to tell which launched
     * screen has returned.
     */
    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_PRINT_ELECINVOCE = 6;
    private MisBean misBean;
    /**
     * Log record written before the device request, reloaded from the database by invoice, and
     * rewritten with the reply fields in the last step.
     */
    private Water water;
    private String TAG = "ComPosScanPayRefundActivity";
    private String amount;
    private String orgOrderNo;
    /**
     * Optional caller-supplied session id; when it is present, no saved log record may already
     * carry it.
     */
    private String sessionId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Each extra may be null; a null amt or orderNo makes the matching later step open an
        // input screen instead.
        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG+": amount"+amount+", orgOrderNo:"+orgOrderNo+", sessionId:"+sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cl = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Cutoff is today minus MAX_TRANS_DAYS (7 when unset), formatted as yyyyMMdd and
                // passed to deleteByDate before the count, so the count reflects the pruned log.
                cl.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(cl.getTime()));
                int count = WaterDb.getWaterCount();
                // With MAX_TRANS_COUNT at 500 and 500 stored records, 500 <= 500 holds and the
                // refund is refused until settlement empties the log.
                if(maxCount <= count) {
                    ToastUtils.show(ComPosScanPayRefundActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                }else{
                    misBean = new MisBean();
                    LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                    initPubBean();
                    pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
                    pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                    // A lookup that throws is ignored, so the session id is still adopted; only a
                    // found record stops the flow.
                    if(sessionId != null){
                        try {
                            Water water = findWaterBySessionId(sessionId);
                            if (water != null) {
                                ToastUtils.show(ComPosScanPayRefundActivity.this, "交易会话ID重复");
                                finish(Activity.RESULT_CANCELED);
                                return;
                            }
                        } catch (Exception e) {
                        }
                        pubBean.setSessionId(sessionId);
                    }
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if(amount!=null){
                    // The extra must be a decimal integer string, because Long.valueOf parses it.
                    pubBean.setAmount(Long.valueOf(amount));
                }else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ComPosScanPayRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                if(orgOrderNo != null){
                    pubBean.setCodeOrderNo(orgOrderNo);
                }else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请扫描或输入原订单号", false);
                    // For firmPosType values 0 to 3 the order-number screen is opened with
                    // auto-scan and auto-return set; any other value leaves both flags false.
                    if(ParamsUtil.getInt(AppParam.System.firmPosType) == 0 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 1 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 2 ||
                            ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
                        textMsgBean.setAutoScan(true);
                        textMsgBean.setAutoReturn(true);
                    }
                    Intent intent = new Intent(ComPosScanPayRefundActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // addInvoiceNo runs before getWater so that the saved record carries the
                    // invoice used to look it up again.
                    addInvoiceNo();
                    // The leading digit of the order number selects the refund channel
                    if (pubBean.getCodeOrderNo().startsWith("1")) {
                        // An order number with any other leading digit keeps the SCAN_PAY types
                        // set in the first step; a null order number throws here, which the catch
                        // turns into a save failure.
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                    } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                    } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                    }
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    // Reloading by invoice yields the stored row; a null result is treated as a
                    // failed save.
                    water = findWaterByInvoice(pubBean.getInvoice());

                } catch (Exception e) {
                    e.printStackTrace();
                    water = null;
                }
                if (water == null) {
                    ToastUtils.show(ComPosScanPayRefundActivity.this, "交易流水保存失败");
                    pubBean.setField44("交易流水保存失败");
                    finish(Activity.RESULT_CANCELED);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The same misBean is reused for the request, and clearCont runs before addData so
                // that only this request JSON is sent.
                misBean.setTimeOut(180);
                misBean.clearCont();
                JSONObject reqJson = new JSONObject();
                try{
                    reqJson.put("transId","06");
                    // org.json drops a key whose value is null, so without a session id the
                    // request carries no sessionId key.
                    reqJson.put("sessionId",pubBean.getSessionId());
                    reqJson.put("amt",pubBean.getAmountField());
                    reqJson.put("orderNo",pubBean.getCodeOrderNo());
                }catch (Exception e){
                }
                misBean.addData(reqJson.toString());
                Intent intent = new Intent(ComPosScanPayRefundActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });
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
                    pubBeanToWater(water, pubBean);
                    // Status 1 is set only here, after the reply has been unpacked; until then the
                    // record keeps the status that getWater gave it.
                    water.setStatus(1);
                    updateWater(water);
                    ToastUtils.show(ComPosScanPayRefundActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decodes the bytes returned by the device as UTF-8 JSON and copies each key that is present
     * into pubBean; absent keys leave earlier values untouched. If parsing fails, pubBean keeps
     * its previous result code, and any code other than "00" ends the flow with RESULT_CANCELED.
     */
    private void unPackRsp(){
        try {
            JSONObject respJson = new JSONObject(BytesUtils.getString(misBean.getRecvData(),"utf-8"));
            if(respJson.has("resCode"))   pubBean.setResCode(respJson.getString("resCode"));
            if(respJson.has("resMsg"))    pubBean.setField44(respJson.getString("resMsg"));
            if(respJson.has("merchantName"))    pubBean.setShopName(respJson.getString("merchantName"));
            if(respJson.has("merchantID"))    pubBean.setShopID(respJson.getString("merchantID"));
            if(respJson.has("terminalID"))    pubBean.setPosID(respJson.getString("terminalID"));
            if(respJson.has("operID"))    pubBean.setCurrentOperNo(respJson.getString("operID"));
            if(respJson.has("cardIssuer"))    pubBean.setIssuerCode(respJson.getString("cardIssuer"));
            if(respJson.has("cardNo"))    pubBean.setPan(respJson.getString("cardNo"));
            if(respJson.has("cardInputMethod"))    pubBean.setCardInputMode(respJson.getString("cardInputMethod"));
            if(respJson.has("expDate"))    pubBean.setExpDate(respJson.getString("expDate"));
            if(respJson.has("transName"))    pubBean.setTransName(respJson.getString("transName"));
            if(respJson.has("batchNo"))    pubBean.setBatchNo(respJson.getString("batchNo"));
            if(respJson.has("traceNo"))    pubBean.setTraceNo(respJson.getString("traceNo"));
            // checkNo replaces the invoice in pubBean, but the final step updates the water object
            // already loaded rather than looking it up again by invoice.
            if(respJson.has("checkNo"))    pubBean.setInvoice(respJson.getString("checkNo"));
            if(respJson.has("refNo"))    pubBean.setSystemRefNum(respJson.getString("refNo"));
            if(respJson.has("authCode"))    pubBean.setAuthCode(respJson.getString("authCode"));
            if(respJson.has("transDate"))    pubBean.setDate(respJson.getString("transDate"));
            if(respJson.has("transTime"))    pubBean.setTime(respJson.getString("transTime"));
            if(respJson.has("amt"))    pubBean.setAmount(respJson.getString("amt"));
            if(respJson.has("orderNo"))    pubBean.setCodeOrderNo(respJson.getString("orderNo"));
            if(respJson.has("paytype"))    pubBean.setPayType(respJson.getInt("paytype"));
            if(respJson.has("orgTraceNo"))    pubBean.setOldTrace(respJson.getString("orgTraceNo"));
            if(respJson.has("orgRefNo"))    pubBean.setOldRefnum(respJson.getString("orgRefNo"));
            if(respJson.has("refundOrderNo"))    pubBean.setCodeRefundOrderNo(respJson.getString("refundOrderNo"));
            if(respJson.has("orgAmt"))    pubBean.setOldAmount(respJson.getLong("orgAmt"));
        } catch (Exception e) {
            e.printStackTrace();
        }


        if(!"00".equals(pubBean.getResCode())){
            ToastUtils.show(ComPosScanPayRefundActivity.this, "交易失败："+pubBean.getResCode()+"-"+pubBean.getField44());
            finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * Any non-OK result from the amount, order-number or device screen records "用户取消" in field 44
     * and cancels. For amount and text, an OK result with no bean leaves pubBean unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESCODE_INPUT_AMOUNT){
            if(resultCode == Activity.RESULT_OK){
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if(amountBean != null){
                    pubBean.setAmount(amountBean.getAmount());
                }
            }else{
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }else if(requestCode == RESCODE_INPUT_TEXT){
            if(resultCode == Activity.RESULT_OK){
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if(textMsgBean != null){
                    pubBean.setCodeOrderNo(textMsgBean.getContent());
                }
            }else{
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }else if(requestCode == RESCODE_MIS_COMM){
            if(resultCode == Activity.RESULT_OK){
                // The returned copy replaces misBean because it carries the received data that
                // unPackRsp reads.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                if(misBean==null){
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            }else{
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }
    }
}

/*
 * Queries the outcome of an earlier transaction held in oldPubBean and, when the reply reports
 * success, updates that transaction's stored record and prints a receipt. Steps registered with
 * addStep check record capacity and load the stored record by invoice, then send a JSON query with
 * the session ID through ComPosBluetoothCtlActivity. Later steps parse the reply into pubBean,
 * update the record and open PrinterActivity. pubBean is replaced by oldPubBean in the first step,
 * so the query, the parsing and the update all act on the earlier transaction's data. misBean and
 * water carry state from step to step, and the back key is consumed throughout.
 */
package com.braletec.cashier.activity.trans.compos;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ComPosGetTransResultActivity extends TransBaseActivity {
    private String TAG = ComPosGetTransResultActivity.class.getSimpleName();
    /**
     * Request codes for startActivity; RESCODE_MIS_COMM has no initializer, so its value is 0, and
     * it is the only code onActivityResult checks.
     */
    private static int RESCODE_PRINT_WATER = 1;
    private static int RESCODE_MIS_COMM;

    /**
     * Created in the first step, sent to the communication screen, and then replaced by the
     * returned instance whose received data unPackRsp parses.
     */
    private MisBean misBean;
    /**
     * Read from the intent and logged only; the query sends pubBean's session ID, which comes from
     * oldPubBean.
     */
    private String sessionId;
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        sessionId = this.getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": sessionId:" + sessionId);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true for KEYCODE_BACK consumes both the press and the release, so back never
        // reaches the default handling; every other key is passed to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) { //拦截back事件
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // 检查是否限制交易流水笔数
                int maxcount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // Same purge as in the sale flow: records older than MAX_TRANS_DAYS days (default
                // 7) are deleted before the count is compared with MAX_TRANS_COUNT using <=.
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
                cal.add(Calendar.DAY_OF_MONTH,
                        0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(fmt.format(cal.getTime()));
                if (maxcount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ComPosGetTransResultActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                misBean = new MisBean();

                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                //检查交易合法性
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
                    try {
                        // If the lookup throws, water stays unset. The update step's exception is
                        // then caught and the transaction is cancelled without printing.
                        water = findWaterByInvoice(pubBean.getInvoice());
                        LoggerUtils.i("find water Id:" + water.getId());
                        LoggerUtils.i("find water invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(ComPosGetTransResultActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });

        //3.组包、通讯

        addStep(new Runnable() {
            @Override
            public void run() {
                // The query is one JSON object with the transaction code, the session ID and an
                // isPrint flag. A JSONException from put is ignored, which leaves the keys already
                // added.
                misBean.setTimeOut(60);
                misBean.clearCont();
                //组包
                JSONObject jtmp = new JSONObject();
                try {
                    jtmp.put("transId", "08");
                    jtmp.put("sessionId", pubBean.getSessionId());
                    jtmp.put("isPrint", "0");
                } catch (Exception e) {
                }
                misBean.addData(jtmp.toString());
                //通讯
                Intent intent1 = new Intent(ComPosGetTransResultActivity.this, ComPosBluetoothCtlActivity.class);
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
                    // Copies the reply into the stored record and sets status 1 and sendFlag 1 on
                    // it, and status 1 on pubBean as well. Any exception shows failure and
                    // returns, so printing is reached only after the update succeeds.
                    pubBeanToWater(water, pubBean);
                    pubBean.setStatus(1);
                    water.setStatus(1);
                    water.setSendFlag(1);
                    LoggerUtils.i("updateWater Id:" + water.getId());
                    LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    updateWater(water);
                    ToastUtils.show(ComPosGetTransResultActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(ComPosGetTransResultActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                    return;
                }

                //打印小票
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                printerBean.setPrintType(8);
                int defaultnum = ParamsUtil.getInt(AppParam.System.print_qrnum, 1);
                printerBean.setPrintNum(defaultnum);

                Intent intent = new Intent(ComPosGetTransResultActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
    }

    /**
     * Same key mapping as the sale activity's reply parser, but it writes into the earlier
     * transaction's pubBean: a key present in the reply overwrites the old value, an absent key
     * keeps it, and a parse failure skips every key after the failing one.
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
        // Any resCode other than "00" shows the code and field 44, which resMsg sets, and cancels
        // before the update step.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned MisBean carries the received data for unPackRsp. A null bean, or a
                // result other than OK, records the reason in field 44 and cancels.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                if (misBean == null) {
                    ToastUtils.show(ComPosGetTransResultActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(ComPosGetTransResultActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}

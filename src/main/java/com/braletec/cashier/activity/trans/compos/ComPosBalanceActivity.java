/*
 * Runs a bank card balance query on an external payment device reached over Bluetooth. addTxnSteps
 * queues three steps. The first deletes old transaction records, refuses to go on when the record
 * store is full, and prepares pubBean. The second builds a JSON request, puts it in a MisBean and
 * hands it to ComPosBluetoothCtlActivity. The third parses the device's JSON reply into pubBean.
 * onActivityResult replaces misBean with the bean the communication screen returns, so the parsing
 * step reads the reply bytes from that returned bean rather than from the one sent.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ComPosBalanceActivity extends TransBaseActivity {
    private String TAG = "ComPosBalanceActivity";
    /**
     * Request carrier shared by the steps: created in the first step, filled with the request in
     * the second, then replaced in onActivityResult by the bean that carries the reply bytes.
     */
    private MisBean misBean;

    /**
     * Request code for the communication screen; onActivityResult acts only on results that carry
     * this code.
     */
    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 6;
    /*---------------------------context method start---------------------------*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /*---------------------------context method end---------------------------*/

    /*----------- 交易前数据处理 -----------*/
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }
    /*----------- 交易前数据处理结束 -----------*/

    /*----------- addThingStep 交易处理方法集合 -----------*/
    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                //-----------开始check流水信息 start-----------
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat mySimpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                // Moves the calendar back by MAX_TRANS_DAYS days, or 7 when unset, and formats it
                // as yyyyMMdd, so with the default the string passed to deleteByDate names the day
                // seven days before today.
                calendar.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(mySimpleDateFormat.format(calendar.getTime()));
                // The store counts as full once the count reaches the limit, not only when it goes
                // past it: with a limit of 500 and 500 stored records the query is refused and the
                // user is told to settle first.
                if (maxCount <= WaterDb.getWaterCount())
                {
                    ToastUtils.show(ComPosBalanceActivity.this,"交易流水已满，请先结算");
                    ComPosBalanceActivity.this.finish(RESULT_CANCELED);
                    // Leaving the step here keeps misBean and pubBean from being set up for a
                    // transaction that has already been cancelled.
                    return;
                }
                //-----------开始check流水信息 end-------------------------------------

                misBean = new MisBean();
                LoggerUtils.d(TAG+" misBean.session:"+misBean.getSessionId());
                // 构造pubBean bean
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.BALANCE);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // Reply wait limit of 180 seconds; the communication screen polls for incoming
                // bytes once per second up to this count.
                misBean.setTimeOut(3*60);
                // Clears any earlier content so that only this request's JSON is sent.
                misBean.clearCont();

                JSONObject jsonObject = new JSONObject();
                // Errors while filling the JSON are ignored, so a partly filled object can still
                // be sent.
                try {
                    // Transaction code sent to the device for this request; the parameter download
                    // screen sends "DP" in this field instead.
                    jsonObject.put("transId", "01");
                    //终端流水号
                    jsonObject.put("sessionId", pubBean.getSessionId());

                } catch (Exception e) {
                }

                misBean.addData(jsonObject.toString());

                // The reply is read later from the bean handed back in onActivityResult, not from
                // this instance.
                Intent intent = new Intent(ComPosBalanceActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                //解析返回的信息
                unPackRsp();

            }
        });
    }

    /**
     * Decodes misBean's received bytes as UTF-8 JSON and copies each key that is present onto the
     * matching pubBean field; keys that are absent leave their field untouched. A parse error is
     * only printed, so fields copied before it stay set and the result code check below still
     * runs.
     */
    private void unPackRsp()
    {

        try {
            JSONObject jsonObject = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
            //返回字段

            if(jsonObject.has("resCode")) {
                pubBean.setResCode(jsonObject.getString("resCode"));//返回码
            }

            if(jsonObject.has("resMsg")) {
                pubBean.setField44(jsonObject.getString("resMsg"));//返回码信息
            }

            if(jsonObject.has("merchantName")) {
                pubBean.setShopName(jsonObject.getString("merchantName"));//商户名称
            }

            if(jsonObject.has("merchantID")) {
                pubBean.setShopID(jsonObject.getString("merchantID"));//商户号
            }

            if(jsonObject.has("terminalID")) {
                pubBean.setPosID(jsonObject.getString("terminalID"));//终端号
            }

            if(jsonObject.has("operID")) {
                pubBean.setCurrentOperNo(jsonObject.getString("operID"));//操作员号
            }

            if(jsonObject.has("cardIssuer")) {
                pubBean.setIssuerCode(jsonObject.getString("cardIssuer"));//发卡行号
            }

            if(jsonObject.has("cardNo")) {
                pubBean.setPan(jsonObject.getString("cardNo"));//主帐号
            }

            if(jsonObject.has("cardInputMethod")) {
                pubBean.setCardInputMode(jsonObject.getString("cardInputMethod"));//卡操作类型码
            }

            if(jsonObject.has("expDate")) {
                pubBean.setExpDate(jsonObject.getString("expDate"));//有效期
            }

            if(jsonObject.has("transName")) {
                pubBean.setTransName(jsonObject.getString("transName"));//交易名称
            }

            if(jsonObject.has("batchNo")) {
                pubBean.setBatchNo(jsonObject.getString("batchNo"));//批次号
            }

            if(jsonObject.has("traceNo")) {
                pubBean.setTraceNo(jsonObject.getString("traceNo"));//终端流水号
            }

            if(jsonObject.has("checkNo")) {
                pubBean.setInvoice(jsonObject.getString("checkNo"));//票据号
            }

            if(jsonObject.has("refNo")) {
                pubBean.setSystemRefNum(jsonObject.getString("refNo"));//系统参考号
            }

            if(jsonObject.has("authCode")) {
                pubBean.setAuthCode(jsonObject.getString("authCode"));//授权码
            }

            if(jsonObject.has("transDate")) {
                pubBean.setDate(jsonObject.getString("transDate"));
            }

            if(jsonObject.has("transTime")) {
                pubBean.setTime(jsonObject.getString("transTime"));
            }

            if(jsonObject.has("amt")) {
                pubBean.setAmount(jsonObject.getString("amt"));//入账
            }

            if(jsonObject.has("orderNo")) {
                pubBean.setCodeOrderNo(jsonObject.getString("orderNo"));
            }

            if(jsonObject.has("paytype")) {
                // paytype is read as an int, so a non-numeric value throws here and skips every
                // key after it.
                pubBean.setPayType(jsonObject.getInt("paytype"));//支付方式
            }

            if(jsonObject.has("orgTraceNo")) {
                pubBean.setOldTrace(jsonObject.getString("orgTraceNo"));//原交易终端流水号
            }

            if(jsonObject.has("orgRefNo")) {
                pubBean.setOldRefnum(jsonObject.getString("orgRefNo"));//原系统参考号
            }

            if(jsonObject.has("refundOrderNo")) {
                pubBean.setCodeRefundOrderNo(jsonObject.getString("refundOrderNo"));//终端退款单号
            }

            if(jsonObject.has("orgAmt")) {
                // orgAmt is read as a long, unlike amt, which is kept as a string.
                pubBean.setOldAmount(jsonObject.getLong("orgAmt"));//原交易入账
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Putting the constant first also treats a null result code as a failure, for example
        // after a parse error that happened before resCode was read; any code other than "00"
        // shows the code and message and cancels the activity.
        if(!"00".equals(pubBean.getResCode()))
        {
            ToastUtils.show(this,"交易失败："+pubBean.getResCode()+"-"+pubBean.getField44());
            ComPosBalanceActivity.this.finish(RESULT_CANCELED);
        }

    }

    /**
     * 注册Activity回调监听方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than OK, or a reply with no bean, sets the message field and cancels. On
        // success, only misBean is replaced, and unPackRsp then judges the reply.
        super.onActivityResult(requestCode, resultCode, data);
        // 通信层面和前后台实体交易数据回调
        if (requestCode == RESCODE_MIS_COMM) {

            if (resultCode != Activity.RESULT_OK) {
                ToastUtils.show(ComPosBalanceActivity.this, "用户取消");
                // 这里添加返回码描述
                //结束程序执行
                pubBean.setField44("用户取消");
                ComPosBalanceActivity.this.finish(RESULT_CANCELED);
            } else {
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                if (null == misBean)
                {
                    ToastUtils.show(ComPosBalanceActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    //结束程序执行
                    ComPosBalanceActivity.this.finish(RESULT_CANCELED);
                }

            }
        }
    }
}

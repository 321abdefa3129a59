/*
 * Runs a settlement as queued steps. The steps prune old log rows and build a SETTLEMENT pubBean,
 * then send a JSON request holding transId "LO" and the session id through
 * ComPosBluetoothCtlActivity. The reply's result code and merchant, terminal and operator fields
 * are unpacked, and the local transaction log is finally cleared with WaterDb.clearWater.
 * onActivityResult swaps in the misBean returned by the device screen, and unPackRsp reads it.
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

public class ComPosSettleActivity extends TransBaseActivity {

    private static int RESCODE_PRINT = 1;
    /**
     * Request code for the device screen, matched in onActivityResult.
     */
    private static int RESCODE_MIS_COMM = 0;

    private MisBean misBean;
    private String TAG = "ComPosSettleActivity";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cl = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Cutoff is today minus MAX_TRANS_DAYS (7 when unset) in yyyyMMdd form; rows are
                // pruned by that date before they are counted.
                cl.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(cl.getTime()));
                int count = WaterDb.getWaterCount();
                // A log at or over MAX_TRANS_COUNT is only logged here, because settlement is
                // what clears it.
                if(maxCount <= count) {
                    LoggerUtils.d(TAG + " water count:" + count + " max:" + maxCount);
                }
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                // initPubBean runs first so that the transaction and pay types set next are not
                // overwritten.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SETTLEMENT);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setTimeOut(180);
                misBean.clearCont();
                JSONObject reqJson = new JSONObject();
                try{
                    reqJson.put("transId","LO");
                    // org.json drops a key whose value is null, so without a session id the
                    // request carries only transId.
                    reqJson.put("sessionId",pubBean.getSessionId());
                }catch (Exception e){
                }
                misBean.addData(reqJson.toString());
                Intent intent = new Intent(ComPosSettleActivity.this, ComPosBluetoothCtlActivity.class);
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
                // Clearing comes after the reply is unpacked, so the log is only emptied once the
                // device result has been processed.
                WaterDb.clearWater();
            }
        });

    }
    /**
     * Reads only the result code, message and merchant, terminal and operator fields. A parse
     * failure leaves the earlier result code, and anything other than "00" cancels the settlement.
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

        } catch (Exception e) {
            e.printStackTrace();
        }


        if(!"00".equals(pubBean.getResCode())){
            ToastUtils.show(ComPosSettleActivity.this, "交易失败："+pubBean.getResCode()+"-"+pubBean.getField44());
            finish(Activity.RESULT_CANCELED);
        }
    }


    /**
     * An OK result swaps in the returned misBean holding the reply bytes. A null bean or a non-OK
     * result records the reason in field 44 and cancels.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESCODE_MIS_COMM){
            if(resultCode == Activity.RESULT_OK){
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

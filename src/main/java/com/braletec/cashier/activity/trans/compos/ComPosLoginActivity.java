/*
 * Signs the cashier in on the external terminal and keeps the merchant details it returns. The
 * first step prunes old transaction records, refuses to go on when the stored count has reached
 * the configured limit, and sets up the MisBean and a LOGON bank-card pubBean. The second step
 * sends an "LI" request with pubBean's session ID through ComPosBluetoothCtlActivity.
 * onActivityResult swaps in the bean from the reply, and the third step parses its received bytes,
 * saves merchant name, merchant ID and terminal ID, and cancels unless the result code is "00".
 */
package com.braletec.cashier.activity.trans.compos;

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

public class ComPosLoginActivity extends TransBaseActivity {
    private String TAG = "ComPosLoginActivity";

    private MisBean misBean;

    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_PRINT_ELECINVOCE = 6;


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

        //第一步:初始化数据
        addStep(new Runnable() {
            @Override
            public void run() {

                // Read before the purge but compared with the count taken after it, so records
                // deleted below free room for this sign-in.
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                //删除历史流水
                cal.add(Calendar.DAY_OF_MONTH, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(sdf.format(cal.getTime()));
                // With a limit of 500 and 500 stored records the test is 500 <= 500, so the
                // sign-in is refused until settlement frees space.
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(ComPosLoginActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                //初始化misbean
                misBean = new MisBean();
                //初始化pubBean
                LoggerUtils.d(TAG +" misBean.session:"+ misBean.getSessionId());
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
            }
        });

        //第二步:签到，获取商户数据
        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setTimeOut(180);
                misBean.clearCont();
                JSONObject json = new JSONObject();
                try {
                    json.put("transId", "LI");//签到
                    // The session ID comes from pubBean as set up by initPubBean, not from the
                    // MisBean created in step one.
                    json.put("sessionId", pubBean.getSessionId());//会话ID
                } catch (Exception e) {
                }
                misBean.addData(json.toString());
                Intent intent = new Intent(ComPosLoginActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });


        //第三步:解析返回数据
        addStep(new Runnable() {
            @Override
            public void run() {
                //所有数据进行解析
                unPackRsp();

            }
        });

    }

    /**
     * Decodes the received bytes as UTF-8 JSON and copies each key that is present into pubBean;
     * absent keys leave the pubBean value as it was.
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
                // Merchant name, merchant ID and terminal ID are also written through ParamsUtil,
                // so they persist beyond this activity, while the operator ID stays in pubBean
                // only.
                ParamsUtil.setString(AppParam.System.shopName,pubBean.getShopName());
            }
            if (data.has("merchantID")) {//商户号
                pubBean.setShopID(data.getString("merchantID"));
                ParamsUtil.setString(AppParam.System.shopId,pubBean.getShopID());
            }
            if (data.has("terminalID")) {//终端号
                pubBean.setPosID(data.getString("terminalID"));
                ParamsUtil.setString(AppParam.System.posId,pubBean.getPosID());
            }
            if (data.has("operID")) {//当前操作员
                pubBean.setCurrentOperNo(data.getString("operID"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not parsing threw; a missing resCode fails too, because
        // "00".equals(null) is false. For example, resCode "05" shows 交易失败：05- followed by resMsg.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only the terminal exchange reports back here; any non-OK result counts as a user cancel.
        if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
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

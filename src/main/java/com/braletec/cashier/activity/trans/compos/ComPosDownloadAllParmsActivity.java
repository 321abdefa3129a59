/*
 * Fetches merchant and terminal parameters from the Bluetooth-linked payment device and saves them
 * in local settings. Like the balance flow, it queues three steps. The first prepares a MisBean
 * and a pubBean with the LOGON transaction type. The second sends a "DP" JSON request through
 * ComPosBluetoothCtlActivity. The third parses the reply. onActivityResult swaps in the bean
 * returned by the communication screen, and unPackRsp reads the reply bytes from it. Merchant
 * name, merchant ID and terminal ID are also written with ParamsUtil.setString as each is parsed.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONObject;

public class ComPosDownloadAllParmsActivity extends TransBaseActivity {
    private String TAG = "ComPosDownloadAll";
    /**
     * Created in the first step and replaced in onActivityResult by the bean that carries the
     * reply.
     */
    private MisBean misBean;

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
                // No record store check here, unlike the balance flow; each run starts with a new
                // bean.
                misBean = new MisBean();
                LoggerUtils.d(TAG+" misBean.session:"+misBean.getSessionId());
                // 构造pubBean bean
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                // Reply wait limit in seconds; the communication screen polls once per second, up
                // to 180 times.
                misBean.setTimeOut(3*60);
                misBean.clearCont();

                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("transId", "DP");
                    //终端流水号
                    jsonObject.put("sessionId", pubBean.getSessionId());

                } catch (Exception e) {
                }

                misBean.addData(jsonObject.toString());

                Intent intent = new Intent(ComPosDownloadAllParmsActivity.this, ComPosBluetoothCtlActivity.class);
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
     * Copies each present key onto pubBean. The three identity values are saved as soon as they
     * are read, so they stay saved even if a later key fails to parse or resCode is not "00".
     * Success shows a toast without finishing; any other code, including none, shows the code and
     * message and cancels.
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
                ParamsUtil.setString(AppParam.System.shopName,pubBean.getShopName());
            }

            if(jsonObject.has("merchantID")) {
                pubBean.setShopID(jsonObject.getString("merchantID"));//商户号
                ParamsUtil.setString(AppParam.System.shopId,pubBean.getShopID());
            }

            if(jsonObject.has("terminalID")) {
                pubBean.setPosID(jsonObject.getString("terminalID"));//终端号
                ParamsUtil.setString(AppParam.System.posId,pubBean.getPosID());
            }

            if(jsonObject.has("operID")) {
                pubBean.setCurrentOperNo(jsonObject.getString("operID"));//操作员号
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result code, left by a parse error or a reply without resCode, takes the failure
        // branch.
        if("00".equals(pubBean.getResCode()))
        {
            ToastUtils.show(this,"交易成功");

        }
        else
        {
            ToastUtils.show(this,"交易失败："+pubBean.getResCode()+"-"+pubBean.getField44());
            ComPosDownloadAllParmsActivity.this.finish(RESULT_CANCELED);
        }

    }

    /**
     * 注册Activity回调监听方法
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result other than OK, or a reply with no bean, sets the message and cancels. Otherwise
        // only misBean is replaced, and the parsing step decides the outcome.
        super.onActivityResult(requestCode, resultCode, data);
        // 通信层面和前后台实体交易数据回调
        if (requestCode == RESCODE_MIS_COMM) {

            if (resultCode != Activity.RESULT_OK) {
                ToastUtils.show(ComPosDownloadAllParmsActivity.this, "用户取消");
                // 这里添加返回码描述
                //结束程序执行
                pubBean.setField44("用户取消");
                ComPosDownloadAllParmsActivity.this.finish(RESULT_CANCELED);
            } else {
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                if (null == misBean)
                {
                    ToastUtils.show(ComPosDownloadAllParmsActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    //结束程序执行
                    ComPosDownloadAllParmsActivity.this.finish(RESULT_CANCELED);
                }

            }
        }
    }
}

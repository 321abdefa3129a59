/*
 * Runs a test handshake with an external terminal: step one creates the MisBean and pubBean, then
 * a reset ("RT") and a handshake ("HS") request are each sent by launching
 * ComPosBluetoothCtlActivity with the bean under "MISBEAN". onActivityResult swaps in the bean
 * from each reply, or records a message in field 44 and cancels. The handshake step works on the
 * bean returned by the reset, so the order matters.
 */
package com.braletec.cashier.activity.trans.compos;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

public class ComPosInitTestActivity extends TransBaseActivity {
    private String TAG = "ComPosInitTestActivity";

    /**
     * Shared by all three steps: it carries each outgoing request and, after each result, is
     * replaced by the bean read back from the reply.
     */
    private MisBean misBean;

    /**
     * Request codes passed with each launch; onActivityResult uses them to tell the reset reply
     * from the handshake reply, so they must stay distinct.
     */
    private static int RESCODE_MIS_RESET = 0;
    private static int RESCODE_MIS_COMM = 1;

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
                //初始化misbean
                misBean = new MisBean();
                //初始化pubBean
                LoggerUtils.d(TAG +" misBean.session:"+ misBean.getSessionId());
                initPubBean();
            }
        });

        //第二步:设备重置
        addStep(new Runnable() {
            @Override
            public void run() {
                // Same timeout as the handshake step, far below the 180 used by the sign-in and
                // refund requests.
                misBean.setTimeOut(5);
                misBean.addData("{\"transId\":\"RT\"}");
                Intent intent = new Intent(ComPosInitTestActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_RESET);
            }
        });

        //第三步:设备通信连接
        addStep(new Runnable() {
            @Override
            public void run() {
                misBean.setTimeOut(5);
                // Unlike the reset step, this one clears the bean's content before adding its
                // request, since the bean is now the one handed back by the reset exchange.
                misBean.clearCont();
                misBean.addData("{\"transId\":\"HS\"}");
                Intent intent = new Intent(ComPosInitTestActivity.this, ComPosBluetoothCtlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A non-OK result for either request, such as the user leaving the Bluetooth screen, is
        // treated as a cancel.
        if (requestCode == RESCODE_MIS_RESET) {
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

        } else if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                misBean = (MisBean) result.getSerializableExtra("MISBEAN");
                if (misBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                    return;
                }
                // Only a successful handshake shows a toast; a successful reset continues
                // silently.
                ToastUtils.show(this, "连接成功");
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }

        }
    }

}

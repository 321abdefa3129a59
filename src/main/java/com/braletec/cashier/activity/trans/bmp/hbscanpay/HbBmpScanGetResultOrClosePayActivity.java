/*
 * Shows a dialog for a pending scan-code payment, letting the operator either ask for its status
 * or give up. Confirm starts HbBmpScanGetResultActivity for a single query, with polling turned
 * off; cancel finishes with RESULT_CANCELED. A 00 result replaces pubBean and finishes with
 * RESULT_OK, while any other result shows the host's message and keeps the dialog open for another
 * try. The back key is swallowed, so the buttons are the only way out.
 */
package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

/**
 * 功能说明：弹出框，提示取消或查询支付结果
 */
public class HbBmpScanGetResultOrClosePayActivity extends TransBaseActivity implements View.OnClickListener {
    private String TAG = "BmpScanGetResultOrClosePay";

    private static int RESCODE_RESULT = 0;
    private static int RESCODE_CLOSE = 1;

    private TextView dialog_title;
    private TextView dialog_message;
    private Button dialog_button_cancel;
    private Button dialog_button_ok;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        setTimeOut(0); // 关闭超时时间

        initView();
        initData();
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }

    @Override
    protected void addTxnSteps() {
        // No transaction steps are added; the dialog's buttons and the returned results drive the
        // flow.
        ;
    }

    private void initView() {
        dialog_title = (TextView) findViewById(R.id.dialog_title);
        dialog_message = (TextView) findViewById(R.id.dialog_message);
        dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
        dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);

        dialog_title.setText("提示");
        dialog_message.setTextColor(0xffff0000);
        dialog_message.setText("确认客户支付完成后，点击【确认】按钮查询支付状态。\n" +
                "如需退出，则点击【取消】按钮。");

        dialog_button_cancel.setOnClickListener(this);
        dialog_button_ok.setOnClickListener(this);
    }

    private void initData() {

        // Without the previous screen's bean there is no order to query, so the dialog closes at
        // once.
        if (oldPubBean != null) {
            pubBean = oldPubBean;
            LoggerUtils.i("oldPubBean session:" + pubBean.getSessionId());
            LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
        } else {
            LoggerUtils.e("oldPubBean is null !");
            ToastUtils.show(this, "交易失败");
            finish(RESULT_CANCELED);
            return;
        }

    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consuming the back key keeps the operator from leaving without choosing confirm or
        // cancel.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_ok:// 确认查询
                dialog_message.setText("正在查询订单支付状态");
                // Clearing the result fields means a failure from an earlier query does not carry
                // over into the new one.
                pubBean.setResCode("");
                pubBean.setField44("");
                CommBean cBean = new CommBean();

                Intent resultIntent = new Intent(this, HbBmpScanGetResultActivity.class);
                cBean.setIp(ParamsUtil.getString("hostScanIp"));
                cBean.setPort(ParamsUtil.getInt("hostScanPort"));
                resultIntent.putExtra("COMMBEAN", cBean);
                // With false, an unfinished reply ends the query at once and control returns here,
                // so the operator decides when to ask again.
                resultIntent.putExtra("isContinue", false);
                startActivity(resultIntent, RESCODE_RESULT);
                break;
            case R.id.dialog_button_cancel:// 取消查询
                // The message is set on the shared bean before finishing, so it holds the cancel
                // reason.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the reason becomes a reversal notice; the dialog closes as cancelled either
        // way.
        if (requestCode == RESCODE_CLOSE) {
            if (resultCode == RESULT_OK) {
                //冲正成功
                pubBean.setField44("已冲正");
            }
            finish(RESULT_CANCELED);
            return;
        } else if (requestCode == RESCODE_RESULT) {
            //查询结束返回
            if (data == null) {
                // With no returned bean the dialog stays open, still showing the querying message.
                return;
            }
            PubBean resultLastPubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (resultLastPubBean == null) {
                return;
            }

            //查询到最终结果正确
            if ("00".equals(resultLastPubBean.getResCode())) {
                // The result bean replaces the dialog's own, so the updated amounts, date and
                // order number go back to the caller.
                pubBean = resultLastPubBean;// 成功后，把pubBean的内容返回给上一层
                finish(RESULT_OK);
            } else {
                // Field 44 holds the host's message, for example a 05-prefixed unfinished status,
                // and it is shown above the prompt to try again.
                dialog_message.setText(resultLastPubBean.getField44() + "\n" +
                        "确认客户支付完成后，点击【确认】按钮查询支付状态。\n" +
                        "如需退出则点击【取消】按钮。");
            }
        }
    }
}

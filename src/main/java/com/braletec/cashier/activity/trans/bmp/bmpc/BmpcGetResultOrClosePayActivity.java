/*
 * Shows a prompt dialog that lets the operator either query a pending payment again or cancel it.
 * The stored transaction is loaded as pubBean when the activity is created. "OK" starts
 * BmpcGetResultActivity with isContinue false, so each press sends a single query. "Cancel" starts
 * BmpcCloseActivity. onActivityResult decides the outcome. It keeps the dialog open for NP or RB
 * so the operator can query again. Otherwise it finishes with the returned transaction.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

/**
 * 查询结果或者冲正
 */
public class BmpcGetResultOrClosePayActivity extends TransBaseActivity implements View.OnClickListener {
    /**
     * The two request codes must differ because onActivityResult branches on them.
     */
    private static int RESCODE_RESULT = 0;
    //屏显
    private TextView dialog_title;
    private TextView dialog_message;
    //按钮
    private Button dialog_button_cancel;
    private Button dialog_button_ok;

    private String TAG = "BmpcGetResultOrClosePay";
    private static int RESCODE_CLOSE = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        // setTimeOut(0) is presumably meant to stop the dialog from closing itself while the
        // customer is still paying.
        setTimeOut(0);
        initView();
        initData();
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }


    private void initView() {
        dialog_title = (TextView) findViewById(R.id.dialog_title);
        dialog_message = (TextView) findViewById(R.id.dialog_message);
        dialog_button_cancel = (Button) findViewById(R.id.dialog_button_cancel);
        dialog_button_ok = (Button) findViewById(R.id.dialog_button_ok);

        dialog_title.setText("提示");
        dialog_message.setTextColor(Color.RED);
        dialog_message.setText("确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");

        dialog_button_cancel.setOnClickListener(this);
        dialog_button_ok.setOnClickListener(this);
    }

    private void initData() {
        //查询交易要使用旧的交易数据
        if (oldPubBean != null) {
            // Both buttons act on this stored transaction, so without it the activity finishes at
            // once.
            pubBean = oldPubBean;
            LoggerUtils.i("oldPubBean session:" + pubBean.getSessionId());
            LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
        } else {
            LoggerUtils.e("oldPubBean is null !");
            ToastUtils.show(this, "交易失败");
            finish(Activity.RESULT_CANCELED);
            return;
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is ignored, so the dialog can only be left through its two buttons.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //屏蔽返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * No automatic steps run; all work is started from onClick.
     */
    @Override
    protected void addTxnSteps() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_cancel:
                dialog_message.setText("正在撤销订单...");
                // The response code and field 44 are cleared so that results from an earlier
                // attempt do not carry over.
                pubBean.setResCode("");
                pubBean.setField44("");

                CommBean commBeanTmp = new CommBean();
                // Both requests go over HTTP to the same gateway and are tagged with the "bmpc"
                // pay channel.
                commBeanTmp.setHttp(true);
                commBeanTmp.setUrl("https://pay.example/gateway/bmpapi/postrans");
                commBeanTmp.setPayChannel("bmpc");
                Intent intent = new Intent(BmpcGetResultOrClosePayActivity.this, BmpcCloseActivity.class);
                intent.putExtra("COMMBEAN", commBeanTmp);
                startActivity(intent, RESCODE_CLOSE);
                break;
            case R.id.dialog_button_ok:
                dialog_message.setText("正在查询订单支付状态");
                pubBean.setResCode("");
                pubBean.setField44("");

                CommBean commBeanTmp2 = new CommBean();
                commBeanTmp2.setHttp(true);
                commBeanTmp2.setUrl("https://pay.example/gateway/bmpapi/postrans");
                commBeanTmp2.setPayChannel("bmpc");
                Intent intent2 = new Intent(BmpcGetResultOrClosePayActivity.this, BmpcGetResultActivity.class);
                intent2.putExtra("COMMBEAN", commBeanTmp2);
                // With isContinue false, a pending reply returns at once instead of polling, and
                // the operator decides whether to query again.
                intent2.putExtra("isContinue", false);
                startActivity(intent2, RESCODE_RESULT);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel always ends the dialog as cancelled; field 44 records "已冲正" only when the close
        // activity reports success.
        if (requestCode == RESCODE_CLOSE) {
            if (resultCode == Activity.RESULT_OK) {
                pubBean.setField44("已冲正");
            }
            finish(Activity.RESULT_CANCELED);
        } else if (requestCode == RESCODE_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                // On success, the queried transaction returned by the result activity replaces the
                // local pubBean before finishing.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                finish(Activity.RESULT_OK);
            } else {
                //"NP" "RB" 尚无支付结果，提示后可再次查询
                if (data != null) {
                    PubBean tmp = (PubBean) data.getSerializableExtra("PUBBEAN");
                    if (tmp != null) {
                        // NP and RB mean no result yet. The host's message is shown above the
                        // prompt, and the dialog stays open for another query.
                        if ("NP".equals(tmp.getResCode()) || "RB".equals(tmp.getResCode())) {
                            dialog_message.setText(tmp.getField44() + "\n确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
                            return;
                        } else {
                            // Any other returned result replaces pubBean, so the caller sees the
                            // failure details when the activity finishes as cancelled.
                            pubBean = tmp;
                        }
                    }
                }
                finish(Activity.RESULT_CANCELED);
            }
        }
    }
}

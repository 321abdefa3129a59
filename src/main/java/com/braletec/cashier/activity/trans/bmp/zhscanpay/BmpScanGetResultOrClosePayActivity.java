/*
 * Shows a dialog asking the cashier to confirm that a scan payment finished, then either queries
 * the payment result or closes the order. The bean handed over from the previous step is shared as
 * pubBean. Each button clears its reply fields and starts a child screen under its own request
 * code. onActivityResult then maps that child's reply to this screen's own result. The back key is
 * swallowed, so the only ways out are the two buttons or a failed start.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.annotation.SuppressLint;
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

public class BmpScanGetResultOrClosePayActivity extends TransBaseActivity implements View.OnClickListener{

    private TextView dialog_title;
    private TextView dialog_message;
    private Button dialog_button_cancel;
    private Button dialog_button_ok;
    /**
     * Request codes that let onActivityResult tell the query reply (0) from the close reply (1).
     * They must stay distinct.
     */
    private static int RESCODE_RESULT = 0;
    private static int RESCODE_CLOSE = 1;
    private String TAG = "BmpScanGetResultOrClosePay";
    @Override
    protected void addTxnSteps() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        setTimeOut(0);
        initView();
        initData();
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }

    private void initView() {
        dialog_title = findViewById(R.id.dialog_title);
        dialog_message = findViewById(R.id.dialog_message);
        dialog_button_cancel = findViewById(R.id.dialog_button_cancel);
        dialog_button_ok = findViewById(R.id.dialog_button_ok);
        dialog_title.setText("提示");
        dialog_message.setTextColor(Color.RED);
        dialog_message.setText("确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
        dialog_button_cancel.setOnClickListener(this);
        dialog_button_ok.setOnClickListener(this);

    }

    private void initData() {
        //获取上一个交易页面传输过来的对象
        if (oldPubBean != null) {
            pubBean = oldPubBean;
            LoggerUtils.i("oldPubBean session:" + pubBean.getSessionId());
            LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
        } else {
            LoggerUtils.e("oldPubBean is null !");
            ToastUtils.show(this, "交易失败");
            finish(RESULT_CANCELED);
        }
    }

    /**
     *
     * [按键屏蔽]
     * <br/>屏蔽返回键，避免用户返回到上一界面
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_button_cancel:
                //关闭扫码支付
                dialog_message.setText("正在撤销订单...");
                pubBean.setResCode("");   //清空上次的应答码
                pubBean.setField44("");
                // Each request sends a fresh CommBean under the COMMBEAN key.
                CommBean commBean_close = new CommBean();
                Intent intentPayClose = new Intent(BmpScanGetResultOrClosePayActivity.this, BmpScanPayCloseActivity.class);
                intentPayClose.putExtra("COMMBEAN", commBean_close);
                startActivity(intentPayClose, RESCODE_CLOSE);
                break;
            case R.id.dialog_button_ok:
                //获取支付结果
                dialog_message.setText("正在查询订单支付状态");
                pubBean.setResCode("");   //清空上次的应答码
                pubBean.setField44("");
                CommBean commBean = new CommBean();
                Intent intent = new Intent(BmpScanGetResultOrClosePayActivity.this, BmpScanGetResultActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                intent.putExtra("isContinue", false);
                startActivity(intent, RESCODE_RESULT);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The close reply only decides whether field 44 gets the reversal note. Either way this
        // screen ends with RESULT_CANCELED, because no payment was completed here.
        if (requestCode == RESCODE_CLOSE) {     //订单撤销结果
            if (resultCode == RESULT_OK) {
                pubBean.setField44("已冲正");
            }
            finish(RESULT_CANCELED);
        } else if (requestCode == RESCODE_RESULT) { //查询支付结果结果
            //订单支付成功值为RESULT_OK
            if (resultCode == RESULT_OK) {
                // On success the returned bean replaces the shared one, so the caller receives the
                // paid order's data along with RESULT_OK.
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
                finish(RESULT_OK);
            } else {
                if (data != null) {
                    String responseCode = "";
                    PubBean pubBean_get_result = (PubBean) data.getSerializableExtra("PUBBEAN");
                    if (pubBean_get_result != null) {
                        responseCode = pubBean_get_result.getResCode();
                        // For these two codes the dialog stays open, showing the returned field 44
                        // text above the original prompt, so the cashier can query again or
                        // cancel. For example, "NP" keeps the screen open, while any other code,
                        // even an empty one, adopts the returned bean and ends with
                        // RESULT_CANCELED.
                        if ("NP".equals(responseCode) || "RB".equals(responseCode)) {  //尚未支付，提示用户再次查询
                                dialog_message.setText(pubBean_get_result.getField44()+"\n"+"确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
                        } else {
                            pubBean = pubBean_get_result;
                            finish(RESULT_CANCELED);
                        }
                    } else {
                        // With no returned bean, the shared bean keeps its cleared response code
                        // and field 44 when the screen ends with RESULT_CANCELED.
                        finish(RESULT_CANCELED);
                    }
                } else {
                    // A missing result Intent is treated the same way as a missing bean.
                    finish(RESULT_CANCELED);
                }
            }
        }
    }
}

/*
 * Relays one pinpad request over USB. It reads a PinPadBean from the starting Intent, then in an
 * async step connects through the PaxUsbUtil singleton, sends the bean's data, waits up to the
 * bean's timeout for a reply and lets the bean parse it. The updated bean goes back under
 * "PINPADBEAN" with RESULT_OK; a failed connect, send or receive, or any exception, finishes with
 * RESULT_CANCELED. The back key is swallowed, and the USB link is disconnected in onDestroy.
 */
package com.braletec.cashier.activity.trans.misb;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.PaxUsbUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.pax.gl.commhelper.ICommUsbHost;

/**
 * USB转发密码键盘请求
 */
public class MisbUsbCtrlActivity extends TransBaseActivity {

    protected ImageView iv_progress_bar;
    protected TextView tv_comm_message;
    protected TextView tv_comm_message1;


    /**
     * Set in initDataBeforeSteps from the Intent, parsed in place by the async step, then returned
     * to the caller.
     */
    protected PinPadBean pinPadBean;


    private ICommUsbHost mCommUsbHost;
    private ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comm_view);

        // Touches outside the window do not close it, and the base timeout is cleared and set to
        // 0; the receive wait is bounded by pinPadBean.getTimeOut().
        setFinishOnTouchOutside(false);
        clearTimeout();
        setTimeOut(0);

        iv_progress_bar = (ImageView) findViewById(R.id.iv_progress_bar);
        tv_comm_message = (TextView) findViewById(R.id.tv_comm_message);
        tv_comm_message1 = (TextView) findViewById(R.id.tv_comm_message1);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        pinPadBean = (PinPadBean) getIntent()
                .getSerializableExtra("PINPADBEAN");
        // Without a bean there is nothing to send, so the activity ends as cancelled.
        if (pinPadBean == null) {
            ToastUtils.show(this, "交易数据为空");
            finish(RESULT_CANCELED);
            return;
        }
     }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void onResume() {
        super.onResume();
        // loading_style picks the progress display: 0 animates the layout's drawable, 1 swaps in a
        // dark drawable and hides both messages, 2 hides the whole view, and other values change
        // nothing. Cases 0 and 1 need the drawable to be an AnimationDrawable or the cast throws
        // ClassCastException.
        switch (ParamsUtil.getInt("loading_style",0)){
            case 0:
                ((AnimationDrawable) iv_progress_bar.getDrawable()).start();
                break;
            case 1:

                findViewById(R.id.ll_progress_bar).setBackground(null);
                tv_comm_message.setVisibility(View.GONE);
                tv_comm_message1.setVisibility(View.GONE);
                iv_progress_bar.setImageResource(R.drawable.progress_loading_dark);
                ((AnimationDrawable) iv_progress_bar.getDrawable()).start();
                break;
            case 2:
                findViewById(R.id.ll_comm_view).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, including after a failed connect.
        PaxUsbUtil.getInstance().disconnect();
        super.onDestroy();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the back key, so it cannot close the screen during the exchange.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void addTxnSteps() {
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // UI changes are posted to the UI thread because this step is added as an
                    // async step.
                    MisbUsbCtrlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_comm_message.setText("");
                        }
                    });

                    if (!PaxUsbUtil.getInstance().connect(MisbUsbCtrlActivity.this)) {
                        LoggerUtils.d(TAG + ":connect false");
                        ToastUtils.toastOnUiThread(MisbUsbCtrlActivity.this, "连接USB密码键盘失败！");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    if (!PaxUsbUtil.getInstance().send(pinPadBean.getData())) {
                        LoggerUtils.d(TAG + ":send false");
                        ToastUtils.toastOnUiThread(MisbUsbCtrlActivity.this, "密码键盘数据发送失败！");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    // Waits up to the bean's timeout; a null result counts as a receive failure.
                    byte[] data = PaxUsbUtil.getInstance().recv(pinPadBean.getTimeOut());
                    if (data == null) {
                        LoggerUtils.d(TAG + ":recv false");
                        ToastUtils.toastOnUiThread(MisbUsbCtrlActivity.this, "密码键盘数据接收失败！");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    pinPadBean.parse(data);

                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerUtils.d(TAG + ":usb SendAndRecv Exception");
                    finish(RESULT_CANCELED);
                    return;
                }

                LoggerUtils.d(TAG + ":recv back");
                Intent intent = new Intent();
                intent.putExtra("PINPADBEAN", pinPadBean);
                // Only the extras Bundle is handed back, holding the parsed bean under
                // "PINPADBEAN".
                finish(RESULT_OK, intent.getExtras());
            }
        });
    }

}

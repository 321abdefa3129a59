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
import com.braletec.cashier.utils.SerialPortUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

/**
 * 串口转发密码键盘请求
 */
public class MisbSerialPortCtrlActivity extends TransBaseActivity {

    /**
     * Forwards the request bytes in PinPadBean to the pinpad on the serial port
     * (MIS_PINPAD_PORT / MIS_PINPAD_BAUDRATE, carried by the bean) and returns the bean, filled
     * from the reply, under the same "PINPADBEAN" key.
     */
    protected ImageView iv_progress_bar;
    protected TextView tv_comm_message;
    protected TextView tv_comm_message1;


    protected PinPadBean pinPadBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comm_view);

        setFinishOnTouchOutside(false);
        // 超时由commRecv的pinPadBean.getTimeOut()控制
        clearTimeout();
        setTimeOut(0);

        iv_progress_bar = findViewById(R.id.iv_progress_bar);
        tv_comm_message = findViewById(R.id.tv_comm_message);
        tv_comm_message1 = findViewById(R.id.tv_comm_message1);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        pinPadBean = (PinPadBean) getIntent()
                .getSerializableExtra("PINPADBEAN");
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
        switch (ParamsUtil.getInt("loading_style", 0)) {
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
        // 每次退出都关闭串口，下次可按新的端口和波特率重新打开
        SerialPortUtil.getInstance().closeSerialPort();
        super.onDestroy();
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // 与密码键盘交互期间屏蔽返回键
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
                    MisbSerialPortCtrlActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_comm_message.setText("");
                        }
                    });

                    // 串口接口读写
                    if (!SerialPortUtil.getInstance().init(pinPadBean.getCommPort(), pinPadBean.getBaudrate())) {
                        LoggerUtils.d(TAG + ":comm init false");
                        ToastUtils.toastOnUiThread(MisbSerialPortCtrlActivity.this, "串口打开失败");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    if (!SerialPortUtil.getInstance().commSend(pinPadBean.getData())) {
                        LoggerUtils.d(TAG + ":commSend false");
                        ToastUtils.toastOnUiThread(MisbSerialPortCtrlActivity.this, "串口数据发送失败");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    byte[] data = SerialPortUtil.getInstance().commRecv(pinPadBean.getTimeOut());
                    if (data == null) {
                        LoggerUtils.d(TAG + ":commRecv false");
                        ToastUtils.toastOnUiThread(MisbSerialPortCtrlActivity.this, "串口数据接收失败");
                        finish(RESULT_CANCELED);
                        return;
                    }

                    pinPadBean.parse(data);

                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerUtils.d(TAG + ":serial port SendAndRecv Exception");
                    finish(RESULT_CANCELED);
                    return;
                }

                LoggerUtils.d(TAG + ":recv back");
                Intent intent = new Intent();
                intent.putExtra("PINPADBEAN", pinPadBean);
                finish(RESULT_OK, intent.getExtras());
            }
        });
    }

}

/*
 * Starts a face payment through ThirdInvoke and shows a countdown of 180 one-second ticks while it
 * waits. The listener finishes with RESULT_OK and the returned Bundle on success, or with
 * RESULT_CANCELED on error. The countdown cancels on its own when it reaches 0. A background
 * thread posts message 1 each second to a Handler, which is the only code that decrements timeOut
 * and updates the label. onDestroy interrupts that thread.
 */
package com.braletec.cashier.activity.trans.mis;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.vellerel.invoke.library.ThirdInvoke;

/**
 * 人脸识别
 */
public class MisStartFaceSaleActivity extends TransBaseActivity {
    private static final int appCode = 35;

    private String amount;
    private String sessionId;
    private int timeOut;

    private TextView tv_waite_timer;
    private Handler handler;
    private Thread timerThread;

    public MisStartFaceSaleActivity() {
        // Stays -1 until onCreate sets 180; no tick can arrive before then, because the timer
        // thread starts after that assignment.
        timeOut = -1;
    }

    private ThirdInvoke.OnResultListener resultListener = new ThirdInvoke.OnResultListener() {

        @Override
        public void onSuccess(Bundle params) {
            Log.d(TAG, MisStartFaceSaleActivity.this + " onSuccess:" + params);

            finish(RESULT_OK, params);
        }

        @Override
        public void onError(Bundle params) {
            Log.d(TAG, MisStartFaceSaleActivity.this + " onError:" + params);

            finish(RESULT_CANCELED);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waite_bio);

        tv_waite_timer = (TextView) findViewById(R.id.tv_waite_timer);
        facePay();

        timeOut = 180;
        runTimer();
    }

    private void facePay() {
        Bundle faceInvoke = new Bundle();
        faceInvoke.putInt("INVOKE_APP_CODE", appCode);
        faceInvoke.putInt("INVOKE_MARK", 0);
        faceInvoke.putString("i_transName", "人脸支付");
        // The amount comes from pubBean, which initDataBeforeSteps replaces with oldPubBean; the
        // amt extra is only logged.
        faceInvoke.putString("i_amount", pubBean.getAmountField());

        ThirdInvoke.execute(this, faceInvoke, resultListener);
    }

    private void runTimer() {
        // Created during onCreate, so handleMessage runs on the main thread and may update the
        // TextView. The first tick shows 179, and the 180th brings timeOut to 0.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    timeOut--;

                    // The thread can keep ticking past zero. This check keeps negative values off
                    // the screen, and finish(RESULT_CANCELED) fires only at exactly 0.
                    if (timeOut >= 0)
                        tv_waite_timer.setText("等待人脸识别结果...(" + timeOut + ")");
                    if (timeOut == 0) finish(RESULT_CANCELED);
                }
            }
        };

        timerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag cleared by the exception and leaves the
                        // loop, so onDestroy's interrupt stops the ticks.
                        Thread.currentThread().interrupt();
                        break;
                    }

                    handler.sendEmptyMessage(1);
                }

            }
        });

        timerThread.start();
    }

    @Override
    protected void addTxnSteps() {
        // 不需要添加步骤
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);

        // Without a previous pubBean the activity shows a failure toast and cancels instead of
        // continuing.
        if (oldPubBean != null) {
            pubBean = oldPubBean;
            LoggerUtils.e("oldPubBean trace:" + pubBean.getTraceNo());
        } else {
            LoggerUtils.e("oldPubBean is null !");
            ToastUtils.show(this, "交易失败");
            finish(RESULT_CANCELED);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (timerThread != null) timerThread.interrupt();
    }
}

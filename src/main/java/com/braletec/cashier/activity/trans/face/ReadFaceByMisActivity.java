/*
 * Waits for a face-recognition result that arrives as a broadcast rather than an activity result,
 * so addTxnSteps registers no steps. onCreate shows a waiting screen and registers
 * MessageReceiver. It then sends a transId 10 request through MyApplication.sendFaceBio and starts
 * a 180-second countdown. Either the receiver finishes the activity with the amount, picture and
 * result, or the countdown reaching zero cancels it. The timer thread and the UI handler share
 * timeOut, and onDestroy unregisters the receiver and stops the thread.
 */
package com.braletec.cashier.activity.trans.face;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadFaceByMisActivity extends TransBaseActivity {

    private String amount;
    private String sessionId;
    private String picBase64;
    private String bioResult;

    private TextView tv_waite_timer;

    public MessageReceiver mMessageReceiver;
    /**
     * Seconds left in the countdown; -1 until onCreate sets 180.
     */
    private int timeOut = -1;
    private Handler handler;
    private Thread timerThread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waite_bio);
        tv_waite_timer = (TextView) findViewById(R.id.tv_waite_timer);
        registerMessageReceiver();
        // 发送数据
        JSONObject jsonObject = new JSONObject();
        try {
            // The amount is added only when the amt extra is non-empty.
            jsonObject.put("transId", "10");
            if (!StringUtils.isEmpty(amount)) {
                jsonObject.put("amt", amount);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 发送给人脸识别
        MyApplication.getInstance().sendFaceBio(jsonObject.toString());
        // 启动定时器
        timeOut = 180;
        runTimer();
    }

    /**
     * A background thread sleeps one second per loop and posts message 1; the handler decrements
     * timeOut and updates the countdown text.
     */
    private void runTimer() {
        // Created on the thread running onCreate, so handleMessage runs on that thread and may
        // touch the TextView.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Starting from 180, the first tick shows (179), and the 180th tick shows (0)
                    // and cancels.
                    timeOut = timeOut - 1;
                    if (timeOut >= 0) {
                        tv_waite_timer.setText("等待人脸识别结果..." + "(" + timeOut + ")");
                    }
                    // timeOut equals 0 on only one tick, so finish runs once. Later ticks drive it
                    // negative, and the guard above stops the text from updating.
                    if (timeOut == 0) {
                        finish(RESULT_CANCELED);
                    }
                }
            }
        };

        timerThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        while (!Thread.currentThread().isInterrupted()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag, which sleep cleared, and leaves the
                                // loop so the thread ends.
                                Thread.currentThread().interrupt();
                                break;
                            }
                            handler.sendEmptyMessage(1);
                            Log.d(TAG, "timer:" + timeOut);
                        }
                    }
                }
        );
        timerThread.start();
    }

    @Override
    protected void onDestroy() {
        // Interrupting the timer stops ticks that would otherwise keep arriving after the activity
        // finishes.
        super.onDestroy();
        if (mMessageReceiver != null) {
            unregisterReceiver(mMessageReceiver);
        }
        if (timerThread != null) {
            timerThread.interrupt();
        }
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
    }

    /**
     * Registered with BROADCAST_PERMISSION, so only senders holding that permission reach the
     * receiver; an existing receiver instance is reused.
     */
    private void registerMessageReceiver() {
        if (mMessageReceiver == null) {
            mMessageReceiver = new MessageReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.braletec.cashier.activity.trans.face.MessageReceiver");
        registerReceiver(mMessageReceiver, filter, AppConstant.BROADCAST_PERMISSION, null);
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.braletec.cashier.activity.trans.face.MessageReceiver")) {
                // A missing RESCODE extra, or any value other than 00, cancels.
                if (!intent.hasExtra("RESCODE") || !"00".equals(intent.getStringExtra("RESCODE"))) {
                    finish(RESULT_CANCELED);
                } else {
                    String recvData = intent.getStringExtra("MESSAGE");
                    try {
                        JSONObject json = new JSONObject(recvData);
                        // getString throws when a key is absent, and the catch turns that into
                        // RESULT_CANCELED; a resCode other than 00 cancels directly.
                        if (!"00".equals(json.getString("resCode"))) {
                            String resMsg = json.getString("resMsg");
                            finish(RESULT_CANCELED);
                        } else {
                            amount = json.getString("amt");
                            picBase64 = json.getString("picBase64");
                            bioResult = json.getString("bioResult");
                            LoggerUtils.d("onReceive amount:" + amount);
                            LoggerUtils.d("onReceive picBase64:" + (picBase64 != null ? "***" : null));
                            LoggerUtils.d("onReceive bioResult:" + (bioResult != null ? "***" : null));

                            // Unlike ReadFaceActivity, the result carries no sessionId or PUBBEAN,
                            // and amt is the value echoed in the reply.
                            Bundle mbundle = new Bundle();
                            mbundle.putString("amt", amount);
                            mbundle.putString("picBase64", picBase64);
                            mbundle.putString("bioResult", bioResult);
                            finish(Activity.RESULT_OK, mbundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish(RESULT_CANCELED);
                    }
                }
            }
        }
    }

    @Override
    protected void addTxnSteps() {
    }
}

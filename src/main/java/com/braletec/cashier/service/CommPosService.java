/*
 * Runs as a sticky foreground service that accepts payment requests from an external POS link and
 * hands each one to a cashier activity. It starts an MQTT server at every start-up and, when the
 * COMPOS flag is set, one more Bluetooth, HTTP or serial-to-Bluetooth server chosen by
 * COMPOS_MODE. Each server calls onTrans, which launches the cashier screen and then blocks its
 * caller, polling transStep. transStep ends the wait in one of two ways: the broadcast receiver
 * sets STEP_RECV after storing the cashier's answer, or a one-second timer thread counts the
 * request's timeout down to zero and sets STEP_TIMEOUT.
 */
package com.braletec.cashier.service;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.device.abcpos.Beeper;
import com.braletec.cashier.interfaces.ComPosListener;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ComPosListener, so the servers it creates are handed this instance and call
 * isServiceBusy and onTrans on their own threads.
 */
public class CommPosService extends Service implements ComPosListener {

    public static final String  TAG = "CommPosService";
    /**
     * transStep moves from STEP_READY to STEP_SEND in onTrans, then to STEP_RECV (receiver) or
     * STEP_TIMEOUT (timer), and onTrans puts it back to STEP_READY on every exit.
     */
    public final static int STEP_READY=0;
    public final static int STEP_SEND=1;
    public final static int STEP_RECV=2;
    public final static int STEP_TIMEOUT=3;

    /**
     * Shared by startForeground and updateNotify, so an update replaces the running service
     * notification rather than adding a second one.
     */
    public static final int NOTIFYID = 111;

    /**
     * 发送 transId=LI=签到,LO=签退,01=查余,02=消费,03=撤销,04=退货,05=扫码,06=扫码退款
     *     07=聚合支付,08=取交易数据,09=人脸,10=活体, RT=初始化
     */
    private MqttServer myMqttServer;
    private HttpServer myHttpServer;
    private BlueToothServer myBlueToothServer;
    private SerialToBlueToothServer mySerialToBlueToothServer;
    /**
     * volatile because the server thread inside onTrans, the main-thread handler and the receiver
     * all read or write these three fields.
     */
    private volatile int transStep=STEP_READY;
    private volatile String transRecvData="";
    /**
     * Seconds left for the current request; -1 means idle, and only a value that reaches exactly 0
     * triggers a timeout.
     */
    private volatile int timer=-1;
    private Thread timerThread;
    private Handler handler;
    /**
     * Fixed target activity that onTrans starts for every supported transaction.
     */
    private ComponentName comp=new ComponentName(AppConstant.INVOKE_CASHIER_PKG,
            "com.braletec.cashier.activity.InvokeActivity");

    private PowerManager pm;
    /**
     * Partial wake lock held from onCreate to onDestroy so the CPU, and with it the timer and
     * servers, keeps running while the screen is off.
     */
    private PowerManager.WakeLock wl;
    /**
     * Per-request values taken from the incoming JSON and echoed back in every response, both the
     * error JSON and the cashier result.
     */
    private String transId;
    private String procpId;
    private String procmsgId;

    public MessageReceiver mMessageReceiver;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Order matters here: runTimer must run on this main thread because its no-argument Handler
     * binds to the current thread's Looper.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        pm=(PowerManager)MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,TAG);//cpu常开
        wl.acquire();
        // 开始计时
        runTimer();

        // Server start-up runs on its own thread so onCreate is not held up while the servers
        // start.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startCommSever();
            }
        }).start();

        //注册广播接收器
        registerMessageReceiver();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.bmps) //设置状态栏的通知图标
                .setContentTitle("BMP收银台") //设置通知栏标题
                .setContentText("BMP收银台服务正在运行") //设置通知栏显示内容
                .setContentIntent(pendingIntent); //设置通知栏点击意图

        //android 8.0要求设置channelId
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.primedu.cn";
            String channelName = "Channel One";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_MIN);
            // 是否开启指示灯
            notificationChannel.enableLights(false);
            // 是否在久按桌面图标时显示此渠道的通知
            notificationChannel.setShowBadge(false);
            // 通知锁屏隐私显示，
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            // 设置channelId
            builder.setChannelId(channelId);
        }

        // Foreground status with a visible notification keeps the system from stopping the service
        // as a background service.
        startForeground(NOTIFYID, builder.build());
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the servers.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        // Interrupting makes the timer loop exit, whether it is sleeping or between ticks.
        timerThread.interrupt();
        wl.release();

        stopCommSever();

        stopForeground(true); // true 表示删除通知
        unregisterReceiver(mMessageReceiver);

        super.onDestroy();
    }

    public void setTransStep(int step) {
        transStep=step;
    }
    public void setTransRecvData(String data) {
        transRecvData=data;
    }

    public void setTimer(int t) {timer=t;}
    /**
     * Ticks once a second: the background thread only sleeps and posts messages, while every
     * change to timer happens in handleMessage on the main thread. Example: onTrans(data, 60) sets
     * timer to 60, and about 60 ticks later it reaches 0 and transStep becomes STEP_TIMEOUT. While
     * idle, the count goes from -1 down to -1001 and is put back to -1, so it stays bounded and
     * never comes back to 0.
     */
    private void runTimer() {
        handler=new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // Message 1 is the per-second tick.
                    case 1:
                        timer--;
                        if (timer==0) {
                            setTransStep(STEP_TIMEOUT);
                        }
                        if (timer<-1000){
                            timer=-1;//超过1000s复位为-1，防止-1000~+1000循环，误判超时
                        }
                        break;
                    // Message 2 is sent by the thread when it sees timer at 0, a second path to
                    // the same timeout state.
                    case 2:
                        setTransStep(STEP_TIMEOUT);
                        break;
                }
            }
        };
        timerThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        handler.sendEmptyMessage(1);
                        if(timer==0) {
                            handler.sendEmptyMessage(2);
                        }
                    }
                }
        });
        timerThread.start();
    }

    @Override
    public boolean isServiceBusy() {
        // STEP_TIMEOUT counts as free because the stalled request is already being abandoned. Only
        // STEP_SEND and STEP_RECV report busy.
        if(transStep==STEP_READY || transStep==STEP_TIMEOUT) {
            return false;
        }
        return true;
    }

    @Override
    public String onTrans(String transData,int timeOut) {
        Log.i(TAG,"onTransRequest data ="+ transData);

        // State is set before parsing so isServiceBusy already reports busy, and the previous
        // answer is cleared so it cannot be returned for this request.
        setTransRecvData(null);
        setTransStep(STEP_SEND);
        setTimer(timeOut);

        // Cleared so IDs from an earlier request are not echoed when this one omits them.
        procpId = null;
        procmsgId = null;

        try {
            JSONObject jsonObj = new JSONObject(transData);
            if(jsonObj.has("procpId")) {
                procpId = jsonObj.getString("procpId");
            }
            if(jsonObj.has("procmsgId")) {
                procmsgId = jsonObj.getString("procmsgId");
            }

            // getString throws JSONException when a key is missing, so a request without transId,
            // or one missing a required key such as "amt" for "02", ends in the "数据有误" error
            // below.
            transId = jsonObj.getString("transId");
            Log.d(TAG, "onTransRequest transId ="+ transId);
            Intent intent = new Intent();
            // The beep and screen wake happen before the switch, so they also happen for "RT" and
            // for unsupported codes.
            Beeper.beep();
            wakeUpAndUnlock(MyApplication.getInstance());
            switch (transId){
                case "LI"://签到
                    Log.d(TAG,"onTrans login.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "签到");
                    break;
                case "LO"://签退
                    Log.d(TAG,"onTrans logout.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "结算");
                    break;
                case "01"://查余
                    Log.d(TAG,"onTrans balance.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "银行卡查余");
                    break;
                case "02"://消费
                    Log.d(TAG,"onTrans sale.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "银行卡消费");

                    // Only sessionId and amt are passed on, so any other request keys never reach
                    // the cashier.
                    JSONObject reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    reqData.put("amt",jsonObj.getString("amt"));

                    intent.putExtra("transData", reqData.toString());
                    break;
                case "03"://撤销
                    Log.d(TAG,"onTrans void.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "银行卡撤销");

                    // Void: sessionId is required; the original trace number is optional.
                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    if(jsonObj.has("orgTraceNo")) {
                        reqData.put("orgTraceNo", jsonObj.getString("orgTraceNo"));
                    }

                    intent.putExtra("transData", reqData.toString());
                    break;
                case "04"://退货
                    Log.d(TAG,"onTrans refund.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "银行卡退货");

                    // Refund: unlike sale, amt is optional here, as is the original reference
                    // number.
                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    if(jsonObj.has("amt")) {
                        reqData.put("amt",jsonObj.getString("amt"));
                    }
                    if(jsonObj.has("orgRefNo")) {
                        reqData.put("orgRefNo", jsonObj.getString("orgRefNo"));
                    }
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "05"://扫码
                    Log.d(TAG,"onTrans scanpay.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "扫码支付");

                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    reqData.put("amt",jsonObj.getString("amt"));
                    if(jsonObj.has("payCode")) {
                        reqData.put("payCode", jsonObj.getString("payCode"));
                    }
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "06"://扫码退款
                    Log.d(TAG,"onTrans scanpay refund.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "扫码退款");

                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    if(jsonObj.has("amt")) {
                        reqData.put("amt",jsonObj.getString("amt"));
                    }
                    if(jsonObj.has("orderNo")) {
                        reqData.put("orderNo", jsonObj.getString("orderNo"));
                    }
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "07"://聚合支付
                    Log.d(TAG,"onTrans recharge.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "聚合支付");

                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    reqData.put("amt",jsonObj.getString("amt"));

                    intent.putExtra("transData", reqData.toString());
                    break;
                case "08"://取交易数据
                    Log.d(TAG,"onTrans refund.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "取交易数据");

                    // Both keys are written as "sessionId", so orgSessionId, put second, wins:
                    // with sessionId "A" and orgSessionId "B" the cashier gets sessionId "B".
                    reqData = new JSONObject();
                    if(jsonObj.has("sessionId")) {
                        reqData.put("sessionId",jsonObj.getString("sessionId"));
                    }
                    if(jsonObj.has("orgSessionId")) {
                        reqData.put("sessionId",jsonObj.getString("orgSessionId"));
                    }
                    if(jsonObj.has("isPrint")) {
                        reqData.put("isPrint",jsonObj.getString("isPrint"));
                    }
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "09"://人脸支付
                    Log.d(TAG,"onTrans refund.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "人脸支付");

                    reqData = new JSONObject();
                    reqData.put("sessionId",jsonObj.getString("sessionId"));
                    reqData.put("amt",jsonObj.getString("amt"));
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "10"://活体检验
                    Log.d(TAG,"onTrans refund.");
                    intent.putExtra("appName", "收银台");
                    intent.putExtra("transId", "活体检验");

                    // Liveness check sends only amt; no sessionId is read.
                    reqData = new JSONObject();
                    reqData.put("amt",jsonObj.getString("amt"));
                    intent.putExtra("transData", reqData.toString());
                    break;
                case "RT"://初始化
                    // "RT" resets the state machine and answers "00" without starting any
                    // activity.
                    setTransStep(STEP_READY);
                    setTimer(-1);
                return packetErrData("00", "初始化成功");
                default:
                    setTransStep(STEP_READY);
                    setTimer(-1);
                return packetErrData("01", "不支持的交易类型");
            }

            intent.setComponent(comp);

            // Needed because the activity is started from a Service context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
            setTransStep(STEP_READY);
            setTimer(-1);
            return packetErrData("01","数据有误");
        }

        Log.d(TAG,"start while:"+transStep);
        // Polls every 500 ms; the loop ends only on STEP_RECV from the receiver or STEP_TIMEOUT
        // from the timer.
        while(transStep!=STEP_RECV) {
            if(transStep==STEP_TIMEOUT) {
                setTransStep(STEP_READY);
                setTimer(-1);
                return packetErrData("01","接收数据超时");
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }
        // Reset before returning so the next request sees a free service and an idle timer.
        setTransStep(STEP_READY);
        setTimer(-1);
        LoggerUtils.d("return transRecvData:"+transRecvData);
        return transRecvData;
    }

    /**
     * Builds the reply used for every failure and for "RT". It always carries resCode and resMsg
     * plus the current transId, and adds procpId and procmsgId only when the request supplied
     * them.
     */
    private String packetErrData(String resCode,String resMsg) {
        JSONObject resObj = new JSONObject();
        try {
            resObj.put("transId",transId);
            if(procpId!=null) {
                resObj.put("procpId",procpId);
            }
            if(procmsgId!=null) {
                resObj.put("procmsgId",procmsgId);
            }
            resObj.put("resCode",resCode);
            resObj.put("resMsg",resMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resObj.toString();
    }

    /**
     * The MQTT server is created once and started on every call, whatever COMPOS_MODE says. The
     * extra local server is started only when COMPOS_ISCOMPOS is true. Instances are kept, so
     * later calls restart the same objects.
     */
    private void startCommSever() {
        Log.d(TAG,"startCommSever.");
        if (myMqttServer == null) {
            // The client id joins "pos", the configured POS id and the current time; it is built
            // only when the MQTT server is first created.
            String clientId="pos"+ParamsUtil.getString(AppParam.System.posId)+ TimeUtils.getAbsoluteTime();
            LoggerUtils.d("clientId:"+clientId);
            myMqttServer = new MqttServer(this,
                    this,ParamsUtil.getString("mqttUrl", "ssl://203.0.113.10:18831"),
                    clientId,
                    "YOUR_MQTT_USERNAME", "YOUR_MQTT_PASSWORD");
        }
        myMqttServer.start();

        if (!ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS)) {
            return;
        }
        if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_BLUETOOTH) {
            if (myBlueToothServer == null) {
                myBlueToothServer = new BlueToothServer(this,this);
            }
            myBlueToothServer.start();
        } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_WIFI) {
            if (myHttpServer == null) {
                // The HTTP server listens on port 8080 and uses this service as its listener.
                myHttpServer = new HttpServer(8080,this);
            }

            // Toasts are posted to the main Looper because this method may run on the start-up
            // thread from onCreate.
            final Handler mainHandler = new Handler(Looper.getMainLooper());

            try {
                myHttpServer.start();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MyApplication.getInstance(),"服务已启动");
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(MyApplication.getInstance(),"请重启服务");
                    }
                });
            }
        } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_RS232BLUETOOTH) {
            if (mySerialToBlueToothServer == null) {
                mySerialToBlueToothServer = new SerialToBlueToothServer(this,this);
            }
            mySerialToBlueToothServer.start();
        }
    }

    /**
     * Restarts only the server that matches COMPOS_MODE, and only if it already exists and
     * COMPOS_ISCOMPOS is set. Unlike startCommSever, MQTT is restarted here only when COMPOS_MODE
     * selects it.
     */
    private void reStartCommSever() {
        Log.d(TAG,"reStartCommSever.");
        if (!ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS)) {
            return;
        }
        if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_BLUETOOTH) {
            if(myBlueToothServer!=null) {
                myBlueToothServer.stop();
                myBlueToothServer.start();
            }
        } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_WIFI) {
            if (myHttpServer != null) {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                try {
                    myHttpServer.stop();
                    myHttpServer.start();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(MyApplication.getInstance(),"服务已启动");
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(MyApplication.getInstance(),"请重启服务");
                        }
                    });
                }
            }
        } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_MQTT) {
            if (myMqttServer != null) {
                myMqttServer.reStart();
            }
        } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_RS232BLUETOOTH) {
            if (mySerialToBlueToothServer != null) {
                mySerialToBlueToothServer.stop();
                mySerialToBlueToothServer.start();
            }
        }
    }

    /**
     * Each server is stopped in its own try block so a failure in one does not prevent the others
     * from stopping. The fields stay set, so a later start reuses the same instances.
     */
    private void stopCommSever() {
        Log.d(TAG,"stopCommSever.");
        if(myHttpServer!=null) {
            try {
                myHttpServer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(myBlueToothServer!=null) {
            try {
                myBlueToothServer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(myMqttServer!=null) {
            try {
                myMqttServer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mySerialToBlueToothServer!=null) {
            try {
                mySerialToBlueToothServer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The permission argument means only senders holding AppConstant.BROADCAST_PERMISSION can
     * deliver this action; with a null Handler, onReceive runs on the main thread.
     */
    private void registerMessageReceiver() {
        if(mMessageReceiver==null){
            mMessageReceiver = new MessageReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.braletec.cashier.service.myReciver");
        registerReceiver(mMessageReceiver, filter, AppConstant.BROADCAST_PERMISSION, null);
    }

    /**
     * Handles two kinds of broadcast. With MSGTYPE "1" it is a server control command; any other
     * MSGTYPE carries the cashier's result for the request that onTrans is waiting on.
     */
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.braletec.cashier.service.myReciver")) {
                String msgType = intent.getExtras().getString("MSGTYPE");
                LoggerUtils.d("onReceive msgType:"+msgType);
                if("1".equals(msgType)) {
                    String transCode = intent.getExtras().getString("TRANSCODE");
                    // TRANSCODE "0" starts, "1" restarts, "2" stops the servers and removes the
                    // foreground notification; other codes are ignored.
                    if("0".equals(transCode)) {//start server
                        startCommSever();
                    } else if("1".equals(transCode)) {//restart server
                        reStartCommSever();
                    } else if("2".equals(transCode)) {//stop server
                        stopCommSever();
                        stopForeground(true); // true 表示删除通知
                    }
                } else {
                    String rescode = intent.getExtras().getString("RESCODE");
                    String resMsg = intent.getExtras().getString("RESMSG");
                    LoggerUtils.d("onReceive rescode:"+rescode);
                    LoggerUtils.d("onReceive resMsg:"+resMsg);
                    // On success the cashier's TRANSDATA gets the request's transId and IDs added.
                    // If TRANSDATA is not JSON, it is returned exactly as received.
                    if("0".equals(rescode)) {
                        String transData = intent.getExtras().getString("TRANSDATA");
                        LoggerUtils.d("onReceive transData:"+transData);
                        try {
                            JSONObject rspData = new JSONObject(transData);
                            rspData.put("transId", transId);
                            if(procpId!=null) {
                                rspData.put("procpId", procpId);
                            }
                            if(procmsgId!=null) {
                                rspData.put("procmsgId", procmsgId);
                            }

                            setTransRecvData(rspData.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            setTransRecvData(transData);
                        }
                    } else {
                        // Maps cashier codes: "-1" becomes "01", "-99" becomes "99", and any other
                        // code is passed on unchanged inside the error JSON.
                        if("-1".equals(rescode)) {//客户端收银台中断交易
                            rescode = "01";
                        } else if("-99".equals(rescode)) {//客户端没有启动收银台
                            rescode = "99";
                        }
                        setTransRecvData(packetErrData(rescode,resMsg));
                    }

                    LoggerUtils.d("onReceive setTransStep(STEP_RECV)");
                    // Set after transRecvData on purpose: onTrans leaves its loop as soon as it
                    // sees STEP_RECV, so the data must already be stored.
                    setTransStep(STEP_RECV);
                }
            }
        }
    }

    /**
     * 唤醒手机屏幕并解锁
     */
    @SuppressLint({"MissingPermission", "InvalidWakeLockTag"})
    public void wakeUpAndUnlock(Context context) {
        //得到键盘锁管理器
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //参数是LogCat里用的Tag
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unlock");
        // Dismisses the keyguard so the cashier activity shows over a locked screen.
        kl.disableKeyguard(); //解锁
        //获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        //获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是LogCat里用的Tag
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP |
                PowerManager.FULL_WAKE_LOCK, "brigit");
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; releasing right away leaves the
        // screen to the normal display timeout.
        wl.acquire(); //点亮屏幕
        wl.release(); //任务结束后释放
    }

    /**
     * Replaces the service notification's text under the same id and channel; the new notification
     * sets no title and no tap intent.
     */
    public void updateNotify(String text) {
        LoggerUtils.d("更新通知："+text);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                .setSmallIcon(R.drawable.bmps)
                .setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("com.primedu.cn");
        }
        Notification notification = builder.build();
        notificationManager.notify(NOTIFYID, notification);
    }
}

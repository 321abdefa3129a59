/*
 * Connects this terminal to an MQTT broker and relays transaction requests between the broker and
 * the local ComPosListener. start() or reStart() reads topic names from ParamsUtil, registers a
 * receiver for local publish requests and connects over mutual TLS, with an offline "will" message
 * and automatic reconnect. Incoming request payloads carry an 8-byte MAC at the end. Each one is
 * checked and handed to the listener on its own thread, and the reply is MAC-signed and published
 * back. stop() announces offline status, disconnects and releases the client, so the next connect
 * builds a new one. Topic fields written by start/reStart are read later from callback and worker
 * threads.
 */
package com.braletec.cashier.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.device.abcpos.Beeper;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.interfaces.ComPosListener;
import com.braletec.cashier.utils.MacUtil;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.SslUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.DeviceUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttServer {
    private NotificationManager mNotificationManager;
    public String TAG = "MqttServer";
    private ComPosListener listener;
    private Context context;
    private MqttReceiver myReceiver;
    /**
     * Hex string that is turned into key bytes with hexStringToBytes. It signs and checks every
     * face-topic message, in place of the Bmpc_MacKey used on the request topic.
     */
    public String FACEMACKEY = "FACE_MAC_KEY_PLACEHOLDER";
    private String serverUri;
    private String clientId ;
    private String userName ;
    private String passWord ;
    // 订阅主题
    private String SUBTOPIC = "";
    /**
     * Topic that reStart unsubscribes from before it subscribes again. It is refreshed from
     * SUBTOPIC, and persisted, on every successful subscribe, whatever topic that subscribe was
     * for.
     */
    private String OLDSUBTOPIC = "";
    // 上送主题
    private String PUBTOPIC = "chase/pay/pos";
    private String LOGTOPIC = "chase/pay/log";
    private String LOGTOPICTEST = "chase/test/log";
    /**
     * Carries online/offline messages and is also the topic of the will message set in
     * connectMqtt.
     */
    private String STATUSTOPIC = "chase/pay/status";
    private MqttAndroidClient mqttAndroidClient;
    /**
     * Both face topics stay empty until start() or reStart() builds them from posId and shopId.
     */
    private String FACEMISTOPIC = "";
    private String FACEPOSTOPIC = "";
      /**
       * Volatile so that stop(), called from another thread, can end the network-wait loop in
       * connectMqtt.
       */
      private volatile boolean isStop = false;

    /**
     * The constructor only builds the client and its callback; nothing connects until start() or
     * reStart() runs.
     */
    public MqttServer(Context context, ComPosListener listener, String serverUri, String clientId, String userName, String password) {
        Log.d(TAG, "MqttServer 构造函数");
        this.context = context;
        this.listener = listener;
        this.serverUri = serverUri;
        this.clientId = clientId;
        this.userName = userName;
        this.passWord = password;

        initClient();
    }

    /**
     * Creates the Paho Android client and installs a callback that handles reconnects and routes
     * incoming messages by topic. It runs again from connectMqtt after stop() has set the client
     * to null.
     */
    private void initClient() {
        LoggerUtils.d("clientId：" + clientId);
        mqttAndroidClient = new MqttAndroidClient(context, serverUri, clientId);
        mqttAndroidClient.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                LoggerUtils.d("mqttAndroidClient connectComplete");
                if (reconnect) {
                    LoggerUtils.d("reconnect 重连成功" + reconnect);
                    if (ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS) &&
                            ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_MQTT) {
                        // Face topic choice: bankAppType 3 listens on the MIS topic, and any other
                        // type listens on the POS topic.
                        if (ParamsUtil.getBoolean(AppParam.System.isMisBio)) {
                            if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                                subscribeToTopic(FACEMISTOPIC);
                            }else{
                                subscribeToTopic(FACEPOSTOPIC);
                            }
                        }
                        subscribeToTopic(SUBTOPIC);
                    }
                } else {
                    LoggerUtils.d("reconnect " + reconnect);
                }
                // Runs on both first connect and reconnect, so the broker gets an online status
                // (1) each time.
                publish(STATUSTOPIC, packPosStatus(1), 2);
            }

            @Override
            public void connectionLost(Throwable cause) {
                LoggerUtils.d("mqttAndroidClient connectionLost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                LoggerUtils.d("mqttAndroidClient messageArrived");
                final byte[] data = message.getPayload();
                LoggerUtils.i("Topic: "+topic+" ==> Payload: "+ BytesUtils.bytesToHex(data));
                if (topic.equals(SUBTOPIC)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String recvData = doingTrins(data);
                            LoggerUtils.i("recvData: " + recvData);

                            // Reply layout is the text bytes followed by the first 8 bytes of the
                            // computed MAC. For example, a 50-byte reply becomes a 58-byte
                            // message. The length and the copy both use getBytes() with the
                            // default charset, so they agree.
                            int len = recvData.getBytes().length;
                            String macKey = ParamsUtil.getString(AppParam.System.Bmpc_MacKey);
                            byte[] macBytes = MacUtil.callMacECB(recvData.getBytes(), BytesUtils.hexStringToBytes(macKey));

                            byte[] sendData = new byte[len + 8];
                            System.arraycopy(recvData.getBytes(), 0, sendData, 0, len);
                            System.arraycopy(macBytes, 0, sendData, len, 8);

                            // The reply goes out retained with QoS 2, like every publish through
                            // this class.
                            publish(PUBTOPIC, sendData, 2);
                        }
                    }).start();
                } else if (topic.equals(FACEMISTOPIC)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String recvData = doingFaceTrins(data);
                            LoggerUtils.i("recvData: " + recvData);

                            int len = recvData.getBytes().length;
                            String macKey = FACEMACKEY;
                            byte[] macBytes = MacUtil.callMacECB(recvData.getBytes(), BytesUtils.hexStringToBytes(macKey));

                            byte[] sendData = new byte[len + 8];
                            System.arraycopy(recvData.getBytes(), 0, sendData, 0, len);
                            System.arraycopy(macBytes, 0, sendData, len, 8);

                            publish(FACEPOSTOPIC, sendData, 2);
                        }
                    }).start();
                } else if (topic.equals(FACEPOSTOPIC)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            doingFaceResult(data);
                        }
                    }).start();
                }
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    /**
     * 等待网络可用后，初始化mqtt配置并连接服务
     */
    private void connectMqtt() {
        // Cleared at the start so a stop() from an earlier session does not abort this connect.
        isStop = false;
        // stop() sets the client to null, so connecting again after a stop needs a fresh client
        // and callback.
        if (mqttAndroidClient == null) {
            initClient();
        }
        // Polls with no sleep until the network is up or stop() sets isStop. The caller's thread,
        // and so start()/reStart(), does not return until then.
        while(true) {
            if(isStop) {
                return;
            }
            if (DeviceUtil.isNetworkAvailable(context)) {
                break;
            }
        }
        LoggerUtils.d("网络正常");
        // 设置MQTT的连接选项
        MqttConnectOptions options = new MqttConnectOptions();

        // Automatic reconnect is what later fires connectComplete with reconnect=true.
        options.setAutomaticReconnect(true);
        options.setCleanSession(true);
        // Connection timeout is 10 seconds and keep-alive is 20 seconds, both Paho values in
        // seconds.
        options.setConnectionTimeout(10);
        options.setKeepAliveInterval(20);
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);    // 设置协议版本
        options.setUserName(userName);
        options.setPassword(passWord.toCharArray());
        try {
            // Client certificate, key and root CA are loaded by name for mutual TLS. If that
            // throws, the error is logged and the connect goes ahead with the options' default
            // socket factory.
            options.setSocketFactory(SslUtil.getSocketFactory(
                    "ChaseEmqxRootCA.pem", "ChaseEmqxClient.pem", "ChaseEmqxClient.key", "KEY_PASSWORD_PLACEHOLDER"));
        } catch (Exception e) {
            LoggerUtils.d("双向认证设置失败");
            e.printStackTrace();
        }

        // 设置“遗嘱”消息
        String will = packPosStatus(3);
        LoggerUtils.d("connectMqtt STATUSTOPIC:" + STATUSTOPIC + ", will message:" + will);
        // Status 3, QoS 2, not retained. The broker sends it only if the client drops without a
        // proper MQTT disconnect, so the disconnect in stop() does not trigger it. packPosStatus
        // returns "" if building the JSON fails.
        options.setWill(STATUSTOPIC , will.getBytes(), 2, false);   // 设置当前客户端断开后，发送“遗嘱”消息

        // connect is asynchronous, so connectMqtt returns before the result is known.
        // Subscriptions are made in onSuccess.
        if (!mqttAndroidClient.isConnected()) {
            try {
                LoggerUtils.d("onCreate: Connecting to " + serverUri);
                mqttAndroidClient.connect(options, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        LoggerUtils.d("onSuccess: Success to connect to " + serverUri);
                        // Subscriptions happen only when the terminal is set up as a compos device
                        // in MQTT mode. Otherwise the connection stays up with no subscriptions.
                        if (ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS) &&
                                ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_MQTT) {
                            if (ParamsUtil.getBoolean(AppParam.System.isMisBio)) {
                                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                                    subscribeToTopic(FACEMISTOPIC);
                                }else{
                                    subscribeToTopic(FACEPOSTOPIC);
                                }
                            }
                            subscribeToTopic(SUBTOPIC);
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        LoggerUtils.d("onFailure: Failed to connect to " + serverUri);
                        ToastUtils.show(context, "连接服务失败，请重试");
                        exception.printStackTrace();
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
        LoggerUtils.d("connectMqtt end");
    }

    /**
     * Registers the publish receiver with BROADCAST_PERMISSION, so only senders holding that
     * permission can make this class publish. It then reads the topics and connects.
     */
    public void start() {
        Log.d(TAG, "MqttServer start");
        IntentFilter filter=new IntentFilter();
        filter.addAction("ACTION_MQTT_PUBLISH");
        // An existing receiver object is reused instead of creating a new one.
        if (myReceiver == null) {
            myReceiver = new MqttReceiver();
        }
        context.registerReceiver(myReceiver, filter, AppConstant.BROADCAST_PERMISSION, null);

        Log.d(TAG, "registerReceiver");
        // Topics are read again on every start, so values saved after terminal registration take
        // effect.
        SUBTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_SUBTOPIC);
        PUBTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_PUBTOPIC, "chase/pay/pos");
        STATUSTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_STATUSTOPIC, "chase/pay/status");

        // Each face topic is a fixed prefix followed by posId and then shopId with no separator.
        // For example, posId P01 and shopId S9 give the suffix P01S9.
        FACEMISTOPIC = "chase/face/mis/"+ParamsUtil.getString(AppParam.System.posId)+
                ParamsUtil.getString(AppParam.System.shopId);
        FACEPOSTOPIC = "chase/face/pos/"+ ParamsUtil.getString(AppParam.System.posId)+
                ParamsUtil.getString(AppParam.System.shopId);

        LoggerUtils.d("SUBTOPIC:"+SUBTOPIC);
        LoggerUtils.d("PUBTOPIC:"+PUBTOPIC);
        LoggerUtils.d("LOGTOPIC:"+LOGTOPIC);
        LoggerUtils.d("STATUSTOPIC:"+STATUSTOPIC);
        LoggerUtils.d("FACEMISTOPIC:"+FACEMISTOPIC);
        LoggerUtils.d("FACEPOSTOPIC:"+FACEPOSTOPIC);
        // An empty subscribe topic stops the start only in compos MQTT mode. In other modes the
        // client still connects.
        if (ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS) &&
                ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_MQTT) {
            if (StringUtils.isEmpty(SUBTOPIC)) {
                ToastUtils.show(context, "订阅主题为空，请先进行终端注册");
                return;
            }
        }
        connectMqtt();
    }

    /**
     * Reloads topics and applies them. With no connection it does a full connectMqtt. On a live
     * connection it drops the old request subscription, subscribes again and reannounces online
     * status. Unlike start(), it rejects an empty SUBTOPIC in every mode.
     */
    public void reStart() {
        Log.d(TAG, "MqttServer reStart");
        SUBTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_SUBTOPIC);
        PUBTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_PUBTOPIC, "chase/pay/pos");
        STATUSTOPIC = ParamsUtil.getString(AppParam.Comm.COMPOS_STATUSTOPIC, "chase/pay/status");
        FACEMISTOPIC = "chase/face/mis/"+ParamsUtil.getString(AppParam.System.posId)+
                ParamsUtil.getString(AppParam.System.shopId);
        FACEPOSTOPIC = "chase/face/pos/"+ ParamsUtil.getString(AppParam.System.posId)+
                ParamsUtil.getString(AppParam.System.shopId);

        LoggerUtils.d("SUBTOPIC:"+SUBTOPIC);
        LoggerUtils.d("PUBTOPIC:"+PUBTOPIC);
        LoggerUtils.d("LOGTOPIC:"+LOGTOPIC);
        LoggerUtils.d("STATUSTOPIC:"+STATUSTOPIC);
        LoggerUtils.d("FACEMISTOPIC:"+FACEMISTOPIC);
        LoggerUtils.d("FACEPOSTOPIC:"+FACEPOSTOPIC);

        if (StringUtils.isEmpty(SUBTOPIC)) {
            ToastUtils.show(context, "订阅主题为空，请先进行终端注册");
            return;
        }else {
            if (myReceiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_MQTT_PUBLISH");
                if (myReceiver == null) {
                    myReceiver = new MqttReceiver();
                }
                context.registerReceiver(myReceiver, filter, AppConstant.BROADCAST_PERMISSION, null);
                Log.d(TAG, "registerReceiver");
            }

            // A null client means stop() ran or no client was built. Either way this goes through
            // connectMqtt, which creates the client.
            if (mqttAndroidClient == null || !mqttAndroidClient.isConnected()) {
                connectMqtt();
            }else {
                try {
                    // Unsubscribe is asynchronous, and the subscribe calls below are issued
                    // without waiting for its result.
                    mqttAndroidClient.unsubscribe(OLDSUBTOPIC, null, new IMqttActionListener() {
                        @Override
                        public void onSuccess(IMqttToken asyncActionToken) {
                            LoggerUtils.d("onSuccess: Success to unsubscribe!");
                        }
                        @Override
                        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                            LoggerUtils.d("onFailure: Failed to unsubscribe");
                        }
                    });
                } catch (MqttException ex) {
                    ex.printStackTrace();
                }

                if (ParamsUtil.getBoolean(AppParam.System.isMisBio)) {
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        subscribeToTopic(FACEMISTOPIC);
                    }else{
                        subscribeToTopic(FACEPOSTOPIC);
                    }
                }
                subscribeToTopic(SUBTOPIC);
                // 发布上线通知
                publish(STATUSTOPIC, packPosStatus(1), 2);
            }
        }
    }

    /**
     * Sets isStop first so a connect still waiting for the network returns. The offline status (2)
     * is published before disconnect because publish sends only while connected. Releasing
     * resources and setting the client to null makes the next connect rebuild it.
     */
    public void stop() {
        Log.d(TAG, "server stop！");
        isStop = true;
        if (myReceiver != null) {
            context.unregisterReceiver(myReceiver);
            myReceiver = null;
        }
        if (mqttAndroidClient != null) {
            // 发布下线通知
            try {
                publish(STATUSTOPIC, packPosStatus(2), 2);
            }catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mqttAndroidClient.disconnect();
                Log.d(TAG, "server stop1");
            } catch (MqttException e) {
                e.printStackTrace();
            }
            mqttAndroidClient.unregisterResources();
            mqttAndroidClient = null;
        }
    }

    /**
     * Subscribe to the given Mqtt topic
     * @param topic 订阅主题
     */
    public void subscribeToTopic(String topic) {
        try {
            mqttAndroidClient.subscribe(topic, 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    LoggerUtils.d("onSuccess: Success to Subscribed!");
                    ToastUtils.show(context, "订阅服务成功");

                    OLDSUBTOPIC = SUBTOPIC;
                    ParamsUtil.setString(AppParam.Comm.COMPOS_OLDSUBTOPIC, OLDSUBTOPIC);
                }
                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    LoggerUtils.d("onFailure: Failed to subscribe");
                    ToastUtils.show(context, "订阅服务失败，请重试");
                }
            });
        } catch (MqttException ex) {
            LoggerUtils.d("subscribeToTopic: Exception whilst subscribing");
            ex.printStackTrace();
        }
    }


    /**
     * Handles one request and always returns a reply string. Error replies are JSON with resCode
     * 01 for bad data or a busy service, and 81 for a MAC mismatch. They echo whichever of
     * transId, procpId and procmsgId could be read. The last 8 bytes are the MAC over the bytes
     * before them.
     */
    private String doingTrins(byte[] mqttRev) {
        if(mqttRev == null || mqttRev.length < 8) {
            Log.d(TAG, "data is null!");
            return packetErrData("01","数据有误");
        }
        String transId = null;
        String procpId = null;
        String procmsgId = null;
        try {
            // The ids are read only so they can be echoed in error replies. The body passed on to
            // the listener is the part before the MAC.
            final JSONObject jsonObject = new JSONObject(new String(mqttRev));
            if (jsonObject.has("transId")) {
                transId = jsonObject.getString("transId");
            }

            if (jsonObject.has("procpId")) {
                procpId = jsonObject.getString("procpId");
            }

            if (jsonObject.has("procmsgId")) {
                procmsgId = jsonObject.getString("procmsgId");
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            // Only ids parsed before the failure are echoed, and procmsgId is always left out
            // here.
            return packetErrData("01","数据有误", transId, procpId, null);
        }


        Log.d(TAG, "service busy ? " + listener.isServiceBusy());
        // A busy service is refused before the MAC check, so a busy reply does not tell whether
        // the MAC was good.
        if(listener.isServiceBusy()) {
            Log.d(TAG, "service busy!");
            return packetErrData("01","服务忙，请稍后重试", transId, procpId, procmsgId);
        }

        // 校验MAC
        final String macKey = ParamsUtil.getString(AppParam.System.Bmpc_MacKey);
        byte[] mac = new byte[8];
        // Splits the payload into body and MAC. For example, 58 bytes give a 50-byte body and the
        // last 8 bytes as the received MAC.
        byte[] tempData = new byte[mqttRev.length - 8];
        System.arraycopy(mqttRev, 0, tempData, 0, mqttRev.length - 8);
        System.arraycopy(mqttRev, mqttRev.length - 8, mac, 0, 8);

        byte[] calMac = MacUtil.callMacECB(tempData, BytesUtils.hexStringToBytes(macKey));
        LoggerUtils.d("mac:" + BytesUtils.bytesToHex(mac));
        if (!BytesUtils.bytesToHex(mac).equals(BytesUtils.bytesToHex(calMac))) {
            Log.d(TAG, "81 MAC错误");
            Beeper.tribleBeep();

            // Toasts must run on the main thread, and this code runs on a worker thread, so the
            // toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(context, "MAC校验错，请重新注册终端！");
                }
            });
            return packetErrData("81","MAC校验错误", transId, procpId, procmsgId);
        }

        // The listener's returned string is the reply as it is. The face path passes 300 as the
        // second argument instead of 120.
        String resJson = listener.onTrans(new String(tempData), 120);
        return resJson;
    }

    /**
     * Same MAC split and check as doingTrins, but using FACEMACKEY, with no busy check and no JSON
     * ids. Its error replies carry only resCode and resMsg.
     */
    private String doingFaceTrins(byte[] mqttRev) {
        if(mqttRev == null || mqttRev.length < 8) {
            Log.d(TAG, "data is null!");
            return packetErrData("01","数据有误");
        }

        // 校验MAC
        final String macKey = FACEMACKEY;
        byte[] mac = new byte[8];
        byte[] tempData = new byte[mqttRev.length - 8];
        System.arraycopy(mqttRev, 0, tempData, 0, mqttRev.length - 8);
        System.arraycopy(mqttRev, mqttRev.length - 8, mac, 0, 8);

        byte[] calMac = MacUtil.callMacECB(tempData, BytesUtils.hexStringToBytes(macKey));
        LoggerUtils.d("mac:" + BytesUtils.bytesToHex(mac));
        if (!BytesUtils.bytesToHex(mac).equals(BytesUtils.bytesToHex(calMac))) {
            Log.d(TAG, "81 MAC错误");
            Beeper.tribleBeep();

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showLong(context, "MAC校验错，请重新注册终端！");
                }
            });
            return packetErrData("81","MAC校验错误");
        }

        String resJson = listener.onTrans(new String(tempData), 300);
        Log.d(TAG, "doingFaceTrins onTrans rspStr="+resJson);
        return resJson;
    }

    /**
     * Turns a face result into a local broadcast. RESCODE is FF for a payload under 8 bytes, 81
     * for a MAC mismatch and 00 for a good MAC. MESSAGE is the body text only for 00 and null
     * otherwise. Any exception from sending the broadcast is swallowed.
     */
    private void doingFaceResult(byte[] mqttRev) {
        final String rescode;
        String resmsg = null;
        if(mqttRev == null || mqttRev.length < 8) {
            rescode = "FF";
            Log.d(TAG, "data is null!");
        }else {
            final String macKey = FACEMACKEY;
            byte[] mac = new byte[8];
            byte[] tempData = new byte[mqttRev.length - 8];
            System.arraycopy(mqttRev, 0, tempData, 0, mqttRev.length - 8);
            System.arraycopy(mqttRev, mqttRev.length - 8, mac, 0, 8);

            byte[] calMac = MacUtil.callMacECB(tempData, BytesUtils.hexStringToBytes(macKey));
            LoggerUtils.d("mac:" + BytesUtils.bytesToHex(mac));
            if (!BytesUtils.bytesToHex(mac).equals(BytesUtils.bytesToHex(calMac))) {
                rescode = "81";
                Log.d(TAG, "81 MAC错误");
                Beeper.tribleBeep();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showLong(context, "活检数据有误！");
                    }
                });
            } else {
                rescode = "00";
                resmsg = new String(tempData);
            }
        }

        try {
            Bundle mBundle = new Bundle();
            mBundle.putString("RESCODE", rescode);
            mBundle.putString("MESSAGE", resmsg);
            Intent mIntent = new Intent("com.braletec.cashier.activity.trans.face.MessageReceiver");
            // setPackage limits delivery to this app's own receivers for that action, and the flag
            // lets stopped packages receive it too.
            mIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            mIntent.setPackage(context.getPackageName());
            mIntent.putExtras(mBundle);
            context.sendBroadcast(mIntent);
        }catch (Exception e) {

        }
    }

    /**
     * Smallest error reply, with only resCode and resMsg.
     */
    private String packetErrData(String resCode, String resMsg) {
        JSONObject data = new JSONObject();
        try {
            data.put("resCode", resCode);
            data.put("resMsg", resMsg);
        } catch (JSONException e) {
           e.printStackTrace();
        }
        return data.toString();
    }

    /**
     * Each id is added only when it is non-null, so a missing id is left out of the JSON instead
     * of being written as null.
     */
    private String packetErrData(String resCode, String resMsg, String transId, String procpId, String procmsgId) {
        JSONObject data = new JSONObject();
        try {
            if (transId != null) {
                data.put("transId", transId);
            }
            if (procpId != null) {
                data.put("procpId", procpId);
            }
            if (procmsgId != null) {
                data.put("procmsgId", procmsgId);
            }
            data.put("resCode", resCode);
            data.put("resMsg", resMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data.toString();
    }


    /**
     * 向指定的Topic发布一条保留消息
     * @param topic 主题
     * @param message 待发布的消息内容
     * @param qos 服务质量
     */
    private void publish(String topic, String message, int qos) {
        // Converts the text with the platform default charset, as the MAC code elsewhere in this
        // class does.
        publish(topic, message.getBytes(), qos);
    }

    /**
     * Every message is marked retained, so the broker keeps the last one per topic for later
     * subscribers. When the client is null or disconnected the message is dropped without an
     * error.
     */
    private void publish(String topic, byte[] message, int qos) {
        MqttMessage pubMsg = null;
        try {
            pubMsg = new MqttMessage(message);
            pubMsg.setQos(qos);
            pubMsg.setRetained(true);
            if (mqttAndroidClient != null && mqttAndroidClient.isConnected()) {
                mqttAndroidClient.publish(topic, pubMsg);   // 仅在已连接时发布消息
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }


    /**
     * 上送log日志
     * @param logString 日志文本
     */
    private void publishLog(String logString) {
        // 发送消息
        JSONObject object = new JSONObject();
        try{
            object.put("transId", "LG");
            object.put("merchantID", ParamsUtil.getString(AppParam.System.shopId));
            object.put("terminalID", ParamsUtil.getString(AppParam.System.posId));
            // The 14-character timestamp is split at index 8 into date (yyyyMMdd) and time
            // (HHmmss).
            String now = TimeUtils.getTimeNow("yyyyMMddHHmmss");
            object.put("reqDate", now.substring(0, 8));
            object.put("reqTime", now.substring(8));
            object.put("logString", logString);

            // Log messages use QoS 0 and are not signed.
            publish(LOGTOPIC, object.toString(), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 上送人脸核验报文
     * @param faceBio 人脸核验报文明文
     */
    private void publishFaceBio(String faceBio) {
        // 上送人脸核验前，计算 8 字节长 MAC，添加在待发送明文数据尾部
        int len = faceBio.getBytes().length;
        // Signed the same way as face MIS replies and published to the face MIS topic with QoS 0.
        String macKey = FACEMACKEY;
        byte[] macBytes = MacUtil.callMacECB(faceBio.getBytes(), BytesUtils.hexStringToBytes(macKey));

        byte[] sendData = new byte[len + 8];
        System.arraycopy(faceBio.getBytes(), 0, sendData, 0, len);
        System.arraycopy(macBytes, 0, sendData, len, 8);

        publish(FACEMISTOPIC, sendData, 0);
    }

    /**
     * 组装终端状态数据
     */
    public String packPosStatus(int status) {
        try {
            JSONObject object = new JSONObject();
            object.put("transId", "CS");
            object.put("merchantID", ParamsUtil.getString(AppParam.System.shopId));
            object.put("terminalID", ParamsUtil.getString(AppParam.System.posId));
            String now = TimeUtils.getTimeNow("yyyyMMddHHmmss");
            object.put("reqDate", now.substring(0, 8));
            object.put("reqTime", now.substring(8));
            try {
                // The serial number comes from the device helper. If that throws, posId followed
                // by shopId is used instead.
                object.put("snNo", DeviceHelper.getDeviceInfo().getSerialNo());
            }catch (Exception e) {
                object.put("snNo", ParamsUtil.getString(AppParam.System.posId) +
                        ParamsUtil.getString(AppParam.System.shopId));
            }
            object.put("status", ""+status); // 1-上线，2-下线，3-遗嘱消息

            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only when an exception was caught, so callers can get "" as a status or will
        // payload.
        return "";
    }

    /**
     * Runs publish requests sent by other parts of the app. The extra TYPE chooses the path: "0"
     * sends MESSAGE unchanged to PUBTOPIC with QoS 2, "1" wraps it as a log, and "2" signs it as
     * face data. Any other TYPE is ignored.
     */
    public class MqttReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_MQTT_PUBLISH".equals(intent.getAction())) {
                String type = intent.getExtras().getString("TYPE");
                String message = intent.getExtras().getString("MESSAGE");
                if ("0".equals(type)) {
                    publish(PUBTOPIC, message, 2);
                } else if ("1".equals(type)) {
                    publishLog(message);
                } else if ("2".equals(type)) {
                    publishFaceBio(message);
                }

            }
        }

    }
}

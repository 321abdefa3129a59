/*
 * Runs one network exchange for a transaction while showing a progress screen, then hands the
 * updated CommBean back to the caller. The bean arrives as the COMMBEAN extra in
 * initDataBeforeSteps, which also starts an optional countdown. The single async step from
 * addTxnSteps calls commSendAndRecv. That method either posts a Base64 form over HTTP and unwraps
 * the XML reply with parserXml, or connects through socketConnect and exchanges bytes over a
 * socket. Replies and failure reasons are written into that same CommBean, which goes back as
 * COMMBEAN with RESULT_OK on success; a failure, a timeout or a missing bean ends the page with
 * RESULT_CANCELED. The timer field is shared by the countdown thread, its Handler and
 * commSendAndRecv, and onDestroy stops the thread and closes both connections.
 */
package com.braletec.cashier.activity.trans.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.NetWorkUtils;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.socket.SocketHelper;
import com.braletec.utils.socket.SocketListener;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.okhttp.RequestUtil;
import com.zenranor.jatools.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 通用通讯报文提示页
 *
 */
public class CommunicateActivity extends TransBaseActivity {

    protected ImageView iv_progress_bar;

    protected TextView tv_comm_message;
    protected TextView tv_comm_message1;

    protected SocketHelper socketHelper;
    protected RequestUtil httpRequestUtil;

    protected CommBean commBean;

    /**
     * Time of the last back press that showed the busy toast. onKeyDown compares against it so
     * that only a second press within 2000 ms gets through.
     */
    private long mExitTime = 0;

    /**
     * Set to true by the SocketListener once a send is reported finished, and never reset here. On
     * a failed send it decides between RECEIVE_FAIL and CONNECT_FAIL.
     */
    protected boolean isConnected;
    // 后台计时线程
    protected Thread timerThread;
    /**
     * Seconds left in the countdown. -1 means no countdown runs, and 0 means it has expired, which
     * commSendAndRecv treats as a timeout.
     */
    protected int timer = -1;

    protected Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏显示
        setContentView(R.layout.activity_comm_view);
        //点击屏幕之外不可以关闭页面
        setFinishOnTouchOutside(false);
        // The base class timeout handling is reset before the view is built. The page's own
        // countdown comes from the CommBean in runTimer.
        clearTimeout();
        setTimeOut(0);
        iv_progress_bar = (ImageView) findViewById(R.id.iv_progress_bar);

        tv_comm_message = (TextView) findViewById(R.id.tv_comm_message);//对外显示信息字段
        tv_comm_message1 = (TextView) findViewById(R.id.tv_comm_message1);//对外显示信息字段1
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        commBean = (CommBean) getIntent().getSerializableExtra("COMMBEAN");
        // Without a bean there is nothing to send, so the page ends with RESULT_CANCELED. The
        // return keeps runTimer from reading the null bean.
        if (commBean == null) {
            ToastUtils.show(CommunicateActivity.this, "交易数据为空");
            CommunicateActivity.this.finish(RESULT_CANCELED);
            return;
        }
        // A timeout of 0 or less means no countdown, which leaves timer at -1.
        if (commBean.getTimeOut() > 0) {
            runTimer();
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onResume() {
        super.onResume();
        // loading_style picks the look: 0 animates the layout's own progress drawable, 1 swaps in
        // the dark animation on a bare background with both labels hidden, and 2 hides the whole
        // progress view. Any other value changes nothing. Cases 0 and 1 cast the drawable to
        // AnimationDrawable, so those drawables must be animation lists.
        switch (ParamsUtil.getInt("loading_style", 0)) {
            case 0:
                AnimationDrawable animationDrawable = (AnimationDrawable) iv_progress_bar.getDrawable();
                animationDrawable.start(); // 开始动画
                break;
            case 1:
                findViewById(R.id.ll_progress_bar).setBackground(null);
                tv_comm_message.setVisibility(View.GONE);
                tv_comm_message1.setVisibility(View.GONE);

                iv_progress_bar.setImageResource(R.drawable.progress_loading_dark);
                AnimationDrawable animationDrawable2 = (AnimationDrawable) iv_progress_bar.getDrawable();
                animationDrawable2.start(); // 开始动画
                break;
            case 2:
                findViewById(R.id.ll_comm_view).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void addTxnSteps() {
        // Label updates inside this step go through runOnUiThread because the step's code may run
        // off the UI thread.
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                try {
                    CommunicateActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            tv_comm_message.setText("");
                        }
                    });
                    if (!commSendAndRecv()) {
                        CommunicateActivity.this.finish(RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    // An exception whose message is "重输密码" returns without finishing and leaves
                    // the page open. Any other exception ends the page with RESULT_CANCELED.
                    if("重输密码".equals(e.getMessage())){
                        return;
                    }
                    CommunicateActivity.this.finish(RESULT_CANCELED);
                    return;
                }

                // commSendAndRecv stored the reply on this same commBean, so returning the bean
                // passes the reply to the caller.
                Intent intent = new Intent();
                intent.putExtra("COMMBEAN", commBean);
                CommunicateActivity.this.finish(RESULT_OK, intent.getExtras());
            }
        });
    }

    /**
     * 运行计时器
     */
    protected void runTimer() {
        // Example: a timeout of 30 starts the count at 30. Each second the thread posts message 1
        // and the label shows 29S, 28S and so on. When the count reaches 0, message 2 finishes the
        // page with RESULT_CANCELED.
        timer = commBean.getTimeOut();
        // The Handler binds to the looper of the thread that calls runTimer, so the label changes
        // and finish run there, not on the timer thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        timer = timer - 1;
                        // Reaching 0 here queues message 2 directly, so the page ends even before
                        // the thread sees the zero.
                        if (timer == 0) {
                            sendEmptyMessage(2);
                        }
                        tv_comm_message1.setText("请稍后...(" + timer + "S)");
                        break;
                    case 2:
                        LoggerUtils.d("页面超时退出");
                        CommunicateActivity.this.finish(RESULT_CANCELED);
                        break;
                }
            }
        };

        timerThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // 循环，计时
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The interrupted state is restored before leaving, because catching
                        // InterruptedException clears it.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    handler.sendEmptyMessage(1);
                    if (timer == 0) {
                        handler.sendEmptyMessage(2);
                        break;
                    }
                }
            }
        });
        timerThread.start();
    }

    protected boolean commSendAndRecv() {
        return commSendAndRecv(commBean);
    }

    /**
     * Returns true only after a reply is stored in cb through setRecvData. It returns false when
     * there is no network or the countdown has expired, checked first so that nothing is sent
     * after a timeout, and otherwise after setting a failure reason. cb.isHttp() picks the HTTP or
     * the socket path, and socketConnect and parserXml read the commBean field rather than cb.
     */
    protected boolean commSendAndRecv(CommBean cb) {
        if(!NetWorkUtils.isNetWorkConnected(mContext)){
            LoggerUtils.i("网络不可用，请检查网络！");
            ToastUtils.toastOnUiThread(CommunicateActivity.this, "网络不可用，请检查网络！");
            return false;
        }

        // timer is -1 when no countdown runs, so only an expired countdown (0) stops the send. A
        // null context stops it too.
        if (timer == 0 || mContext == null) {
            LoggerUtils.d("commSendAndRecv timeout!");
            return false;
        }
        LoggerUtils.i(TAG + " commBean.isHttp()=" +cb.isHttp() );
        LoggerUtils.i(TAG + " commBean.isSsl()=" +cb.isSsl() );
        if(cb.isHttp()){
            LoggerUtils.d("send to http");
            LoggerUtils.i("发送http数据："+cb.getSendData());

            /**************************** Base64加密 start ****************************/
            byte[] sendBytes2;
            String payChannel2 = cb.getPayChannel();
            sendBytes2 =BytesUtils.hexStringToBytes(cb.getSendData());
            byte[] sendBytes;
            // For the bmpc channel the bytes go out unchanged. Every other channel gets a two-byte
            // big-endian length prefix, so the body must stay under 65536 bytes. Example: a
            // 300-byte body gets the prefix 0x01 0x2C, since 300 = 1*256 + 44.
            if("bmpc".equals(payChannel2)){
                sendBytes = new byte[sendBytes2.length];
                System.arraycopy(sendBytes2, 0, sendBytes, 0, sendBytes2.length);
            }else{
                sendBytes = new byte[sendBytes2.length+2];// 前2字节是长度
                sendBytes[0] = (byte)((sendBytes2.length)/256);// 前2字节是长度
                sendBytes[1] = (byte)((sendBytes2.length)%256);
                System.arraycopy(sendBytes2, 0, sendBytes, 2, sendBytes2.length);
            }
            LoggerUtils.d("Base64.encode block:"+ Utils.byte2HexStr(sendBytes));
            // NO_WRAP keeps the Base64 text on one line so it can go as a single form value.
            String sendData = Base64.encodeToString(sendBytes, Base64.NO_WRAP);//data就是加密后的数据
            LoggerUtils.d("Base64.encodeToString:"+ sendData);
            /**************************** Base64加密 end ****************************/


            Map<String, String> myHeaderMap = new HashMap<>();
            myHeaderMap.put("Accept", "*/*");
            myHeaderMap.put("Connection","Keep-Alive");
            myHeaderMap.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            myHeaderMap.put("Accept-Charset", "UTF-8");
            Map<String, String> myParamMap = new HashMap<>();
            myParamMap.put("os","android"); //操作系统
            String version = MyApplication.getInstance().getVersion();
            // Example: the version "1.2.3@abc" becomes "1.2.3". Any result longer than 16
            // characters is then cut to 16.
            if(-1 != version.indexOf("@")){
                version = version.substring(0,version.indexOf("@"));
            }
            if(version.length()>16){
                version = version.substring(0, 16);
            }
            myParamMap.put("appVersion", version); //手机版本号不要超过16个字符
            // Date and time are cut from the datetime string as characters 0-8 and 8-14, so that
            // string must be at least 14 characters long.
            myParamMap.put("reqDate", Utils.getSystemDatetime().substring(0, 8));
            myParamMap.put("reqTime", Utils.getSystemDatetime().substring(8, 14));
            // The spel and bmpc channels send the configured air_code as provCode; every other
            // channel sends "99".
            if("spel".equals(payChannel2)){
                myParamMap.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
            }else if("bmpc".equals(payChannel2)){
                myParamMap.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
            }else{
                myParamMap.put("provCode", "99");
            }
            myParamMap.put("srcAreaCode", ParamsUtil.getString(AppParam.System.air_code)); // 地区码
            // sysId depends on the channel. The wx, ali, up and card channels also replace cb's
            // URL with the "url" setting or its built-in default, while bmpc and other channels
            // keep the URL already on cb.
            if("wx".equals(payChannel2)){//微信
                myParamMap.put("sysId", "mbas");
                cb.setUrl(ParamsUtil.getString("url","https://gateway.example/upay/UPTP.ebf"));
            }else if("ali".equals(payChannel2)){//支付宝
                myParamMap.put("sysId", "mbas");
                cb.setUrl(ParamsUtil.getString("url","https://gateway.example/upay/UPTP.ebf"));
            }else if("up".equals(payChannel2)){//银联
                myParamMap.put("sysId", "qrcp");
                cb.setUrl(ParamsUtil.getString("url","https://gateway.example/upay/UPTP.ebf"));
            }else if("card".equals(payChannel2)){//银行卡
                myParamMap.put("sysId", "bcac");
                cb.setUrl(ParamsUtil.getString("url","https://gateway.example/upay/UPTP.ebf"));
            }else if("bmpc".equals(payChannel2)){
                myParamMap.put("sysId", "bmpc");
            }else{
                myParamMap.put("sysId", "httpSite");
            }
            // The payload travels as Base64 in sendPackage, with accessType set to socket.
            myParamMap.put("accessType", "socket"); //目标系统的接入方式,http,socket,none,url
            myParamMap.put("packetType", "base64"); //传递的数据报文格式
            myParamMap.put("sendPackage", sendData);//发送报文

            for (Map.Entry<String, String> entry : myHeaderMap.entrySet()) {
                LoggerUtils.i( entry.getKey()+" = "+entry.getValue());
            }
            for (Map.Entry<String, String> entry : myParamMap.entrySet()) {
                LoggerUtils.i( entry.getKey()+" = "+entry.getValue());
            }



            httpRequestUtil = new RequestUtil("POST", cb.getUrl(),
                    myParamMap, myHeaderMap, cb.getTimeOut(), null);

            Response response = httpRequestUtil.execute();

            // Any status other than 200 counts as a connection failure: the status message is
            // toasted and the response closed before returning.
            if(response.code() != 200){
                //网络连接失败
                ToastUtils.toastOnUiThread(CommunicateActivity.this,response.message());
                response.close();
                cb.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
                return false;
            }
            try {
                String xmlData = response.body().string();
                LoggerUtils.i("response xmlData = " + xmlData);
                // parserXml returns null for a reply with no usable recvPackage, a respCode other
                // than 0000 or a bad length. All of these are reported here as RECEIVE_FAIL.
                byte[] recvData = parserXml(xmlData);

                if (recvData == null) {
                    LoggerUtils.i("数据接收为空...");
                    cb.setRecvData("");
                    cb.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
                    return false;
                }else{
                    cb.setRecvData(BytesUtils.bytesToHex(recvData));
                }
                LoggerUtils.i("数据http接收："+cb.getRecvData());
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.toastOnUiThread(CommunicateActivity.this,"数据接收失败");
                cb.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
                return false;
            }
        }else{
            // socketConnect must run before send, because it assigns socketHelper using the ip,
            // port and timeout of the commBean field.
            socketConnect();

            CommunicateActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    tv_comm_message.setText("数据发送中");
                }
            });

            LoggerUtils.i("SendData："+cb.getSendData());
            byte[] sendBytes;
            // With isAdd2Len set, the bean builds the length-prefixed frame and receive() reads
            // the reply. Without it, the hex is sent as raw bytes, receive(6) is used, and the
            // first six characters of the reply string are dropped before storing.
            if(cb.isAdd2Len()){
                sendBytes = cb.getSendDataWith2Len();
            }else{
                //发送的socket数据不拼接长度
                sendBytes = BytesUtils.hexStringToBytes(cb.getSendData());
            }

            LoggerUtils.i("发送socket数据："+BytesUtils.bytesToHex(sendBytes));
            boolean sendData = socketHelper.send(sendBytes);
            if (sendData) {
                CommunicateActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        tv_comm_message.setText("数据接收中");
                    }
                });

                byte[] RecvData;
                if(cb.isAdd2Len()){
                    RecvData = socketHelper.receive();
                }else{
                    RecvData = socketHelper.receive(6);
                }

                // The socket is closed right after receiving, whether or not data arrived.
                socketHelper.closeComm();
                if (RecvData == null) {
                    LoggerUtils.i("数据接收为空...");
                    cb.setRecvData("");
                    cb.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
                    return false;
                }else{

                    LoggerUtils.i("接收socket数据："+BytesUtils.bytesToHex(RecvData));
                    if(cb.isAdd2Len()){
                        cb.setRecvData(RecvData);
                    }else{
                        cb.setRecvData(BytesUtils.getString(RecvData).substring(6));
                    }
                }
                LoggerUtils.i("RecvData："+cb.getRecvData());
                return true;
            }else{
                LoggerUtils.i("数据发送失败...");
                cb.setRecvData("");
                // isConnected separates the two failures: if a send had been reported finished,
                // the failure is put on receiving, otherwise on connecting.
                if(isConnected){
                    cb.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
                }else{
                    cb.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
                }
                return false;
            }
        }
        // Reached only on the HTTP path, after a reply has been stored.
        return true;
    }

    /*
    * 解析响应XML，取出接收报文
    * */
    protected byte[] parserXml(String xmlData) {
        // Returns the unwrapped reply bytes, or null. Null covers an empty input, a missing or
        // empty recvPackage, a respCode other than 0000, a bad length prefix and any parse or I/O
        // error.
        if(xmlData == null || xmlData.equals("")){
            return null;
        }
        ByteArrayInputStream bais = null;
        // respCode starts as "0000", so a recvPackage that comes before any respCode element is
        // treated as a success. respExplain reaches the toast only if it appears before
        // recvPackage.
        String respCode = "0000",respExplain="交易失败";
        bais = new ByteArrayInputStream(xmlData.getBytes());
        XmlPullParser xpp = Xml.newPullParser(); // 获取解析器
        try {
            xpp.setInput(bais, "UTF-8"); // 设置输入流
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String name = xpp.getName(); // 获取解析器当前指向的元素的名称
                        if (name.equalsIgnoreCase("respCode")) {
                            respCode = xpp.nextText();
                        }else if(name.equalsIgnoreCase("respExplain")){
                            respExplain = xpp.nextText();
                        }else if (name.equalsIgnoreCase("recvPackage")) {
                            if("0000".equals(respCode)){
                                String recvPackage = xpp.nextText();
                                if(recvPackage.equals("")){
                                    return null;
                                }
                                byte[] decode = Base64.decode(recvPackage, Base64.DEFAULT);
                                /*****************2位长度****************/
                                String payChannel = commBean.getPayChannel();
                                // bmpc replies carry no length prefix, matching the send side, so
                                // the decoded bytes are returned whole.
                                if(null != payChannel && payChannel.equals("bmpc")){
                                    byte[] data = decode;
                                    return data;
                                }
                                if (decode.length < 2) {
                                    return null;
                                }
                                // Example: the decoded bytes 00 03 AA BB CC DD give Len 3, which
                                // passes the check because 4 bytes follow the prefix. A Len of 5
                                // would return null.
                                int Len = (decode[0] & 0xFF)*256+(decode[1] & 0xFF);
                                if (Len > decode.length - 2) {
                                    return null;
                                }
                                byte[] Recv = Utils.subBytes(decode, 2, Len);
                                return Recv;
                            }else{
                                ToastUtils.toastOnUiThread(CommunicateActivity.this,respExplain);
                                return null;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                eventType = xpp.next(); // 指向下一个元素并返回事件
            }
            bais.close();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void socketConnect() {
        CommunicateActivity.this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                tv_comm_message.setText("正在连接");
            }
        });

        // The SSL choice comes from the stored isSsl setting, not from the CommBean.
        boolean isSsl = ParamsUtil.getBoolean("isSsl",false);
        socketHelper = SocketHelper.getSocketHelper(this, commBean.getIp(), commBean.getPort(),
                commBean.getTimeOut(),isSsl, new SocketListener() {

                    @Override
                    public void overSendData(boolean isSendFinish) {
                        // Only a true report is recorded, so once set, isConnected stays true for
                        // the life of the activity.
                        if (isSendFinish) {
                            isConnected = isSendFinish;
                        }
                    }
                });
        socketHelper.initSocket();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The first back press, and any press more than 2000 ms after the last toast, only
            // shows "正在通讯中..." and is consumed. A second press within 2000 ms goes to
            // super.onKeyDown. Example: presses at 0 s and 1.5 s pass on the second press, while
            // presses at 0 s and 3 s show the toast twice.
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                ToastUtils.show(CommunicateActivity.this, "正在通讯中...");
                mExitTime = System.currentTimeMillis();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Interrupting the timer thread stops the countdown so no timeout message fires after the
        // page is gone. Both connections are closed in case the async step is still using them.
        if (timerThread != null) { // 当计时器线程不为空
            timerThread.interrupt(); // 给线程发信号，中断线程
        }
        if (socketHelper != null) {
            socketHelper.closeComm();
        }
        if (httpRequestUtil != null) {
            httpRequestUtil.close();
        }
        super.onDestroy();
    }
}

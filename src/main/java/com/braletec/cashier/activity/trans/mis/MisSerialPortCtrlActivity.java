/*
 * Runs one exchange between a serial-port device and a transaction host, driven by the MisBean
 * passed in the launching Intent. A single async step writes misBean's framed data to the serial
 * port, then loops: it reads one framed, LRC-checked reply and has misBean unpack it. If the
 * unpacked path is an online request, it forwards the content to the host over HTTP or a socket
 * and writes the host's answer back to the port; any other listed path ends the loop. The serial
 * port is opened lazily by whichever of commSend or commRecv runs first, shared through the
 * serialPort field, and closed in onDestroy. Success returns misBean under "MISBEAN" with
 * RESULT_OK, and every failure finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.mis;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.utils.HttpsUtil;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TlvUtils;
import com.braletec.utils.socket.SocketHelper;
import com.braletec.utils.socket.SocketListener;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.okhttp.OkhttpUtil;
import com.zenranor.jatools.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 串口发送、接收
 */

public class MisSerialPortCtrlActivity extends TransBaseActivity {
    /**
     * Opened on first use by commSend or commRecv and reused for the rest of the exchange;
     * closeSerialPort sets it back to null, so a later send would reopen it.
     */
    private SerialPort serialPort;
    private MisBean misBean;
    /**
     * Set only by the socket listener once data has been sent; socketSendAndRecv reads it just to
     * choose which failure message to log.
     */
    private boolean isConnected;
    private TextView tv_comm_message;
    private TextView tv_comm_message1;
    private ImageView iv_progress_bar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_view);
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

        // The launching Intent must carry the MisBean under "MISBEAN"; every later step
        // dereferences misBean, so a missing bean ends the activity here with RESULT_CANCELED.
        misBean = (MisBean) getIntent().getSerializableExtra("MISBEAN");
        if (misBean == null) {
            ToastUtils.show(this, "交易数据为空");
            finish(RESULT_CANCELED);
            return;
        }
    }

    //进度条显示
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onResume() {
        super.onResume();

        // Style 0 animates the layout's own drawable, 1 swaps in the dark drawable on a bare
        // background with both texts hidden, and 2 hides the whole progress view. Any other value
        // leaves the view as laid out. Styles 0 and 1 need the ImageView's drawable to be an
        // AnimationDrawable, or the cast throws.
        switch (ParamsUtil.getInt("loading_style", 0)) {
            case 0:
                AnimationDrawable animationDrawable = (AnimationDrawable) iv_progress_bar.getDrawable();
                animationDrawable.start();
                break;
            case 1:
                findViewById(R.id.ll_progress_bar).setBackground(null);
                tv_comm_message.setVisibility(View.GONE);
                tv_comm_message1.setVisibility(View.GONE);
                iv_progress_bar.setImageResource(R.drawable.progress_loading_dark);
                animationDrawable = (AnimationDrawable) iv_progress_bar.getDrawable();
                animationDrawable.start();
                break;
            case 2://无
                findViewById(R.id.ll_comm_view).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before the base teardown so the port is released even when the step loop exited
        // early through finish.
        closeSerialPort();//关闭串口
        super.onDestroy();
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        //在执行的过程屏蔽返回键
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void addTxnSteps() {
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_comm_message.setText("");
                        }
                    });
                    //发送
                    if (!commSend()) {
                        LoggerUtils.d(TAG + ":commSend false");
                        finish(RESULT_CANCELED);
                        return;
                    }
                    // Each pass receives one serial frame. INIT, BANK and ECR P2B paths end the
                    // exchange with success. An ONLINE P2B path is forwarded to the host and its
                    // answer is written back, after which the loop waits for the next frame. Any
                    // other path cancels.
                    while (true) {
                        //主动接收
                        if (!commRecv()) {
                            LoggerUtils.d(TAG + ":commRecv false");
                            finish(RESULT_CANCELED);
                            return;
                        }

                        //解析数据
                        if (!misBean.unPackRecvData()) {
                            LoggerUtils.d(TAG + ":unPackRecvData false");
                            finish(RESULT_CANCELED);
                            return;
                        }

                        if (misBean.getPath() == MisBean.MisConstant.PATH_INIT_P2B
                                || misBean.getPath() == MisBean.MisConstant.PATH_BANK_P2B
                                || misBean.getPath() == MisBean.MisConstant.PATH_ECR_P2B) {
                            break;
                        } else if (misBean.getPath() == MisBean.MisConstant.PATH_ONLINE_P2B) {//发送到交易服务器
                            //发送接收交易处理
                            if (!commSendAndRecv()) {
                                //发送接收交易失败
                                finish(RESULT_CANCELED);
                                return;
                            }

                            // The host's reply has already replaced misBean's content in
                            // commSendAndRecv, so only the direction and response code "00" change
                            // before the same commSend writes the reply back to the serial port.
                            misBean.setPath(MisBean.MisConstant.PATH_ONLINE_B2P);
                            misBean.setRspCode("00");
                            //将交易结果回送串口
                            if (!commSend()) {
                                LoggerUtils.d(TAG + ":commSend false");
                                finish(RESULT_CANCELED);
                                return;
                            }
                        } else {
                            LoggerUtils.d(TAG + ":err path" + misBean.getPath());
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LoggerUtils.d(TAG + ":commSendAndRecv Exception");
                    finish(RESULT_CANCELED);
                    return;
                }

                // Reached only through the break above; the bean, with the data it now holds, goes
                // back to the caller as a result extra.
                Intent intent = new Intent();
                intent.putExtra("MISBEAN", misBean);
                finish(RESULT_OK, intent.getExtras());
            }
        });
    }

    /**
     * 发送数据
     *
     * @return
     */
    private boolean commSend() {
        // Opening is lazy, so the first call of commSend or commRecv creates the port from
        // misBean's device path and baud rate. An IOException here shows a toast and reports
        // failure without retrying.
        if (serialPort == null) {
            try {
                serialPort = new SerialPort(new File(misBean.getCommPort()),
                        misBean.getBaudrate(), 0);
                LoggerUtils.d(TAG + ":串口打开成功");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.toastOnUiThread(this, "串口打开失败");
                return false;
            }
        }

        OutputStream mOutputStream = serialPort.getOutputStream();
        InputStream mInputStream = serialPort.getInputStream();
        // Both streams must exist even though only the output stream is used here, matching the
        // check in commRecv.
        if (mOutputStream != null && mInputStream != null) {
            try {
                // The log shows getSendData, while the bytes written come from getComSendData,
                // which is the framed form built by MisBean.
                LoggerUtils.i(TAG + ":串口发送数据:" + BytesUtils.bytesToHex(misBean.getSendData()));
                //通讯数据打包
                mOutputStream.write(misBean.getComSendData());
                LoggerUtils.d(TAG + ":串口发送数据成功");
            } catch (IOException e) {
                e.printStackTrace();
                LoggerUtils.d(TAG + ":串口发送数据失败");
                ToastUtils.toastOnUiThread(this, "串口发送数据失败");
                return false;
            }
        } else {
            LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
            ToastUtils.toastOnUiThread(this, "串口打开失败2");
            return false;
        }

        return true;
    }

    /**
     * 接收串口数据
     *
     * @return
     */
    private boolean commRecv() {
        if (serialPort == null) {
            try {
                serialPort = new SerialPort(new File(misBean.getCommPort()),
                        misBean.getBaudrate(), 0);
                LoggerUtils.d(TAG + ":串口打开成功");
            } catch (IOException e) {
                e.printStackTrace();
                ToastUtils.toastOnUiThread(this, "串口打开失败");
                return false;
            }
        }

        OutputStream mOutputStream = serialPort.getOutputStream();
        InputStream mInputStream = serialPort.getInputStream();
        if (mOutputStream != null && mInputStream != null) {
            // Polls available() once a second, so misBean.getTimeOut() acts as a count of seconds.
            // If the timeout is zero or negative, the loop never runs, t stays 0 and the method
            // returns false. An interrupted sleep does not advance the counter.
            int timeout = 0;
            int t = 0;
            //读取串口缓存数据
            while (timeout < misBean.getTimeOut()) {
                try {
                    t = mInputStream.available();
                    LoggerUtils.d(TAG + ":串口接收数据：" + t);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (t > 0)
                    break;

                try {
                    Thread.sleep(1000);
                    timeout++;
                } catch (Exception e) {

                }
            }

            if (t == 0) {
                return false;
            }
            // Frame layout as read below: byte 0 is STX (2), bytes 1 and 2 are a big-endian length
            // N, then N + 2 more bytes follow. These are N data bytes, one byte that is read but
            // not checked, and the LRC.
            byte[] rspDataTemp = new byte[1024];
            t = 0;

            //读取STX
            try {
                t = mInputStream.read(rspDataTemp, 0, 1);
                if (t <= 0)
                    return false;

                if (rspDataTemp[0] != 2) {
                    LoggerUtils.i(TAG + ":STX 错误");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            //读取长度
            int len = 0;
            try {
                byte[] data = new byte[2];
                t = mInputStream.read(data, 0, 2);
                if (t <= 0) {
                    LoggerUtils.i(TAG + ":LEN 错误");
                    return false;
                }
                // A serial read may return only one of the two length bytes, so a second
                // single-byte read fills data[1].
                if (t == 1 && mInputStream.read(data, 1, 1) <= 0) {
                    LoggerUtils.i(TAG + ":LEN 错误");
                    return false;
                }

                System.arraycopy(data, 0, rspDataTemp, 1, 2);
                // Example: length bytes 0x00 0x10 give N = 16 and len = 18, so the whole frame is
                // 21 bytes and fits the 1024-byte buffer. Only frames with len + 3 above 1024
                // trigger the larger buffer, which keeps the three header bytes already read.
                len = (data[0] & 0xff) * 256 + (data[1] & 0xff) + 2;
                if (len + 3 > rspDataTemp.length) {
                    byte[] buf = new byte[len + 3];
                    System.arraycopy(rspDataTemp, 0, buf, 0, 3);
                    rspDataTemp = buf;
                }
                LoggerUtils.d("len:" + len + ",value:" + BytesUtils.bytesToHex(data));
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            //读取内容
            int offset = 0;
            // read may return fewer bytes than asked, so reads accumulate until all len bytes
            // after the header are in place. End of stream fails, and so does a first read that
            // yields nothing.
            while (offset < len) {
                try {
                    t = mInputStream.read(rspDataTemp, 3 + offset, len - offset);
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }

                if (t < 0)
                    return false;

                offset += t;
                if (offset <= 0)
                    return false;
            }

            //读取校验串（从长度字节起到LRC之前）
            byte[] temp = new byte[len + 1];
            System.arraycopy(rspDataTemp, 1, temp, 0, len + 1);
            byte lrcTemp = TlvUtils.getLrc(temp, temp.length);
            if (rspDataTemp[len + 2] != lrcTemp) {
                LoggerUtils.i("lrc" + ":" + lrcTemp + "," + rspDataTemp[len + 2]);
                ToastUtils.toastOnUiThread(this, "数据校验失败");
                return false;
            }

            LoggerUtils.i("串口接收数据" + ":" + BytesUtils.bytesToHex(rspDataTemp));
            //数据域长度
            int datalen = len + 3 - 5;
            byte[] data = new byte[datalen];
            //从长度字节之后开始取数据域
            System.arraycopy(rspDataTemp, 3, data, 0, datalen);
            misBean.setRecvData(data, datalen);

        } else {
            LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
            ToastUtils.toastOnUiThread(this, "串口打开失败2");
            return false;
        }

        return true;
    }

    /**
     * 发送接收交易请求
     */
    private boolean commSendAndRecv() {
        boolean commRet;

        //是否是http请求
        if (misBean.isHttp()) {
            commRet = httpSendAndRecv();//http请求
        } else {
            commRet = socketSendAndRecv();//使用socket
        }

        return commRet;
    }

    /**
     * http发送接收交易
     *
     * @return
     */
    private boolean httpSendAndRecv() {
        LoggerUtils.e("http SendData：" + BytesUtils.bytesToHex(misBean.getCont()));

        String payChannel = misBean.getPayChannel();
        // Only the first contLen bytes of cont are sent. The "bmpc" channel sends them as they
        // are, and every other channel prefixes a two-byte big-endian length; for example, 300
        // bytes become 0x01 0x2C followed by the data.
        byte contTemp[] = new byte[misBean.getContLen()];
        System.arraycopy(misBean.getCont(), 0, contTemp, 0, misBean.getContLen());
        byte[] temp;
        if ("bmpc".equals(payChannel)) {
            temp = new byte[contTemp.length];
            System.arraycopy(contTemp, 0, temp, 0, contTemp.length);
        } else {
            temp = new byte[contTemp.length + 2];
            temp[0] = (byte) (contTemp.length / 256);
            temp[1] = (byte) (contTemp.length % 256);
            System.arraycopy(contTemp, 0, temp, 2, contTemp.length);
        }

        LoggerUtils.d("Base64.encode block:" + Utils.byte2HexStr(temp));
        String base64String;
        // NO_WRAP keeps the Base64 text on one line, so the form value carries no line breaks.
        base64String = Base64.encodeToString(temp, Base64.NO_WRAP);
        LoggerUtils.d("Base64.encodeToString:" + base64String);

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "*/*");
        headers.put("Connection", "Keep-Alive");
        headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        headers.put("Accept-Charset", "UTF-8");

        Map<String, String> params = new HashMap<>();
        params.put("os", "android");
        String ver = MyApplication.getInstance().getVersion();
        // The app version is cut at the first '@' and then to at most 16 characters.
        int index = ver.indexOf("@");
        if (-1 != index) {
            ver = ver.substring(0, ver.indexOf("@"));
        }
        ver = ver.length() > 16 ? ver.substring(0, 16) : ver;
        params.put("appVersion", ver);
        // Both fields slice the same getSystemDatetime string, so it must be at least 14
        // characters long. The two separate calls can read different instants.
        params.put("reqDate", Utils.getSystemDatetime().substring(0, 8));
        params.put("reqTime", Utils.getSystemDatetime().substring(8, 14));
        // "spel" and "bmpc" send the configured area code as provCode, and every other channel
        // sends "99".
        if ("spel".equals(payChannel)) {
            params.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
        } else if ("bmpc".equals(payChannel)) {
            params.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
        } else {
            params.put("provCode", "99");
        }

        params.put("srcAreaCode", ParamsUtil.getString(AppParam.System.air_code));

        // The "wx", "ali", "up" and "card" channels replace misBean's URL with the stored "url"
        // parameter, or the built-in default. "bmpc" and unknown channels keep whatever URL
        // misBean already carries.
        if ("wx".equals(payChannel)) {
            params.put("sysId", "mbas");
            misBean.setUrl(ParamsUtil.getString("url", "https://pay.bank.example/upay/UPTP.ebf"));
        } else if ("ali".equals(payChannel)) {
            params.put("sysId", "mbas");
            misBean.setUrl(ParamsUtil.getString("url", "https://pay.bank.example/upay/UPTP.ebf"));
        } else if ("up".equals(payChannel)) {
            params.put("sysId", "qrcp");
            misBean.setUrl(ParamsUtil.getString("url", "https://pay.bank.example/upay/UPTP.ebf"));
        } else if ("card".equals(payChannel)) {
            params.put("sysId", "bcac");
            misBean.setUrl(ParamsUtil.getString("url", "https://pay.bank.example/upay/UPTP.ebf"));
        } else if ("bmpc".equals(payChannel)) {
            params.put("sysId", "bmpc");
        } else {
            params.put("sysId", "httpSite");
        }

        params.put("accessType", "socket");
        params.put("packetType", "base64");

        params.put("sendPackage", base64String);

        for (Map.Entry<String, String> entry : headers.entrySet()) {
            LoggerUtils.i(entry.getKey() + " = " + entry.getValue());
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            LoggerUtils.i(entry.getKey() + " = " + entry.getValue());
        }

        Response response = OkhttpUtil.okHttpPostSyn(misBean.getUrl(), params, headers);
        // Any status other than 200 shows the server's message, releases the response and reports
        // failure without touching misBean.
        if (response.code() != 200) {
            ToastUtils.toastOnUiThread(this, response.message());
            response.close();
            return false;
        }

        try {
            String resultValue = response.body().string();
            LoggerUtils.i("response xmlData = " + resultValue);
            // parserXml returns the unframed payload, which replaces cont and contLen, and
            // addTxnSteps then sends it back over the serial port.
            byte[] resultData = parserXml(resultValue);
            if (resultData == null) {
                LoggerUtils.i("数据接收为空...");
                misBean.setRecvData(null, 0);
                return false;
            }
            misBean.setCont(resultData);
            misBean.setContLen(resultData.length);
            LoggerUtils.e("数据http接收：" + BytesUtils.bytesToHex(misBean.getCont()));
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "数据接收失败");
            misBean.setRecvData(null, 0);
            return false;
        }
        return true;
    }

    /**
     * http发送接收交易
     *
     * @return
     */
    private boolean httpSendAndRecv_old() {
        // Does the same exchange as httpSendAndRecv but posts a hand-built form string through
        // HttpsUtil. It sends to misBean's current URL, since nothing here sets it per channel,
        // and fails on a null reply.
        LoggerUtils.e("http SendData：" + BytesUtils.bytesToHex(misBean.getCont()));

        String sendData = getHttpSendData();

        //发送数据
        String resultValue = HttpsUtil.post(misBean.getUrl(), sendData);
        if (resultValue == null) {
            ToastUtils.toastOnUiThread(this, "数据发送失败");
            return false;
        }

        byte[] resultData = parserXml(resultValue);
        if (resultData == null) {
            LoggerUtils.e("数据接收为空...");
            misBean.setRecvData(null, 0);
            return false;
        }
        misBean.setCont(resultData);
        misBean.setContLen(resultData.length);

        LoggerUtils.e("数据http接收：" + BytesUtils.bytesToHex(misBean.getCont()));
        return true;
    }

    /**
     * http数据
     *
     * @return
     */
    private String getHttpSendData() {
        String payChannel = misBean.getPayChannel();
        // Builds the same payload and fields as httpSendAndRecv, but as one form-encoded string.
        byte contTemp[] = new byte[misBean.getContLen()];
        System.arraycopy(misBean.getCont(), 0, contTemp, 0, misBean.getContLen());
        byte[] temp;
        if ("bmpc".equals(payChannel)) {
            temp = new byte[contTemp.length];
            System.arraycopy(contTemp, 0, temp, 0, contTemp.length);
        } else {
            temp = new byte[contTemp.length + 2];
            temp[0] = (byte) (contTemp.length / 256);
            temp[1] = (byte) (contTemp.length % 256);
            System.arraycopy(contTemp, 0, temp, 2, contTemp.length);
        }

        StringBuilder builder = new StringBuilder();
        try {
            String base64String;

            Log.i(TAG, "Base64.encode block:" + Utils.byte2HexStr(temp));
            base64String = Base64.encodeToString(temp, Base64.NO_WRAP);
            Log.i(TAG, "Base64.encodeToString:" + base64String);
            // URL-encoding is needed because Base64 output can hold '+', '/' and '=', which have
            // meaning in a form body. This is the only call that can throw, and it comes before
            // any append, so on that exception the method returns an empty string.
            base64String = URLEncoder.encode(base64String, "UTF-8");
            Log.i(TAG, "Base64.URLEncoder1:" + base64String);

            builder.append("os=android&");
            String ver = MyApplication.getInstance().getVersion();
            int index = ver.indexOf("@");
            if (-1 != index) {
                ver = ver.substring(0, ver.indexOf("@"));
            }
            ver = ver.length() > 16 ? ver.substring(0, 16) : ver;
            builder.append("appVersion=" + ver + "&");
            builder.append("reqDate=" + Utils.getSystemDatetime().substring(0, 8) + "&");
            builder.append("reqTime=" + Utils.getSystemDatetime().substring(8, 14) + "&");
            if ("spel".equals(payChannel)) {
                builder.append("provCode=" + ParamsUtil.getString(AppParam.System.air_code) + "&");
            } else if ("bmpc".equals(payChannel)) {
                builder.append("provCode=" + ParamsUtil.getString(AppParam.System.air_code) + "&");
            } else {
                builder.append("provCode=99&");
            }

            builder.append("srcAreaCode=" + ParamsUtil.getString(AppParam.System.air_code) + "&");

            if ("wx".equals(payChannel)) {
                builder.append("sysId=mbas&");
            } else if ("ali".equals(payChannel)) {
                builder.append("sysId=mbas&");
            } else if ("up".equals(payChannel)) {
                builder.append("sysId=qrcp&");
            } else if ("card".equals(payChannel)) {
                builder.append("sysId=bcac&");
            } else if ("bmpc".equals(payChannel)) {
                builder.append("sysId=bmpc&");
            } else {
                builder.append("sysId=httpSite&");
            }

            builder.append("accessType=socket&packetType=base64&");
            builder.append("sendPackage=" + base64String);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * Returns null for null or empty input, for XML without a recvPackage element, for an empty
     * element or for a parse error.
     */
    private byte[] parserXml(String s) {
        if (null != s && !s.equals("")) {
            ByteArrayInputStream tInputStringStream = new ByteArrayInputStream(s.getBytes());
            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            try {
                parser.setInput(tInputStringStream, "UTF-8");  //设置输入流

                int eventType = parser.getEventType();

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:

                            break;
                        case XmlPullParser.START_TAG:
                            // Only the first recvPackage element, matched without regard to case,
                            // is used, and the method returns as soon as it is read.
                            if (parser.getName().equalsIgnoreCase("recvPackage")) {
                                // 进入了recvPackage节点
                                s = parser.nextText();
                                if (s.equals("")) return null;

                                byte[] temp = Base64.decode(s, Base64.DEFAULT);

                                if ("bmpc".equals(misBean.getPayChannel())) {
                                    return temp;
                                } else {
                                    // Strips the two-byte big-endian length prefix added for
                                    // non-"bmpc" channels. For example, decoded bytes 0x00 0x05
                                    // followed by five bytes yield just those five bytes.
                                    return Utils.subBytes(temp, 2, (temp[0] & 0xff) * 256 + (temp[1] & 0xff));
                                }
                            }
                            break;
                    }
                    eventType = parser.next(); //获取下一个事件类型
                }
                tInputStringStream.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    /**
     * socket发送接收交易
     *
     * @return
     */
    private boolean socketSendAndRecv() {
        //连接服务器
        socketConnect();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_comm_message.setText("数据发送中");
            }
        });

        LoggerUtils.e("socket SendData：" + BytesUtils.bytesToHex(misBean.getCont()));

        int sendLen = misBean.getContLen();
        byte[] sendBuf = misBean.getCont();
        // Every socket request gets a two-byte big-endian length prefix, whatever the pay channel.
        // For example, a 20-byte content becomes 22 bytes starting with 0x00 0x14.
        byte dataAdd[] = new byte[sendLen + 2];
        dataAdd[0] = (byte) (sendLen / 256);
        dataAdd[1] = (byte) (sendLen % 256);
        System.arraycopy(sendBuf, 0, dataAdd, 2, sendLen);

        //发送数据
        LoggerUtils.e("发送socket数据：" + BytesUtils.bytesToHex(dataAdd));
        boolean sendRet = socketHelper.send(dataAdd);

        if (sendRet) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_comm_message.setText("数据接收中");
                }
            });
            //接收数据
            byte[] recvData = socketHelper.receive();
            // The connection is closed right after one receive, so each request opens a new socket
            // through socketConnect.
            socketHelper.closeComm();
            if (recvData == null) {
                LoggerUtils.e("数据接收为空...");
                return false;
            }
            LoggerUtils.e("接收socket数据：" + BytesUtils.bytesToHex(recvData));

            // The reply's first two bytes are taken as its length prefix and dropped, so a reply
            // shorter than two bytes cannot be handled here.
            byte[] sorData = new byte[recvData.length - 2];
            System.arraycopy(recvData, 2, sorData, 0, recvData.length - 2);
            misBean.setCont(sorData);
            misBean.setContLen(sorData.length);

            return true;
        } else {
            LoggerUtils.e("数据发送失败...");
            if (isConnected) {
                LoggerUtils.e("数据发送失败...");
            } else {
                LoggerUtils.e("连接服务器失败...");
            }
            return false;
        }
    }

    /**
     * Socket连接
     */
    private void socketConnect() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_comm_message.setText("正在连接");
            }
        });

        // Uses misBean's host, port and timeout. The listener only records that a send finished
        // with success, which is the sole writer of isConnected.
        socketHelper = SocketHelper.getSocketHelper(this, misBean.getIp(), misBean.getPort(), misBean.getTimeOut(), false, new SocketListener() {
            @Override
            public void overSendData(boolean code) {
                if (code) {
                    isConnected = true;
                }
            }
        });
        socketHelper.initSocket();
    }

    private SocketHelper socketHelper;

    /**
     * 关闭串口，删除串口的引用
     */
    public void closeSerialPort() {
        // Safe to call more than once, since the null check skips ports that were never opened or
        // are already closed.
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}

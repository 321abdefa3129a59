/*
 * Sends one length-prefixed request to a paired device over a Bluetooth RFCOMM socket and returns
 * the reply to the calling activity. The caller passes a MisBean as the "MISBEAN" extra, and
 * initDataBeforeSteps reads it. The single asynchronous step runs btSendAndRecv, which connects to
 * the address stored under COMPOS_BTMAC, writes a four-digit ASCII length followed by the content,
 * waits for data, and reads a length-prefixed reply frame into the bean. On success the same bean
 * goes back under "MISBEAN" with RESULT_OK, and a false result ends the screen with
 * RESULT_CANCELED. onDestroy calls close, which shares the socket field and releases a connection
 * that an early return left open.
 */
package com.braletec.cashier.activity.trans.compos;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.socket.SocketHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * 通讯控制类
 */
public class ComPosBluetoothCtlActivity extends TransBaseActivity {

    /**
     * Fixed service UUID used to create the RFCOMM socket to the remote device.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Request code passed with the location permission request.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 10;
    /**
     * Null on a device without Bluetooth, which btSendAndRecv checks before anything else.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Current connection: set to null after a completed exchange; after an early return it stays
     * open until close runs.
     */
    private BluetoothSocket socket;
    private SocketHelper socketHelper;
    private BluetoothServerSocket mmServerSocket;

    private TextView tv_comm_message;
    private TextView tv_comm_message1;

    private MisBean misBean;
    private ImageView iv_progress_bar;
    private boolean isConnected;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_view);
        setFinishOnTouchOutside(false);
        //这里要干掉父类的超时时间
        clearTimeout();
        setTimeOut(0);
        iv_progress_bar = findViewById(R.id.iv_progress_bar);
        tv_comm_message = findViewById(R.id.tv_comm_message);
        tv_comm_message1 = findViewById(R.id.tv_comm_message1);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        //-----------初始化并且接受misBean start-----------------------------------
        misBean = (MisBean) getIntent().getSerializableExtra("MISBEAN");
        // Without a bean there is nothing to send, so the screen cancels before any step can use
        // misBean.
        if (null == misBean) {
            ToastUtils.show(this, "交易数据为空");
            finish(RESULT_CANCELED);
            return;
        }
        //-----------初始化并且接受misBean end-------------------------------------
    }

    /**
     * loading_style chooses the waiting indicator. 0, the default, runs the animation. 1 runs a
     * dark animation and hides both message lines. 2 hides the whole communication view. Other
     * values change nothing. The permission check then runs on every resume.
     */
    @SuppressLint("ResourceAsColor")
    @Override
    protected void onResume() {
        super.onResume();
        //加载进度动画
        switch (ParamsUtil.getInt("loading_style",0)){
            case 0:
                ((AnimationDrawable)iv_progress_bar.getDrawable()).start();
                break;
            case 1:
                findViewById(R.id.ll_progress_bar).setBackground(null);
                tv_comm_message.setVisibility(View.GONE);
                tv_comm_message1.setVisibility(View.GONE);
                iv_progress_bar.setImageResource(R.drawable.progress_loading_dark);
                ((AnimationDrawable)iv_progress_bar.getDrawable()).start();
                break;
            case 2:
                findViewById(R.id.ll_comm_view).setVisibility(View.GONE);
        }
        requestBluetoothPermission();

    }

    @Override
    protected void onDestroy() {
        close();
        super.onDestroy();
    }

    /**
     * Consumes the back key so the user cannot leave while the exchange runs; every other key goes
     * to the default handling.
     */
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The step is queued with addAsyncStep, and the text change is posted through runOnUiThread,
     * because btSendAndRecv blocks on sleeps and socket reads.
     */
    @Override
    protected void addTxnSteps() {
        //执行通信
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_comm_message.setText("");
                    }
                });

                if (!btSendAndRecv()) {
                    LoggerUtils.d(TAG + ":commSendAndRecv false");
                    //finish 跟 一个 return 是必须的这样才能结束
                    ComPosBluetoothCtlActivity.this.finish(RESULT_CANCELED);
                    return;
                } else {
                    // The bean now holding the reply goes back as the "MISBEAN" extra, which the
                    // calling activity's onActivityResult reads.
                    Intent intent = new Intent();
                    intent.putExtra("MISBEAN", misBean);
                    finish(RESULT_OK, intent.getExtras());
                }
            }
        });
    }


    /**
     * Returns true only after a whole request and reply exchange has completed; every failure path
     * returns false, and callers only see that boolean.
     */
    private boolean btSendAndRecv()
    {
        if (mBluetoothAdapter == null) {
            LoggerUtils.d(TAG + ":设备不支持蓝牙");
            return false;
        }
        // If Bluetooth is off, the system enable dialog is started from the application context,
        // which needs FLAG_ACTIVITY_NEW_TASK. The code then checks once per second for up to 30
        // seconds. If Bluetooth stays off, the loop simply ends and the connection attempt below
        // still runs.
        if (!mBluetoothAdapter.isEnabled()) {
            //请求打开蓝牙设备
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getInstance().startActivity(intent);

            LoggerUtils.d(TAG + ":蓝牙未开启，请打开蓝牙");
            //最多等待30秒
            int timeout = 30;
            while (timeout>0){
                try {
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (mBluetoothAdapter.isEnabled()){
                    break;
                }
                Log.d(TAG,timeout+"");
                timeout--;
            }

        }
        try {
            mBluetoothAdapter.enable();
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
            // outer catch turns that into false.
            BluetoothDevice device = mBluetoothAdapter
                    .getRemoteDevice(ParamsUtil.getString(AppParam.Comm.COMPOS_BTMAC));
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
            if(socket == null) return true;
            // connect blocks until the link is up or throws IOException, which the outer catch
            // turns into false.
            socket.connect();

            try {
                InputStream inputStream = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();

                int len = misBean.getCont().length;
                // The length prefix is four ASCII decimal digits: 37 content bytes give "0037" and
                // a 41-byte frame.
                String msgLen = String.format("%04d",misBean.getCont().length);

                //头4字节为报文长度
                byte[] sendByte = new byte[len + 4];
                System.arraycopy(msgLen.getBytes(), 0, sendByte, 0, 4);
                System.arraycopy(misBean.getCont(), 0, sendByte, 4, len);

                LoggerUtils.d(TAG + ":send = " + BytesUtils.bytesToHex(sendByte));

                outputStream.write(sendByte);
                outputStream.flush();
                // Read the response.
                int timeout = 0;
                int inputAvailable = 0;
                // Polls available() once per second. With the 180 that callers set, it waits up to
                // about three minutes, then fails if no byte has arrived.
                while ((timeout < misBean.getTimeOut())) {
                    try {
                        inputAvailable = inputStream.available();
                        LoggerUtils.d(TAG + ":接收数据：" + inputAvailable);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    if (inputAvailable > 0) {
                        break;
                    }
                    try {
                        Thread.sleep(1 * 1000);
                        timeout++;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }

                if (inputAvailable == 0) {
                    return false;
                }

                try {
                    //先读取长度，4个字节
                    byte[] buff = new byte[4];
                    len = 0;
                    int n;
                    // read may return fewer bytes than asked for, so this loops until all four
                    // length bytes are in; end of stream before that fails the exchange.
                    while (len < 4 && (n = inputStream.read(buff, len, 4 - len)) > 0) {
                        len += n;
                    }
                    if (len == 4) {
                        LoggerUtils.i(TAG + ":len = " + BytesUtils.bytesToHex(buff));
                    } else {
                        return false;
                    }

                    //再读取指定字节长度的数据
                    int recvLen = Integer.valueOf(BytesUtils.getString(buff));
                    byte[] recvData = new byte[recvLen];
                    int readLen = 0;
                    // Reads until recvLen bytes have arrived. An early end of stream leaves
                    // readLen short and fails the check below, which also rejects a zero-length
                    // body.
                    while (readLen < recvLen) {
                        len = inputStream.read(recvData, readLen, recvLen - readLen);
                        if (len <= 0) {
                            break;
                        }
                        readLen += len;
                    }
                    if (readLen > 0 && readLen == recvLen) {
                        //解析报文并存储数据到bean
                        LoggerUtils.i(TAG + ":recv = " + BytesUtils.bytesToHex(recvData));
                    } else {
                        return false;
                    }
                    // Only a complete body reaches the bean.
                    misBean.setRecvData(recvData,recvData.length);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // Closing and clearing the field here means close has nothing left to do after a
                // successful exchange.
                socket.close();
                socket = null;

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.d(TAG, "Exception:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Closes and clears the socket if one is still held, as after an early return from
     * btSendAndRecv; close errors are only printed.
     */
    public void close() {
        if (null != socket) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * Checks the android version and if required, requests needed permissions
     */
    private void requestBluetoothPermission() {
        // Runtime permission requests exist only from Android 6 (API 23), so older versions return
        // without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // The explanatory toast shows only when the system reports that a rationale should be
            // shown; the request itself is made whenever the permission is missing.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                Toast.makeText(this, "Need bluetooth permission.", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_BLUETOOTH_PERMISSION);
        }
    }
}

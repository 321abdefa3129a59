/*
 * Runs a Bluetooth RFCOMM server on a background thread that serves one client connection at a
 * time. start() gets the adapter enabled, listens on the Serial Port Profile UUID and loops:
 * accept a socket, read a request framed by a four-digit decimal length prefix, hand the payload
 * to the ComPosListener, write the reply with the same framing and close the socket. stop()
 * disables the adapter, closes the listening socket and interrupts the thread to end the loop. A
 * busy listener gets a JSON error reply instead of reaching onTrans.
 */
package com.braletec.cashier.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.interfaces.ComPosListener;
import com.braletec.utils.BytesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueToothServer{

    public String TAG = "BlueToothServer";

    //server端与client端UUID要一致，否则匹配不正确
    private static final UUID MY_UUID= UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String NAME = "QCOM-BTD";
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Replaced whenever accept fails, so stop() closes whichever server socket is current.
     */
    private BluetoothServerSocket mmServerSocket;
    private Context context;
    private ComPosListener listener;
    private Thread thread;

    public BlueToothServer(Context context,ComPosListener listener){
        this.context = context;
        this.listener = listener;
        //获取BluetoothAdapter实例
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    public void start(){
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                /*
                * 步骤1. 获取BluetoothAdapter实例，
                * 如果mBluetoothAdapter为null，就意味着设备不支持蓝牙
                * */
                if(mBluetoothAdapter == null){
                    Log.d(TAG,"设备不支持蓝牙");
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    //添加Intent.FLAG_ACTIVITY_NEW_TASK标记，使其可以弹出设置界面
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getInstance().startActivity(intent);
                    Log.d(TAG,"蓝牙未开启，请打开蓝牙");
                    // After the enable prompt, polls once a second for up to 30 seconds and stops
                    // early once the adapter reports enabled; if it never does, the code still
                    // goes on to call enable() and listen below.
                    for (int i = 30; i > 0; i--) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (mBluetoothAdapter.isEnabled()) {
                            break;
                        }
                        Log.d(TAG, "" + i);
                    }
                }
                /*
                * 步骤2. 建立一个BluetoothServerSocket监听，将开启的蓝牙name和uuid传入
                * */
                try {
                    //服务端采用这种方法开启，不弹出对话框
                    mBluetoothAdapter.enable();
                    mmServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                    if (mmServerSocket == null) {
                        Log.i(TAG, "获取蓝牙对象失败");
                        return;
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception:" + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                /*
                * 步骤3. 循环阻塞等待客户端连接请求，直到线程被中断，
                * 返回一个BluetoothSocket对象
                * */
                while (!Thread.currentThread().isInterrupted()) {
                    BluetoothSocket socket = null;
                    try {
                        // If Bluetooth is switched off while serving, the loop waits a second and
                        // rechecks instead of calling accept.
                        if (!mBluetoothAdapter.isEnabled()) {
                            Log.d(TAG, "蓝牙未开启，请开启蓝牙！");
                            Thread.sleep(1000);
                            continue;
                        }
                        // Blocks until a client connects; closing mmServerSocket from stop() makes
                        // it throw, which leads into the catch below.
                        socket = mmServerSocket.accept();
                    }catch (InterruptedException e1){
                        Thread.currentThread().interrupt();
                        return;
                    }
                    catch (Exception e) {
                        Log.e(TAG, "accept socket error: " + e.toString());
                        if (!mBluetoothAdapter.isEnabled()) {
                            Log.d(TAG, "蓝牙未开启，请开启蓝牙！");
                        }
                        try {
                            // After an accept error a new server socket is opened; if opening
                            // fails, the old reference stays and the next pass retries after the
                            // one-second pause.
                            mmServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
                        } catch (IOException ex) {
                            Log.d(TAG, "get mmServerSocket error = " + ex.toString());
                        }
                        try {
                            // When stop() has already interrupted the thread, this sleep throws at
                            // once and the thread returns with the interrupt flag restored.
                            Thread.sleep(1000);
                        }catch (InterruptedException e1){
                            Thread.currentThread().interrupt();
                            return;
                        }
                        continue;
                    }
                    /*
                    * 步骤4. 已经连接上了
                    * 从返回的 BluetoothSocket 对象中获取 InputStream 和 OutputStream 对象
                    * */
                    if (socket != null) {
                        Log.i(TAG, "get socket name = " + socket.getRemoteDevice().getName() + ", address = " + socket.getRemoteDevice().getAddress());
                        try{
                            InputStream is = socket.getInputStream();
                            OutputStream os = socket.getOutputStream();
                            // The first read may return only part of the message; 4000 bytes is
                            // the starting capacity, grown below if the prefix announces more.
                            byte[] readBuf = new byte[4000];
                            int ret = is.read(readBuf);
                            Log.d(TAG,"ret="+ret);
                            // Fewer than 4 bytes, including -1 at end of stream, cannot hold the
                            // length prefix; the continue still runs the finally block, so the
                            // socket is closed.
                            if (ret < 4) {
                                Log.d(TAG, "recv data length error, ret=" + ret);
                                continue;
                            }
                            // 按前4位长度读完整个报文
                            int len = 4 + Integer.parseInt(new String(readBuf, 0, 4));
                            if (len > readBuf.length) {
                                readBuf = Arrays.copyOf(readBuf, len);
                            }
                            int n;
                            // Keeps reading until len bytes are present or the stream ends; if the
                            // first read returned 10 of 16 bytes, one more read of up to 6
                            // completes it, while an early end of stream leaves ret below len and
                            // the shorter message is processed.
                            while (ret < len && (n = is.read(readBuf, ret, len - ret)) >= 0) {
                                ret += n;
                            }
                            byte[] buf = new byte[ret];
                            System.arraycopy(readBuf, 0, buf, 0, ret);
                            if(ret > 0){
                                Log.i(TAG, "recv:" + BytesUtils.getString(buf));
                            }
                            // 报文前4位为长度，去掉后交给业务处理
                            String recvStr = BytesUtils.getString(buf);
                            if (recvStr == null || recvStr.length() < 4) {
                                Log.d(TAG, "recv data length error");
                                continue;
                            }
                            // Strips the four prefix characters, which match the four prefix bytes
                            // when they are ASCII digits.
                            String data = doingTrins(recvStr.substring(4));
                            Log.i(TAG, "doingTrins recv:" + data);
                            // 响应报文前加4位长度
                            String str = String.format("%04d",data.getBytes().length)+data;
                            os.write(str.getBytes());
                            os.flush();
                        } catch (IOException | NumberFormatException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        //一个连接处理完后，继续监听连接
                    } else {
                        Log.i(TAG, "socket = null ");
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Closing the server socket unblocks a pending accept so the worker can see the interrupt;
     * stop() uses both the adapter and the thread, so it needs a prior start() on a device that
     * has Bluetooth.
     */
    public void stop(){
        Log.d(TAG, "server stop！");
        mBluetoothAdapter.disable();
        if(mmServerSocket != null){
            try {
                mmServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        thread.interrupt();
    }

    /**
     * Busy is checked before null, so a busy listener always gets the busy error; otherwise the
     * payload goes to onTrans with the fixed argument 120 and its result becomes the reply.
     */
    private String doingTrins(String inData) {
        Log.d(TAG, "service busy ? "+listener.isServiceBusy());
        if (listener.isServiceBusy()) {
            Log.d(TAG, "service busy!");
            return  packetErrData("-1", "服务忙，请稍后重试");
        }
        if (inData == null) {
            Log.d(TAG, "data is null!");
            return  packetErrData("-1", "数据不能为空");
        }
        return  listener.onTrans(inData, 120);
    }

    /**
     * Builds the JSON error reply with resCode and resMsg, and both callers pass "-1"; if a put
     * throws, the object built so far is still returned.
     */
    private String packetErrData(String errCode, String errMsg) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("resCode", errCode);
            jsonObj.put("resMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObj.toString();
    }
}

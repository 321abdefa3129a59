/*
 * Talks to a PAX USB peripheral through the PAX GL comm helper by exchanging framed packets.
 * connect must run first: it creates the shared ICommUsbHost if needed, picks the device and opens
 * the link. send, recv and disconnect then all use that same host. send wraps the payload as STX
 * 0x02, a two-byte length, the data, ETX 0x03 and an XOR checksum. recv polls for a reply, checks
 * its STX, length and LRC, and returns only the payload. One process-wide instance keeps the host
 * and the chosen device between calls.
 */
package com.braletec.cashier.utils;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.util.Arrays;
import java.util.List;

public class PaxUsbUtil {
    private String TAG = "PaxUsbUtil";
    private ICommUsbHost mCommUsbHost;
    private ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo;

    private static PaxUsbUtil instance;

    /**
     * Created on the first call; every later caller shares this instance and therefore the same
     * USB host and selected device.
     */
    public static PaxUsbUtil getInstance() {
        if (instance == null) {
            instance = new PaxUsbUtil();
        }
        return instance;
    }

    /**
     * usb识别设备
     */
    public boolean connect(Context context) {
        LoggerUtils.d("usb connect!");
        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_ALL);
        // The host is created once and kept across connect and disconnect, so later connects reuse
        // it.
        if (mCommUsbHost == null) {
            mCommUsbHost = PaxGLComm.getInstance(context).createUsbHost();
            LoggerUtils.d("mCommUsbHost:" + mCommUsbHost);
        }
        //识别正确设备
        List<ICommUsbHost.IUsbDeviceInfo> usbList = mCommUsbHost.getPeerDevice();
        // Cleared before scanning so that a device chosen by an earlier call is not reported as
        // found when it is no longer among the peers.
        mUsbDeviceInfo = null;
        // Each PAX device that has a UsbDevice and whose id is not 1007 is bound to the host; if
        // several qualify, the last one in the list stays selected.
        for (ICommUsbHost.IUsbDeviceInfo deviceInfo : usbList) {
            if (deviceInfo.isPaxDevice()) {
                if (deviceInfo.getDevice() != null && deviceInfo.getDevice().getDeviceId() != 1007) {
                    mUsbDeviceInfo = deviceInfo;
                    UsbDevice device = mUsbDeviceInfo.getDevice();
                    LoggerUtils.d("========================");
                    LoggerUtils.d("deviceName:" + device.getDeviceName());
                    LoggerUtils.d("deviceVid:" + device.getDeviceId());
                    LoggerUtils.d("devicePid:" + device.getProductId());
                    LoggerUtils.d("deviceSN:" + device.getSerialNumber());
                    LoggerUtils.d("deviceManufacturerName:" + device.getManufacturerName());
                    LoggerUtils.d("========================");
                    mCommUsbHost.setUsbDevice(mUsbDeviceInfo.getDevice(), null, 0);
                    mCommUsbHost.setPaxSpecialDevice(false);
                }
            }
        }
        // With no qualifying device the connection is not attempted.
        if (mUsbDeviceInfo == null) {
            LoggerUtils.d("未找到密码键盘！");
            return false;
        }
        //建立usb连接
        try {
            mCommUsbHost.connect();
            LoggerUtils.d("usb conn success");
            return true;
        } catch (CommException e) {
            e.printStackTrace();
            LoggerUtils.d("usb conn error");
        }
        return false;
    }

    /**
     * usb发送数据内容格式（取决于双方约定）：
     * 第1位 ： 0x02，数据帧头
     * 第2~3位 ：包长；
     * 第4...位：包内容；
     * 长度（包长度）：仅包含包内容（不包含校验码）数据总长度，保持4位数，高位补零。
     * 校验码：除帧头外，所有数据累加异或。
     *
     * @param data
     */
    public boolean send(byte[] data) {
        //清除过往数据，重置数据位
        try {
            // mCommUsbHost exists only after connect. The result of this non-blocking read is
            // discarded, which drains bytes already waiting so the next recv sees only the reply
            // to this packet.
            mCommUsbHost.recvNonBlocking();
            int BUFFER_LEN = 4096 * 1;
            byte[] respBuf = new byte[BUFFER_LEN];
            for (int i = 0; i < BUFFER_LEN; i++) respBuf[i] = 0xF;

            int len = data.length;
            // The frame is STX, two length bytes, the data, ETX and the checksum, hence five bytes
            // of overhead; for example, 25 data bytes give a 30-byte frame.
            byte[] temp = new byte[len + 5];
            temp[0] = 0x02;
            // The length is written as decimal digits packed two per byte: 25 becomes "0025" and
            // then bytes 0x00 0x25.
            System.arraycopy(BytesUtils.hexStringToBytes(String.format("%04d", len)), 0, temp, 1, 2);
            System.arraycopy(data, 0, temp, 3, len);
            temp[temp.length - 2] = 0x03;
            // The checksum covers everything between STX and the checksum itself: both length
            // bytes, the data and ETX, which is len + 3 bytes.
            byte[] b = new byte[temp.length - 2];
            System.arraycopy(temp, 1, b, 0, temp.length - 2);
            temp[temp.length - 1] = BytesUtils.xorSum(b);
            LoggerUtils.i(TAG + "发送数据:" + BytesUtils.bytesToHex(temp));
            mCommUsbHost.send(temp);
            LoggerUtils.i("usb send success");
            return true;
        } catch (CommException e) {
            e.printStackTrace();
            LoggerUtils.d("usb send error");
        }
        return false;
    }

    public byte[] recv(int outtime) {
        byte[] rcvData = null;
        try {
            int i = 0;
            // Polls without blocking, and each empty read sleeps one second, so outtime is roughly
            // the wait in seconds. An interrupted sleep retries without counting.
            while (i < outtime) {
                rcvData = mCommUsbHost.recvNonBlocking();
                LoggerUtils.d("usb recv success:" + Arrays.toString(rcvData));
                if (rcvData == null || rcvData.length == 0) {
                    try {
                        Thread.sleep(1000);
                        i++;
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                } else if (rcvData.length < 5) {
                    return null;
                } else {
                    break;
                }
            }
            //超时未收到数据
            if (rcvData == null || rcvData.length == 0) {
                return null;
            }
            if (rcvData[0] != 0x02) {
                LoggerUtils.i(TAG + ":STX 错误");
                return null;
            }
            //拿到返回包的长度
            byte[] lengthByte = new byte[2];
            System.arraycopy(rcvData, 1, lengthByte, 0, 2);
            int len;
            try {
                // The two length bytes are read back as decimal digits, so 0x00 0x25 gives 25, and
                // a nibble above 9 makes the parse fail. The +2 counts ETX and the checksum,
                // making len 27 in this example.
                len = Integer.valueOf(BytesUtils.bytesToHex(lengthByte)) + 2;
            } catch (NumberFormatException e) {
                LoggerUtils.i(TAG + ":LEN 错误");
                return null;
            }
            LoggerUtils.d("len:" + len + ",value:" + BytesUtils.bytesToHex(lengthByte));
            // The whole frame is len + 3 bytes (STX plus two length bytes), which is 30 in the
            // example.
            if (rcvData.length < len + 3) {
                LoggerUtils.i(TAG + ":LEN 错误");
                return null;
            }
            //取LRC值
            byte[] temp = new byte[len + 1];
            System.arraycopy(rcvData, 1, temp, 0, len + 1);
            byte lrc = TlvUtils.getLrc(temp, len + 1);
            if (rcvData[len + 3 - 1] != lrc) {
                LoggerUtils.i("lrc:" + lrc + "," + rcvData[len + 3 - 1]);
                return null;
            }
            LoggerUtils.i("串口接收数据:" + BytesUtils.bytesToHex(rcvData));
            //取出需要的数据
            byte[] getData = new byte[len - 2];
            System.arraycopy(rcvData, 3, getData, 0, len - 2);
            return getData;
        } catch (CommException e) {
            e.printStackTrace();
            LoggerUtils.d("usb recv error");
        }
        return null;
    }

    public void disconnect() {
        try {
            // Does nothing when connect never ran; the host object itself is kept for a later
            // connect.
            if (mCommUsbHost != null) {
                mCommUsbHost.disconnect();
                LoggerUtils.d("usb disconnect success");
            }
        } catch (CommException e) {
            e.printStackTrace();
            LoggerUtils.d("usb disconnect error");
        }
    }
}

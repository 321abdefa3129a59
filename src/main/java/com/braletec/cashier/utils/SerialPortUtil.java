/*
 * Exchanges framed packets with a device on a serial port opened through android_serialport_api.
 * init opens the port once and keeps it in the shared instance. Until then commSend and commRecv
 * return a failure value, and closeSerialPort releases the port so init can open one again.
 * Outgoing frames are STX 0x02, a two-byte length, the data, ETX 0x03 and an XOR checksum of
 * everything after STX. commRecv waits for data and then reads the frame piece by piece, checking
 * STX, the length and the LRC before it returns only the payload. getAllDevices lists candidate
 * device paths under /dev.
 */
package com.braletec.cashier.utils;

import android_serialport_api.SerialPort;

import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SerialPortUtil {
    private String TAG = "SerialPortUtil";
    protected SerialPort serialPort;

    private static SerialPortUtil instance;

    /**
     * Created on the first call; every later caller shares this instance and so the same open
     * port.
     */
    public static SerialPortUtil getInstance() {
        if (instance == null) {
            instance = new SerialPortUtil();
        }
        return instance;
    }

    /**
     * 列出/dev下的设备
     * name不为空时只返回名称以name开头的设备
     *
     * @param name
     * @return
     */
    public String[] getAllDevices(String name) {
        // Entries come back as full paths such as /dev/ttyS1. A null name returns every entry;
        // otherwise only entries whose name starts with it are returned.
        List<String> mResultList = new ArrayList<>();
        File dev = new File("/dev");
        try {
            // Any exception while listing, including a null listing, is caught, and null is
            // returned instead of an empty array.
            File[] files = dev.listFiles();
            for (int i = 0; i < files.length; i++) {
                LoggerUtils.d("获取设备绝对路径：" + files[i].getAbsolutePath());
                LoggerUtils.d("获取设备名称：" + files[i].getName());
                //以Name开头的设备
                if (name != null) {
                    if (files[i].getName().startsWith(name)) {
                        mResultList.add(files[i].toString());
                    }
                } else {
                    mResultList.add(files[i].toString());
                }
            }
            return mResultList.toArray(new String[mResultList.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 串口基础参数初始化
     * 串口名：设备文件路径
     * 波特率：buad
     */
    public boolean init(String serialPortName, int buad) {
        // A port is opened only when none is open yet. A second call with another path or baud
        // rate returns true and keeps the existing port.
        if (serialPort == null) {
            try {
                serialPort = new SerialPort(new File(serialPortName), buad, 0);
                LoggerUtils.d(TAG + ":串口打开成功");
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * 串口发送数据内容格式（取决于双方约定）：
     * 第1位 ： 0x02，数据帧头
     * 第2~3位 ：包长；
     * 第4...位：包内容；
     * 长度（包长度）：仅包含包内容（不包含校验码）数据总长度，保持4位数，高位补零。
     * 校验码：除帧头外，所有数据累加异或。
     *
     * @param data
     */
    public boolean commSend(byte[] data) {
        if (serialPort == null) {
            return false;
        }
        OutputStream mOutputStream = serialPort.getOutputStream();
        InputStream mInputStream = serialPort.getInputStream();
        // The input stream is not used for sending, but both streams must exist for the port to
        // count as usable.
        if (mOutputStream != null && mInputStream != null) {
            try {
                int len = data.length;
                // Uses the framing that commRecv expects: five overhead bytes around the data, the
                // length as decimal digits packed two per byte (25 gives 0x00 0x25), and a
                // checksum over the len + 3 bytes from the first length byte through ETX.
                byte[] temp = new byte[len + 5];
                temp[0] = 0x02;
                System.arraycopy(BytesUtils.hexStringToBytes(String.format("%04d", len)), 0, temp, 1, 2);
                System.arraycopy(data, 0, temp, 3, len);
                temp[temp.length - 2] = 0x03;
                byte[] b = new byte[temp.length - 2];
                System.arraycopy(temp, 1, b, 0, temp.length - 2);
                temp[temp.length - 1] = BytesUtils.xorSum(b);
                LoggerUtils.i(TAG + ":串口发送数据:" + BytesUtils.bytesToHex(temp));
                mOutputStream.write(temp);
                LoggerUtils.d(TAG + ":串口发送数据成功");
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                LoggerUtils.d(TAG + ":串口发送数据失败");
            }
            return false;
        } else {
            LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
            return false;
        }
    }

    public byte[] commRecv(int outtime) {
        if (serialPort == null) {
            return null;
        }
        OutputStream mOutputStream = serialPort.getOutputStream();
        InputStream mInputStream = serialPort.getInputStream();
        if (mOutputStream != null && mInputStream != null) {
            int oc = 0;
            int i = 0;
            // Checks the available byte count about once a second, for up to outtime checks, and
            // stops as soon as anything is buffered. If available() throws, oc keeps its previous
            // value.
            while (i < outtime) {
                try {
                    oc = mInputStream.available();
                    LoggerUtils.d(TAG + ":串口缓存区中数据长度：" + oc);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (oc > 0) {
                    break;
                }
                try {
                    Thread.sleep(1000);
                    i++;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //1.超时判断
            if (oc == 0) {
                return null;
            }
            byte[] buffer = new byte[1024];
            int len = -1;
            int readCount = 0;
            //2.帧头判断
            try {
                // The first byte must be STX 0x02; anything else rejects the frame without reading
                // further.
                len = mInputStream.read(buffer, 0, 1);
                if (0 < len) {
                    if (buffer[0] != 0x02) {
                        LoggerUtils.i(TAG + ":STX 错误");
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            //3.读取长度
            int rcvackLen;
            try {
                byte[] buff = new byte[2];
                len = mInputStream.read(buff, 0, 2);
                // A short read may deliver only one length byte, so one more single-byte read is
                // tried. A -1 from that read adds nothing, and the frame is then rejected.
                if (len == 1) {
                    len += Math.max(0, mInputStream.read(buff, 1, 1));
                }
                readCount = 0;
                if (1 < len) {
                    System.arraycopy(buff, 0, buffer, 1, 2);
                    // The length bytes are parsed as decimal digits (0x00 0x25 gives 25), plus 2
                    // for ETX and the checksum, leaving 27 bytes still to read.
                    rcvackLen = Integer.valueOf(BytesUtils.bytesToHex(buff)) + 2;
                    LoggerUtils.d("len:" + rcvackLen + ",value:" + BytesUtils.bytesToHex(buff));
                    // The buffer holds STX and two length bytes plus the rest, so it is enlarged
                    // when rcvackLen + 3 exceeds the initial 1024 bytes, for example with a length
                    // of 9999.
                    if (buffer.length < rcvackLen + 3) {
                        buffer = Arrays.copyOf(buffer, rcvackLen + 3);
                    }
                } else {
                    LoggerUtils.i(TAG + ":LEN 错误");
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            //4.读取全部数据
            try {
                // read may return fewer bytes than asked, so the loop keeps reading into the next
                // free slot after the header until rcvackLen bytes have arrived.
                while (readCount < rcvackLen) {
                    len = mInputStream.read(buffer, 3 + readCount, rcvackLen - readCount);
                    readCount += len;
                    if (readCount <= 0) {
                        return null;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            //5.判断LRC值
            byte[] temp = new byte[readCount + 1];
            System.arraycopy(buffer, 1, temp, 0, readCount + 1);
            byte lrc = TlvUtils.getLrc(temp, readCount + 1);
            if (buffer[readCount + 2] != lrc) {
                LoggerUtils.i("lrc:" + lrc + "," + buffer[readCount + 2]);
                return null;
            }
            LoggerUtils.i("串口接收数据:" + BytesUtils.bytesToHex(buffer));
            //6.返回需要的数据
            byte[] data = new byte[readCount - 2];
            System.arraycopy(buffer, 3, data, 0, readCount - 2);
            return data;
        } else {
            LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
            return null;
        }
    }

    public void closeSerialPort() {
        // Setting the field to null lets init open a port again; with no port open this call does
        // nothing.
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}

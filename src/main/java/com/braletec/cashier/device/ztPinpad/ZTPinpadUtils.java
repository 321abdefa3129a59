/*
 * Drives a PIN pad through one static ZtPinpad: Init creates it, Open connects to a serial port,
 * LoadMKey and LoadWKey load keys, GetPin collects keystrokes and GetPinBlock fetches the result.
 * GetPin polls the pad every 100 ms and decodes each hex reply into key codes. It reports every
 * key to an optional Handler as a Bundle with POSCMD "INPUT" and a two-character DATA code, then
 * returns the number of digits entered. Device calls report success as "0" in the first element of
 * their result array.
 */
package com.braletec.cashier.device.ztPinpad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.braletec.utils.LoggerUtils;
import com.example.ztdemo.ZtPinpad;

public class ZTPinpadUtils {

    /**
     * The pad is static, so every ZTPinpadUtils object shares one device handle, while rc (the
     * last result code) belongs to each object. Any method other than Init throws if Init was
     * never called.
     */
    public static ZtPinpad mPinpad;
    int rc = 0;

    public ZtPinpad Init() {
        rc = 0;
        if (mPinpad == null) {
            mPinpad = new ZtPinpad();
        }

        if (mPinpad == null) {
            rc = -1;
        }

        return mPinpad;
    }

    public int Open(String key) {
        rc = 0;
        // The port name from the caller is followed by fixed line settings: 9600 baud, no parity,
        // 8 data bits, 1 stop bit.
        String param = key + ":9600,N,8,1";
        rc = mPinpad.Open(param);
        if (rc != 0) {
            LoggerUtils.d("打开密码键盘串口:" + param +"失败");
        } else LoggerUtils.d("打开密码键盘串口：" +param +"成功");

        return rc;
    }

    public int Close() {
        rc = 0;
        rc = mPinpad.Close();
        if (rc != 0)
            LoggerUtils.d("关闭密码键盘" +"失败");
        return rc;
    }

    /**
     * Only the key's length is logged. The method returns 0 when the device reports "0" and -1
     * otherwise, logging the device code.
     */
    public int LoadMKey(String key) {
        String sMKey = key.trim();
        String mKey = sMKey;

        LoggerUtils.d("mkey:" + mKey.length());
        String result[] = null;
        result = mPinpad.LoadKey(2, 32, mKey, 1, 0, 48);
        if (result[0].equals("0")) {
            rc = 0;
        } else {
            rc = -1;
            LoggerUtils.d(result[0]);
            LoggerUtils.d("下载主密钥失败");
        }

        return rc;
    }

    /**
     * Works like LoadMKey but passes 2 instead of 32 as the second LoadKey argument; the result is
     * read the same way.
     */
    public int LoadWKey(String key) {
        String sWKey = key.trim();
        String wKey = sWKey;
        LoggerUtils.d("wkey:" + wKey.length());
        
        String result[] = null;

        result = mPinpad.LoadKey(2, 2, wKey, 1, 0, 48);
        if (result[0].equals("0")) {
            rc = 0;
        } else {
            rc = -1;
            LoggerUtils.d(result[0]);
            LoggerUtils.d("下载PIN秘钥失败");
        }

        return rc;
    }


    /**
     * Returns the digit count when the user confirms or reaches 6 digits, and 0 on cancel or
     * interrupt. It returns -1 if input cannot be started.
     */
    public int GetPin(Handler handler) {
        String[] result = null;
        char pad[] = new char[32];
        rc = 0;
        int count = 0;

        rc = mPinpad.StartPinInput(1, 6, 4);

        if (rc != 0) {
            LoggerUtils.d("开启用户输入失败" + rc);
            return -1;
        }

        // The loop ends only through one of the returns inside it, because count reaches 6 only in
        // the branch that returns.
        while (count < 6) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                // The interrupt flag is restored and the keyboard is closed before returning 0, so
                // an interrupted entry is treated like a cancel.
                Thread.currentThread().interrupt();
                mPinpad.OpenKeyboardAndSound(0, 0);
                return 0;
            }

            result = mPinpad.ReadText(80);

            // A non-"0" status means no key is ready yet, so polling continues.
            if (!result[0].equals("0"))
                continue;
            String key = result[1];
            if (key.equals("") || key.equals("null")) {
                LoggerUtils.d("获取用户输入PIN失败");
                continue;
            }
            LoggerUtils.d("获取按键：" +result[1]);
            int keys = 0;

            // The pad sends key codes as hex text, so "0D" becomes the single code 0x0D before the
            // switch below.
            keys = Hex2Bin(pad, key.toCharArray(), key.length());
            for (int i = 0; i < keys; i++) {
                switch (pad[i]) {
                    // If the pad refuses to delete, the key is ignored; otherwise the handler gets
                    // "08" and count drops by one.
                    case '\b':
                        if (mPinpad.DelEntryBuffer(false) != 0)
                            break;

                        LoggerUtils.d("0x08");
                        {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("DATA", "08");
                            bundle.putString("POSCMD", "INPUT");

                            msg.setData(bundle);

                            if (handler != null)
                                handler.sendMessage(msg);
                        }

                        count--;
                        break;
                    case '\r':
                        LoggerUtils.d("0x0D");
                        {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("DATA", "0D");
                            bundle.putString("POSCMD", "INPUT");

                            msg.setData(bundle);

                            if (handler != null)
                                handler.sendMessage(msg);
                        }
                        // The keyboard is closed only when 4 to 6 digits were entered, but count
                        // is returned either way, so a caller can receive, for example, 2.
                        if (!(count > 6 || count < 4)) {
                            if (mPinpad.OpenKeyboardAndSound(0, 0) != 0)
                                LoggerUtils.d("结束pin输入失败");
                        }
                        return count;
                    // ESC and codes 128 and 129 cancel: the handler gets "0B", the keyboard is
                    // closed and 0 is returned.
                    case '\u001b'://ESC
                    case (char) 128:
                    case (char) 129:
                        LoggerUtils.d("ret:" + pad[i]);
                        {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("DATA", "0B");
                            bundle.putString("POSCMD", "INPUT");

                            msg.setData(bundle);

                            if (handler != null)
                                handler.sendMessage(msg);
                        }

                        mPinpad.OpenKeyboardAndSound(0,0);
                        return 0;
                    // Any other key counts as a digit; the handler receives only "2A", never the
                    // digit.
                    default:
                        LoggerUtils.d("0x2A");
                        {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("DATA", "2A");
                            bundle.putString("POSCMD", "INPUT");

                            msg.setData(bundle);

                            if (handler != null)
                                handler.sendMessage(msg);
                        }

                        // The sixth digit ends input without waiting for Enter: after a 200 ms
                        // pause the keyboard is closed and 6 is returned.
                        if (++count == 6) {
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            if (mPinpad.OpenKeyboardAndSound(0, 0) != 0)
                                LoggerUtils.d("结束pin输入失败");
                            else
                                LoggerUtils.d("结束pin输入成功");
                            return count;
                        }
                }
            }
        }
        LoggerUtils.d("count = " + count);
        return count;
    }

    /**
     * Waits 500 ms, then asks the pad for a PIN block built with the given PAN. It returns the
     * block text on success and "" on failure.
     */
    public String GetPinBlock(String pan) {
        String result[] = null;

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LoggerUtils.d("GetPinblock start...");

        result = mPinpad.GetPinBlock(2, 6, 2, pan, 0x0F, 1);

        LoggerUtils.d("GetPinblock end");
        if (result[0].equals("0")) {
            return result[1];
        }

        LoggerUtils.d(result[0] + result[1]);

        return "";
    }

    /**
     * Packs each pair of hex characters into one char and returns the number of chars written.
     * pbBin needs room for one more char than half of iHexLen, for the terminating zero.
     */
    int Hex2Bin(char[] pbBin, char[] pszHex, int iHexLen) {
        int i, m;

        m = 0;
        for (i = 0; i < iHexLen; i += 2) {
            int high = pszHex[i];
            int low = pszHex[i + 1];
            // move letters down so their low nibble gives the hex value
            if (high >= 'A') {
                high -= 7;
            }
            if (low >= 'A') {
                low -= 7;
            }
            // Example "0D": high is '0' (48), whose low nibble is 0; low is 'D' (68) minus 7 = 61,
            // whose low nibble is 13; the result is 0x0D.
            pbBin[m++] = (char) ((high << 4) & 0xf0 | low & 0x0f);
        }
        pbBin[m] = 0;

        return m;
    }

    public void MsgTest() {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("DATA", "2A");
        bundle.putString("POSCMD", "INPUT");

        msg.setData(bundle);

        LoggerUtils.d("inputpwd before");
        LoggerUtils.d("inputpwd behind");
    }
}

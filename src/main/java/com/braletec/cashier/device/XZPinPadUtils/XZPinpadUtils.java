/*
 * Wraps a native PIN pad driver loaded from the EPP_API_F10 library. Init must run before any
 * other method, because it loads the library and creates the driver held in a static field shared
 * by all instances; the other methods use mPinpad directly. The methods follow the driver's steps:
 * Open a serial device, LoadMKey and LoadWKey to install keys, GetPin to collect the entry while
 * forwarding key events to a Handler, GetPinBlock to read the result, and Close. Each method logs
 * failures and turns the driver's codes into a boolean, a count or null.
 */
package com.braletec.cashier.device.XZPinPadUtils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.sunson.xz_pay.CEPP_Dri;

public class XZPinpadUtils {
    /**
     * Static, so one driver serves every XZPinpadUtils object; it stays null until Init runs, and
     * any other method called before then throws NullPointerException.
     */
    public static CEPP_Dri mPinpad;

    public CEPP_Dri Init() {
        // The null check keeps System.loadLibrary and driver creation to the first call; later
        // calls return the same driver.
        if (mPinpad == null) {
            System.loadLibrary("EPP_API_F10");
            mPinpad = new CEPP_Dri();
        }
        return mPinpad;
    }

    // 密码键盘-打开串口
    public boolean Open(String devname, long baudrate) {
        // Any nonzero driver result counts as failure and returns false.
        int res = mPinpad.EPP_OpenDevice(devname, baudrate);
        if (res != 0) {
            LoggerUtils.d("打开密码键盘串口:" + devname + "失败");
            return false;
        } else {
            LoggerUtils.d("打开密码键盘串口：" + devname + "成功");
        }
        return true;
    }

    // 密码键盘-关闭串口
    public boolean Close() {
        int res = mPinpad.EPP_CloseDevice();
        if (res != 0) {
            LoggerUtils.d("关闭密码键盘失败");
            return false;
        }
        return true;
    }

    // 下载主密钥
    public boolean LoadMKey(String mkey) {
        byte sMasterKeyKcv[] = new byte[8];
        byte[] sMasterKey = BytesUtils.hexStringToBytes(mkey);
        // Unlike the other calls, only a result of exactly 4 counts as success. The check value
        // written to sMasterKeyKcv is discarded.
        int res = mPinpad.EPP_LoadMasterKey((byte) 0, (byte) -1, (byte) 0x08, sMasterKey,
                sMasterKeyKcv);// 下载主密钥
        if (res != 4) {
            LoggerUtils.d("下载主秘钥失败" + res);
            return false;
        }
        return true;
    }

    // 下载PIN密钥
    public boolean LoadWKey(String wkey) {
        byte sByPinKeyKcv[] = new byte[8];
        byte[] sWorkKey = BytesUtils.hexStringToBytes(wkey);
        int res = mPinpad.EPP_LoadWorkKey((byte) 0, (byte) 1, (byte) 0x08, sWorkKey,
                sByPinKeyKcv);// 下载PIN密钥
        // Unlike LoadMKey, any result of 0 or more counts as success here; only negative results
        // fail.
        if (res < 0) {
            LoggerUtils.d("下载PIN秘钥失败");
            return false;
        }
        return true;
    }

    // 输入密码
    public int GetPin(String PinPan, Handler handler) {
        String sPan = PinPan;
        // Each setup step returns -1 on a nonzero driver result, before any message goes to the
        // handler, so -1 means no key was read.
        int res = mPinpad.EPP_ActiveKey((byte) 0, (byte) 1);
        if (res != 0) {
            LoggerUtils.d("激活密码识别" + res);
            return -1;
        }

        LoggerUtils.d("GetPin");
        // Copies the 12 characters just before the last one. Example: a 16-character PAN copies
        // indexes 3 to 14. A PAN of fewer than 13 characters leaves sBcd as 12 zero bytes.
        int iPanLen = sPan.getBytes().length;
        byte[] sBcd = new byte[12];
        if (iPanLen >= 13) {
            System.arraycopy(sPan.getBytes(), iPanLen - 1 - 12, sBcd, 0, 12);
        }

        res = mPinpad.EPP_LoadCardNumber(sBcd);
        if (res != 0) {
            LoggerUtils.d("下载卡号失败" + res);
            return -1;
        }

        res = mPinpad.EPP_GetPin((byte) 0x04, (byte) 6, (byte) 1, 90,
                (byte) 0x01);// 开启用户输入
        if (res != 0) {
            LoggerUtils.d("开启用户输入失败" + res);
            return -1;
        }


        // count holds the digits entered so far: each 0x2A press adds one, and each 0x08 removes
        // one but never takes it below zero.
        int count = 0;
        // The loop polls the pad every 10 ms and leaves only through a return in the switch; a
        // negative EPP_GetKey result skips straight to the next poll.
        while (true) {
            try {
                Thread.sleep(10); // 每10豪秒扫描一次
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // A fresh 2-byte buffer is used on each poll, and only its first byte is examined.
            byte[] sPinKey = new byte[2];
            if ((res = mPinpad.EPP_GetKey(sPinKey)) < 0) {
                continue;
            }
            // Each recognised key is also sent to handler, when it is not null, as a Message whose
            // Bundle has POSCMD "INPUT" and DATA set to a two-character code for the key.
            switch (sPinKey[0]) {
                case 0x1B:// 取消输入退出密码键盘
                case (byte) 0x80:// POS取消下载退出密码键盘
                case (byte) 0X81:// 密码键盘定时自动关闭
                    LoggerUtils.d("bKey:" + sPinKey[0]);
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", "0B");
                        bundle.putString("POSCMD", "INPUT");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    // All three exit keys send DATA "0B" and return 0, whatever count had reached,
                    // so 0 here cannot be told apart from a confirm with no digits.
                    return 0;
                case 0x2a:
                    LoggerUtils.d("0x2A");
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", "2A");
                        bundle.putString("POSCMD", "INPUT");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    ++count;
                    LoggerUtils.d("已输入密码长度：" + count);
                    // Reaching six digits ends entry at once: a "0D" message is sent as if confirm
                    // had been pressed, and 6 is returned. Example: six 0x2A presses with no
                    // backspace return 6 without waiting for confirm.
                    if (count >= 6) {
                        if (handler != null) {
                            Message msg = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putString("DATA", "0D");
                            bundle.putString("POSCMD", "INPUT");
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        }
                        return count;
                    }
                    break;
                case 0X0D:// 确认输入
                    LoggerUtils.d("0x0D");
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", "0D");
                        bundle.putString("POSCMD", "INPUT");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    if (count <= 6 && count >= 4) {
                        LoggerUtils.d("结束pin输入失败");
                    }
                    // Confirm returns the current count, which is 0 if nothing was typed or every
                    // digit was erased.
                    return count;
                case 0x08:
                    LoggerUtils.d("0x08");
                    if (handler != null) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("DATA", "08");
                        bundle.putString("POSCMD", "INPUT");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                    if (count > 0) {
                        --count;
                    }
                    break;
                // Any other key value, 0x00 included, leaves the switch without action and the
                // loop polls again.
                default:
                case 0x00:// 正在输入


            }
        }
    }

    // 获取PIN块
    public String GetPinBlock() {
        LoggerUtils.d("GetPinblock start...");
        byte[] sPinBlock = new byte[16];
        // The driver result is used as the PIN block length: a negative value logs and returns
        // null, otherwise that many leading bytes of the 16-byte buffer are converted to a hex
        // string. Example: a result of 8 returns only the first 8 bytes.
        int iRet = (int) mPinpad.EPP_GetPinBlock((byte) 1, sPinBlock);
        if (iRet < 0) {
            LoggerUtils.d("GetPinblock err " + iRet);
            return null;
        }
        LoggerUtils.d("pin block:" + iRet);
        byte[] sPinBlock2 = new byte[iRet];
        for (int i = 0; i < iRet; i++)//只取返回长度内的数据
        {
            sPinBlock2[i] = sPinBlock[i];
        }
        String strEnc = BytesUtils.bytesToHex(sPinBlock2);
        return strEnc;
    }
}

package com.braletec.cashier.device.abcpos;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.IBeeper;

/**
 * 蜂鸣器（设备服务 IBeeper），调用失败只记日志
 */
public class Beeper {
    private static final int BEEP_MS = 200;
    private static final int SHORT_BEEP_MS = 100;
    /**
     * 连续鸣叫的间隔（从上一声开始算）
     */
    private static final int INTERVAL_MS = 200;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 响一声
     */
    public static void beep() {
        startBeep(BEEP_MS);
    }

    /**
     * 响两声（提示重试）
     */
    public static void doubleBeep() {
        beepTimes(2);
    }

    /**
     * 响三声（提示错误）
     */
    public static void tribleBeep() {
        beepTimes(3);
    }

    private static void beepTimes(int times) {
        startBeep(SHORT_BEEP_MS);
        for (int i = 1; i < times; i++) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBeep(SHORT_BEEP_MS);
                }
            }, i * INTERVAL_MS);
        }
    }

    private static void startBeep(int ms) {
        try {
            IBeeper beeper = DeviceHelper.getBeeper();
            if (beeper != null) {
                beeper.startBeep(ms);
            }
        } catch (RemoteException e) {
            LoggerUtils.e("beep RemoteException: " + e.getMessage());
        } catch (DeviceSecurityException e) {
            LoggerUtils.e("beep DeviceSecurityException: " + e.getMessage());
        }
    }
}

package com.braletec.cashier.device.abcpos;

import android.os.RemoteException;

import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.ILed;

/**
 * 非接读卡指示灯（设备服务 ILed），调用失败只记日志
 */
public class Led {
    /**
     * 非接指示灯编号：蓝、黄、绿、红
     */
    public static final int LED_BLUE = 1;
    public static final int LED_YELLOW = 2;
    public static final int LED_GREEN = 3;
    public static final int LED_RED = 4;

    /**
     * 非接寻卡/处理中指示：点亮或熄灭蓝灯
     */
    public static void turnOnRFCardLedForProcess(boolean on) {
        try {
            ILed led = DeviceHelper.getLed();
            if (led == null) {
                return;
            }
            if (on) {
                led.turnOn(LED_BLUE);
            } else {
                led.turnOff(LED_BLUE);
            }
        } catch (RemoteException e) {
            LoggerUtils.e("led RemoteException: " + e.getMessage());
        } catch (DeviceSecurityException e) {
            LoggerUtils.e("led DeviceSecurityException: " + e.getMessage());
        }
    }

    /**
     * 熄灭全部非接指示灯
     */
    public static void turnOffRfCardLedAll() {
        try {
            ILed led = DeviceHelper.getLed();
            if (led == null) {
                return;
            }
            led.turnOff(LED_BLUE);
            led.turnOff(LED_YELLOW);
            led.turnOff(LED_GREEN);
            led.turnOff(LED_RED);
        } catch (RemoteException e) {
            LoggerUtils.e("led RemoteException: " + e.getMessage());
        } catch (DeviceSecurityException e) {
            LoggerUtils.e("led DeviceSecurityException: " + e.getMessage());
        }
    }
}

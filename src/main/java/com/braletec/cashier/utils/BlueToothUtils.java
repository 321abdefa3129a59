/*
 * Reads the local Bluetooth MAC address by reflection. It takes the adapter's private mService
 * object, calls that object's getAddress method, and returns the result only when it is a String.
 * Any other outcome gives null.
 */
package com.braletec.cashier.utils;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BlueToothUtils {

    public static String getBluetoothAddress() {//通过反射方式获取蓝牙设备的mac地址
        String result = null;
        try {
            // Without a default adapter the next step throws NullPointerException, which the catch
            // turns into a null result, as it does for a missing field or method.
            BluetoothAdapter adapter =BluetoothAdapter.getDefaultAdapter();
            //通过反射取得adapter内部的mService
            Field mServiceField = adapter.getClass().getDeclaredField("mService");
            mServiceField.setAccessible(true);
            Object bluetoothManagerService = mServiceField.get(adapter);
            if (bluetoothManagerService == null) {
                return result;
            }
            //得到mService后，反射获取到address
            Method mAddress = bluetoothManagerService.getClass().getMethod("getAddress");
            Object address = mAddress.invoke(bluetoothManagerService);
            if (address != null && address instanceof String) {
                result = (String) address;
            } else {
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}

package com.braletec.utils;

import android.util.Log;

/**
 * 日志工具类
 */
public class LoggerUtils {
    private static final String TAG = "cashier";
    private static boolean isPrint = true;

    public static void configPrint(boolean print) {
        isPrint = print;
    }

    public static void v(String msg) {
        if (isPrint) Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        if (isPrint) Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        if (isPrint) Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (isPrint) Log.e(TAG, String.valueOf(msg));
    }
}

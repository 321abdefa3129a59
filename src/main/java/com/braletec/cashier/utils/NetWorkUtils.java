package com.braletec.cashier.utils;

import android.content.Context;

import com.braletec.utils.DeviceUtil;

/**
 * 网络状态
 */
public class NetWorkUtils {

    public static boolean isNetWorkConnected(Context context) {
        return DeviceUtil.isNetworkAvailable(context);
    }
}

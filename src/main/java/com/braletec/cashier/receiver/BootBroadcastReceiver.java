/*
 * Reacts only to the boot-completed broadcast and reads the autoRun parameter: 1 starts
 * CommPosService, 2 opens StartActivity in a new task, and any other value, including the default
 * 0 when the parameter is unset, starts nothing.
 */
package com.braletec.cashier.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.StartActivity;
import com.braletec.cashier.service.CommPosService;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;

/**
 * 开机后根据配置自动启动服务或Activity
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            LoggerUtils.d("接收到开机广播");
            int autoRun = ParamsUtil.getInt(AppParam.System.autoRun, 0);
            switch (autoRun) {
                case 1:{ // CommPosService
                    LoggerUtils.d("启动 CommPosService 服务");
                    // Each case builds its Intent inside its own braced block, so both cases can
                    // use the name mIntent.
                    Intent mIntent = new Intent(context, CommPosService.class);
                    context.startService(mIntent);
                }
                break;
                case 2:{ // StartActivity
                    LoggerUtils.d("启动 StartActivity");
                    Intent mIntent = new Intent(context, StartActivity.class);
                    //如果是在广播里面启动 Activity，必须指定intent模式，否则报错
                    mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(mIntent);
                }
                break;
                default:
                    break;
            }
        }
    }
}

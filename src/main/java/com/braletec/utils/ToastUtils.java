package com.braletec.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * 提示工具类，可在任意线程调用
 */
public class ToastUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showLong(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    public static void toastOnUiThread(Activity activity, String msg) {
        show(activity, msg, Toast.LENGTH_SHORT);
    }

    private static void show(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        LoggerUtils.d("toast: " + msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // no message shows an empty toast, as Android's text toast did (setText(null))
                Toast.makeText(context.getApplicationContext(), msg == null ? "" : msg, duration).show();
            }
        });
    }
}

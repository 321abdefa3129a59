package com.braletec.cashier.interfaces;

import android.content.DialogInterface;

/**
 * 对话框倒计时结束回调（CustomDialog.Builder.setTimeOut）
 */
public interface DialogTimeOutListener {

    void onTimeOut(DialogInterface dialog);
}

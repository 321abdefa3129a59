package com.braletec.cashier.zxing.listener;

/**
 * 扫码结果回调（CaptureActivity）
 */
public interface ScanerCallBack {

    void onResult(String text);

    void onTimeout();

    void onCancel();
}

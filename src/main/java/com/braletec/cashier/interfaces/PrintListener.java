package com.braletec.cashier.interfaces;

/**
 * 打印结果回调
 */
public interface PrintListener {

    void onPrintFinish();

    void onPrintError(int code, String info);
}

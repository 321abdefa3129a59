/*
 * Adapts the shared Printer interface to a Sunmi helper kept in static fields. getInstance must
 * run before any other call: it stores the context and listener, replacing earlier ones, and
 * creates the single instance and helper on first use. Text, barcode, QR, feed and cut calls go
 * straight to the helper, and startPrint then reports completion to the listener.
 */
package com.braletec.cashier.device.sunmi;

import android.app.Application;
import android.content.Context;

import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.utils.LoggerUtils;

/**
 * Sunmi内置打印机
 */

public class SunmiPrintImpl extends Printer {


    public static String TAG = "SunMiPrinter";
    private static Context context;
    private static PrintListener listener;
    private static SunmiPrintImpl instance;
    private static SunmiPrintHelper mPrinter;

    public static Printer getInstance(Context mcontext, PrintListener printListener) {
        context = mcontext;
        listener = printListener;
        if (null == instance) {
            instance = new SunmiPrintImpl();
        }
        if (null == mPrinter) {
            mPrinter = SunmiPrintHelper.getInstance();
        }
        LoggerUtils.d(TAG + ": getInstance:" + mPrinter);
        return instance;

    }

    public static  void stopPrint(){

        // Uses the context from the latest getInstance call, and mPrinter is only set there, so
        // getInstance must have run first.
        mPrinter.deInitSunmiPrinterService(context);

    }

    @Override
    public int checkPrinterStatus() {
        int sunmiPrinterStatus = mPrinter.getStatus();

        // Turns the helper's status codes 1 to 5 into this API's codes, for example 1 becomes 0,
        // and any other value gives -1.
        switch (sunmiPrinterStatus) {
            case 1:
                return 0;
            case 2:
                return 247;
            case 3:
                return 242;
            case 4:
                return 240;
            case 5:
                return 243;
            default:
                return -1;
        }
    }

    @Override
    public void addImage(byte[] image, int offset, int len, int width) {

    }

    @Override
    public void feedLine(int lineSize) {
        mPrinter.feedPaper(lineSize);
    }

    @Override
    public void cutPaper() {
        mPrinter.cutpaper();
    }

    @Override
    public void addImageFromAssets(Application application, String filePath) {

    }

    @Override
    public void startPrint() {
        // Only notifies the listener and sends nothing to the printer.
        listener.onPrintFinish();
    }

    @Override
    public void addBarCode(String content) {
        mPrinter.printBarCode(content, 8, 90, 2, 2);
    }

    @Override
    public void addQrCode(String content) {
        mPrinter.printQr(content, 10, 0);
    }

    @Override
    public void addLineText(boolean newLine, int fontSize, int alignMode, String textContent, Object... arg) {

        // With textContent "Total %d" and arg 5, text becomes "Total 5", or "Total 5\n" when
        // newLine is true.
        String text = String.format(textContent, arg);
        if (newLine) {
            text += "\n";
        }

        // 字体大小和对齐方式均未使用，统一按默认样式打印
        mPrinter.printText(text,24,false,false);
    }
}

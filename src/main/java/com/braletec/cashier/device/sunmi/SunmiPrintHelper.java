package com.braletec.cashier.device.sunmi;

import android.content.Context;

import com.braletec.utils.LoggerUtils;

/**
 * 商米内置打印机服务
 */
public class SunmiPrintHelper {
    /**
     * getStatus：未连接打印服务
     */
    public static final int NO_PRINTER = 0;

    private static final SunmiPrintHelper helper = new SunmiPrintHelper();
    private SunmiInnerPrinter printerService;

    private SunmiPrintHelper() {
    }

    public static SunmiPrintHelper getInstance() {
        return helper;
    }

    /**
     * 连接打印服务
     */
    public void initSunmiPrinterService(Context context) {
        printerService = SunmiInnerPrinter.getInstance();
        LoggerUtils.i("商米打印服务已连接");
    }

    /**
     * 断开打印服务
     */
    public void deInitSunmiPrinterService(Context context) {
        printerService = null;
        LoggerUtils.i("商米打印服务已断开");
    }

    /**
     * @return 1 正常，2 打印机忙，3 硬件异常，4 缺纸，5 过热；NO_PRINTER 未连接
     */
    public int getStatus() {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return NO_PRINTER;
        }
        return printerService.updatePrinterState();
    }

    public void printText(String content, float size, boolean isBold, boolean isUnderLine) {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return;
        }
        printerService.printText(content, size, isBold, isUnderLine);
    }

    /**
     * @param symbology 条码类型（8 为 CODE128）
     * @param textPos   条码文字位置
     */
    public void printBarCode(String data, int symbology, int height, int width, int textPos) {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return;
        }
        printerService.printBarCode(data, symbology, height, width, textPos);
    }

    public void printQr(String data, int moduleSize, int errLevel) {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return;
        }
        printerService.printQRCode(data, moduleSize, errLevel);
    }

    public void feedPaper(int lines) {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return;
        }
        printerService.lineWrap(lines);
    }

    public void cutpaper() {
        if (printerService == null) {
            LoggerUtils.e("商米打印服务未连接");
            return;
        }
        printerService.cutPaper();
    }
}

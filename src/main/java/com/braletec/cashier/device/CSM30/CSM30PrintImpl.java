/*
 * Adapts the Vellerel print service to the app's Printer base class. Receipt content is queued on
 * the service through the add and feed methods, then startPrint runs the job and reports the
 * outcome to the listener. getInstance must run first, because it creates the shared instance,
 * takes the printer handle from MyApplication and stores the context and listener in static fields
 * that every later call reads. Each later getInstance call replaces the listener, so results go to
 * whichever caller registered last. A RemoteException from the service is printed and, except in
 * checkPrinterStatus, reported to the listener with code -1.
 */
package com.braletec.cashier.device.CSM30;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.vellerel.print.service.VellerelPrinter;
import com.vellerel.print.service.OnPrintResultListener;

/**
 * Printer backed by the Vellerel print service. All callers share one instance, and the printer
 * handle comes from MyApplication.
 */
public class CSM30PrintImpl extends Printer {

    public static String TAG = "CSM30Print";

    private static CSM30PrintImpl instance;
    private static PrintListener listener;
    private static Context context;

    /**
     * Assigned only while still null, so the handle read from MyApplication on the first
     * getInstance call is kept for the life of the process.
     */
    private static VellerelPrinter mPrinter;

    /**
     * 获取该类的实例对象
     */
    public static Printer getInstance(Context context, PrintListener listener) {

        if (instance == null) {
            instance = new CSM30PrintImpl();
        }

        if (mPrinter == null) {
            mPrinter = MyApplication.getInstance().vellerelPrinter;
        }

        CSM30PrintImpl.context = context;
        CSM30PrintImpl.listener = listener;

        return instance;
    }

    @Override
    public int checkPrinterStatus() {

        int status;
        try {
            // A failed service call returns -1, the same value as an unrecognised status, so
            // callers cannot tell the two apart.
            status = mPrinter.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }

        // 将打印机状态码转换为通用状态码
        switch (status) {
            case -257:
                return 251;
            case -256:
                return 242;
            case -4:
                return 247;
            case -3:
                return 225;
            case -2:
                return 243;
            case -1:
                return 240;
            case 0:
                return 0;
            default:
                return -1;
        }
    }

    @Override
    public void feedLine(int lines) {

        // Each blank line is sent as a two-space text line through addLineText, so it gets the
        // same text settings and the same error reporting; a count of 0 or less adds nothing.
        for (int i = 0; i < lines; i++) {
            this.addLineText(true, 1, 0, "  ");
        }
    }

    @Override
    public void startPrint() {

        try {
            // The callbacks read the static listener when the service calls them, not when
            // printing started, so a getInstance call made during a print job redirects its
            // result.
            mPrinter.startPrint(new OnPrintResultListener.Stub() {
                @Override
                public void onFinish() throws RemoteException {
                    listener.onPrintFinish();
                }

                @Override
                public void onError(int error) throws RemoteException {
                    listener.onPrintError(error, "打印机异常");
                }
            });
        } catch (RemoteException e) {
            // A failed start is logged and reported to the listener as an error.
            e.printStackTrace();
            listener.onPrintError(-1, "打印机异常");
        }
    }

    @Override
    public void addImageFromAssets(Application application, String fileName) {

        try {
            byte imgByte[] = getFromAssets(application, fileName);
            // The bytes from getFromAssets go to the service with offset 0.
            this.mPrinter.addImageData(imgByte, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "添加条码失败");
        }
    }

    @Override
    public void addImage(byte[] imgBytes, int offset, int imgWidth, int imgHeight) {

        try {
            this.mPrinter.addImageData(imgBytes, offset);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "添加条码失败");
        }
    }

    @Override
    public void addBarCode(String barCode) {

        try {
            //条码参数设置
            Bundle bundle = new Bundle();
            bundle.putInt("unitWidth", 2);
            bundle.putInt("align", 2);
            bundle.putInt("codeHeight", 48);
            this.mPrinter.addBarCode(barCode, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "添加条码失败");
        }
    }

    @Override
    public void addQrCode(String qrCodeContent) {

        try {
            //二维码参数设置
            Bundle bundle = new Bundle();
            bundle.putInt("imageHeight", 240);
            bundle.putInt("align", 2);
            bundle.putInt("ecLevel", 0);
            this.mPrinter.addQrCode(qrCodeContent, bundle);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "添加二维码失败");
        }
    }

    @Override
    public void addLineText(boolean newline, int font, int align, String format, Object... args) {

        // The text is formatted before any service call, and formatting errors are not caught
        // here, so a bad format string throws out of this method instead of reaching the listener.
        String lineText = String.format(format, args);

        int printerAlign = 0;
        // Align values are swapped for the service: 1 becomes 2, 2 becomes 1, and 0 or any other
        // value gives 0.
        switch (align) {
            case 1:
                printerAlign = 2;
                break;
            case 2:
                printerAlign = 1;
                break;
        }

        try {
            // The same character formats and spacing are set before every line, so a line's style
            // never depends on what earlier calls set.
            this.mPrinter.setHzFormat(0, 1);
            this.mPrinter.setAscFormat(0, 3);
            this.mPrinter.setSpace(0, 0);
            this.mPrinter.addText(lineText, printerAlign);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "添加文本失败");
        }
    }

    @Override
    public void cutPaper() {

    }
}

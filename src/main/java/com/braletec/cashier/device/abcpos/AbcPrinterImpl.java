/*
 * Adapts a device service printer, reached through DeviceHelper, to the Printer base class.
 * getInstance creates the shared instance, stores the listener statically and fetches the IPrinter
 * handle; if fetching throws, it asks DeviceHelper to rebind, reports an error and still returns
 * the instance. The add and feed methods pass each item to the service with its layout settings in
 * a Bundle, and startPrint sets the print density, then starts the job and sends the outcome to
 * the listener through a PrinterListener stub. The other methods call DeviceHelper.getPrinter() on
 * each use. Service exceptions are printed and reported to the listener with code -1, except in
 * checkPrinterStatus, which returns -1 instead.
 */
package com.braletec.cashier.device.abcpos;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;

import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.PrinterListener;

public class AbcPrinterImpl extends Printer {

    public String TAG = "AbcPrinter";

    private static AbcPrinterImpl instance;
    private static IPrinter printerModule;
    private static PrintListener listener;

    public static Printer getInstance(PrintListener listener) {

        if (instance == null) {
            instance = new AbcPrinterImpl();
        }

        AbcPrinterImpl.listener = listener;

        // The printer is fetched only while printerModule is null, so after a failed fetch the
        // next getInstance call tries again.
        try {
            if (printerModule == null) {
                printerModule = DeviceHelper.getPrinter();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DeviceHelper.rebindDeviceService();
            // The error goes to the listener stored just above, so the caller hears of the failure
            // during getInstance itself.
            AbcPrinterImpl.listener.onPrintError(-1, "获取打印服务失败");
        }

        return instance;
    }

    @Override
    public int checkPrinterStatus() {

        try {
            // The service's status code is returned unchanged, not translated, and either
            // exception gives -1.
            return DeviceHelper.getPrinter().getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        }

        return -1;
    }

    @Override
    public void feedLine(int lines) {

        try {
            DeviceHelper.getPrinter().feedLine(lines);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void addImageFromAssets(Application application, String fileName) {

        // Asset images are always sent with fixed settings of width 384, height 104 and offset 0.
        Bundle bundle = new Bundle();
        bundle.putInt("offset", 0);
        bundle.putInt("width", 384);
        bundle.putInt("height", 104);

        try {
            DeviceHelper.getPrinter().addImage(bundle, getFromAssets(application, fileName));
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void addImage(byte[] imgBytes, int offset, int imgWidth, int imgHeight) {

        Bundle bundle = new Bundle();
        bundle.putInt("offset", offset);
        bundle.putInt("width", imgWidth);
        bundle.putInt("height", imgHeight);

        try {
            DeviceHelper.getPrinter().addImage(bundle, imgBytes);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void addBarCode(String barCode) {

        Bundle bundle = new Bundle();
        bundle.putInt("align", 1);
        bundle.putInt("width", 500);
        bundle.putInt("height", 70);

        try {
            DeviceHelper.getPrinter().addBarCode(bundle, barCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void addQrCode(String qrCode) {

        Bundle bundle = new Bundle();

        // Content shorter than 100 characters gets offset 100 and height 200; longer content gets
        // offset 60 and height 250. Example: a 120-character payload uses 60 and 250.
        if (qrCode.length() < 100) {
            bundle.putInt("offset", 100);
            bundle.putInt("expectedHeight", 200);
        } else {
            bundle.putInt("offset", 60);
            bundle.putInt("expectedHeight", 250);
        }

        try {
            DeviceHelper.getPrinter().addQrCode(bundle, qrCode);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void addLineText(boolean newline, int font, int align, String format, Object... args) {

        Bundle bundle = new Bundle();
        bundle.putInt("font", font);
        bundle.putInt("align", align);
        bundle.putBoolean("newline", newline);

        // The outer catch takes any exception, so a bad format string drops the line silently,
        // with no listener call.
        try {
            String content = String.format(format, args);
            // A line that formats to an empty string sends nothing to the service.
            if (content != null && content.length() > 0) {

                try {
                    // escapeCode returns its input unchanged here, so the formatted text reaches
                    // the service as is.
                    DeviceHelper.getPrinter().addText(bundle, this.escapeCode(content));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    listener.onPrintError(-1, "打印服务异常");
                } catch (DeviceSecurityException e) {
                    e.printStackTrace();
                    listener.onPrintError(-1, "打印服务异常");
                }
            }
        } catch (Exception e) {
            // 格式化失败时忽略该行
        }
    }

    @Override
    public void startPrint() {

        try {
            DeviceHelper.getPrinter().setGray(8);//每次打印前要设置打印浓度
            DeviceHelper.getPrinter().startPrint(new PrinterListener.Stub() {
                @Override
                public void onFinish() throws RemoteException {
                    // Both callbacks read the static listener when the service calls them, so the
                    // listener from the most recent getInstance call receives the result.
                    LoggerUtils.i(TAG + "======printRecord onFinish:");
                    listener.onPrintFinish();
                }

                @Override
                public void onError(int error) throws RemoteException {
                    LoggerUtils.i(TAG + "======printRecord error:" + error);
                    // The service's error code passes to the listener unchanged, with its text
                    // taken from getErrorInfo.
                    listener.onPrintError(error, getErrorInfo(error));
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "打印服务异常");
        }
    }

    @Override
    public void cutPaper() {

    }

    public String escapeCode(String content) {
        return content;
    }
}

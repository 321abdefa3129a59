/*
 * Drives a printer service reached through a binder proxy, turning the shared Printer calls into
 * commands in one service-side transaction. getInstance must run first: it keeps one shared
 * instance, stores the listener and binds the static printerModule that every other method uses. A
 * print job runs as PrePrint to open the transaction, then addLineText, feedLine, image, barcode,
 * QR or cut calls to add to it, then startPrint to end and commit it. Failures are printed, and
 * most also go to the listener as onPrintError(-1, "").
 */
package com.braletec.cashier.device.hisense;

import android.app.Application;
import android.os.RemoteException;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.elrero.npsdk.printer.IPrinterService;

public class HisensePrinterImpl extends Printer {
    public String TAG = "";
    private static HisensePrinterImpl instance;
    /**
     * Static binder proxy, bound at most once and shared by every instance method, so no method
     * works until getInstance has bound it.
     */
    private static IPrinterService printerModule;
    /**
     * Replaced on every getInstance call, so only the most recent caller gets callbacks.
     */
    private static PrintListener listener;


    /**
     * A failed bind is reported to the new listener, but the instance is still returned with
     * printerModule left null, and the next call tries the bind again.
     */
    public static Printer getInstance(PrintListener mListener) {
        if (instance == null) {
            instance = new HisensePrinterImpl();
        }
        listener = mListener;
        try {
            if (printerModule == null) {
                printerModule = IPrinterService.Stub.asInterface(MyApplication.getInstance().hsServiceManager.getService(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }

        return instance;
    }

    @Override
    public int checkPrinterStatus() {
        // Maps the service's status to the codes callers expect: states 0 and 1 both give 0
        // (ready), while unlisted states and a RemoteException give -1.
        try {
            int state = printerModule.checkStatus();
            switch (state) {
                case -3:
                    //缺纸
                    return 242;
                case -2:
                    //过热
                    return 230;
                case -1:
                    //打印机未准备就绪
                    return 240;
                case 0:
                    //传输状态打印机就绪
                    return 0;
                case 1:
                    //后台打印机就绪
                    return 0;
                case -10:
                    //电池电量过低
                    return 228;
                default:
                    return -1;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public void PrePrint() {
        try {
            // Must come before the add calls, which fill the transaction that startPrint later
            // ends and commits.
            printerModule.beginTranscation();
        } catch (Exception e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }

    }





    @Override
    public void feedLine(int linsNum) {
        try {
            printerModule.addFeedLine(linsNum);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }
    }


    @Override
    public void startPrint() {
        try {
            // endTranscation returns the number of the transaction it closes, and commit needs
            // that number to print it.
            int transactionNum = printerModule.endTranscation();
            printerModule.commit(transactionNum);
            try {
                // Blocks the calling thread for a fixed 2 s before reporting finish; an interrupt
                // only cuts the wait short, and finish is still reported.
                Thread.sleep(2000);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            listener.onPrintFinish();
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }
    }


    public String escapeCode(String command) {
        return command;
    }

    @Override
    public void addLineText(boolean feedLine, int fontSize, int align, String fmt, Object... args) {
        // The text is formatted before the size command, so a bad format string throws from here
        // before anything is sent.
        String content = String.format(fmt, args);
        if (feedLine) {
            content += "\n";
        }
        //字体大小
        switch (fontSize) {
            // Sizes 0 and 1 both select normal text and 2 selects double; any other value sends no
            // size command, so the service keeps whatever size was set before.
            case 0:
                try {
                    printerModule.addTextSizeNormal();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    printerModule.addTextSizeNormal();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    printerModule.addTextSizeDouble();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                break;
        }
        //字体对齐方式
        int degree = 0;
        // Alignments 1 and 2 pass through unchanged, and every other value, 0 included, sends 0.
        switch (align) {
            case 1:
                degree = 1;
                break;
            case 2:
                degree = 2;
                break;
        }
        try {
            printerModule.addText(content, degree);
        } catch (RemoteException e) {
            e.printStackTrace();
            // Only a failure of addText itself reaches the listener; a failed size command is only
            // printed.
            listener.onPrintError(-1, "");
        }
    }

    @Override
    public void cutPaper() {
        try {
            printerModule.addCut();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addImageFromAssets(Application application, String name) {
        try {
            // Images are sent with alignment 0, while addBarCode and addQrCode send 1 first.
            printerModule.setAlign(0);
            printerModule.addImage(getBitmap(application, name));
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }
    }

    @Override
    public void addImage(byte[] bitmapData, int width, int height, int mode) {

    }

    @Override
    public void addBarCode(String barcode) {
        try {
            printerModule.setAlign(1);
            printerModule.addBarcode(barcode);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }
    }

    @Override
    public void addQrCode(String qrcode) {
        try {
            printerModule.setAlign(1);
            printerModule.addQRCode(qrcode, 10);
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onPrintError(-1, "");
        }
    }


}

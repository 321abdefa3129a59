/*
 * Builds a print job as a static list of byte blocks and sends it in one batch through the
 * IMyBinder taken from the application. getInstance stores the context and listener and reconnects
 * to the first USB printer path on every call. PrePrint clears the list, the add, feed and cut
 * methods append to it, and startPrint hands the whole list to WriteSendData, which reports
 * success or failure to the listener. The list, address and connection flag are static, so all
 * callers share one pending job.
 */
package com.braletec.cashier.device.haoshun;

import android.app.Application;
import android.content.Context;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.utils.LoggerUtils;

import java.util.ArrayList;
import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.utils.DataForSendToPrinterPos80;
import net.posprinter.utils.PosPrinterDev;
import net.posprinter.utils.StringUtils;

public class HaoShunPrintImpl extends Printer {

    public static String TAG = "HaoShunPrint";

    private static Context context;
    private static HaoShunPrintImpl instance;
    private static IMyBinder mPrinter;
    private static PrintListener listener;
    /**
     * Only PrePrint removes entries, so if a job starts without it, startPrint sends the earlier
     * content again.
     */
    private static List<byte[]> list = new ArrayList<>();
    private static String usbAddress;
    /**
     * Written only inside the connect and disconnect callbacks.
     */
    private static boolean isConectPrinter;

    public static Printer getInstance(Context context, PrintListener listener) {
        if (instance == null) {
            instance = new HaoShunPrintImpl();
        }
        // The binder is fetched once from the application, and later calls keep that first one.
        if (mPrinter == null) {
            mPrinter = MyApplication.getInstance().hsPrinter;
        }
        HaoShunPrintImpl.context = context;
        HaoShunPrintImpl.listener = listener;
        connectUSB();
        return instance;
    }

    /**
     * Uses only the first USB path found. With a null or empty list, or an empty address, it
     * clears usbAddress and the flag and returns without connecting.
     */
    public static void connectUSB() {
        List<String> usb_list = PosPrinterDev.GetUsbPathNames(context);
        if(usb_list==null || usb_list.isEmpty()){
            usbAddress = null;
            isConectPrinter = false;
            return;
        }
        usbAddress = usb_list.get(0);
        LoggerUtils.d(TAG + ": usbAddress:" + usbAddress);

        if (usbAddress == null || usbAddress.equals("")) {
            isConectPrinter = false;
            return;
        }

        mPrinter.ConnectUsbPort(context, usbAddress, new TaskCallback() {

            @Override
            public void OnSucceed() {
                LoggerUtils.d(TAG + ": ConnectUsbPort true");
                isConectPrinter = true;
            }

            @Override
            public void OnFailed() {
                LoggerUtils.d(TAG + ": ConnectUsbPort false");
                isConectPrinter = false;
            }
        });
    }

    public static void disConnectUSB() {
        if (mPrinter != null) {
            mPrinter.DisconnectCurrentPort(new TaskCallback() {
                @Override
                public void OnSucceed() {
                    isConectPrinter = false;
                }

                @Override
                public void OnFailed() {

                }
            });
        }
    }

    /**
     * Returns 0 whenever connectUSB found a path, whether or not the connect callback succeeded,
     * and -1 otherwise.
     */
    @Override
    public int checkPrinterStatus() {
        if(usbAddress==null || usbAddress.equals("")){
            return -1;
        }
        return 0;
    }

    @Override
    public void feedLine(int count) {
        // Each fed line is its own block: reset, centre, a single space, then print and feed. A
        // count of 0 or less adds nothing.
        for (int i = 0; i < count; i++) {
            list.add(DataForSendToPrinterPos80.initializePrinter());
            list.add(DataForSendToPrinterPos80.selectAlignment(1));
            list.add(StringUtils.strTobytes(" "));
            list.add(DataForSendToPrinterPos80.printAndFeedLine());
        }
    }

    @Override
    public void cutPaper() {
        list.add(DataForSendToPrinterPos80.initializePrinter());
        list.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(0));
        list.add(DataForSendToPrinterPos80.printAndFeedLine());
    }

    @Override
    public void PrePrint() {
        list.clear();
    }

    @Override
    public void startPrint() {
        mPrinter.WriteSendData(new TaskCallback() {

            @Override
            public void OnSucceed() {
                listener.onPrintFinish();
            }

            @Override
            public void OnFailed() {
                listener.onPrintError(-1, "打印机异常");
            }
        }, new ProcessData() {

            @Override
            public List<byte[]> processDataBeforeSend() {
                return list;
            }
        });
    }

    @Override
    public void addBarCode(String data) {
        list.add(DataForSendToPrinterPos80.initializePrinter());
        list.add(DataForSendToPrinterPos80.selectAlignment(1));

        list.add(DataForSendToPrinterPos80.selectHRICharacterPrintPosition(2));
        // 设置条码可识别字符位置在条码下方
        list.add(DataForSendToPrinterPos80.setBarcodeWidth(2));
        list.add(DataForSendToPrinterPos80.setBarcodeHeight(80));
        list.add(DataForSendToPrinterPos80.printBarcode(73, data.length(), data));
        list.add(DataForSendToPrinterPos80.printAndFeedLine());
    }

    @Override
    public void addQrCode(String data) {
        list.add(DataForSendToPrinterPos80.initializePrinter());
        list.add(DataForSendToPrinterPos80.selectAlignment(1));
        list.add(DataForSendToPrinterPos80.printQRcode(8, 48, data));
        list.add(DataForSendToPrinterPos80.printAndFeedLine());
    }

    @Override
    public void addImage(byte[] data, int width, int heightType, int alignType) {

    }

    @Override
    public void addImageFromAssets(Application application, String imageName) {

    }

    @Override
    public void addLineText(boolean close, int textSize, int alignType, String text, Object... args) {
        // Formatting happens before any block is added, so a bad pattern throws without leaving a
        // partial block in the list.
        String _text = String.format(text, args);

        list.add(DataForSendToPrinterPos80.initializePrinter());
        // Only textSize 2 adds a size block; any other size follows the initializePrinter block
        // just added.
        switch (textSize) {
            case 2://4倍
                list.add(DataForSendToPrinterPos80.selectCharacterSize(17));//0x11
                break;
        }
        // Caller values are swapped here: alignType 1 sends 2, alignType 2 sends 1, and any other
        // value, negatives included, sends 0.
        switch (alignType) {
            case 1:
                list.add(DataForSendToPrinterPos80.selectAlignment(2));
                break;
            case 2:
                list.add(DataForSendToPrinterPos80.selectAlignment(1));
                break;
            default:
                list.add(DataForSendToPrinterPos80.selectAlignment(0));
                break;
        }
        list.add(StringUtils.strTobytes(_text));
        list.add(DataForSendToPrinterPos80.printAndFeedLine());
    }
}

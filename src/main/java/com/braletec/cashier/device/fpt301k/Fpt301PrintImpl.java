/*
 * Drives a USB receipt printer through the msprintsdk UsbDriver, writing each alignment, size,
 * text, QR, feed and cut command to the device as soon as it is called. All fields are static, so
 * every caller shares one driver, one open device, and the context and listener last given to
 * getInstance. getUsbDriverService must run before any print or status call, because it creates
 * mUsbManager and mUsbDriver and registers the receiver that opens or drops mUsbDev1.
 * checkPrinterStatus connects if needed, then reads status bytes and maps them to the codes
 * callers see.
 */
package com.braletec.cashier.device.fpt301k;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.msprintsdk.PrintCmd;
import com.msprintsdk.UsbDriver;

import java.util.HashMap;
import java.util.Iterator;

public class Fpt301PrintImpl extends Printer {

    public static String TAG = "Fpt301PrintImpl";

    /**
     * Null until getUsbDriverService runs, so print calls before that throw NullPointerException;
     * inside checkConnStatus the exception is caught and turned into false.
     */
    private static UsbDriver mUsbDriver;
    private static UsbManager mUsbManager;
    private static Context context;
    /**
     * The printer that every write targets. It is set when a matching device opens in
     * checkConnStatus or the receiver, and cleared on detach.
     */
    private static UsbDevice mUsbDev1;
    private static Fpt301PrintImpl instance;
    private static PrintListener listener;

    /**
     * Used both for the permission PendingIntent and in the receiver filter, so the grant result
     * comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.usb.sample.USB_PERMISSION";

    /**
     * A device counts as this printer only when its vendor id equals VENDORID and its product id
     * is one of these three. The same test is repeated in the receiver and in checkConnStatus.
     */
    private static final int PID11 = 8211;
    private static final int PID13 = 8213;
    private static final int PID15 = 8215;
    private static final int VENDORID = 1305;

    /**
     * Creates the instance only once, but overwrites the static context and listener on every
     * call, so the latest caller gets the callbacks. It does not set up the USB driver.
     */
    public static Printer getInstance(Context context, PrintListener listener) {
        if (instance == null) {
            instance = new Fpt301PrintImpl();
        }
        Fpt301PrintImpl.context = context;
        Fpt301PrintImpl.listener = listener;
        LoggerUtils.d(TAG + ": getInstance");
        return instance;
    }

    /**
     * Returns -1 when no connection can be made or the status is unreadable, 0 when ready, and
     * otherwise a fixed code per status. For example, if getPrinterStatus gives 3 the caller gets
     * 247, and an unlisted value such as 2 gives -1.
     */
    @Override
    public int checkPrinterStatus() {
        LoggerUtils.d(TAG + ": checkConnStatus");
        if (checkConnStatus() == false) {
            return -1;
        }
        int status = getPrinterStatus(mUsbDev1);
        LoggerUtils.d(TAG + ": getPrinterStatus=" + status);
        switch (status) {
            // On a ready result of 0 or 8, the default alignment, rotation, underline and line
            // spacing are rewritten before 0 is reported.
            case 0:
            case 8:
                getCommonSettings(mUsbDev1);
                return 0;
            case 1:
                return 251;
            case 3:
                return 247;
            case 4:
                return 242;
            case 5:
                return 243;
            case 6:
                return 246;
            case 7:
                return 240;
            default:
                return -1;
        }
    }

    @Override
    public void cutPaper() {

    }

    @Override
    public void feedLine(int count) {
        mUsbDriver.write(PrintCmd.PrintFeedline(count), mUsbDev1);
    }

    /**
     * Feeds and cuts, then calls onPrintFinish as soon as the writes are issued; no write result
     * is checked first.
     */
    @Override
    public void startPrint() {
        setFeedCut(0, mUsbDev1);
        listener.onPrintFinish();
    }

    @Override
    public void addBarCode(String data) {

    }

    @Override
    public void addQrCode(String data) {
        // Left alignment is restored after the QR code so that later text is not centred.
        mUsbDriver.write(PrintCmd.SetAlignment(1), mUsbDev1);
        mUsbDriver.write(PrintCmd.PrintQrcode(data, 10, 2, 0), mUsbDev1);
        mUsbDriver.write(PrintCmd.PrintFeedline(1));
        mUsbDriver.write(PrintCmd.SetAlignment(0), mUsbDev1);
    }

    @Override
    public void addImage(byte[] data, int width, int heightType, int alignType) {

    }

    @Override
    public void addImageFromAssets(Application application, String imageName) {

    }

    @Override
    public void addLineText(boolean close, int textSize, int alignType, String text, Object... args) {
        mUsbDriver.write(PrintCmd.SetAlignment(alignType), mUsbDev1);
        // textSize 0 and 1 both select normal size. Any value other than 0, 1 or 2 sends no size
        // command, so the size left by the previous line still applies.
        switch (textSize) {
            case 0://1倍字体大小
                mUsbDriver.write(PrintCmd.SetSizetext(0, 0), mUsbDev1);
                break;
            case 1:
                mUsbDriver.write(PrintCmd.SetSizetext(0, 0), mUsbDev1);
                break;
            case 2://4倍
                mUsbDriver.write(PrintCmd.SetSizetext(1, 1), mUsbDev1);
                break;
        }

        // text is a format pattern, so a literal percent sign must be written as %% or
        // String.format throws.
        String _text = String.format(text, args);

        if (close) {
            mUsbDriver.write(PrintCmd.PrintString(_text, 0), mUsbDev1);
        } else {
            mUsbDriver.write(PrintCmd.PrintString(_text, 1), mUsbDev1);
        }
    }

    /**
     * Builds the UsbManager and the driver from the static context and gives the driver a
     * PendingIntent for permission requests. It then registers mUsbReceiver for detach and
     * permission broadcasts. Calling it again replaces the driver.
     */
    public void getUsbDriverService() {
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbDriver = new UsbDriver(mUsbManager, context);
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mUsbDriver.setPermissionIntent(permissionIntent);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        LoggerUtils.d(TAG + ": registerReceiver");
    }

    /**
     * Keeps mUsbDev1 in step with the hardware: it opens a matching device on attach or on granted
     * permission, and closes and forgets it on detach. Devices with other ids are ignored, and
     * mUsbDev1 changes only when an open succeeds.
     */
    public BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice usbDevice;
            String action = intent.getAction();
            LoggerUtils.d(TAG + ": mUsbReceiver action =" + action);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

                if (mUsbDriver.usbAttached(intent)) {
                    usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if ((usbDevice.getProductId() == PID11 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID13 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID15 && usbDevice.getVendorId() == VENDORID)) {    //判断是何设备
                        if (mUsbDriver.openUsbDevice(usbDevice)) {
                            mUsbDev1 = usbDevice;
                        }
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if ((usbDevice.getProductId() == PID11 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID13 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID15 && usbDevice.getVendorId() == VENDORID)) {    //判断是何设备
                    mUsbDriver.closeUsbDevice(usbDevice);
                    mUsbDev1 = null;
                }
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice1 = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if ((usbDevice1.getProductId() == PID11 && usbDevice1.getVendorId() == VENDORID) || (usbDevice1.getProductId() == PID13 && usbDevice1.getVendorId() == VENDORID) || (usbDevice1.getProductId() == PID15 && usbDevice1.getVendorId() == VENDORID)) {
                            //用户已授予权限
                            if (mUsbDriver.openUsbDevice(usbDevice1)) {
                                mUsbDev1 = usbDevice1;
                            }
                        }
                    } else {
                        ToastUtils.show(context, "permission denied for device");
                        Log.d(TAG, "permission denied for device " + usbDevice1);
                        //用户不允许访问
                    }
                }
            }
        }
    };

    /**
     * Returns true at once if the driver already reports a connection. Otherwise it scans the
     * attached devices and acts on the first match only. Without permission it returns false; with
     * permission it opens the device, stores it, sends SetClean and returns the open result. It
     * returns false when no device matches or anything throws.
     */
    private boolean checkConnStatus() {
        boolean result = false;
        try {
            Log.d(TAG, "mUsbDriver.isConnected()= " + mUsbDriver);
            Log.d(TAG, "mUsbDriver.isConnected()= " + mUsbDriver.isConnected());
            if (mUsbDriver.isConnected() == false) {
                UsbDevice usbDevice;
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
                while (deviceIterator.hasNext()) {
                    usbDevice = deviceIterator.next();
                    if ((usbDevice.getProductId() == PID11 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID13 && usbDevice.getVendorId() == VENDORID) || (usbDevice.getProductId() == PID15 && usbDevice.getVendorId() == VENDORID)) {    //判断是何设备
                        Log.d(TAG, "mUsbDriver.isConnected() 1 =" + usbDevice.getProductId());
                        Log.d(TAG, "mUsbDriver.isConnected() 1 =" + usbDevice.getVendorId());
                        Log.d(TAG, "mUsbDriver.isConnected() 2");
                        boolean permission = mUsbDriver.usbAttached(usbDevice);
                        if (permission) {
                            try {
                                Log.d(TAG, "mUsbDriver.isConnected() 3");
                                result = mUsbDriver.openUsbDevice(usbDevice);
                                Log.d(TAG, "mUsbDriver.isConnected() 4=" + result);
                                if (result) {
                                    mUsbDev1 = usbDevice;
                                    setClean();
                                    LoggerUtils.d("连接打印机成功");
                                } else {
                                    LoggerUtils.i("连接打印机失败");
                                    // The cast needs context to be an Activity; any other Context
                                    // throws here, and the catch below returns false.
                                    ToastUtils.toastOnUiThread((Activity) context, "连接打印机失败");
                                }
                                return result;
                            } catch (Exception e) {
                                LoggerUtils.i(e.getMessage());
                                return false;
                            }
                        } else {
                            return false;
                        }
                    }
                }
            } else {
                Log.d(TAG, "mUsbDriver.isConnected() 5");
                return true;
            }
        } catch (Exception e) {
            LoggerUtils.i(e.getMessage());
        }
        return result;
    }

    /**
     * Queries four status bytes in order and stops at the first nonzero check. nRet starts at -1,
     * so a failed first read returns -1, but once a check gives 0, a later failed read leaves nRet
     * at 0 and the next status is queried. For example, if status 1 checks to 0 and status 2 to 3,
     * the method returns 3 without reading statuses 3 and 4.
     */
    private int getPrinterStatus(UsbDevice usbDev) {
        int nRet = -1;
        byte[] status1 = new byte[1];
        byte[] cmd = PrintCmd.GetStatus1();
        int ret = mUsbDriver.read(status1, cmd, usbDev);
        if (ret > 0) {
            nRet = PrintCmd.CheckStatus1(status1[0]);
        }
        if (nRet != 0){
            return nRet;
        }

        byte[] status2 = new byte[1];
        cmd = PrintCmd.GetStatus2();
        ret = mUsbDriver.read(status2, cmd, usbDev);
        if (ret > 0) {
            nRet = PrintCmd.CheckStatus2(status2[0]);
        }
        if (nRet != 0){
            return nRet;
        }

        byte[] status3 = new byte[1];
        cmd = PrintCmd.GetStatus3();
        ret = mUsbDriver.read(status3, cmd, usbDev);
        if (ret > 0) {
            nRet = PrintCmd.CheckStatus3(status3[0]);
        }
        if (nRet != 0){
            return nRet;
        }

        byte[] status4 = new byte[1];
        cmd = PrintCmd.GetStatus4();
        ret = mUsbDriver.read(status4, cmd, usbDev);
        if (ret > 0) {
            nRet = PrintCmd.CheckStatus4(status4[0]);
        }
        return nRet;
    }

    /**
     * Feeds five lines, then cuts; left goes to PrintCutpaper unchanged, and startPrint passes 0.
     */
    private void setFeedCut(int left, UsbDevice usbDev) {
        mUsbDriver.write(PrintCmd.PrintFeedline(5), usbDev);
        mUsbDriver.write(PrintCmd.PrintCutpaper(left), usbDev);
    }

    private void getCommonSettings(UsbDevice usbDev) {
        mUsbDriver.write(PrintCmd.SetAlignment(0), usbDev);
        mUsbDriver.write(PrintCmd.SetRotate(0), usbDev);
        mUsbDriver.write(PrintCmd.SetUnderline(0), usbDev);
        mUsbDriver.write(PrintCmd.SetLinespace(20), usbDev);
    }


    private void setClean() {
        mUsbDriver.write(PrintCmd.SetClean());
    }

    /**
     * Does nothing if getUsbDriverService never ran; mUsbDev1 is left set after the close.
     */
    public static void disConnectUSB() {
        if (mUsbDriver != null) {
            boolean result = mUsbDriver.closeUsbDevice(mUsbDev1);
            Log.d(TAG, "释放打印机：" + result);
        }
    }
}

/*
 * Stand-in for the posprinter SDK's printer service (net.posprinter.service.PosprinterService, no
 * registry serves it). Its binder (an IMyBinder) connects to a USB printer by its device path
 * (a device the UsbManager lists) and sends it the app's ESC/POS bytes; the printer on the cable is
 * the stand-in PRINTER, whose getPrintedLines() holds what it printed.
 */
package net.posprinter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.EscPosPrinter;
import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;

import java.util.List;

public class PosprinterService extends Service {
    public static final EscPosPrinter PRINTER = new EscPosPrinter("posprinter");

    private final MyBinder binder = new MyBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyBinder extends Binder implements IMyBinder {
        private String connectedPath;

        @Override
        public void ConnectUsbPort(Context context, String usbPathName, TaskCallback callback) {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (usbManager != null && usbPathName != null && usbManager.getDeviceList().containsKey(usbPathName)) {
                connectedPath = usbPathName;
                callback.OnSucceed();
            } else {
                connectedPath = null;
                callback.OnFailed();
            }
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            connectedPath = null;
            callback.OnSucceed();
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            if (connectedPath == null) {
                callback.OnFailed();
                return;
            }
            List<byte[]> data = processData.processDataBeforeSend();
            if (data != null) {
                for (byte[] bytes : data) {
                    PRINTER.write(bytes);
                }
            }
            callback.OnSucceed();
        }
    }
}

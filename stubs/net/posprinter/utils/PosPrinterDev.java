/*
 * Stand-in for the posprinter SDK's device lister (net.posprinter.utils.PosPrinterDev, no registry
 * serves it): the path names of the USB devices attached (as the UsbManager lists them).
 */
package net.posprinter.utils;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class PosPrinterDev {

    public static List<String> GetUsbPathNames(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        return new ArrayList<>(usbManager.getDeviceList().keySet());
    }
}

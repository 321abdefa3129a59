/*
 * Stand-in for the msprint SDK's USB driver (com.msprintsdk.UsbDriver, no registry serves it). It
 * opens USB devices through the UsbManager (asking for permission with the given intent when it is
 * missing) and sends command bytes to the printer on the cable, the stand-in PRINTER, whose
 * getPrintedLines() holds what it printed; read() sends a status request and returns its answer.
 */
package com.msprintsdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import net.posprinter.EscPosPrinter;

import java.util.HashMap;
import java.util.Map;

public class UsbDriver {
    public static final EscPosPrinter PRINTER = new EscPosPrinter("msprint");

    private final UsbManager usbManager;
    private PendingIntent permissionIntent;
    private final Map<String, UsbDeviceConnection> connections = new HashMap<>();
    // the device last opened, used by the calls that name none
    private UsbDevice current;

    public UsbDriver(UsbManager usbManager, Context context) {
        this.usbManager = usbManager;
    }

    public void setPermissionIntent(PendingIntent permissionIntent) {
        this.permissionIntent = permissionIntent;
    }

    public boolean usbAttached(Intent intent) {
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        return device != null && usbAttached(device);
    }

    /**
     * True when the app may use the device; otherwise permission is asked for and the answer comes
     * as the permission intent's broadcast.
     */
    public boolean usbAttached(UsbDevice device) {
        if (usbManager.hasPermission(device)) {
            return true;
        }
        usbManager.requestPermission(device, permissionIntent);
        return false;
    }

    public synchronized boolean openUsbDevice(UsbDevice device) {
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) {
            return false;
        }
        connections.put(device.getDeviceName(), connection);
        current = device;
        return true;
    }

    public synchronized boolean closeUsbDevice(UsbDevice device) {
        if (device == null) {
            return false;
        }
        UsbDeviceConnection connection = connections.remove(device.getDeviceName());
        if (connection == null) {
            return false;
        }
        connection.close();
        if (current != null && current.getDeviceName().equals(device.getDeviceName())) {
            current = null;
        }
        return true;
    }

    public synchronized boolean isConnected() {
        return !connections.isEmpty();
    }

    public void write(byte[] data) {
        write(data, current);
    }

    public synchronized void write(byte[] data, UsbDevice device) {
        if (isOpen(device)) {
            PRINTER.write(data);
        }
    }

    /**
     * Sends cmd and copies the printer's answer into buf; returns the number of bytes read, or -1
     * when the device is not open.
     */
    public synchronized int read(byte[] buf, byte[] cmd, UsbDevice device) {
        if (!isOpen(device)) {
            return -1;
        }
        byte[] answer = PRINTER.write(cmd);
        int len = Math.min(answer.length, buf.length);
        System.arraycopy(answer, 0, buf, 0, len);
        return len;
    }

    private boolean isOpen(UsbDevice device) {
        return device != null && connections.containsKey(device.getDeviceName());
    }
}

/*
 * Stand-in for the PAX GL comm helper's USB host channel implementation (no registry serves it): it
 * lists the devices the UsbManager knows and talks to the UsbPeer attached under the chosen
 * device's name.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.List;

class UsbHost implements ICommUsbHost {
    private static final String TAG = "UsbHost";

    private final Context context;
    private UsbDevice device;
    private UsbPeer peer;

    UsbHost(Context context) {
        this.context = context;
    }

    @Override
    public List<IUsbDeviceInfo> getPeerDevice() {
        List<IUsbDeviceInfo> list = new ArrayList<>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return list;
        }
        for (final UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            list.add(new IUsbDeviceInfo() {
                @Override
                public UsbDevice getDevice() {
                    return usbDevice;
                }

                @Override
                public boolean isPaxDevice() {
                    return usbDevice.getVendorId() == UsbPeer.PAX_VENDOR_ID;
                }
            });
        }
        return list;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex) {
        this.device = device;
    }

    @Override
    public void setPaxSpecialDevice(boolean special) {
        // the stand-in pipe has no separate transfer mode for special devices
    }

    @Override
    public synchronized void connect() throws CommException {
        if (device == null) {
            throw new CommException("no usb device set");
        }
        UsbPeer found = UsbPeer.get(device.getDeviceName());
        if (found == null) {
            throw new CommException("no answer from " + device.getDeviceName());
        }
        peer = found;
    }

    @Override
    public synchronized void disconnect() {
        peer = null;
    }

    @Override
    public void send(byte[] data) throws CommException {
        UsbPeer to = connected();
        log("send", data);
        to.deliver(data);
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        byte[] data = connected().takeForHost();
        if (data.length > 0) {
            log("recv", data);
        }
        return data;
    }

    private synchronized UsbPeer connected() throws CommException {
        if (peer == null) {
            throw new CommException("not connected");
        }
        return peer;
    }

    private void log(String what, byte[] data) {
        if (GLCommDebug.level == GLCommDebug.EDebugLevel.DEBUG_LEVEL_ALL) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(String.format("%02X", b));
            }
            Log.d(TAG, what + ": " + sb);
        }
    }
}

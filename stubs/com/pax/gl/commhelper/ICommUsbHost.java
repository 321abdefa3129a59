/*
 * Stand-in for the PAX GL comm helper's USB host channel (com.pax.gl.commhelper.ICommUsbHost, no
 * registry serves it): a byte pipe to a terminal on the USB cable.
 */
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.exception.CommException;

import java.util.List;

public interface ICommUsbHost {

    /**
     * The USB devices attached, each marked whether it is a PAX device.
     */
    List<IUsbDeviceInfo> getPeerDevice();

    /**
     * Picks the device to talk to; usbInterface null means its first interface.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex);

    void setPaxSpecialDevice(boolean special);

    void connect() throws CommException;

    void disconnect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Whatever the peer has sent so far (an empty array when nothing has come).
     */
    byte[] recvNonBlocking() throws CommException;

    interface IUsbDeviceInfo {

        UsbDevice getDevice();

        boolean isPaxDevice();
    }
}

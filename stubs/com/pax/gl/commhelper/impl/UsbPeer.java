/*
 * Stand-in for the far end of the PAX USB cable (a terminal, hardware; not part of the SDK). A
 * stand-in terminal attaches itself under the USB device's name (the device must also be in the
 * UsbManager's list, with vendor id PAX_VENDOR_ID to count as a PAX device):
 *     UsbPeer peer = UsbPeer.attach(device.getDeviceName(), (p, data) -> p.write(answer(data)));
 * It gets each send() of the host in onReceive and answers with write(), which the host's
 * recvNonBlocking() returns.
 */
package com.pax.gl.commhelper.impl;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class UsbPeer {
    /**
     * USB vendor id of PAX devices.
     */
    public static final int PAX_VENDOR_ID = 0x2FB8;

    private static final Map<String, UsbPeer> PEERS = new HashMap<>();

    public interface Receiver {
        void onReceive(UsbPeer peer, byte[] data);
    }

    private final Receiver receiver;
    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();

    private UsbPeer(Receiver receiver) {
        this.receiver = receiver;
    }

    public static synchronized UsbPeer attach(String deviceName, Receiver receiver) {
        UsbPeer peer = new UsbPeer(receiver);
        PEERS.put(deviceName, peer);
        return peer;
    }

    public static synchronized void detach(String deviceName) {
        PEERS.remove(deviceName);
    }

    static synchronized UsbPeer get(String deviceName) {
        return PEERS.get(deviceName);
    }

    /**
     * Sends bytes to the host.
     */
    public synchronized void write(byte[] data) {
        toHost.write(data, 0, data.length);
    }

    synchronized byte[] takeForHost() {
        byte[] data = toHost.toByteArray();
        toHost.reset();
        return data;
    }

    void deliver(byte[] data) {
        receiver.onReceive(this, data);
    }
}

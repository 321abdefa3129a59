package com.braletec.cashier.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.braletec.utils.BytesUtils;
import com.pax.gl.commhelper.impl.UsbPeer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The external PIN pad on the PAX USB link: a UsbPeer attached under the USB device's name
 * answers each frame PaxUsbUtil sends with the frame the test gives it. Frames as on the serial
 * line: STX 02, the payload length as four BCD digits, the payload, ETX 03, XOR of all but STX.
 */
@RunWith(FreshProcessRunner.class)
public class PaxUsbUtilTest {
    private static final String APPROVED = "0200123030415050524F5645443031031B";

    private Host host;
    private final PaxUsbUtil usb = PaxUsbUtil.getInstance();
    private String received;
    private String answer;

    @Before
    public void boot() {
        host = Host.boot();
    }

    @Test
    public void requestIsFramedAndTheReplyPayloadComesBack() {
        attach("/dev/bus/usb/001/003", UsbPeer.PAX_VENDOR_ID);
        answer = APPROVED;
        assertTrue(usb.connect(host.app()));
        assertTrue(usb.send("PING".getBytes()));
        assertEquals("02000450494E470317", received);
        assertEquals("00APPROVED01", new String(usb.recv(3)));
    }

    @Test
    public void anOldReplyIsDroppedBeforeTheNextRequest() {
        UsbPeer peer = attach("/dev/bus/usb/001/003", UsbPeer.PAX_VENDOR_ID);
        answer = APPROVED;
        assertTrue(usb.connect(host.app()));
        peer.write(BytesUtils.hexStringToBytes("02001230304F4C44303030303030300366"));
        usb.send("PING".getBytes());
        assertEquals("00APPROVED01", new String(usb.recv(3)));
    }

    @Test
    public void replyWithAWrongCheckByteIsRefused() {
        attach("/dev/bus/usb/001/003", UsbPeer.PAX_VENDOR_ID);
        answer = "0200123030415050524F5645443031031C";
        assertTrue(usb.connect(host.app()));
        usb.send("PING".getBytes());
        assertNull(usb.recv(3));
    }

    @Test
    public void replyShorterThanItsLengthIsRefused() {
        attach("/dev/bus/usb/001/003", UsbPeer.PAX_VENDOR_ID);
        answer = "0200123030415050524F56454430";
        assertTrue(usb.connect(host.app()));
        usb.send("PING".getBytes());
        assertNull(usb.recv(3));
    }

    @Test
    public void onlyAPaxDeviceIsTakenForThePinPad() {
        attach("/dev/bus/usb/001/004", 0x0483);
        assertFalse(usb.connect(host.app()));
    }

    /** Plugs a USB device in and puts a terminal at its far end. */
    private UsbPeer attach(String name, int vendorId) {
        UsbDevice device = new UsbDevice.Builder(name, vendorId, 1, 0, 0, 0, "maker", "pinpad", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usbManager = (UsbManager) host.app().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return UsbPeer.attach(name, (peer, data) -> {
            received = BytesUtils.bytesToHex(data);
            peer.write(BytesUtils.hexStringToBytes(answer));
        });
    }
}

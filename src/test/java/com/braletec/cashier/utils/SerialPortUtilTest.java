package com.braletec.cashier.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.braletec.utils.BytesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The MIS terminal on a serial line: the port is a FIFO that SerialPortUtil opens as its device
 * file (read-write, as android_serialport_api does); the test is the terminal at the other end.
 * Frames: STX 02, the payload length as four BCD digits, the payload, ETX 03, and the XOR of all
 * but STX.
 */
@RunWith(FreshProcessRunner.class)
public class SerialPortUtilTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final SerialPortUtil serial = SerialPortUtil.getInstance();
    private File port;

    @Before
    public void openPort() throws Exception {
        Host.boot();
        port = new File(dir.getRoot(), "ttyS1");
        assertEquals(0, new ProcessBuilder("mkfifo", port.getPath()).start().waitFor());
        assertTrue(serial.init(port.getPath(), 9600));
    }

    @After
    public void closePort() {
        serial.closeSerialPort();
    }

    @Test
    public void requestIsFramedAndTheReplyPayloadComesBack() throws Exception {
        assertTrue(serial.commSend("PING".getBytes()));
        try (FileInputStream terminal = new FileInputStream(port)) {
            byte[] sent = new byte[terminal.available()];
            terminal.read(sent);
            assertEquals("02000450494E470317", BytesUtils.bytesToHex(sent));
        }
        reply("0200123030415050524F5645443031031B");
        assertEquals("00APPROVED01", new String(serial.commRecv(3)));
    }

    @Test
    public void replyWithAWrongCheckByteIsRefused() throws Exception {
        reply("0200123030415050524F5645443031031C");
        assertNull(serial.commRecv(3));
    }

    @Test
    public void replyWithoutStxIsRefused() throws Exception {
        reply("0300123030415050524F5645443031031B");
        assertNull(serial.commRecv(3));
    }

    @Test
    public void silenceIsATimeout() {
        assertNull(serial.commRecv(1));
    }

    @Test
    public void replyLongerThanTheReadBufferComesWhole() throws Exception {
        byte[] payload = new byte[1500];
        Arrays.fill(payload, (byte) 'A');
        byte[] frame = new byte[1505];
        frame[0] = 0x02;
        frame[1] = 0x15;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[1503] = 0x03;
        frame[1504] = 0x15 ^ 0x03;
        try (FileOutputStream terminal = new FileOutputStream(port)) {
            terminal.write(frame);
        }
        assertArrayEquals(payload, serial.commRecv(3));
    }

    private void reply(String hex) throws IOException {
        try (FileOutputStream terminal = new FileOutputStream(port)) {
            terminal.write(BytesUtils.hexStringToBytes(hex));
        }
    }
}

/*
 * Stand-in for the terminal vendor's FrameCodec (com.evretec.command; no registry serves it): the
 * frames SerialCommandTransfer writes and reads on the secure processor's serial line, laid out as
 * its reader expects: 02, body length as 2 BCD bytes, body, 03, XOR of the body. A body is the
 * sequence number, the 2 command bytes and the data.
 */
package com.evretec.command;

import com.evretec.aidl.command.TransferResult;
import com.evretec.utils.LengthUtil;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class FrameCodec {
    private static final int BAD_TAG = -4;

    public byte[] packRequest(byte sequence, byte[] command, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(sequence);
        body.write(command, 0, command.length);
        if (data != null) {
            body.write(data, 0, data.length);
        }
        byte[] b = body.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(LengthUtil.len2LLVAR(b.length), 0, 2);
        frame.write(b, 0, b.length);
        frame.write(0x03);
        frame.write(xor(b, b.length));
        return frame.toByteArray();
    }

    /** A notification is framed as a request; the secure processor does not answer it. */
    public byte[] packNotify(byte sequence, byte[] command, byte[] data) {
        return packRequest(sequence, command, data);
    }

    /** data: body, 03, XOR (as read after the length) */
    public TransferResult unpackResponse(byte[] data, byte[] command) {
        TransferResult result = unpackReceived(data);
        if (result.getExecuteId() == 0 && command != null
                && (data.length < 5 || data[1] != command[0] || data[2] != command[1])) {
            result.setExecuteId(BAD_TAG);
        }
        return result;
    }

    public TransferResult unpackReceived(byte[] data) {
        TransferResult result = new TransferResult();
        int len = data.length - 2;
        if (len < 3 || xor(data, len) != data[len + 1]) {
            result.setExecuteId(BAD_TAG);
            return result;
        }
        result.setData(Arrays.copyOfRange(data, 3, len));
        return result;
    }

    private static byte xor(byte[] b, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }
}

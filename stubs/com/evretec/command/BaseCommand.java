/*
 * Stand-in for the terminal vendor's BaseCommand (com.evretec.command; no registry serves it):
 * the buffer helpers of the secure processor's commands. An LLVAR field is a 2-byte BCD length
 * (LengthUtil) and the bytes; a FIXED field is the bytes alone.
 */
package com.evretec.command;

import com.evretec.utils.LengthUtil;

public class BaseCommand {

    /** a field read from a reply, and the offset just after it */
    public static class Buffer {
        public byte[] data;
        public int offset;
    }

    public static class LLVARBuffer extends Buffer {
    }

    /** Writes field (null = empty) as LLVAR at pos; returns the position after it. */
    public int appendLLVARBuffer(byte[] buf, int pos, byte[] field) {
        int len = field == null ? 0 : field.length;
        System.arraycopy(LengthUtil.len2LLVAR(len), 0, buf, pos, 2);
        if (len > 0) {
            System.arraycopy(field, 0, buf, pos + 2, len);
        }
        return pos + 2 + len;
    }

    public int appandFIXEDBuffer(byte[] buf, int pos, byte[] field) {
        if (field == null) {
            return pos;
        }
        System.arraycopy(field, 0, buf, pos, field.length);
        return pos + field.length;
    }

    public LLVARBuffer getLLVARBuffer(byte[] data, int offset) {
        int len = LengthUtil.llvar2Len(data[offset], data[offset + 1]);
        LLVARBuffer b = new LLVARBuffer();
        b.data = new byte[len];
        System.arraycopy(data, offset + 2, b.data, 0, len);
        b.offset = offset + 2 + len;
        return b;
    }

    public Buffer getFIXBuffer(byte[] data, int len, int offset) {
        Buffer b = new Buffer();
        b.data = new byte[len];
        System.arraycopy(data, offset, b.data, 0, len);
        b.offset = offset + len;
        return b;
    }
}

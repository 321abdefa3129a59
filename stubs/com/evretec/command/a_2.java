/*
 * Stand-in for the terminal vendor's a_2 (com.evretec.command, an obfuscated name; no registry
 * serves it): reads an LLVAR field (2-byte BCD length, then the bytes) from a reply.
 */
package com.evretec.command;

import com.evretec.utils.LengthUtil;

public class a_2 {

    /** a: the offset after the field; a_4: its bytes */
    public static class a {
        public int a;
        public byte[] a_4;
    }

    protected a getLLVARBuffer(byte[] data, int offset) {
        int len = LengthUtil.llvar2Len(data[offset], data[offset + 1]);
        a b = new a();
        b.a_4 = new byte[len];
        System.arraycopy(data, offset + 2, b.a_4, 0, len);
        b.a = offset + 2 + len;
        return b;
    }
}

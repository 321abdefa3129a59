/*
 * Stand-in for the terminal vendor's LengthUtil (com.evretec.utils; no registry serves it): the two-byte BCD length of an LLVAR field, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class LengthUtil {

    /** 300 -> {0x03, 0x00} */
    public static byte[] len2LLVAR(int len) {
        return StringUtil.hexStr2Bytes(String.format(java.util.Locale.US, "%04d", len));
    }

    /** {0x03, 0x00} -> 300 */
    public static int llvar2Len(byte high, byte low) {
        return Integer.parseInt(StringUtil.byte2HexStr(new byte[] {high, low}));
    }
}

/*
 * Stand-in for the terminal vendor's BCDDecode (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class BCDDecode {

    /** "0384" -> {0x03, (byte) 0x84} */
    public static byte[] str2Bcd(String s) {
        return StringUtil.hexStr2Bytes(s);
    }
}

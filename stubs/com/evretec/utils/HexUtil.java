/*
 * Stand-in for the terminal vendor's HexUtil (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class HexUtil {

    /** "1234" -> {0x12, 0x34} */
    public static byte[] toBCD(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    public static String toString(byte[] b) {
        return StringUtil.byte2HexStr(b);
    }
}

/*
 * Stand-in for the terminal vendor's HexDump (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class HexDump {

    public static byte[] hexStringToByteArray(String hex) {
        return StringUtil.hexStr2Bytes(hex);
    }

    public static String toHexString(byte[] b) {
        return StringUtil.byte2HexStr(b);
    }
}

/*
 * Stand-in for the terminal vendor's com.evretec.utils.StringUtil (no registry serves it),
 * with the members the cashier app and the bundled vendor sources call.
 */
package com.evretec.utils;

import com.zenranor.jatools.utils.Utils;

import java.nio.charset.Charset;

public class StringUtil {
    private static final Charset GBK = Charset.forName("GBK");

    public static String byte2HexStr(byte[] b) {
        return Utils.byte2HexStr(b);
    }

    public static String bytesToHexString(byte[] b) {
        return Utils.byte2HexStr(b);
    }

    public static byte[] hexStr2Bytes(String hex) {
        return Utils.hexStr2Bytes(hex);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String byteToGBK(byte[] b) {
        return b == null ? null : new String(b, GBK);
    }

    public static byte[] str2bytesGBK(String s) {
        return s == null ? null : s.getBytes(GBK);
    }

    /** the bytes as text, up to the first 0 byte */
    public static String byteToStr(byte[] b) {
        if (b == null) {
            return null;
        }
        int n = 0;
        while (n < b.length && b[n] != 0) {
            n++;
        }
        return new String(b, 0, n);
    }

    /** big-endian */
    public static byte[] shortToByteArrayTwo(short s) {
        return new byte[] {(byte) (s >> 8), (byte) s};
    }
}

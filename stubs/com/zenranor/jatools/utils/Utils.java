/*
 * Stand-in for the vendor's jatools Utils (no registry serves it): the byte, BCD, hex and
 * padding helpers that the cashier app calls, written from its callers.
 */
package com.zenranor.jatools.utils;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    /** "0200" -> {0x02, 0x00}; an odd-length string gets a leading 0. */
    public static byte[] asc2Bcd(String asc) {
        return hexStr2Bytes(asc);
    }

    /** {0x02, 0x00} -> "0200" */
    public static String bcd2Asc(byte[] bcd) {
        return byte2HexStr(bcd);
    }

    public static String bcd2Str(byte[] bcd) {
        return byte2HexStr(bcd);
    }

    /** "12" -> "3132": the hex of the string's ASCII bytes. */
    public static String str2Asc(String str) {
        return str == null ? null : byte2HexStr(str.getBytes());
    }

    public static String byte2HexStr(byte[] b) {
        if (b == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 0xF, 16)));
            sb.append(Character.toUpperCase(Character.forDigit(x & 0xF, 16)));
        }
        return sb.toString();
    }

    public static byte[] hexStr2Bytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static String byte2GBK(byte[] b) {
        try {
            return b == null ? null : new String(b, "GBK");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    public static byte[] gbk2Byte(String s) {
        try {
            return s == null ? null : s.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** 3 -> {0x03}, 123 -> {0x01, 0x23} */
    public static byte[] int2Bcd(int value) {
        return asc2Bcd(String.valueOf(value));
    }

    /** {0x01, 0x2C} -> 300: the bytes as an unsigned big-endian number. */
    public static long hex2Long(byte[] b) {
        long value = 0;
        for (byte x : b) {
            value = (value << 8) | (x & 0xFF);
        }
        return value;
    }

    public static byte[] mergeBytes(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Runs cmd through the shell and returns the first output line that contains filter, or "". */
    public static String callCmd(String cmd, String filter) {
        try {
            Process p = Runtime.getRuntime().exec(new String[] {"sh", "-c", cmd});
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            for (String line; (line = r.readLine()) != null; ) {
                if (line.contains(filter)) {
                    return line;
                }
            }
        } catch (java.io.IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }

    /** Drops every trailing and leading c, e.g. the F padding of a PAN. */
    public static String trimChar(String s, char c) {
        if (s == null) {
            return null;
        }
        int b = 0;
        int e = s.length();
        while (b < e && s.charAt(b) == c) b++;
        while (e > b && s.charAt(e - 1) == c) e--;
        return s.substring(b, e);
    }

    /** Pads src with c up to len characters, on the left when left is true, else on the right. */
    public static String addPadding(String src, boolean left, char c, int len) {
        StringBuilder sb = new StringBuilder(src == null ? "" : src);
        while (sb.length() < len) {
            if (left) sb.insert(0, c); else sb.append(c);
        }
        return sb.toString();
    }

    /** yyyyMMddHHmmss */
    public static String getSystemDatetime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}

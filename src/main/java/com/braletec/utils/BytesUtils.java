package com.braletec.utils;

import java.io.UnsupportedEncodingException;

/**
 * 字节工具类，字符串默认按 GBK 编码
 */
public class BytesUtils {
    public static final String CHARSET = "GBK";

    public static String bytesToHex(byte[] src) {
        return src == null ? null : bytesToHex(src, src.length);
    }

    public static String bytesToHex(byte[] src, int len) {
        if (src == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && i < src.length; i++) {
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // a hex text taken from a fixed-size byte field (new String(buf)) ends in NUL padding
        hex = hex.trim();
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }

    public static byte[] getBytes(String str) {
        return getBytes(str, CHARSET);
    }

    public static byte[] getBytes(String str, String charset) {
        if (str == null) {
            return new byte[0];
        }
        try {
            return str.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            return str.getBytes();
        }
    }

    public static String getString(byte[] data) {
        return getString(data, CHARSET);
    }

    public static String getString(byte[] data, String charset) {
        if (data == null) {
            return null;
        }
        try {
            return new String(data, charset);
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /**
     * 两字节大端长度
     */
    public static short getShort(byte[] b) {
        return (short) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
    }

    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }

    /**
     * 异或校验 LRC
     */
    public static byte xorSum(byte[] data) {
        byte lrc = 0;
        for (byte b : data) {
            lrc ^= b;
        }
        return lrc;
    }

    /**
     * 去掉补位的 0x00
     */
    public static byte[] replaceZero(byte[] data) {
        int len = 0;
        for (byte b : data) {
            if (b != 0) {
                len++;
            }
        }
        byte[] out = new byte[len];
        int i = 0;
        for (byte b : data) {
            if (b != 0) {
                out[i++] = b;
            }
        }
        return out;
    }
}

/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): hex, BER-TLV and DES helpers shared by its parts.
 */
package com.zacloud.deviceservice;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Hex {

    private Hex() {
    }

    static String toHex(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }

    /**
     * Parses hex BER-TLV into tag -> value (both upper-case hex), top level only, in order.
     */
    static Map<String, String> parseTlv(String hex) {
        Map<String, String> map = new LinkedHashMap<>();
        byte[] data = fromHex(hex == null ? "" : hex.replace(" ", ""));
        int i = 0;
        while (i < data.length) {
            // 00 and FF between objects are padding
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // more tag bytes follow
                }
            }
            if (i >= data.length) {
                break;
            }
            String tag = toHex(copy(data, tagStart, i - tagStart));
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            len = Math.min(len, data.length - i);
            map.put(tag, toHex(copy(data, i, len)));
            i += len;
        }
        return map;
    }

    static String tlv(String tag, String value) {
        int len = value.length() / 2;
        String l;
        if (len < 0x80) {
            l = String.format("%02X", len);
        } else if (len < 0x100) {
            l = String.format("81%02X", len);
        } else {
            l = String.format("82%04X", len);
        }
        return tag + l + value;
    }

    static byte[] copy(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }

    /**
     * DES (8 byte key) or triple DES (16 or 24 byte key), ECB, data a multiple of 8 bytes.
     */
    static byte[] des(boolean encrypt, byte[] key, byte[] data) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isKeyLength(byte[] key) {
        return key != null && (key.length == 8 || key.length == 16 || key.length == 24);
    }

    /**
     * Key check value: the key encrypting eight zero bytes, compared over the length given.
     */
    static boolean checkValueMatches(byte[] key, byte[] checkValue) {
        if (checkValue == null || checkValue.length == 0) {
            return true;
        }
        byte[] kcv = des(true, key, new byte[8]);
        for (int i = 0; i < checkValue.length && i < 8; i++) {
            if (kcv[i] != checkValue[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ECB MAC of the UnionPay POS terminal specification: the data (zero padded) is XORed
     * into 8 bytes, written as 16 hex characters; the first 8 characters are encrypted, XORed
     * with the last 8 and encrypted again; the MAC is the first 8 hex characters of the result,
     * as ASCII bytes.
     */
    static byte[] ecbMac(byte[] key, byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i & 0x7] ^= data[i];
        }
        byte[] hex = toHex(block).getBytes();
        byte[] left = des(true, key, copy(hex, 0, 8));
        for (int i = 0; i < 8; i++) {
            left[i] ^= hex[8 + i];
        }
        return toHex(des(true, key, left)).substring(0, 8).getBytes();
    }
}

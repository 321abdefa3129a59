/*
 * Stand-in for the vendor's jatools Tlv2Map (no registry serves it): parses hex BER-TLV
 * (EMV tags) into a map of upper-case hex tag to upper-case hex value.
 */
package com.zenranor.jatools.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tlv2Map {

    public static Map<String, String> tlv2Map(String hexTlv) {
        Map<String, String> map = new LinkedHashMap<>();
        byte[] data = Utils.hexStr2Bytes(hexTlv);
        int i = 0;
        while (data != null && i < data.length) {
            int tagStart = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                    // more tag bytes follow
                }
            }
            String tag = Utils.byte2HexStr(Utils.subBytes(data, tagStart, i - tagStart));
            if (i >= data.length) {
                break;
            }
            int len = data[i++] & 0xFF;
            if (len > 0x80) {
                int n = len & 0x7F;
                len = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    len = (len << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + len > data.length) {
                break;
            }
            map.put(tag, Utils.byte2HexStr(Utils.subBytes(data, i, len)));
            i += len;
        }
        return map;
    }
}

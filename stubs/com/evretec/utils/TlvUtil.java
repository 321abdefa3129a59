/*
 * Stand-in for the terminal vendor's com.evretec.utils.TlvUtil (no registry serves it):
 * builds BER-TLV from a map of hex tag to hex value, with the members the cashier app calls.
 */
package com.evretec.utils;

import com.zenranor.jatools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.Map;

public class TlvUtil {

    public static byte[] mapToTlv(Map<String, String> map) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, String> e : map.entrySet()) {
            byte[] tag = Utils.hexStr2Bytes(e.getKey());
            byte[] value = Utils.hexStr2Bytes(e.getValue() == null ? "" : e.getValue());
            out.write(tag, 0, tag.length);
            int len = value.length;
            if (len > 0xFF) {
                out.write(0x82);
                out.write(len >> 8);
            } else if (len > 0x7F) {
                out.write(0x81);
            }
            out.write(len & 0xFF);
            out.write(value, 0, value.length);
        }
        return out.toByteArray();
    }

    public static String mapToTlvStr(Map<String, String> map) {
        return Utils.byte2HexStr(mapToTlv(map));
    }
}

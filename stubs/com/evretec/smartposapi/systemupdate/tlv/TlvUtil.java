/*
 * Stand-in for the terminal vendor's TlvUtil (com.evretec.smartposapi.systemupdate.tlv; no registry serves it): the MTMS messages as BER-TLV (tag bytes, length, value) and arrays of values.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import com.zenranor.jatools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TlvUtil {

    public static byte[] encodingTLV(Map<String, Pair<Integer, byte[]>> message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Map.Entry<String, Pair<Integer, byte[]>> e : message.entrySet()) {
            byte[] tag = Utils.hexStr2Bytes(e.getKey());
            out.write(tag, 0, tag.length);
            writeValue(out, e.getValue().getValue());
        }
        return out.toByteArray();
    }

    /** tag (hex) -> the raw value bytes */
    public static Map<String, Pair<Integer, Object>> decodingTLV(byte[] data) {
        Map<String, Pair<Integer, Object>> map = new LinkedHashMap<String, Pair<Integer, Object>>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            String tag = Utils.byte2HexStr(Utils.subBytes(data, start, i - start));
            int[] len = readLength(data, i);
            map.put(tag, new Pair<Integer, Object>(0, Utils.subBytes(data, len[1], len[0])));
            i = len[1] + len[0];
        }
        return map;
    }

    /** the strings as a run of length + value items */
    public static byte[] packArray(List<String> items) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : items) {
            writeValue(out, s.getBytes());
        }
        return out.toByteArray();
    }

    public static List<Pair<Integer, Object>> unpackArray(byte[] data) {
        List<Pair<Integer, Object>> list = new ArrayList<Pair<Integer, Object>>();
        int i = 0;
        while (i < data.length) {
            int[] len = readLength(data, i);
            list.add(new Pair<Integer, Object>(0, Utils.subBytes(data, len[1], len[0])));
            i = len[1] + len[0];
        }
        return list;
    }

    public static String printLogStr(byte[] data) {
        return Utils.byte2HexStr(data);
    }

    private static void writeValue(ByteArrayOutputStream out, byte[] v) {
        if (v.length > 0xFF) {
            out.write(0x82);
            out.write(v.length >> 8);
        } else if (v.length > 0x7F) {
            out.write(0x81);
        }
        out.write(v.length & 0xFF);
        out.write(v, 0, v.length);
    }

    /** {length, offset of the value} */
    private static int[] readLength(byte[] d, int i) {
        int b = d[i++] & 0xFF;
        if (b < 0x80) {
            return new int[] {b, i};
        }
        int len = 0;
        for (int n = b & 0x7F; n > 0; n--) {
            len = (len << 8) | (d[i++] & 0xFF);
        }
        return new int[] {len, i};
    }
}

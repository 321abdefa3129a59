/*
 * Stand-in for the vendor's jatools ISO 8583 packer (no registry serves it), written from
 * its callers. A message is held as a JSONObject with one key per field name of the format
 * ("F0", "F02", ...); json2IsoData packs it to hex and isoData3Json unpacks hex.
 *
 * Field types of the format (len is the maximum for the variable ones):
 *   BCD    fixed, len digits packed two to a byte, right-aligned (a leading 0 nibble if odd)
 *   BIN    fixed, len bytes, value given as hex
 *   ASC    fixed, len bytes of text, space-padded on the right
 *   LBCD / LLBCD   one / two BCD length bytes (digit count), digits left-aligned (0 nibble if odd)
 *   LASC / LLASC   one / two BCD length bytes (byte count), then the text
 *   LBIN / LLBIN   one / two BCD length bytes (byte count), then the bytes, value given as hex
 *                  (a value that is not hex, as the shop name MisbPrintWaterActivity puts in F63,
 *                  goes as its GBK bytes)
 * Field 1 is the bitmap: json2IsoData works it out from the fields that are set.
 */
package com.zenranor.jatools.iso8583;

import com.zenranor.jatools.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;
import java.util.TreeMap;

public class Isojson {
    private static final String CHARSET = "GBK";

    private static class Field {
        final String name;
        final String type;
        final int len;

        Field(String name, String type, int len) {
            this.name = name;
            this.type = type;
            this.len = len;
        }
    }

    private static TreeMap<Integer, Field> format = new TreeMap<>();

    /** Takes the format: a JSON array of {"name":"F02","type":"LBCD","len":19}. */
    public static synchronized boolean setBitFormat(String json) {
        try {
            JSONArray array = new JSONArray(json);
            TreeMap<Integer, Field> fields = new TreeMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                String name = o.getString("name");
                String type = o.getString("type").toUpperCase();
                if (!type.matches("BCD|BIN|ASC|L{1,2}(BCD|ASC|BIN)")) {
                    return false;
                }
                fields.put(Integer.parseInt(name.replaceAll("\\D", "")), new Field(name, type, o.getInt("len")));
            }
            format = fields;
            return true;
        } catch (JSONException | NumberFormatException e) {
            return false;
        }
    }

    public static void clearAll(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            keys.next();
            keys.remove();
        }
    }

    /** Sets field no to value; a null value clears it. */
    public static boolean setBit(JSONObject json, int no, String value) {
        Field f = format.get(no);
        if (json == null || f == null) {
            return false;
        }
        try {
            json.put(f.name, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The field's value (digits, hex or text by its type), or null when it is not set. */
    public static String getBit(JSONObject json, int no) {
        Field f = format.get(no);
        if (json == null || f == null || !json.has(f.name)) {
            return null;
        }
        return json.optString(f.name);
    }

    /** The field's value as the bytes that carry it in the message, or null when it is not set. */
    public static byte[] getBitByte(JSONObject json, int no) {
        String value = getBit(json, no);
        if (value == null) {
            return null;
        }
        String type = format.get(no).type;
        return type.endsWith("ASC") ? text(value) : Utils.hexStr2Bytes(value);
    }

    /** Packs the message: field 0, the bitmap, then each field that is set, as hex. */
    public static String json2IsoData(JSONObject json) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int max = format.isEmpty() ? 64 : Math.max(64, format.lastKey());
            byte[] bitmap = new byte[max > 64 ? 16 : 8];
            if (max > 64) {
                bitmap[0] |= 0x80;
            }
            for (Integer no : format.keySet()) {
                if (no >= 2 && json.has(format.get(no).name)) {
                    bitmap[(no - 1) / 8] |= 0x80 >> ((no - 1) % 8);
                }
            }
            if (json.has(format.get(0).name)) {
                write(out, format.get(0), json.getString(format.get(0).name));
            }
            out.write(bitmap);
            for (Integer no : format.keySet()) {
                Field f = format.get(no);
                if (no >= 2 && json.has(f.name)) {
                    write(out, f, json.getString(f.name));
                }
            }
            return Utils.byte2HexStr(out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    /** Unpacks a hex message into a JSONObject; null when it does not fit the format. */
    public static JSONObject isoData3Json(String hex) {
        try {
            byte[] data = Utils.hexStr2Bytes(hex);
            int[] pos = {0};
            JSONObject json = new JSONObject();
            json.put(format.get(0).name, read(data, pos, format.get(0)));
            int mapLen = (data[pos[0]] & 0x80) != 0 ? 16 : 8;
            byte[] bitmap = Utils.subBytes(data, pos[0], mapLen);
            pos[0] += mapLen;
            if (format.containsKey(1)) {
                json.put(format.get(1).name, Utils.byte2HexStr(bitmap));
            }
            for (int no = 2; no <= mapLen * 8; no++) {
                if ((bitmap[(no - 1) / 8] & (0x80 >> ((no - 1) % 8))) == 0) {
                    continue;
                }
                Field f = format.get(no);
                if (f == null) {
                    return null;
                }
                json.put(f.name, read(data, pos, f));
            }
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(ByteArrayOutputStream out, Field f, String value) throws Exception {
        String base = f.type.replace("L", "");
        int prefix = f.type.length() - base.length();
        byte[] body;
        int count;
        if ("BCD".equals(base)) {
            count = value.length();
            if (prefix == 0) {
                value = Utils.addPadding(value, true, '0', f.len);
                count = f.len;
            }
            if (value.length() % 2 != 0) {
                value = prefix == 0 ? "0" + value : value + "0";
            }
            body = Utils.hexStr2Bytes(value);
        } else {
            body = "BIN".equals(base) && value.matches("[0-9A-Fa-f]*") ? Utils.hexStr2Bytes(value) : text(value);
            if (prefix == 0) {
                byte[] fixed = new byte[f.len];
                java.util.Arrays.fill(fixed, "ASC".equals(base) ? (byte) ' ' : 0);
                System.arraycopy(body, 0, fixed, 0, Math.min(body.length, f.len));
                body = fixed;
            }
            count = body.length;
        }
        if (prefix > 0) {
            if (count > f.len) {
                throw new IllegalArgumentException(f.name + " longer than " + f.len);
            }
            out.write(Utils.asc2Bcd(Utils.addPadding(String.valueOf(count), true, '0', prefix * 2)));
        }
        out.write(body);
    }

    private static String read(byte[] data, int[] pos, Field f) throws Exception {
        String base = f.type.replace("L", "");
        int prefix = f.type.length() - base.length();
        int count = f.len;
        if (prefix > 0) {
            count = Integer.parseInt(Utils.bcd2Asc(Utils.subBytes(data, pos[0], prefix)));
            pos[0] += prefix;
        }
        if ("BCD".equals(base)) {
            int bytes = (count + 1) / 2;
            String digits = Utils.bcd2Asc(Utils.subBytes(data, pos[0], bytes));
            pos[0] += bytes;
            if (digits.length() > count) {
                digits = prefix == 0 ? digits.substring(1) : digits.substring(0, count);
            }
            return digits;
        }
        byte[] body = Utils.subBytes(data, pos[0], count);
        pos[0] += count;
        if ("BIN".equals(base)) {
            return Utils.byte2HexStr(body);
        }
        String s = new String(body, CHARSET);
        return prefix == 0 ? s.replaceAll(" +$", "") : s;
    }

    private static byte[] text(String value) {
        try {
            return value.getBytes(CHARSET);
        } catch (java.io.UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }
}

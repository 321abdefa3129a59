/*
 * Builds outgoing tag-length-value messages and decodes incoming ones. Each add method appends a
 * three-byte tag, a big-endian length and the value to a fixed buffer, advancing curtLength. pack
 * wraps the written bytes with a leading byte, an optional eight-byte MAC and a TPDU prefix from
 * parameters. parseRecvTlv walks a received buffer and stores each field in a JsonObject keyed by
 * tag, which the getters read back.
 */
package com.braletec.cashier.bean;

import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.SecurityUtil;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;

public class BmpTlv {

    private String     TAG         = "BmpTlv";

    /**
     * Capacity is fixed at construction, 1024 bytes by default. curtLength is the next write
     * position, and an append past the end makes arraycopy throw.
     */
    private byte[]     sendData    = null;
    /**
     * 当前数据总长度
     */
    private int        curtLength  = 0;

    private JsonObject TLVjsonObject   = null;

    public BmpTlv() {
        sendData = new byte[1024];
        curtLength = 0;
        TLVjsonObject = new JsonObject();
    }

    public BmpTlv(int length) {
        sendData = new byte[length];
        curtLength = 0;
        TLVjsonObject = new JsonObject();
    }

    private byte[] getSendData() {
        byte[] data = new byte[curtLength];
        System.arraycopy(sendData, 0, data, 0, curtLength);
        return data;
    }

    /**
     * Null or empty values are skipped, so the tag is then absent from the message. The length
     * counts GBK bytes, not characters, and values up to 65535 bytes fit in its high and low
     * bytes: 300 bytes become 0x01 0x2C. Only the first three tag bytes are copied, so the tag
     * must encode to at least three GBK bytes.
     */
    public void addStrData(String tag, String value) throws Exception {
        if (value == null || value.length() == 0) {
            return;
        }

        byte[] len = new byte[2];
        int data_len = value.getBytes("GBK").length;
        len[0] = (byte) (data_len / 256);
        len[1] = (byte) (data_len % 256);
        try {
            System.arraycopy(tag.getBytes("GBK"), 0, sendData, curtLength, 3);
            curtLength = curtLength + 3;
            System.arraycopy(len, 0, sendData, curtLength, 2);
            curtLength = curtLength + 2;
            System.arraycopy(value.getBytes("GBK"), 0, sendData, curtLength, data_len);
            curtLength = curtLength + data_len;

            Log.i(TAG, "[" + tag + "]=" + value);
        }
        catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
            throw e;
        }

    }

    public void addHexData(String tag, byte[] value) throws Exception {
        if (value == null || value.length == 0) {
            return;
        }

        byte[] len = new byte[2];
        len[0] = (byte) (value.length / 256);
        len[1] = (byte) (value.length % 256);
        try {
            System.arraycopy(tag.getBytes("GBK"), 0, sendData, curtLength, 3);
            curtLength = curtLength + 3;
            System.arraycopy(len, 0, sendData, curtLength, 2);
            curtLength = curtLength + 2;
            System.arraycopy(value, 0, sendData, curtLength, value.length);
            curtLength = curtLength + value.length;

            Log.i(TAG, "[" + tag + "]=" + BytesUtils.bytesToHex(value));
        }
        catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Uses the same layout with a three-byte length, for values up to 16777215 bytes: 70000
     * becomes 0x01 0x11 0x70. Unlike the other add methods, it writes no log line.
     */
    public void addLongHexData(String tag, byte[] value) throws Exception {
        if (value == null || value.length == 0) {
            return;
        }

        byte[] len = new byte[3];
        len[0] = (byte) (value.length / 65536);
        len[1] = (byte) ((value.length % 65536) / 256);
        len[2] = (byte) (value.length % 256);
        try {
            System.arraycopy(tag.getBytes("GBK"), 0, sendData, curtLength, 3);
            curtLength = curtLength + 3;
            System.arraycopy(len, 0, sendData, curtLength, 3);
            curtLength = curtLength + 3;
            System.arraycopy(value, 0, sendData, curtLength, value.length);
            curtLength = curtLength + value.length;
        }
        catch( UnsupportedEncodingException e ) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * Fields are added to the existing JsonObject, so repeated calls accumulate and a repeated tag
     * keeps only its last value. Every length is read as two bytes, and input that ends inside a
     * field makes arraycopy throw.
     */
    public void parseRecvTlv(byte[] data) throws Exception {
        int end = 0;
        byte[] tag = new byte[3];
        byte[] len = new byte[2];

        if (data == null) {
            TLVjsonObject = null;
            return;
        }

        while(end < data.length){
            System.arraycopy(data, end, tag, 0, 3);
            try {
                new String(tag, "GBK");
            }
            catch( UnsupportedEncodingException e ) {
                e.printStackTrace();
                throw e;
            }

            end += 3;
            System.arraycopy(data, end, len, 0, 2);
            end += 2;
            // Both length bytes are masked to unsigned, so 0x01 0x2C gives 300 rather than a
            // negative size.
            byte[] value = new byte[(len[0] & 0xFF) * 256 + (len[1] & 0xFF)];
            System.arraycopy(data, end, value, 0, value.length);
            end += value.length;

            try{
                // Tag 099 is kept as a hex string; every other value is decoded as GBK text.
                if (new String(tag, "GBK").equals("099")) {
                    Log.i(TAG, "[099]=" + BytesUtils.bytesToHex(value));
                    TLVjsonObject.addProperty(new String(tag, "GBK"), BytesUtils.bytesToHex(value));
                } else {
                    TLVjsonObject.addProperty(new String(tag, "GBK"), new String(value, "GBK"));
                    Log.i(TAG, "[" + new String(tag, "GBK") + "]=" + new String(value, "GBK"));
                }
            }catch( UnsupportedEncodingException e ) {
                e.printStackTrace();
                throw e;
            }

        }

    }

    public JsonObject getRecvTLVData() {
        return TLVjsonObject;
    }

    /**
     * Returns an empty string both when nothing was parsed and when the tag is missing, so callers
     * can't tell these from an empty value.
     */
    public String getTLVFieldData(String tag) {
        if (TLVjsonObject == null) return "";
        if (!TLVjsonObject.has(tag)) return "";
        return TLVjsonObject.get(tag).getAsString();
    }
    public byte[] pack(byte topByte) {
        return pack(topByte, true);
    }
    /**
     * Output is the TPDU bytes, then topByte, then the body, then the MAC when isCheckMAC is true;
     * the MAC covers the body only.
     */
    public byte[] pack(byte topByte, boolean isCheckMAC) {
        byte[] msgbody = getSendData();

        int normalLen = 1 + msgbody.length;
        byte[] msg;
        if (isCheckMAC) {
            msg = new byte[normalLen + 8];
        } else {
            msg = new byte[normalLen];
        }
        msg[0] = topByte;
        System.arraycopy(msgbody, 0, msg, 1, msgbody.length);

        // 计算mac
        if (isCheckMAC) {
            byte[] mac = new byte[8];
            // The MAC starts as the first eight body bytes, zero-padded if the body is shorter,
            // and each later eight-byte block is XORed in. For a 20-byte body this is bytes 0-7,
            // XOR bytes 8-15, XOR bytes 16-19 plus four zeros.
            System.arraycopy(msgbody, 0, mac, 0, Math.min(mac.length, msgbody.length));
            for (int i = 8; i < msgbody.length; i += 8) {
                byte[] xordata = new byte[8];
                if (i + 8 > msgbody.length && i < msgbody.length) {
                    System.arraycopy(msgbody, i, xordata, 0, msgbody.length - i);
                } else {
                    System.arraycopy(msgbody, i, xordata, 0, xordata.length);
                }
                System.arraycopy(SecurityUtil.ByteXOR(mac, xordata), 0, mac, 0, mac.length);
            }
            // The first 16 hex characters of the work key become an 8-byte DES key; a stored value
            // shorter than 16 characters makes substring throw.
            String mk = ParamsUtil.getString(AppParam.System.Bmp_WorkKey, "0000000000000000").substring(0, 16);
            try {
                // If DES fails, the exception is only logged and the plain XOR result is appended
                // as the MAC.
                System.arraycopy(SecurityUtil.DES(mac, BytesUtils.hexStringToBytes(mk)), 0, mac, 0, mac.length);
            }
            catch( Exception e ) {
                e.printStackTrace();
            }
            System.arraycopy(mac, 0, msg, normalLen, mac.length);
        }

        String tpdu = ParamsUtil.getString("bmpTpdu", "0000000000");
        return BytesUtils.hexStringToBytes(tpdu + BytesUtils.bytesToHex(msg));
    }

    /**
     * Prefixes the written body with a fixed five-byte header, with no leading byte, no MAC and no
     * parameter TPDU.
     */
    public byte[] packSendWater() {

        String prestr = "6100000000" + BytesUtils.bytesToHex(getSendData());

        return BytesUtils.hexStringToBytes(prestr);
    }

}

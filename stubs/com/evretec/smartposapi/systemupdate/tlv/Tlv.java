/*
 * Stand-in for the terminal vendor's Tlv (com.evretec.smartposapi.systemupdate.tlv; no registry serves it): one tag of the MTMS messages: setTag, then setValue and put into a message map, or
 * getValue out of a received one.
 */
package com.evretec.smartposapi.systemupdate.tlv;

import java.util.Map;

public abstract class Tlv {
    protected String tag;
    protected byte[] value;

    public Tlv setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public Tlv setValue(byte[] value) {
        this.value = value;
        return this;
    }

    public Tlv setValue(int value) {
        return setValue(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    protected abstract int kind();

    public void put(Map<String, Pair<Integer, byte[]>> message) {
        message.put(tag, new Pair<Integer, byte[]>(kind(), value));
    }

    /** the tag's value in a received message: bytes for TagBinaryValue, a Long for TagHexValue */
    public Object getValue(Map<String, Pair<Integer, Object>> message) {
        Pair<Integer, Object> p = message.get(tag);
        return p == null ? null : decode((byte[]) p.getValue());
    }

    protected abstract Object decode(byte[] raw);
}

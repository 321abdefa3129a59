/*
 * Stand-in for the terminal vendor's TagHexValue (com.evretec.smartposapi.systemupdate.tlv; no registry serves it): a tag whose value is a number, sent big-endian.
 */
package com.evretec.smartposapi.systemupdate.tlv;

public class TagHexValue extends Tlv {

    @Override
    protected int kind() {
        return 1;
    }

    @Override
    protected Object decode(byte[] raw) {
        long v = 0;
        for (byte b : raw) {
            v = (v << 8) | (b & 0xFF);
        }
        return v;
    }
}

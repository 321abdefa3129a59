/*
 * Stand-in for the terminal vendor's TagBinaryValue (com.evretec.smartposapi.systemupdate.tlv; no registry serves it): a tag whose value is bytes.
 */
package com.evretec.smartposapi.systemupdate.tlv;

public class TagBinaryValue extends Tlv {

    @Override
    protected int kind() {
        return 0;
    }

    @Override
    protected Object decode(byte[] raw) {
        return raw;
    }
}

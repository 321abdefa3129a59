/*
 * Stand-in for the terminal vendor's NfcCommInfo (com.evretec.smartposapi.card.rf; no registry serves it): the reply to an APDU (code 0 = done).
 */
package com.evretec.smartposapi.card.rf;

public class NfcCommInfo {
    private final int code;
    private final byte[] data;

    public NfcCommInfo(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() { return code; }
    public byte[] getData() { return data; }
}

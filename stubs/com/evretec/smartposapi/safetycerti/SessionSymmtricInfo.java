/*
 * Stand-in for the terminal vendor's SessionSymmtricInfo (com.evretec.smartposapi.safetycerti; no registry serves it): a negotiated session key and its status, with the
 * members SecureChannel calls.
 */
package com.evretec.smartposapi.safetycerti;

public class SessionSymmtricInfo {
    private byte code;
    private byte[] value;

    public void setCode(byte code) { this.code = code; }
    public void setValue(byte[] value) { this.value = value; }
}

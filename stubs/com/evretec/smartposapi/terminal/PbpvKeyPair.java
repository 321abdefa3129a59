/*
 * Stand-in for the terminal vendor's PbpvKeyPair (com.evretec.smartposapi.terminal; no registry serves it): a public key the secure processor made, with the members
 * SafetyCertification calls.
 */
package com.evretec.smartposapi.terminal;

public class PbpvKeyPair {
    private byte status;
    private byte[] publicKey;
    private byte[] publicKeyExponent;
    private Integer publicKeyModelLength;

    public void setStatus(byte status) { this.status = status; }
    public void setPublicKey(byte[] publicKey) { this.publicKey = publicKey; }
    public void setPublicKeyExponent(byte[] e) { this.publicKeyExponent = e; }
    public void setPublicKeyModelLength(Integer length) { this.publicKeyModelLength = length; }
}

/*
 * Stand-in for the EMV kernel library's EmvRsaPubkey (evretec.middleware.emvl2lib; no registry serves
 * it): an RSA CA public key, with the members EmvCapk calls.
 */
package evretec.middleware.emvl2lib;

public class EmvRsaPubkey extends EmvPubkey {
    private final byte[] modulus;
    private final byte[] exponent;

    public EmvRsaPubkey(byte[] modulus, byte[] exponent) {
        this.modulus = modulus;
        this.exponent = exponent;
    }

    @Override
    public EmvPubkeyType getEmvType() {
        return EmvPubkeyType.EMV_PK_RSA;
    }

    public byte[] getPubkeyModulus() { return modulus; }
    public byte[] getPubkeyExp() { return exponent; }
}

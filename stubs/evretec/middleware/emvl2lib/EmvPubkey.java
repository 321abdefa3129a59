/*
 * Stand-in for the EMV kernel library's EmvPubkey (evretec.middleware.emvl2lib; no registry serves
 * it): a CA public key, with the member EmvCapk calls.
 */
package evretec.middleware.emvl2lib;

public abstract class EmvPubkey {

    public abstract EmvPubkeyType getEmvType();
}

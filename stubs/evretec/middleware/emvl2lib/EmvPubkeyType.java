/*
 * Stand-in for the EMV kernel library's EmvPubkeyType (evretec.middleware.emvl2lib; no registry serves
 * it): the kinds of CA public key.
 */
package evretec.middleware.emvl2lib;

public enum EmvPubkeyType { EMV_PK_RSA, EMV_PK_SM2 }

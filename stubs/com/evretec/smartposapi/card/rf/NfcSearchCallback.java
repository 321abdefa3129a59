/*
 * Stand-in for the terminal vendor's NfcSearchCallback (com.evretec.smartposapi.card.rf; no registry serves it): a contactless card found (code 0) or not.
 */
package com.evretec.smartposapi.card.rf;

public interface NfcSearchCallback {
    void onSearchResult(int code, int cardType, byte[] uid, byte[] atr, byte[] sak);
}

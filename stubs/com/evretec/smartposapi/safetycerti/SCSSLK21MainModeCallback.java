/*
 * Stand-in for the terminal vendor's SCSSLK21MainModeCallback (com.evretec.smartposapi.safetycerti; no registry serves it): what the secure processor reports in its main mode.
 */
package com.evretec.smartposapi.safetycerti;

public interface SCSSLK21MainModeCallback {
    void onPassthroughCallback(byte[] data);

    void onTransResultCallback(byte[] data);

    void onReqPwdCallback(byte[] data);
}

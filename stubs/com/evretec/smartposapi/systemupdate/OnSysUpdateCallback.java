/*
 * Stand-in for the terminal vendor's OnSysUpdateCallback (com.evretec.smartposapi.systemupdate; no registry serves it): how a download-and-update run goes.
 */
package com.evretec.smartposapi.systemupdate;

public interface OnSysUpdateCallback {
    void onProgressMessage(String message);

    void onError(String code, String message);

    void onEndUpdate(boolean updated);
}

/*
 * Stand-in for the terminal vendor's OnUpdateCallback (com.evretec.smartposapi.terminal; no registry serves it): progress and end of a secure-processor update.
 */
package com.evretec.smartposapi.terminal;

public interface OnUpdateCallback {
    void onProgress(int percent);

    void onError(String code, String message);

    void onEndUpdate(boolean ok);
}

/*
 * Stand-in for the terminal vendor's RemoteDownloadCallback (com.evretec.smartposapi.remoteauth; no registry serves it): the outcome of a licence download.
 */
package com.evretec.smartposapi.remoteauth;

public interface RemoteDownloadCallback {
    void loadSuccessful();

    void loadFailed(String errorCode, String errorMessage);
}

/*
 * Stand-in for the terminal vendor's OnUpInfoCallback (com.evretec.smartposapi.systemupdate; no registry serves it): the end of a terminal-information upload and the updates it found.
 */
package com.evretec.smartposapi.systemupdate;

import java.util.List;

public interface OnUpInfoCallback {
    void onError(String code, String message);

    void onUpEnd(boolean hasUpdates, List<UpdateAppInfo> updates, boolean mobileNetwork, int seconds);
}

/*
 * Stand-in for the terminal vendor's RemoteAuthorization (com.evretec.smartposapi.remoteauth; no registry serves it): the licence download. It stays in force: no licence is
 * fetched or made here, so every download reports failure; nothing passes it.
 */
package com.evretec.smartposapi.remoteauth;

import android.content.Context;

public class RemoteAuthorization {

    public static void downLoad(Context context, int authType, RemoteDownloadCallback callback) {
        callback.loadFailed("-1", "no licence available");
    }
}

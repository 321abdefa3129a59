/*
 * The terminal's Android lets the app keep shared storage as before Android 10 (legacy external
 * storage), as the code expects: a DownloadManager request may go to any folder of shared
 * storage (SmartTmsMenu downloads into "/sdcard/chasetms/app/", under the storage root), where
 * Robolectric's own shadow only takes the standard folders (Download, Music...).
 */
package com.braletec.console;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;

@Implements(DownloadManager.Request.class)
public class ShadowLegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
    @RealObject
    private DownloadManager.Request request;

    @Implementation
    @Override
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        // as Android builds it: the folder under the storage root (Robolectric's own
        // getExternalStoragePublicDirectory would take an absolute folder on the host's disk)
        File dir = new File(Environment.getExternalStorageDirectory(), dirType);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + dir.getAbsolutePath());
        }
        setDestinationFromBase(dir, subPath);
        return request;
    }
}

/*
 * Stand-in for the terminal vendor's SdPath (com.evretec.utils; no registry serves it): the terminal's storage paths, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import android.os.Environment;

public class SdPath {

    public static String getRealExternalSDpath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getRealInternalSDpath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}

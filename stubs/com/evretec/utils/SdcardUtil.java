/*
 * Stand-in for the terminal vendor's SdcardUtil (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

public class SdcardUtil {

    /** free bytes of the external storage */
    public static long getSDAvailableSizeNumber(Context context) {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return fs.getAvailableBytes();
    }
}

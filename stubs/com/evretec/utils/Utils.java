/*
 * Stand-in for the terminal vendor's Utils (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import android.content.Context;

public class Utils {

    /** Configuration.ORIENTATION_PORTRAIT or _LANDSCAPE */
    public static int getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }
}

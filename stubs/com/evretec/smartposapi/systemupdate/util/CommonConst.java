/*
 * Stand-in for the terminal vendor's CommonConst (com.evretec.smartposapi.systemupdate.util; no registry serves it): where a downloaded update is kept.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.os.Environment;

public class CommonConst {

    /** EXTERNAL/mtms/PROGRAMID/VERSION/PROGRAMID.bin */
    public static String getAppPackagePath(Strategy s) {
        return Environment.getExternalStorageDirectory() + "/mtms/" + s.getProgramid() + "/" + s.getVersion() + "/"
                + s.getProgramid() + ".bin";
    }
}

/*
 * Stand-in for the terminal vendor's PowerManagerUtils (com.evretec.smartposapi.systemupdate.util; no registry serves it).
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.PowerManager;

public class PowerManagerUtils {

    public static void reboot(Context context) {
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
    }
}

/*
 * Stand-in for the terminal vendor's OemUpdateUtils (com.evretec.smartposapi.systemupdate.util.oem; no registry serves it): installs an OEM package; it needs the APK signature check service,
 * which this machine does not have (-8), and its package format is the vendor's own (-1).
 */
package com.evretec.smartposapi.systemupdate.util.oem;

import android.content.Context;

import evretec.middleware.apkverifyservice.IApkVerifyService;

public class OemUpdateUtils {

    public OemUpdateUtils(String path) {
    }

    public int installOem(Context context, IApkVerifyService service) {
        return service == null ? -8 : -1;
    }
}

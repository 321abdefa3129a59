/*
 * Stand-in for the terminal vendor's CommonHelper (com.evretec.smartposapi.systemupdate.util; no registry serves it): the terminal's program versions, system properties, wake lock and power key.
 * A ROM version holds a 12-digit date; OEM and secure-processor versions end in _PROJECT. The
 * secure processor does not answer here, so its versions are unknown ("").
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.evretec.utils.SysProp;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommonHelper {
    private static final CommonHelper INSTANCE = new CommonHelper();
    public static boolean oldKeyPowerState;
    private static boolean keyPowerState;
    private PowerManager.WakeLock wakeLock;

    public static CommonHelper getInstance() {
        return INSTANCE;
    }

    public static Map<String, String> getFixAppVersion() {
        Map<String, String> m = new HashMap<String, String>();
        m.put("ROM", Build.DISPLAY);
        m.put("OEM", SysProp.get("persist.sys.oem.version", ""));
        m.put("K21APP", "");
        m.put("K21SYS", "");
        return m;
    }

    public static String getRomVer(String version) {
        Matcher m = Pattern.compile("\\d{12}").matcher(version == null ? "" : version);
        return m.find() ? m.group() : "";
    }

    public static String getOemVer(String version) {
        return beforeProject(version);
    }

    public static String getK21AppVer(String version) {
        return beforeProject(version);
    }

    public static String getK21SysVer(String version) {
        return beforeProject(version);
    }

    private static String beforeProject(String version) {
        if (version == null) {
            return "";
        }
        int i = version.lastIndexOf('_');
        return i < 0 ? version : version.substring(0, i);
    }

    public static String getprop(String key, String def) {
        return SysProp.get(key, def);
    }

    public static void setprop(String key, String value) {
        SysProp.set(key, value);
    }

    /** whether the power key works; remembered in oldKeyPowerState */
    public static boolean getKeyPowerState(Context context) {
        oldKeyPowerState = keyPowerState;
        return keyPowerState;
    }

    public static void setKeyPowerState(Context context, boolean on) {
        keyPowerState = on;
    }

    public static void flush() {
    }

    public void acquireWakeLock(Context context) {
        wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mtms:update");
        wakeLock.acquire();
    }

    public void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = null;
    }
}

/*
 * Stand-in for the terminal vendor's SysProp (com.evretec.utils; no registry serves it): Android system properties, read and written through android.os.SystemProperties by reflection, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class SysProp {

    public static String get(String key, String def) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void set(String key, String value) {
        try {
            Class.forName("android.os.SystemProperties")
                    .getMethod("set", String.class, String.class).invoke(null, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

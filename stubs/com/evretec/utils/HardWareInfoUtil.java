/*
 * Stand-in for the terminal vendor's HardWareInfoUtil (com.evretec.utils; no registry serves it): the terminal's hardware information as KEY=VALUE lines, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import java.util.HashMap;
import java.util.Map;

public class HardWareInfoUtil {
    private static HardWareInfoUtil instance;
    private String info;

    public static synchronized HardWareInfoUtil getInstance() {
        if (instance == null) {
            instance = new HardWareInfoUtil();
        }
        return instance;
    }

    public boolean init(byte[] data) {
        info = data == null ? null : new String(data);
        return info != null;
    }

    public Map<String, String> parse() {
        Map<String, String> map = new HashMap<String, String>();
        if (info != null) {
            for (String line : info.split("[\\r\\n;]+")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        }
        return map;
    }
}

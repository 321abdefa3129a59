/*
 * Stand-in for the terminal vendor's PersistProp (com.evretec.smartposapi.device; no registry serves it): a persistent system property.
 */
package com.evretec.smartposapi.device;

import com.evretec.utils.SysProp;

public class PersistProp {

    public static String get(String key) {
        return SysProp.get(key, "");
    }
}

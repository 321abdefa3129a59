/*
 * Stand-in for the terminal vendor's ModifyProductXMLUtil (com.evretec.utils; no registry serves it): whether the terminal runs its board (PCBA) test; it never does here, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class ModifyProductXMLUtil {

    public static boolean isPcbaTest() {
        return false;
    }
}

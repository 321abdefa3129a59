/*
 * Stand-in for the terminal vendor's com.evretec.utils.StringUtil (no registry serves it),
 * with the member the cashier app calls.
 */
package com.evretec.utils;

import com.zenranor.jatools.utils.Utils;

public class StringUtil {

    public static String byte2HexStr(byte[] b) {
        return Utils.byte2HexStr(b);
    }
}

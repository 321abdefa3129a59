/*
 * Stand-in for the terminal vendor's BytesUtil (com.evretec.smartposapi.systemupdate.util; no registry serves it).
 */
package com.evretec.smartposapi.systemupdate.util;

import com.zenranor.jatools.utils.Utils;

public class BytesUtil {

    public static String bcdToString(byte[] b) {
        return Utils.byte2HexStr(b);
    }

    /** the string's ASCII bytes */
    public static byte[] getBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }
}

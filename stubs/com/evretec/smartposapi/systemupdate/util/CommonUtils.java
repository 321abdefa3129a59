/*
 * Stand-in for the terminal vendor's CommonUtils (com.evretec.smartposapi.systemupdate.util; no registry serves it).
 */
package com.evretec.smartposapi.systemupdate.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static String getCurrentDate(String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** compares the versions' digit runs as numbers: >0 when a is newer, <0 when older */
    public static int cmpVersion(String a, String b) {
        return new java.math.BigInteger("0" + a.replaceAll("\\D", ""))
                .compareTo(new java.math.BigInteger("0" + b.replaceAll("\\D", "")));
    }
}

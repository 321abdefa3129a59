/*
 * Stand-in for the posprinter SDK's text helper (net.posprinter.utils.StringUtils, no registry
 * serves it): text to the printer's GBK bytes.
 */
package net.posprinter.utils;

import java.nio.charset.Charset;

public class StringUtils {

    public static byte[] strTobytes(String str) {
        return str.getBytes(Charset.forName("GBK"));
    }
}

/*
 * Stand-in for the LZO library's LzoInputFormatCommon (no registry serves it), with the members
 * LzoTextInputFormat calls.
 */
package com.hadoop.compression.lzo;

import org.apache.hadoop.conf.Configuration;

public class LzoInputFormatCommon {
    public static boolean getIgnoreNonLzoProperty(Configuration conf) {
        return conf.getBoolean("lzo.text.input.format.ignore.nonlzo", false);
    }

    public static boolean isLzoFile(String name) {
        return name.endsWith(".lzo");
    }

    public static boolean isLzoIndexFile(String name) {
        return name.endsWith(".lzo.index");
    }
}

/*
 * Stand-in for the LZO library's CompatibilityUtil (no registry serves it), with the member
 * LzoTextInputFormat calls.
 */
package com.hadoop.compression.lzo.util;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;

public class CompatibilityUtil {

    public static Configuration getConfiguration(JobContext context) {
        return context.getConfiguration();
    }
}

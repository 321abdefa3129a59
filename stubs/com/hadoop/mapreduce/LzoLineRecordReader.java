/*
 * Stand-in for the LZO library's LzoLineRecordReader (no registry serves it), the reader
 * LzoTextInputFormat hands out: Hadoop's own line reader, which decompresses through whatever
 * codec the job's configuration registers for .lzo (none here, so the bytes are read as they are).
 */
package com.hadoop.mapreduce;

import org.apache.hadoop.mapreduce.lib.input.LineRecordReader;

public class LzoLineRecordReader extends LineRecordReader {
}

/*
 * Stand-in for the LZO library's LzoIndex (com.hadoop.compression.lzo; no registry serves it):
 * the block offsets of an LZO file, read from FILE.index as big-endian longs, with the members
 * LzoTextInputFormat calls. No index file gives an empty index.
 */
package com.hadoop.compression.lzo;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LzoIndex {
    private final List<Long> blocks = new ArrayList<Long>();

    public static LzoIndex readIndex(FileSystem fs, Path lzoFile) throws IOException {
        LzoIndex index = new LzoIndex();
        Path indexFile = lzoFile.suffix(".index");
        if (!fs.exists(indexFile)) {
            return index;
        }
        FSDataInputStream in = fs.open(indexFile);
        try {
            while (true) {
                index.blocks.add(in.readLong());
            }
        } catch (EOFException end) {
            return index;
        } finally {
            in.close();
        }
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /** The first block offset at or after start, or -1 when it is not before end. */
    public long alignSliceStartToIndex(long start, long end) {
        for (long b : blocks) {
            if (b >= start) {
                return b < end ? b : -1L;
            }
        }
        return -1L;
    }

    /** The first block offset at or after end, or fileSize when none is. */
    public long alignSliceEndToIndex(long end, long fileSize) {
        for (long b : blocks) {
            if (b >= end) {
                return b;
            }
        }
        return fileSize;
    }
}

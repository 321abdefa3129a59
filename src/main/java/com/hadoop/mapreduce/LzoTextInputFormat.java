package com.hadoop.mapreduce;

import com.hadoop.compression.lzo.LzoIndex;
import com.hadoop.compression.lzo.LzoInputFormatCommon;
import com.hadoop.compression.lzo.util.CompatibilityUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;

/** An {@link org.apache.hadoop.mapreduce.InputFormat}
 * for plain text files. Files are broken into lines.  Either linefeed
 * or carriage-return are used to signal end of line.  Keys are the position
 * in the file, and values are the line of text..
 */

public class LzoTextInputFormat extends TextInputFormat {
  /**
   * Filled by listStatus and read by isSplitable and getSplits, keyed by each listed LZO path;
   * getSplits throws if a path has no entry.
   */
  private final Map<Path, LzoIndex> indexes = new HashMap<Path, LzoIndex>();

  @Override
  protected List<FileStatus> listStatus(JobContext context) throws IOException {
    List<FileStatus> files = super.listStatus(context);

    Configuration conf = CompatibilityUtil.getConfiguration(context);
    boolean ignoreNonLzoFiles = LzoInputFormatCommon.getIgnoreNonLzoProperty(conf);

    for (Iterator<FileStatus> iterator = files.iterator(); iterator.hasNext();) {
      FileStatus fileStatus = iterator.next();
      Path file = fileStatus.getPath();
      FileSystem fs = file.getFileSystem(conf);
      // Every LZO file gets its index read and stored here, so later split decisions never reread
      // it.
      if (LzoInputFormatCommon.isLzoFile(file.toString())) {
        // read the index file
        LzoIndex index = LzoIndex.readIndex(fs, file);
        indexes.put(file, index);
      } else if (ignoreNonLzoFiles || LzoInputFormatCommon.isLzoIndexFile(file.toString())) {
        // Index files are always dropped from the input; other non-LZO files are dropped only when
        // the ignore property is set.
        iterator.remove();
      }
    }
    return files;
  }

  protected boolean isSplitable(JobContext context, Path filename) {
    if (LzoInputFormatCommon.isLzoFile(filename.toString())) {
      LzoIndex index = indexes.get(filename);
      // An empty index has no block offsets to cut at, so the file is read whole as one split.
      return !index.isEmpty();
    }

    // not lzo file for whatever reason, let the super deal with it.
    return super.isSplitable(context, filename);
  }

  /**
   * Get the input splits for the map-reduce job, with LZO splits aligned to the index blocks.
   *
   * @param context The job
   * @return the list of input splits for the map-reduce job.
   */
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    List<InputSplit> splits = super.getSplits(context);
    List<InputSplit> nonLzoSplits = new ArrayList<InputSplit>();
    Configuration conf = CompatibilityUtil.getConfiguration(context);

    /* Splits of non-lzo files and of lzo files with an empty index are kept as they are;
     * splits of indexed lzo files are aligned to the LZO block boundaries of their index.
     */
    for (Iterator<InputSplit> iterator = splits.iterator(); iterator.hasNext();) {
      FileSplit fileSplit = (FileSplit) iterator.next();
      Path file = fileSplit.getPath();
      FileSystem fs = file.getFileSystem(conf);
      if (!LzoInputFormatCommon.isLzoFile(file.toString())) {
        nonLzoSplits.add(fileSplit);
        continue;
      }

      LzoIndex index = indexes.get(file);
      if (index == null) {
        throw new IOException("Index not found for " + file);
      }
      if (index.isEmpty()) { // empty index, keep it
        nonLzoSplits.add(fileSplit);
        continue;
      }

      long start = fileSplit.getStart();
      long end = start + fileSplit.getLength();

      // Split start and end are moved onto index block boundaries so that a reader starts at the
      // beginning of a compressed block.
      long lzoStart = index.alignSliceStartToIndex(start, end);
      // The end is aligned against the full file length so that the last split can reach the end
      // of the file.
      long lzoEnd = index.alignSliceEndToIndex(end, fs.getFileStatus(file).getLen());

      // A split is dropped when either alignment returns -1.
      if (lzoStart != -1L && lzoEnd != -1L) {
        nonLzoSplits.add(new FileSplit(file, lzoStart, lzoEnd - lzoStart, fileSplit.getLocations()));
      }
    }
    return nonLzoSplits;
  }

  @Override
  public RecordReader<LongWritable, Text> createRecordReader(
      InputSplit split, TaskAttemptContext context) {
    // Check if a file is lzo compressed or not.
    if (LzoInputFormatCommon.isLzoFile(((FileSplit) split).getPath().toString())) {
      // LZO files use LzoLineRecordReader; all other files use the plain text reader.
      return new LzoLineRecordReader();
    } else {
      // Non lzo file -- give super a try.
      return super.createRecordReader(split, context);
    }
  }
}

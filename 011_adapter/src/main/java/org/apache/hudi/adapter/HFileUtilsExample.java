/*
 * Parses the key=value arguments into a TreeMap, writes them as cells of one HFile named
 * example.hfile in the directory given first, then reopens that file through HFileUtils and prints
 * the stored pair count and each row with its value. The write and open helpers are
 * package-visible so the test builds and reopens a file the same way. The writer is closed before
 * the file is opened again, which main's order of calls ensures.
 */
package org.apache.hudi.adapter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.FSDataInputStreamWrapper;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileScanner;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Start of the plain-HBase {@link HFileUtils}: does the caller's part. It writes the given
 * {@code key=value} pairs to an HFile under the directory, with the pair count in the file info,
 * then opens the file again and prints the count and every cell.
 *
 * <p>Usage: {@code HFileUtilsExample <dir> <key=value>...}
 */
public final class HFileUtilsExample {
  /**
   * The file-info key under which write stores the pair count as UTF-8 decimal text. Both main and
   * the test read it back by this key.
   */
  static final String COUNT_KEY = "example.count";

  private HFileUtilsExample() {
  }

  public static void main(String[] args) throws IOException {
    // The TreeMap hands keys to write in ascending order, which HFile appends need. If a key is
    // given twice, the later argument wins.
    TreeMap<String, String> pairs = new TreeMap<>();
    // Index 0 is the directory, so the pairs start at index 1. Splitting with a limit of 2 keeps
    // any further '=' in the value, so a=b=c gives key a and value b=c. An argument with no '='
    // leaves kv with one element, and kv[1] then throws ArrayIndexOutOfBoundsException.
    for (int i = 1; i < args.length; i++) {
      String[] kv = args[i].split("=", 2);
      pairs.put(kv[0], kv[1]);
    }
    Configuration conf = new Configuration();
    Path path = new Path(args[0], "example.hfile");
    FileSystem fs = path.getFileSystem(conf);
    write(conf, fs, path, pairs);
    try (HFile.Reader reader = open(conf, fs, path)) {
      System.out.println(COUNT_KEY + "=" + HFileUtils.getFileInfoWithStr(reader, COUNT_KEY));
      HFileScanner scanner = reader.getScanner(false, false);
      // seekTo returns false when the file has no cells, for example when only the directory was
      // given, and then only the count line is printed. Otherwise next() walks on until it returns
      // false after the last cell.
      if (scanner.seekTo()) {
        do {
          Cell cell = scanner.getCell();
          // Row and value are slices of the cell's backing arrays, so each part is picked out by
          // its offset and length.
          System.out.println(Bytes.toString(cell.getRowArray(), cell.getRowOffset(), cell.getRowLength()) + " -> "
              + Bytes.toString(cell.getValueArray(), cell.getValueOffset(), cell.getValueLength()));
        } while (scanner.next());
      }
    }
  }

  /**
   * Each pair becomes one cell: the key as the row, family f, qualifier q, timestamp 1, and the
   * pair's text as the value.
   */
  static void write(Configuration conf, FileSystem fs, Path path, TreeMap<String, String> pairs) throws IOException {
    HFile.Writer writer = HFileUtils.createHFileWriter(conf, new CacheConfig(conf), fs, path,
        CellComparator.getInstance(), 4096, Compression.Algorithm.NONE);
    try {
      for (String key : pairs.keySet()) {
        writer.append(new KeyValue(Bytes.toBytes(key), Bytes.toBytes("f"), Bytes.toBytes("q"), 1L,
            Bytes.toBytes(pairs.get(key))));
      }
      // The count goes into the file info after all cells are appended, so two pairs store the
      // text "2".
      writer.appendFileInfo(COUNT_KEY.getBytes(StandardCharsets.UTF_8),
          String.valueOf(pairs.size()).getBytes(StandardCharsets.UTF_8));
    } finally {
      // The writer is closed in finally, so it is released even when an append throws.
      writer.close();
    }
  }

  /**
   * The reader is given a stream wrapper over the same path and the file length taken from the
   * file system's status.
   */
  static HFile.Reader open(Configuration conf, FileSystem fs, Path path) throws IOException {
    return HFileUtils.createHFileReader(fs, path, new FSDataInputStreamWrapper(fs, path),
        fs.getFileStatus(path).getLen(), new CacheConfig(conf), true, conf);
  }
}

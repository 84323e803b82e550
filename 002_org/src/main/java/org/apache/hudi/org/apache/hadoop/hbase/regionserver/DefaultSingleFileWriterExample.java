package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.org.apache.hadoop.hbase.KeyValue;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFileContextBuilder;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;

/**
 * Start of {@link DefaultSingleFileWriter}: does the compactor's part. It hands the writer a
 * factory for store files in the given family directory, appends one cell per {@code key=value}
 * pair in row order, commits with a sequence id and prints the store file written and its cell
 * count.
 *
 * <p>Usage: {@code DefaultSingleFileWriterExample <familyDir> <key=value>...}
 */
public final class DefaultSingleFileWriterExample {
  private DefaultSingleFileWriterExample() {
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new Configuration();
    Path familyDir = new Path(args[0]);
    FileSystem fs = familyDir.getFileSystem(conf);
    TreeMap<String, String> cells = new TreeMap<>();
    for (int i = 1; i < args.length; i++) {
      String[] kv = args[i].split("=", 2);
      cells.put(kv[0], kv[1]);
    }
    for (Path path : compact(conf, fs, familyDir, cells, 1L)) {
      try (HFile.Reader reader = HFile.createReader(fs, path, conf)) {
        System.out.println(path + " cells=" + reader.getEntries());
      }
    }
  }

  /** Writes the cells through a DefaultSingleFileWriter and commits it. */
  static List<Path> compact(Configuration conf, FileSystem fs, Path familyDir, TreeMap<String, String> cells,
      long maxSequenceId) throws IOException {
    DefaultSingleFileWriter writer = new DefaultSingleFileWriter();
    writer.init(null, () -> new StoreFileWriter.Builder(conf, new CacheConfig(conf), fs)
        .withOutputDir(familyDir).withFileContext(new HFileContextBuilder().build()).build());
    for (String row : cells.keySet()) {
      writer.append(new KeyValue(Bytes.toBytes(row), Bytes.toBytes("f"), Bytes.toBytes("q"), maxSequenceId,
          Bytes.toBytes(cells.get(row))));
    }
    return writer.commitWriters(maxSequenceId, true);
  }
}

/*
 * Compacts three cells through DefaultSingleFileWriterExample into a temporary family directory
 * and reads the result back with an HFile reader. It checks that exactly one store file was
 * produced, that it holds all three entries, and that the sequence id passed in was recorded in
 * its file info.
 */
package org.apache.hudi.org.apache.hadoop.hbase.regionserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hudi.org.apache.hadoop.hbase.util.Bytes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultSingleFileWriterTest {
  @BeforeAll
  static void shareMetricsSystem() {
    // the plain and the relocated HBase register the same metrics source names in one JVM
    DefaultMetricsSystem.setMiniClusterMode(true);
  }

  @Test
  void compactionOutputGoesToOneCommittedStoreFile(@TempDir Path dir) throws Exception {
    Configuration conf = new Configuration();
    // The temp directory is passed as a URI string so that the Hadoop path resolves to the local
    // file system.
    org.apache.hadoop.fs.Path familyDir = new org.apache.hadoop.fs.Path(dir.toUri().toString(), "f");
    FileSystem fs = familyDir.getFileSystem(conf);
    TreeMap<String, String> cells = new TreeMap<>();
    cells.put("r1", "a");
    cells.put("r2", "b");
    cells.put("r3", "c");
    List<org.apache.hadoop.fs.Path> paths = DefaultSingleFileWriterExample.compact(conf, fs, familyDir, cells, 7L);
    assertEquals(1, paths.size());
    try (HFile.Reader reader = HFile.createReader(fs, paths.get(0), conf)) {
      assertEquals(3, reader.getEntries());
      // MAX_SEQ_ID_KEY holds the 7L given to compact, stored as an 8-byte long.
      assertEquals(7L, Bytes.toLong(reader.getHFileInfo().get(HStoreFile.MAX_SEQ_ID_KEY)));
    }
  }
}

/*
 * Writes a small HFile through HFileUtilsExample, opens it again, and checks file-info lookups by
 * string and by bytes, the entry count and the first row key.
 */
package org.apache.hudi.org.apache.hbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hudi.org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.metrics2.lib.DefaultMetricsSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HFileUtilsTest {
  @BeforeAll
  static void shareMetricsSystem() {
    // the plain and the relocated HBase register the same metrics source names in one JVM
    DefaultMetricsSystem.setMiniClusterMode(true);
  }

  @Test
  void writtenFileReadsBackWithItsFileInfo(@TempDir Path dir) throws Exception {
    Configuration conf = new Configuration();
    org.apache.hadoop.fs.Path path = new org.apache.hadoop.fs.Path(dir.toUri().toString(), "t.hfile");
    FileSystem fs = path.getFileSystem(conf);
    // The TreeMap sorts its keys, so the pairs are written in key order ("a" then "b") even though
    // "b" is put first.
    TreeMap<String, String> pairs = new TreeMap<>();
    pairs.put("b", "2");
    pairs.put("a", "1");
    HFileUtilsExample.write(conf, fs, path, pairs);
    try (HFile.Reader reader = HFileUtilsExample.open(conf, fs, path)) {
      // The count entry in file info holds the number of pairs written, as a string: here "2".
      assertEquals("2", HFileUtils.getFileInfoWithStr(reader, HFileUtilsExample.COUNT_KEY));
      // A key that is not there gives null, both by bytes and by string.
      assertNull(HFileUtils.getFileInfoWithBytes(reader, "absent".getBytes(StandardCharsets.UTF_8)));
      assertNull(HFileUtils.getFileInfoWithStr(reader, "absent"));
      assertEquals(2, reader.getEntries());
      // The first row key is "a", the smallest key, not "b", which was inserted first.
      assertEquals("a", new String(reader.getFirstRowKey().get(), StandardCharsets.UTF_8));
    }
  }
}

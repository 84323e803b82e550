/*
 * Checks that listing table-info files under a root directory yields the tables that own them. Two
 * tables get descriptors through the example writer, and a third gets only a stray file under its
 * .tmp folder. The names read back from the found paths must be exactly the first two.
 */
package org.apache.hudi.org.apache.hadoop.hbase.fileutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.permission.FsPermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InternalFSUtilsTest {
  @Test
  void tablesAreFoundFromTheirTableInfoFiles(@TempDir Path dir) throws Exception {
    Configuration conf = new Configuration();
    // The temporary directory's file: URI makes getFileSystem return the local file system.
    org.apache.hadoop.fs.Path root = new org.apache.hadoop.fs.Path(dir.toUri().toString());
    FileSystem fs = root.getFileSystem(conf);
    InternalFSUtilsExample.writeTableInfo(conf, fs, root, "ns1:t1");
    InternalFSUtilsExample.writeTableInfo(conf, fs, root, "t2");
    try (FSDataOutputStream out = InternalFSUtils.create(conf, fs,
        new org.apache.hadoop.fs.Path(root, "data/ns1/t3/.tmp/.tableinfo.0000000001"), FsPermission.getFileDefault(), null, false)) {
      out.writeUTF("not a descriptor");
    }
    // A TreeSet sorts the names, so the assertion does not depend on the order the files are
    // listed in.
    TreeSet<String> tables = new TreeSet<>();
    Arrays.stream(InternalFSUtils.getTableInfoPaths(fs, root))
        .forEach(s -> tables.add(InternalFSUtils.getTableNameFromTableInfoPath(s.getPath()).getNameAsString()));
    assertEquals("[ns1:t1, t2]", tables.toString());
  }
}

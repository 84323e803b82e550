package org.apache.hudi.org.apache.hadoop.hbase.fileutils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

/**
 * Start of {@link InternalFSUtils}: does the master's part. With table names given it first
 * writes each table's descriptor file under the HBase root directory (a durable create, as the
 * master does), then finds every table from the table-info files under the root directory and
 * prints the table names.
 *
 * <p>Usage: {@code InternalFSUtilsExample <hbaseRootDir> [namespace:table...]}
 */
public final class InternalFSUtilsExample {
  private InternalFSUtilsExample() {
  }

  public static void main(String[] args) throws IOException {
    Configuration conf = new Configuration();
    Path rootDir = new Path(args[0]);
    FileSystem fs = rootDir.getFileSystem(conf);
    for (int i = 1; i < args.length; i++) {
      writeTableInfo(conf, fs, rootDir, args[i]);
    }
    for (FileStatus status : InternalFSUtils.getTableInfoPaths(fs, rootDir)) {
      System.out.println(InternalFSUtils.getTableNameFromTableInfoPath(status.getPath()) + " <- " + status.getPath());
    }
  }

  static Path writeTableInfo(Configuration conf, FileSystem fs, Path rootDir, String table) throws IOException {
    String[] nsAndName = table.contains(":") ? table.split(":", 2) : new String[] {"default", table};
    Path tableInfo = new Path(rootDir, "data/" + nsAndName[0] + "/" + nsAndName[1] + "/.tabledesc/.tableinfo.0000000001");
    try (FSDataOutputStream out = InternalFSUtils.create(conf, fs, tableInfo, FsPermission.getFileDefault(), null, true)) {
      out.writeUTF(table);
    }
    return tableInfo;
  }
}

package org.apache.huawei.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hudi.common.engine.HoodieLocalEngineContext;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.HoodieWriteStat;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StoragePath;
import org.junit.jupiter.api.Test;

/**
 * A file staged under its partition's .tmp directory (with a fresh write token when the name is
 * taken) is committed under its final name and moved into the partition.
 */
class HiveStyleWriteSupportUtilsTest {

  @Test
  void stagedFileIsRenamedIntoItsPartitionAndTheCommitPathTrimmed() throws Exception {
    Configuration conf = new Configuration();
    String basePath = Files.createTempDirectory("hive-style").resolve("t").toUri().toString();
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.withPropertyBuilder()
        .setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .initTable(HadoopFSUtils.getStorageConfWithCopy(conf), basePath);
    FileSystem fs = FileSystem.get(new Path(basePath).toUri(), conf);
    String name = "f1_0-1-2_001.parquet";

    StoragePath staged = RetryUtils.tryCreateTmpFilePath(metaClient, new StoragePath(basePath + "/p=1", name));
    assertEquals(new StoragePath(basePath + "/p=1/.tmp", name), staged);
    // a partition whose name merely contains .tmp stages in its own .tmp directory
    assertEquals(new StoragePath(basePath + "/p.tmp1/.tmp", name),
        RetryUtils.tryCreateTmpFilePath(metaClient, new StoragePath(basePath + "/p.tmp1", name)));
    fs.create(new Path(staged.toUri())).close();
    // the name is taken now: the third part of the write token is drawn anew
    StoragePath second = RetryUtils.tryCreateTmpFilePath(metaClient, new StoragePath(basePath + "/p=1", name));
    assertEquals(staged.getParent(), second.getParent());
    assertNotEquals(name, second.getName());
    assertTrue(second.getName().startsWith("f1_0-1-") && second.getName().endsWith("_001.parquet"));

    HoodieCommitMetadata metadata = new HoodieCommitMetadata();
    HoodieWriteStat stat = new HoodieWriteStat();
    stat.setPartitionPath("p=1");
    stat.setPath("p=1/.tmp/" + name);
    metadata.addWriteStat("p=1", stat);
    List<Path> moving = HiveStyleWriteSupportUtils.getMovingPaths(new Path(basePath), metadata);
    assertEquals(Collections.singletonList(new Path(staged.toUri())), moving);
    assertEquals("p=1/" + name, stat.getPath());

    HiveStyleWriteSupportUtils.renameFinalDir(new HoodieLocalEngineContext(HadoopFSUtils.getStorageConfWithCopy(conf)),
        new Path(basePath), moving, conf);
    assertTrue(fs.exists(new Path(basePath, "p=1/" + name)));
    assertFalse(fs.exists(new Path(staged.toUri())));

    // a move that the file system refuses fails the job instead of leaving the commit pointing nowhere
    Configuration refusing = new Configuration(conf);
    refusing.set("fs.file.impl", RenameRefusingFileSystem.class.getName());
    refusing.setBoolean("fs.file.impl.disable.cache", true);
    assertThrows(Exception.class, () -> HiveStyleWriteSupportUtils.renameFinalDir(
        new HoodieLocalEngineContext(HadoopFSUtils.getStorageConfWithCopy(conf)), new Path(basePath), moving, refusing));
  }

  /** A local file system whose renames return false, as a store does when the target is taken. */
  public static class RenameRefusingFileSystem extends RawLocalFileSystem {
    @Override
    public boolean rename(Path src, Path dst) {
      return false;
    }
  }
}

/*
 * Drives one cleanData run on a temporary merge-on-read table. An append handle writes two deletes
 * for file group f1 of partition p1 at instant 001, and the resulting log is marked as requested
 * through CleanDataMetaData. CleanDataFileManager must then report the cleanData state as not
 * valid and list the log under its file group. After forceDeleteCleanData the run folder must be
 * gone and a new manager must report the state as valid.
 */
package org.apache.hudi.cleandata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.common.model.CleanDataMetaData;
import org.apache.hudi.common.model.EmptyHoodieRecordPayload;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieFileGroupId;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieLogFile;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordLocation;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.io.CleanDataAppendHandle;
import org.junit.jupiter.api.Test;

/**
 * A cleanData run: the deleted keys are written as delete blocks under the table's cleanData
 * folder, requested, found again grouped by file group, and dropped on force delete.
 */
class CleanDataFileManagerTest {

  /**
   * The record is given a current location in file group f1 at instant 000, so the handle knows
   * which file group the delete targets.
   */
  private static HoodieRecord<EmptyHoodieRecordPayload> delete(String key) {
    HoodieRecord<EmptyHoodieRecordPayload> record =
        new HoodieAvroRecord<>(new HoodieKey(key, "p1"), new EmptyHoodieRecordPayload());
    record.setCurrentLocation(new HoodieRecordLocation("000", "f1"));
    return record;
  }

  @Test
  void requestedDeletesAreFoundByFileGroupUntilForceDeleted() throws Exception {
    Configuration conf = new Configuration();
    // A fresh temporary directory is used on every run; the table goes into its child t, which
    // initTable creates.
    String basePath = Files.createTempDirectory("clean-data").resolve("t").toUri().toString();
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.withPropertyBuilder()
        .setTableType(HoodieTableType.MERGE_ON_READ).setTableName("t")
        .initTable(HadoopFSUtils.getStorageConfWithCopy(conf), basePath);
    // A one-field schema is enough, since delete records carry no field values.
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema("{\"type\":\"record\",\"name\":\"rec\",\"fields\":[{\"name\":\"key\",\"type\":\"string\"}]}").build();

    // Instant 001 and write token 1-0-1 go into the log file's name, and both records target the
    // same file group.
    CleanDataAppendHandle handle = new CleanDataAppendHandle(metaClient,
        Arrays.asList(delete("k1"), delete("k2")).iterator(), config, "001", "1-0-1");
    handle.doAppend();
    // distinct removes repeated paths that close may return; two deletes to one file group must
    // give exactly one log.
    List<String> logs = handle.close().stream().distinct().collect(Collectors.toList());
    assertEquals(1, logs.size());
    Path runPath = new Path(CleanDataMetaData.getCleanDataPath(metaClient), "001");
    // The log lies under the run folder for instant 001, then under its partition p1.
    assertTrue(logs.get(0).contains(new Path(runPath, "p1").toUri().getPath()));

    FileSystem fs = FileSystem.get(runPath.toUri(), conf);
    CleanDataMetaData run = new CleanDataMetaData(fs, runPath);
    // Each log path is mapped to "request", which createRequestCleanData writes as the run's
    // state.
    run.setProps(logs.stream().collect(Collectors.toMap(log -> log, log -> "request")));
    assertTrue(run.createRequestCleanData());

    CleanDataFileManager manager = new CleanDataFileManager(metaClient);
    // A requested run whose logs are not yet merged leaves the cleanData state not valid.
    assertFalse(manager.checkCleanDataValid());
    Map<HoodieFileGroupId, List<HoodieLogFile>> unmerged = manager.getUnMergedLogs();
    assertEquals(1, unmerged.size());
    // The lookup key is partition p1 with file id f1, the location set in delete.
    assertEquals(logs.get(0), unmerged.get(new HoodieFileGroupId("p1", "f1")).get(0).getPath().toString());

    manager.forceDeleteCleanData();
    assertFalse(fs.exists(runPath));
    // A new manager is built so that no state held by the first one can affect the check.
    assertTrue(new CleanDataFileManager(metaClient).checkCleanDataValid());
  }
}

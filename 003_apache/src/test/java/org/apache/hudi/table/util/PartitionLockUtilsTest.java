/*
 * A copy-on-write table is created in a temporary directory, and an insert into two partitions is
 * left uncommitted. PartitionLockUtils is then asked which partitions the inflight instants hold
 * and whether a later write may touch a given set. The config built once feeds both the write
 * client and the HoodieTable that the lock lookup reads. Only the disabled auto commit leaves an
 * inflight instant to find.
 */
package org.apache.hudi.table.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.fs.NoOpConsistencyGuard;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.hadoop.fs.HoodieWrapperFileSystem;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.table.HoodieJavaTable;
import org.apache.hudi.table.HoodieTable;
import org.junit.jupiter.api.Test;

/**
 * The partitions of a Hudi write left inflight lock out a second write to the same partitions.
 */
class PartitionLockUtilsTest {

  /**
   * key is the record key, part the partition field, and ts a long ordering value.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  /**
   * The HoodieKey's partition is the same value as the part field. ts and the payload's ordering
   * value are both fixed at 1.
   */
  private static HoodieRecord<OverwriteWithLatestAvroPayload> record(String key, String partition) {
    GenericRecord rec = new GenericData.Record(SCHEMA);
    rec.put("key", key);
    rec.put("part", partition);
    rec.put("ts", 1L);
    return new HoodieAvroRecord<>(new HoodieKey(key, partition), new OverwriteWithLatestAvroPayload(rec, 1L));
  }

  @Test
  void inflightWritePartitionsConflictWithANewWrite() throws Exception {
    Configuration hadoopConf = new Configuration();
    StorageConfiguration<?> storageConf = HadoopFSUtils.getStorageConfWithCopy(hadoopConf);
    // The base path is a URI string for a "t" directory inside a fresh temporary directory.
    String basePath = Files.createTempDirectory("partition-lock").resolve("t").toUri().toString();
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part").initTable(storageConf, basePath);
    Properties props = new Properties();
    // With auto commit on, insert would complete the instant, no instant would be inflight, and
    // the locked set would be empty.
    props.setProperty("hoodie.auto.commit", "false");
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withProps(props).build();
    HoodieJavaEngineContext context = new HoodieJavaEngineContext(storageConf);

    String instant;
    // Closing the client at the end of the block does not commit the instant.
    try (HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client = new HoodieJavaWriteClient<>(context, config)) {
      instant = client.startCommit();
      // written, not committed: the instant stays inflight
      client.insert(Arrays.asList(record("k1", "p1"), record("k2", "p2")), instant);
    }

    // The table is built after the write, so its meta client sees the timeline that holds the
    // inflight instant.
    HoodieTable table = HoodieJavaTable.create(config, context);
    // Wraps the base path's Hadoop file system with a no-op consistency guard, as the lookup below
    // expects.
    HoodieWrapperFileSystem fs = new HoodieWrapperFileSystem(
        FileSystem.get(new Path(basePath).toUri(), hadoopConf), new NoOpConsistencyGuard());
    // Only the inflight instants of the active timeline are passed in.
    Set<String> locked = PartitionLockUtils.getAllInflightPartition(table,
        table.getMetaClient().getActiveTimeline().filterInflights(), fs);
    // p1 and p2 come from the two records of the uncommitted insert.
    assertEquals(Set.of("p1", "p2"), locked);

    // p2 is also in the locked set, so validation throws; "next" is the name given to the later
    // write.
    assertThrows(HoodieException.class,
        () -> PartitionLockUtils.validateInflightInstants(locked, Set.of("p2", "p3"), "next"));
    // p3 shares no partition with the locked set, so this call returns normally.
    PartitionLockUtils.validateInflightInstants(locked, Collections.singleton("p3"), "next");
  }
}

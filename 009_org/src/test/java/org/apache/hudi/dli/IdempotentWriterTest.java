/*
 * Runs IdempotentWriter against a real copy-on-write table in a temporary directory. For each
 * batch, verifyWriteStatus checks the app id and batch id against what the table has committed.
 * generateWriteString builds the value stored under the persist key in the commit's extra
 * metadata, and getHoodieDliIdempotentWritePersistFromCommit reads it back. Each batch runs in
 * this order: verify, start commit, insert, generate, then commit with the string attached.
 */
package org.apache.hudi.dli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Batches of a Hudi write keep their app id and batch id in the commit metadata; a batch already
 * committed for the app is refused.
 */
class IdempotentWriterTest {

  /**
   * key and part serve as record key and partition field in the table setup, and ts is written
   * from the batch id.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  /**
   * Builds the parameters one write carries: the app id, and the batch id as a string, under the
   * writer's two config keys.
   */
  private static Map<String, String> batch(String appId, int batchId) {
    Map<String, String> params = new HashMap<>();
    params.put(IdempotentWriter.HOODIE_DLI_WRITE_APP_ID.key(), appId);
    params.put(IdempotentWriter.HOODIE_DLI_WRITE_BATCH_ID.key(), String.valueOf(batchId));
    return params;
  }

  @Test
  void aCommittedBatchIsRefusedAndLaterBatchesPass() throws Exception {
    Configuration hadoopConf = new Configuration();
    StorageConfiguration<?> storageConf = HadoopFSUtils.getStorageConfWithCopy(hadoopConf);
    String basePath = Files.createTempDirectory("idempotent-writer").resolve("t").toUri().toString();
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part").initTable(storageConf, basePath);
    Properties props = new Properties();
    // Auto commit is off so the test commits itself and can attach the persist string as extra
    // commit metadata. The metadata table and the embedded timeline server are switched off.
    props.setProperty("hoodie.auto.commit", "false");
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    // Hudi cleans after the second commit, so the last completed instant is a clean
    props.setProperty("hoodie.cleaner.fileversions.retained", "1");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withProps(props).build();
    IdempotentWriter writer = new IdempotentWriter();

    try (HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client =
             new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(storageConf), config)) {
      for (int batchId = 1; batchId <= 2; batchId++) {
        // Each batch is verified before its commit starts, so batch 2 is checked against a
        // timeline that already holds batch 1.
        writer.verifyWriteStatus(hadoopConf, basePath, batch("app1", batchId));
        String instant = client.startCommit();
        GenericRecord rec = new GenericData.Record(SCHEMA);
        rec.put("key", "k" + batchId);
        rec.put("part", "p1");
        rec.put("ts", (long) batchId);
        List<HoodieRecord<OverwriteWithLatestAvroPayload>> records = Collections.singletonList(
            new HoodieAvroRecord<>(new HoodieKey("k" + batchId, "p1"), new OverwriteWithLatestAvroPayload(rec, batchId)));
        List<WriteStatus> statuses = client.insert(records, instant);
        // A fresh meta client is built for each batch so generateWriteString sees the commits
        // completed so far.
        HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(storageConf).setBasePath(basePath).build();
        // The last argument is 3,600,000 ms, one hour. The assertions further down show that batch
        // 2's string also carries batch 1.
        String persist = writer.generateWriteString(metaClient, batch("app1", batchId), instant, 3600_000L);
        assertTrue(client.commit(instant, statuses,
            Option.of(Collections.singletonMap(IdempotentWriter.HOODIE_DLI_IDEMPOTENT_WRITE_PERSIST, persist))));
      }
    }

    HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(storageConf).setBasePath(basePath).build();
    // The last completed instant is the clean, so reading the persist string must look past it to
    // the latest commit.
    assertEquals(HoodieTimeline.CLEAN_ACTION, metaClient.getActiveTimeline().filterCompletedInstants().lastInstant().get().getAction());
    // both batches are carried forward in the latest commit
    assertEquals(2, writer.getHoodieDliIdempotentWritePersistFromCommit(metaClient).split(";").length);
    // Repeating batch 2 for app1 is refused, and so is batch 1 under APP1, so app ids are compared
    // without regard to case.
    assertThrows(HoodieDliException.class, () -> writer.verifyWriteStatus(hadoopConf, basePath, batch("app1", 2)));
    assertThrows(HoodieDliException.class, () -> writer.verifyWriteStatus(hadoopConf, basePath, batch("APP1", 1)));
    // A higher batch id for the same app, and any batch of an app not yet seen, pass without
    // throwing.
    writer.verifyWriteStatus(hadoopConf, basePath, batch("app1", 3));
    writer.verifyWriteStatus(hadoopConf, basePath, batch("app2", 1));
  }
}

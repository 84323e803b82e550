/*
 * Writes to a merge-on-read table with a Java write client, records each commit's partitions in
 * HoodieCommitPartitionCache, and asks which partitions a compaction at a new instant should
 * include. The steps run in order: commit, query, schedule a plan, more commits (one of them not
 * cached), query, a plan that leaves a partition out, then a last query. The cache is static and
 * keyed by base path, so each run uses a new temp directory.
 */
package org.apache.hudi.cacheutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.avro.model.HoodieCompactionOperation;
import org.apache.hudi.avro.model.HoodieCompactionPlan;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.WriteStatus;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.data.HoodieListData;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieActiveTimeline;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Commits of a merge-on-read table are cached with their partitions; a compaction then looks only
 * at the partitions written since the last plan, including commits of writers that did not cache.
 */
class HoodieCommitPartitionCacheTest {

  /**
   * The "part" field is what the table is partitioned by (see setPartitionFields("part") below).
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  /**
   * Writes one record per partition and commits it; each key is instant plus partition, so no two
   * records in the test share a key.
   */
  private static List<WriteStatus> write(HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client, String instant,
                                         String... partitions) {
    List<HoodieRecord<OverwriteWithLatestAvroPayload>> records = Stream.of(partitions).map(partition -> {
      GenericRecord rec = new GenericData.Record(SCHEMA);
      rec.put("key", instant + partition);
      rec.put("part", partition);
      rec.put("ts", 1L);
      return (HoodieRecord<OverwriteWithLatestAvroPayload>) new HoodieAvroRecord<>(
          new HoodieKey(instant + partition, partition), new OverwriteWithLatestAvroPayload(rec, 1L));
    }).collect(Collectors.toList());
    // With hoodie.auto.commit set to false, insert leaves the instant open until the explicit
    // commit on the next line, and that commit must succeed.
    List<WriteStatus> statuses = client.insert(records, instant);
    assertTrue(client.commit(instant, statuses));
    return statuses;
  }

  /**
   * A new meta client is built for each query, so its timeline includes commits made since the
   * previous query. The result goes into a HashSet, so the assertions do not depend on order.
   */
  private static Set<String> partitionsFor(HoodieJavaEngineContext context, HoodieWriteConfig config,
                                           StorageConfiguration<?> storageConf, String basePath, String compactionTime) {
    HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(storageConf).setBasePath(basePath).build();
    // The cached entry for this base path is looked up directly; if nothing was cached for it,
    // null is passed on.
    return new HashSet<>(HoodieCommitPartitionCache.getIncludePartitionsFromCache(context, config, metaClient, compactionTime,
        HoodieCommitPartitionCache.getCommitPartitionCache().asMap().get(basePath)));
  }

  @Test
  void compactionSeesOnlyPartitionsWrittenSinceTheLastPlan() throws Exception {
    StorageConfiguration<?> storageConf = HadoopFSUtils.getStorageConfWithCopy(new org.apache.hadoop.conf.Configuration());
    // A fresh temp directory gives a base path that no earlier run has left cache entries under.
    String basePath = Files.createTempDirectory("commit-partition-cache").resolve("t").toUri().toString();
    // The table is created as merge-on-read, with record key "key" and partition field "part",
    // before the write client opens it.
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.MERGE_ON_READ).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part").initTable(storageConf, basePath);
    Properties props = new Properties();
    props.setProperty("hoodie.table.type", "MERGE_ON_READ");
    // Auto commit is turned off so that write() commits each instant itself after insert.
    props.setProperty("hoodie.auto.commit", "false");
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withProps(props).build();
    HoodieJavaEngineContext context = new HoodieJavaEngineContext(storageConf);

    try (HoodieJavaWriteClient<OverwriteWithLatestAvroPayload> client = new HoodieJavaWriteClient<>(context, config)) {
      String c1 = client.startCommit();
      // The write statuses of c1 are wrapped as HoodieListData and handed to the cache together
      // with the client, base path and instant.
      HoodieCommitPartitionCache.updateCacheAfterCommite(HoodieListData.eager(write(client, c1, "p1", "p2")), client, basePath, c1);
      // The plan instant is created after c1 has committed, so c1 comes before it.
      String firstPlan = HoodieActiveTimeline.createNewInstantTime();
      // With no earlier plan, every partition c1 wrote counts: p1 and p2.
      assertEquals(Set.of("p1", "p2"), partitionsFor(context, config, storageConf, basePath, firstPlan));
      // Recording a plan that covers p1 and p2 means later queries no longer return them.
      HoodieCommitPartitionCache.updateCacheAfterSchedule(config, plan("p1", "p2"), firstPlan);

      String c2 = client.startCommit();
      HoodieCommitPartitionCache.updateCacheAfterCommite(HoodieListData.eager(write(client, c2, "p3")), client, basePath, c2);
      // a commit that went past the cache is found on the timeline
      write(client, client.startCommit(), "p4");
      String secondPlan = HoodieActiveTimeline.createNewInstantTime();
      // p3 comes from the cache and p4 from the timeline; p1 and p2 are left out because the first
      // plan covered them.
      assertEquals(Set.of("p3", "p4"), partitionsFor(context, config, storageConf, basePath, secondPlan));

      // a plan that leaves p4 out keeps it for the next compaction
      HoodieCommitPartitionCache.updateCacheAfterSchedule(config, plan("p3"), secondPlan);
      // The uncached commit's instant was never kept, so the numbering jumps from c2 to c4.
      String c4 = client.startCommit();
      HoodieCommitPartitionCache.updateCacheAfterCommite(HoodieListData.eager(write(client, c4, "p5")), client, basePath, c4);
      // p4 carries over from the second plan, which left it out, and p5 is new; p3 is gone because
      // the second plan covered it.
      assertEquals(Set.of("p4", "p5"), partitionsFor(context, config, storageConf, basePath, HoodieActiveTimeline.createNewInstantTime()));
    }
  }

  /**
   * Builds a plan whose operations carry only partition paths; the test sets nothing else on them.
   */
  private static HoodieCompactionPlan plan(String... partitions) {
    HoodieCompactionPlan plan = new HoodieCompactionPlan();
    plan.setOperations(Stream.of(partitions).map(partition -> {
      HoodieCompactionOperation operation = new HoodieCompactionOperation();
      operation.setPartitionPath(partition);
      return operation;
    }).collect(Collectors.toList()));
    return plan;
  }
}

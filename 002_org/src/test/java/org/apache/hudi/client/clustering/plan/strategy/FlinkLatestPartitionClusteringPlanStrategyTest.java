/*
 * Tests a clustering plan strategy that keeps only the partitions under one earlier path prefix.
 * One test writes four hourly partitions through a Java write client, schedules clustering, and
 * reads the pending replace instant's plan. The other test calls filterPartitionPaths directly on
 * strategies built only from a write config, varying the skip number.
 */
package org.apache.hudi.client.clustering.plan.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.avro.model.HoodieClusteringPlan;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.engine.HoodieEngineContext;
import org.apache.hudi.common.model.HoodieAvroPayload;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.ClusteringUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieClusteringConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.table.HoodieTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FlinkLatestPartitionClusteringPlanStrategyTest {
  /**
   * A one-field schema, because only the partition layout matters for planning.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse(
      "{\"type\":\"record\",\"name\":\"row\",\"fields\":[{\"name\":\"id\",\"type\":\"string\"}]}");

  @TempDir
  Path dir;

  @Test
  void hudiPlansClusteringOfThePartitionsOfTheSecondLatestPrefix() throws Exception {
    String basePath = dir.toString();
    StorageConfiguration<Configuration> conf = HadoopFSUtils.getStorageConf(new Configuration());
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setRecordKeyFields("id").initTable(conf, basePath);
    // Disabling the metadata table and the embedded timeline server keeps the client local to the
    // temporary directory. The clustering config plugs in the strategy under test.
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).withSchema(SCHEMA.toString()).forTable("t")
        .withParallelism(1, 1).withEmbeddedTimelineServerEnabled(false)
        .withMetadataConfig(HoodieMetadataConfig.newBuilder().enable(false).build())
        .withClusteringConfig(HoodieClusteringConfig.newBuilder()
            .withClusteringPlanStrategyClass(FlinkLatestPartitionClusteringPlanStrategy.class.getName()).build()).build();
    List<HoodieRecord<HoodieAvroPayload>> records = new ArrayList<>();
    // "01" of the last level also stands earlier in the path
    for (String partition : Arrays.asList("2024/01/01/00", "2024/01/02/00", "2024/01/02/01", "2024/01/03/01")) {
      GenericRecord record = new GenericData.Record(SCHEMA);
      record.put("id", partition);
      // The partition path doubles as the record key, so each record lands in the partition it
      // names.
      records.add(new HoodieAvroRecord<>(new HoodieKey(partition, partition), new HoodieAvroPayload(Option.of(record))));
    }
    try (HoodieJavaWriteClient<HoodieAvroPayload> client = new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(conf), config)) {
      client.insert(records, client.startCommit());
      // Scheduling creates a pending replace instant, and the plan is read back from the last
      // instant of that kind.
      client.scheduleClustering(Option.empty());
      HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder().setConf(conf).setBasePath(basePath).build();
      HoodieClusteringPlan plan = ClusteringUtils.getClusteringPlan(metaClient,
          metaClient.getActiveTimeline().filterPendingReplaceTimeline().lastInstant().get()).get().getRight();
      // The day prefixes are 2024/01/01, 2024/01/02 and 2024/01/03. The plan covers exactly the
      // partitions under 2024/01/02, the second latest, so the latest day is left out.
      assertEquals(Arrays.asList("2024/01/02/00", "2024/01/02/01"), plan.getInputGroups().stream()
          .flatMap(group -> group.getSlices().stream()).map(slice -> slice.getPartitionPath()).sorted().collect(Collectors.toList()));
    }
  }

  @Test
  void pathsOfNoMoreLevelsThanTheSortLayersOrTooFewPrefixesToSkip() {
    List<String> days = Arrays.asList("2024/01/01", "2024/01/02", "2024/01/03");
    // Skipping one of the three days keeps the second-latest day.
    assertEquals(Collections.singletonList("2024/01/02"), strategy(1).filterPartitionPaths(days));
    // A skip number of 3 leaves no earlier prefix to select, so nothing is kept.
    assertEquals(Collections.emptyList(), strategy(3).filterPartitionPaths(days));
  }

  private FlinkLatestPartitionClusteringPlanStrategy<HoodieAvroPayload> strategy(int skipNumber) {
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(dir.toString())
        .withProps(Collections.singletonMap("hoodie.clustering.skiped.partition.number", String.valueOf(skipNumber)))
        .build();
    // Null table and engine context are enough here, because filterPartitionPaths is run on the
    // config alone.
    return new FlinkLatestPartitionClusteringPlanStrategy<>((HoodieTable) null, (HoodieEngineContext) null, config);
  }
}

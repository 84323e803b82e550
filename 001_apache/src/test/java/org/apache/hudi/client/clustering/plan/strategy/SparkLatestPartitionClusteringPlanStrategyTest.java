/*
 * Runs the latest-partition clustering strategy end to end on one shared local Spark session. Two
 * insert batches give each of four partitions two base files, and then clustering is scheduled.
 * The plan read back from the timeline must hold only the partitions under the prefix just before
 * the newest day. Running the plan must merge those files, while the newest partition keeps both
 * of its files. The second test calls filterPartitionPaths directly on three-level paths, with no
 * data written.
 */
package org.apache.hudi.client.clustering.plan.strategy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.avro.model.HoodieClusteringGroup;
import org.apache.hudi.avro.model.HoodieClusteringPlan;
import org.apache.hudi.client.SparkRDDWriteClient;
import org.apache.hudi.client.common.HoodieSparkEngineContext;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.view.HoodieTableFileSystemView;
import org.apache.hudi.common.util.ClusteringUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.hadoop.fs.HadoopFSUtils;
import org.apache.hudi.table.HoodieSparkTable;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Hudi loads the strategy from hoodie.clustering.plan.strategy.class, plans over the partition
 * prefix just after the newest one, and runs the clustering.
 */
class SparkLatestPartitionClusteringPlanStrategyTest {

  /**
   * The record key, the partition value, and a long that mirrors the batch number.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"rec\",\"fields\":["
      + "{\"name\":\"key\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");
  // the last level's text also stands earlier in the path ("10" is the month too)
  private static final String[] PARTITIONS = {"2024/10/04/10", "2024/10/05/10", "2024/10/05/11", "2024/10/06/10"};

  private static SparkSession spark;

  @BeforeAll
  static void startSpark() {
    spark = SparkSession.builder().master("local[1]").appName("clustering-plan")
        .config("spark.ui.enabled", "false")
        .config("spark.driver.host", "127.0.0.1")
        .config("spark.driver.bindAddress", "127.0.0.1")
        .config("spark.sql.shuffle.partitions", "1")
        .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .config("spark.kryo.registrator", "org.apache.spark.HoodieSparkKryoRegistrar")
        .getOrCreate();
  }

  @AfterAll
  static void stopSpark() {
    spark.stop();
  }

  @Test
  void clustersOnlyTheSecondNewestPartitionPrefix() throws Exception {
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
    // Each run gets a fresh temporary directory, so no earlier table's timeline can change the
    // plan.
    String basePath = Files.createTempDirectory("latest-partition-clustering").resolve("t").toUri().toString();
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setPayloadClassName(OverwriteWithLatestAvroPayload.class.getName())
        .setRecordKeyFields("key").setPartitionFields("part")
        .initTable(HadoopFSUtils.getStorageConfWithCopy(jsc.hadoopConfiguration()), basePath);
    Properties props = new Properties();
    props.setProperty("hoodie.clustering.plan.strategy.class", SparkLatestPartitionClusteringPlanStrategy.class.getName());
    // A small-file limit of zero keeps inserts from adding to existing files. The second batch
    // therefore writes a second base file in each partition, which gives clustering something to
    // merge.
    props.setProperty("hoodie.parquet.small.file.limit", "0");
    props.setProperty("hoodie.datasource.write.row.writer.enable", "false");
    props.setProperty("hoodie.metadata.enable", "false");
    props.setProperty("hoodie.embed.timeline.server", "false");
    props.setProperty("hoodie.write.markers.type", "DIRECT");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).withParallelism(1, 1).withProps(props).build();

    try (SparkRDDWriteClient<OverwriteWithLatestAvroPayload> client =
             new SparkRDDWriteClient<>(new HoodieSparkEngineContext(jsc), config)) {
      // Each batch adds one new key per partition; for example, "2024/10/05/10-1" is batch 1's
      // record in 2024/10/05/10.
      for (int batch = 0; batch < 2; batch++) {
        String instant = client.startCommit();
        List<HoodieRecord<OverwriteWithLatestAvroPayload>> records = new ArrayList<>();
        for (String partition : PARTITIONS) {
          GenericRecord rec = new GenericData.Record(SCHEMA);
          rec.put("key", partition + "-" + batch);
          rec.put("part", partition);
          rec.put("ts", (long) batch);
          records.add(new HoodieAvroRecord<>(new HoodieKey(partition + "-" + batch, partition),
              new OverwriteWithLatestAvroPayload(rec, batch)));
        }
        // collect() forces the lazy write, and every write status must be free of errors.
        assertTrue(client.insert(jsc.parallelize(records, 1), instant).collect().stream().noneMatch(s -> s.hasErrors()));
      }

      // get() throws if no plan was scheduled, and that also fails the test.
      String clusteringInstant = client.scheduleClustering(Option.empty()).get();
      HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder()
          .setConf(HadoopFSUtils.getStorageConfWithCopy(jsc.hadoopConfiguration())).setBasePath(basePath).build();
      // Clustering has not run yet, so its plan sits in the last pending replace instant, which is
      // the one scheduled just above.
      HoodieClusteringPlan plan = ClusteringUtils.getClusteringPlan(metaClient,
          metaClient.getActiveTimeline().filterPendingReplaceTimeline().lastInstant().get()).get().getRight();
      // Gathers the partition path of every file slice in every input group.
      Set<String> planned = plan.getInputGroups().stream().map(HoodieClusteringGroup::getSlices)
          .flatMap(List::stream).map(slice -> slice.getPartitionPath()).collect(Collectors.toSet());
      // The newest prefix is 2024/10/06, so the prefix before it, 2024/10/05, is planned with both
      // its hours. 2024/10/04/10 and 2024/10/06/10 stay out of the plan.
      assertEquals(Set.of("2024/10/05/10", "2024/10/05/11"), planned);

      // Passing true completes the clustering commit, so the reloaded timeline below contains it.
      client.cluster(clusteringInstant, true);
      metaClient.reloadActiveTimeline();
      // The view is built on completed instants only, so it reflects the finished clustering.
      HoodieTableFileSystemView view = new HoodieTableFileSystemView(metaClient,
          metaClient.getActiveTimeline().filterCompletedInstants());
      // The two base files of the clustered partition have become one.
      assertEquals(1, view.getLatestBaseFiles("2024/10/05/10").count());
      // The newest partition was not in the plan, so it still holds one file per batch.
      assertEquals(2, view.getLatestBaseFiles("2024/10/06/10").count());
    }
  }

  @Test
  void keepsPathsWithNoMoreLevelsThanSortLayersWhole() throws Exception {
    JavaSparkContext jsc = JavaSparkContext.fromSparkContext(spark.sparkContext());
    String basePath = Files.createTempDirectory("latest-partition-three-levels").resolve("t").toUri().toString();
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("t")
        .setRecordKeyFields("key").setPartitionFields("part")
        .initTable(HadoopFSUtils.getStorageConfWithCopy(jsc.hadoopConfiguration()), basePath);
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("t")
        .withSchema(SCHEMA.toString()).build();
    HoodieSparkEngineContext context = new HoodieSparkEngineContext(jsc);
    // The strategy is built directly over an empty table, so only its path filtering is exercised.
    SparkLatestPartitionClusteringPlanStrategy<OverwriteWithLatestAvroPayload> strategy =
        new SparkLatestPartitionClusteringPlanStrategy<>(HoodieSparkTable.create(config, context), context, config);
    // With three-level paths, the second newest path, 2024/10/05, comes back whole rather than cut
    // to a shorter prefix.
    assertEquals(List.of("2024/10/05"), strategy.filterPartitionPaths(List.of("2024/10/04", "2024/10/05", "2024/10/06")));
  }
}

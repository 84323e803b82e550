/*
 * HoodieStreamTableSync runs end to end against a local Kafka broker. Each test produces
 * Debezium-style JSON to its own topic, drains the topic into a Hudi table with an AvailableNow
 * streaming query, and reads the table back to check the rows. Both tests share one Spark session,
 * but each uses its own topic, table path and checkpoint directory, so neither sees the other's
 * offsets or state. The first test seeds a commit whose metadata records Kafka offsets to check
 * where reading resumes. The second checks tombstone handling and both forms of ts_ms.
 */
package org.apache.hudi.utilities.hst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.apache.hudi.utilities.callback.LocalKafka;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.streaming.StreamingQuery;
import org.apache.spark.sql.streaming.Trigger;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stream-table sync reads Debezium events from a real Kafka broker into a Hudi table, starting
 * after the offsets that the table's last commit recorded.
 */
public class TestHoodieStreamTableSync {
  private static SparkSession spark;

  /**
   * JUnit fills this instance field for each test method, so each test gets its own directory.
   */
  @TempDir
  Path tempDir;

  @BeforeAll
  public static void startSpark() {
    // Two local threads and two shuffle partitions, no UI, and the driver bound to loopback.
    spark = SparkSession.builder()
        .master("local[2]")
        .appName("hst")
        .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .config("spark.sql.shuffle.partitions", "2")
        .config("spark.ui.enabled", "false")
        .config("spark.driver.host", "127.0.0.1")
        .config("spark.driver.bindAddress", "127.0.0.1")
        .getOrCreate();
  }

  @AfterAll
  public static void stopSpark() {
    spark.stop();
  }

  @Test
  public void streamResumesAfterCommittedOffsets() throws Exception {
    // Both tests use the broker that LocalKafka.get() returns, which is why each picks a different
    // topic.
    LocalKafka kafka = LocalKafka.get();
    String topic = "cdc-trips";
    // Each send is waited on with get(), so all four events are on the broker before the stream
    // starts; the assertion expects them at offsets 0 to 3 of partition 0.
    try (KafkaProducer<String, String> producer = producer(kafka)) {
      for (String event : List.of(
          "{\"op\":\"c\",\"before\":null,\"after\":{\"id\":\"a\",\"name\":\"a1\"}",
          "{\"op\":\"c\",\"before\":null,\"after\":{\"id\":\"b\",\"name\":\"b1\"}",
          "{\"op\":\"u\",\"before\":{\"id\":\"b\",\"name\":\"b1\"},\"after\":{\"id\":\"b\",\"name\":\"b2\"}",
          "{\"op\":\"c\",\"before\":null,\"after\":{\"id\":\"c\",\"name\":\"c1\"}")) {
        // Each event string leaves its outer brace open, and the suffix closes both payload and
        // envelope, so ts_ms and source become fields of the payload.
        producer.send(new ProducerRecord<>(topic, "{\"schema\":\"trip\",\"payload\":" + event
            + ",\"ts_ms\":\"2024-01-01T00:00:01.000Z\",\"source\":\"db\"}}")).get();
      }
    }

    // a table whose last commit says that offset 0 of partition 0 is already in it
    String basePath = tempDir.resolve("trips").toString();
    // Storage configuration over a default Hadoop configuration, used both to create the table and
    // by the seeding write client.
    HadoopStorageConfiguration storageConf = new HadoopStorageConfiguration(new Configuration());
    // The record key, ts_ms precombine field and non-partitioned key generator match the options
    // the stream writes with later.
    HoodieTableMetaClient.withPropertyBuilder()
        .setTableType(HoodieTableType.MERGE_ON_READ)
        .setTableName("trips")
        .setRecordKeyFields("id")
        .setPreCombineField("ts_ms")
        .setKeyGeneratorClassProp("org.apache.hudi.keygen.NonpartitionedKeyGenerator")
        .initTable(storageConf, basePath);
    // Auto commit is off so that commit can be called explicitly with extra metadata. The metadata
    // table and timeline server are off, as in the stream's options.
    HoodieWriteConfig seedConfig = HoodieWriteConfig.newBuilder().withPath(basePath).forTable("trips")
        .withEmbeddedTimelineServerEnabled(false)
        .withProps(Map.of("hoodie.metadata.enable", "false", "hoodie.auto.commit", "false")).build();
    try (HoodieJavaWriteClient<?> client = new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(storageConf), seedConfig)) {
      // The insert of an empty list writes no records, so the commit adds only its
      // commitKafkaMetadata entry, mapping partition "0" to offset 0.
      String instant = client.startCommit();
      client.commit(instant, client.insert(Collections.emptyList(), instant), Option.of(Collections.singletonMap("commitKafkaMetadata", "{\"0\":0}")));
    }

    // The checkpoint directory is new, so the query starts without earlier streaming state.
    streamToTheEnd(kafka, topic, "trips", basePath, "checkpoint");

    // Ordering by offset and then name puts the before image b1 ahead of the after image b2, which
    // share offset 2.
    List<Row> rows = spark.read().format("hudi").load(basePath)
        .selectExpr("id", "name", "_hoodie_hst_kafka_partition", "_hoodie_hst_kafka_offset")
        .orderBy("_hoodie_hst_kafka_offset", "name").collectAsList();
    // the event at offset 0 is in the table already; an update gives its before and after image
    assertEquals("[[b,b1,0,1], [b,b1,0,2], [b,b2,0,2], [c,c1,0,3]]",
        rows.stream().map(Row::toString).collect(Collectors.toList()).toString());
  }

  @Test
  public void tombstonesAreSkippedAndNumericTsMsIsEpochMillis() throws Exception {
    // Three values go to one topic, the middle one null, and the table may keep only the two
    // change events.
    LocalKafka kafka = LocalKafka.get();
    String topic = "cdc-tombstones";
    // All three records share the key "k", so the null value is a tombstone for that key.
    try (KafkaProducer<String, String> producer = producer(kafka)) {
      // a change event with Debezium's numeric ts_ms, the tombstone that follows a delete, one with a text ts_ms
      for (String value : Arrays.asList(
          "{\"schema\":\"trip\",\"payload\":{\"op\":\"c\",\"after\":{\"id\":\"a\",\"name\":\"a1\"},\"ts_ms\":1704067201000}}",
          null,
          "{\"schema\":\"trip\",\"payload\":{\"op\":\"c\",\"after\":{\"id\":\"b\",\"name\":\"b1\"},\"ts_ms\":\"2024-01-01T00:00:02.000Z\"}}")) {
        // get() blocks until the broker acknowledges each record, keeping them in this order.
        producer.send(new ProducerRecord<>(topic, "k", value)).get();
      }
    }

    String basePath = tempDir.resolve("tombstones").toString();
    // No table is created in advance here; the stream's own write is the first to this path.
    streamToTheEnd(kafka, topic, "tombstones", basePath, "checkpoint-tombstones");

    // unix_millis turns the stored timestamp back into epoch milliseconds. The numeric
    // 1704067201000 comes back unchanged, and the text 2024-01-01T00:00:02.000Z becomes
    // 1704067202000, one second later.
    List<Row> rows = spark.read().format("hudi").load(basePath)
        .selectExpr("id", "unix_millis(ts_ms)").orderBy("id").collectAsList();
    // Only two rows: the tombstone left no row.
    assertEquals("[[a,1704067201000], [b,1704067202000]]",
        rows.stream().map(Row::toString).collect(Collectors.toList()).toString());
  }

  /** Runs the sync from the topic into the non-partitioned table until the topic's end. */
  private void streamToTheEnd(LocalKafka kafka, String topic, String tableName, String basePath, String checkpoint)
      throws Exception {
    // An empty partition path field and the non-partitioned key generator keep every row in one
    // partition. One bucket means a single bucket for the bucket index.
    Map<String, String> tableOptions = new HashMap<>();
    tableOptions.put("hoodie.table.name", tableName);
    tableOptions.put("hoodie.datasource.write.recordkey.field", "id");
    tableOptions.put("hoodie.datasource.write.partitionpath.field", "");
    tableOptions.put("hoodie.datasource.write.keygenerator.class", "org.apache.hudi.keygen.NonpartitionedKeyGenerator");
    tableOptions.put("hoodie.bucket.index.num.buckets", "1");
    tableOptions.put("hoodie.metadata.enable", "false");
    tableOptions.put("hoodie.embed.timeline.server", "false");

    // Only id and name, both strings, are read from the before and after images of each event.
    StructType rowSchema = new StructType().add("id", DataTypes.StringType).add("name", DataTypes.StringType);
    // hstStreamWriter returns a stream writer; the table options, checkpoint location and trigger
    // are added to it before start.
    StreamingQuery query = HoodieStreamTableSync.hstStreamWriter(spark, kafka.bootstrapServers(), topic, basePath, rowSchema)
        .options(tableOptions)
        .option("checkpointLocation", tempDir.resolve(checkpoint).toString())
        .trigger(Trigger.AvailableNow())
        .start(basePath);
    // awaitTermination returns false if three minutes pass before the query ends.
    assertTrue(query.awaitTermination(TimeUnit.MINUTES.toMillis(3)), "the stream did not finish");
    // A query that failed also terminates, so its exception is checked separately. The message
    // supplier calls get() only when an exception is present.
    assertTrue(query.exception().isEmpty(), () -> "stream failed: " + query.exception().get());
  }

  /**
   * Producer with string keys and values; the caller closes it.
   */
  private static KafkaProducer<String, String> producer(LocalKafka kafka) {
    Properties producerProps = new Properties();
    producerProps.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, kafka.bootstrapServers());
    producerProps.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    producerProps.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
    return new KafkaProducer<>(producerProps);
  }
}

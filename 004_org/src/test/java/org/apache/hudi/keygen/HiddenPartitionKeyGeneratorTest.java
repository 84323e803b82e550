/*
 * Two rows are written through the Spark datasource with each hidden-partition key generator, and
 * the partitions written are found from the partition metadata files on disk. A third test calls
 * the Avro generator directly, wrapped around a plain KeyGenerator. Both write tests go through
 * one helper with the same rows and the rule "year(ts), bucket(id, 4)", so they must yield the
 * same two paths. Each path is a year segment followed by a bucket segment.
 */
package org.apache.hudi.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hudi's Spark datasource loads the key generators from hoodie.datasource.write.keygenerator.class
 * and writes each row under the partition path that the hidden partitioning rule gives.
 */
class HiddenPartitionKeyGeneratorTest {

  private static SparkSession spark;

  @BeforeAll
  static void startSpark() {
    spark = SparkSession.builder().master("local[1]").appName("hidden-partition-keygen")
        .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
        .config("spark.ui.enabled", "false")
        .config("spark.sql.shuffle.partitions", "1")
        .config("spark.driver.host", "127.0.0.1")
        .config("spark.driver.bindAddress", "127.0.0.1")
        .getOrCreate();
  }

  @AfterAll
  static void stopSpark() {
    spark.stop();
  }

  /**
   * Returns the partition paths relative to dir, read back from the metadata file in each
   * partition directory rather than from the writer.
   */
  private static Set<String> writeAndListPartitions(Path dir, Class<?> keyGeneratorClass) throws IOException {
    StructType schema = new StructType().add("id", DataTypes.StringType, false).add("ts", DataTypes.TimestampType, false);
    // The two rows fall in different years, 2024 and 2023.
    Dataset<Row> df = spark.createDataFrame(Arrays.asList(
        RowFactory.create("k42", Timestamp.from(Instant.parse("2024-03-05T10:15:30Z"))),
        RowFactory.create("k43", Timestamp.from(Instant.parse("2023-07-01T12:00:00Z")))), schema);
    // The partition path field is id, yet the expected paths have year and bucket segments, so the
    // path comes from the hidden partitioning rule. Overwrite mode replaces any table already at
    // the path.
    df.write().format("hudi")
        .option("hoodie.table.name", "hidden")
        .option("hoodie.datasource.write.operation", "insert")
        .option("hoodie.datasource.write.recordkey.field", "id")
        .option("hoodie.datasource.write.precombine.field", "ts")
        .option("hoodie.datasource.write.partitionpath.field", "id")
        .option("hoodie.datasource.write.keygenerator.class", keyGeneratorClass.getName())
        .option(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), "year(ts), bucket(id, 4)")
        .option("hoodie.metadata.enable", "false")
        .option("hoodie.embed.timeline.server", "false")
        .option("hoodie.write.markers.type", "DIRECT")
        .mode(SaveMode.Overwrite)
        .save(dir.toString());
    // Files.walk keeps directory handles open, so the stream is closed by try-with-resources.
    try (Stream<Path> files = Files.walk(dir)) {
      // For example, dir/2024/2/.hoodie_partition_metadata becomes "2024/2".
      return files.filter(p -> p.getFileName().toString().equals(".hoodie_partition_metadata"))
          .map(p -> dir.relativize(p.getParent()).toString())
          .collect(Collectors.toSet());
    }
  }

  @Test
  void sparkKeyGeneratorWritesHiddenPartitions(@TempDir Path dir) throws IOException {
    // One path for each year, both in bucket 2.
    assertEquals(new HashSet<>(Arrays.asList("2024/2", "2023/2")), writeAndListPartitions(dir, HiddenPartitionKeyGenerator.class));
  }

  @Test
  void avroKeyGeneratorWritesHiddenPartitions(@TempDir Path dir) throws IOException {
    assertEquals(new HashSet<>(Arrays.asList("2024/2", "2023/2")), writeAndListPartitions(dir, HiddenPartitionAvroKeyGenerator.class));
  }

  @Test
  void transformsGiveThePathWhenTheWrappedGeneratorIsNoBaseKeyGenerator() {
    // Only the partitioning rule is set, as the anonymous generator needs no key fields.
    TypedProperties props = new TypedProperties();
    props.setProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), "year(ts), bucket(id, 4)");
    // The anonymous generator returns an empty partition path, so any path in the result must come
    // from the transforms.
    KeyGenerator plain = new KeyGenerator(props) {
      @Override
      public HoodieKey getKey(GenericRecord record) {
        return new HoodieKey(record.get("id").toString(), "");
      }
    };
    // ts is a long with the timestamp-micros logical type, so its value is read as microseconds.
    GenericRecord record = new GenericData.Record(new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
        + "{\"name\":\"id\",\"type\":\"string\"},"
        + "{\"name\":\"ts\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}}]}"));
    record.put("id", "k42");
    // Epoch milliseconds times 1000 give the microseconds the schema declares.
    record.put("ts", Instant.parse("2024-03-05T10:15:30Z").toEpochMilli() * 1000L);
    // The same "2024/2" as the Spark write for k42, though the wrapped generator gave an empty
    // path.
    assertEquals("2024/2", new HiddenPartitionAvroKeyGenerator(plain).getPartitionPath(record));
  }
}

/*
 * Two merge-on-read upsert batches go through Hudi's Spark datasource with the range index, and
 * the table is then read back to check each key's latest value and the file group it sits in. One
 * local Spark session is started before all tests and stopped after them; the write helper and the
 * test share it. The second upsert relies on the first being committed, so the two calls must run
 * in this order.
 */
package org.apache.hudi.index.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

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
 * Hudi's Spark datasource loads the range index from hoodie.index.class for merge-on-read upserts;
 * every key is tagged to the file group of its range id (key / hoodie.range.index.range).
 */
class SparkRangeIndexTest {

  private static SparkSession spark;

  @BeforeAll
  static void startSpark() {
    // One local thread, one shuffle partition, no UI, and the driver bound to the loopback
    // address.
    spark = SparkSession.builder().master("local[1]").appName("range-index")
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
   * Every row of a batch gets the same ts, value and partition "2024", so all keys share one
   * partition. ts is the precombine field, so a later batch with a larger ts wins for a repeated
   * id. Append mode adds to the table rather than replacing it.
   */
  private static void upsert(Path dir, long ts, String value, int... ids) {
    StructType schema = new StructType().add("id", DataTypes.IntegerType, false).add("ts", DataTypes.LongType, false)
        .add("dt", DataTypes.StringType, false).add("v", DataTypes.StringType, false);
    spark.createDataFrame(Arrays.stream(ids).mapToObj(id -> RowFactory.create(id, ts, "2024", value))
            .collect(Collectors.toList()), schema)
        .write().format("hudi")
        .option("hoodie.table.name", "ranged")
        .option("hoodie.datasource.write.table.type", "MERGE_ON_READ")
        .option("hoodie.datasource.write.operation", "upsert")
        .option("hoodie.datasource.write.recordkey.field", "id")
        .option("hoodie.datasource.write.precombine.field", "ts")
        .option("hoodie.datasource.write.partitionpath.field", "dt")
        .option("hoodie.index.class", SparkRangeIndex.class.getName())
        .option("hoodie.range.index.range", "10")
        .option("hoodie.metadata.enable", "false")
        .option("hoodie.embed.timeline.server", "false")
        .option("hoodie.write.markers.type", "DIRECT")
        .mode(SaveMode.Append)
        .save(dir.toString());
  }

  @Test
  void upsertsLandInTheFileGroupOfTheirRange(@TempDir Path dir) {
    // First batch at ts 1: ids 1 and 2 fall in range 0 (1/10 and 2/10 are 0), and 15 falls in
    // range 1.
    upsert(dir, 1L, "a", 1, 2, 15);
    // Second batch at ts 2 updates 2 and 15 to "b" and inserts 23 into range 2 (23/10 = 2).
    upsert(dir, 2L, "b", 2, 15, 23);

    Map<Integer, String> values = new HashMap<>();
    // The _hoodie_file_name meta column names the file each row was read from.
    for (Row row : spark.read().format("hudi").load(dir.toString()).select("id", "v", "_hoodie_file_name").collectAsList()) {
      values.put(row.getInt(0), row.getString(1));
      // Integer division gives each row's range id, for example 15 / 10 = 1, and the file name
      // must begin with that range's prefix.
      assertTrue(row.getString(2).startsWith(RangeId.prefixFromRangeId(row.getInt(0) / 10)), row.toString());
    }
    // Id 1 keeps "a" because the second batch did not touch it.
    assertEquals(Map.of(1, "a", 2, "b", 15, "b", 23, "b"), values);
  }
}

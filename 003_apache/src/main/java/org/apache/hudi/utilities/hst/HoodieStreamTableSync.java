/*
 * Builds a Spark structured-streaming writer that reads change-event JSON from one Kafka topic and
 * writes it into a Hudi merge-on-read table. Each event becomes one or two rows that carry the
 * Hudi operation, the Kafka partition, the offset and the event time ahead of the source columns.
 * The read resumes from the Kafka offsets stored in the table's last completed commit, or from the
 * earliest offset when there are none. Offsets are resolved once, when the writer is built. The
 * caller still has to set a checkpoint if needed and start the returned writer.
 */
package org.apache.hudi.utilities.hst;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.DataSourceWriteOptions;
import org.apache.hudi.common.model.HoodieCommitMetadata;
import org.apache.hudi.common.model.HoodieOperation;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.hst.MetaKafka;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.table.timeline.HoodieInstant;
import org.apache.hudi.common.table.timeline.HoodieTimeline;
import org.apache.hudi.common.table.timeline.TimelineUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.exception.HoodieException;
import org.apache.hudi.exception.TableNotFoundException;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.apache.spark.api.java.function.FlatMapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.catalyst.expressions.GenericRow;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.internal.SQLConf;
import org.apache.spark.sql.streaming.DataStreamWriter;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.types.UTF8String;

import scala.collection.JavaConverters;

public class HoodieStreamTableSync {
  /**
   * Kafka source metadata is written as table columns, so each row records where it came from and
   * the offsets can be rebuilt per commit.
   */
  private static final String HST_KAFKA_PARTITION_FIELD = "_hoodie_hst_kafka_partition";
  private static final String HST_KAFKA_OFFSET_FIELD = "_hoodie_hst_kafka_offset";

  public static DataStreamWriter<Row> hstStreamWriter(
      SparkSession spark,
      String kafkaBootstrapServers,
      String kafkaTopicName,
      String hudiBasePath,
      StructType rowSchema) {
    // A null envelope schema selects the default envelope built in the overload below.
    return hstStreamWriter(spark, kafkaBootstrapServers, kafkaTopicName, hudiBasePath, rowSchema, null);
  }

  public static DataStreamWriter<Row> hstStreamWriter(
      SparkSession spark,
      String kafkaBootstrapServers,
      String kafkaTopicName,
      String hudiBasePath,
      StructType rowSchema,
      StructType debeziumSchema) {
    // Column order is a contract with enhance, which emits values in exactly this order:
    // operation, Kafka partition, offset, event time, then source fields. Here ts_ms is a
    // timestamp, unlike the text ts_ms inside the payload.
    StructType rowSchemaWithMeta = new StructType()
        .add(HoodieRecord.OPERATION_METADATA_FIELD, DataTypes.StringType)
        .add(HST_KAFKA_PARTITION_FIELD, DataTypes.IntegerType)
        .add(HST_KAFKA_OFFSET_FIELD, DataTypes.LongType)
        .add("ts_ms", DataTypes.TimestampType);

    // Source columns follow the four meta columns in rowSchema order. Each before or after struct
    // must share that order, because enhance copies its values by position.
    for (StructField field : rowSchema.fields()) {
      rowSchemaWithMeta = rowSchemaWithMeta.add(field);
    }

    // Default schema assumes the envelope form, with before and after both shaped like rowSchema.
    // ts_ms is read as text, so that epoch milliseconds and timestamp text both convert below.
    if (debeziumSchema == null) {
      StructType payloadSchema = new StructType()
          .add("op", DataTypes.StringType)
          .add("before", rowSchema)
          .add("after", rowSchema)
          .add("ts_ms", DataTypes.StringType)
          .add("source", DataTypes.StringType);
      debeziumSchema = new StructType()
          .add("schema", DataTypes.StringType)
          .add("payload", payloadSchema);
    }

    // When the envelope has a top-level "schema" field, the change data sits under "payload".
    // Otherwise the top-level fields themselves are the payload. The default envelope always has
    // "schema".
    boolean debeziumJsonSchemaEnabled = debeziumSchema.indexWhere(field -> "schema".equals(field.name())) >= 0;

    // This runs on the driver, once per call, before the stream exists.
    String startingOffsets = startingOffsets(
        spark.sparkContext().hadoopConfiguration(), hudiBasePath, kafkaTopicName);
    Dataset<Row> ds = spark
        .readStream()
        .format("kafka")
        .option("kafka.bootstrap.servers", kafkaBootstrapServers)
        .option("subscribe", kafkaTopicName)
        .option("startingOffsets", startingOffsets)
        .load();

    // Null Kafka values are dropped before parsing. Partition and offset are renamed to the meta
    // column names so the flat-map can read them beside the spread-out envelope fields.
    Dataset<Row> jsonParsed = ds.selectExpr("partition", "offset", "CAST(value AS STRING)")
        .filter(functions.col("value").isNotNull())
        .select(
            functions.col("partition").as(HST_KAFKA_PARTITION_FIELD),
            functions.col("offset").as(HST_KAFKA_OFFSET_FIELD),
            functions.from_json(functions.col("value"), debeziumSchema).as("data"))
        .select(HST_KAFKA_PARTITION_FIELD, HST_KAFKA_OFFSET_FIELD, "data.*")
        .flatMap(
            new DebeziumJsonFlatMap(debeziumJsonSchemaEnabled),
            Encoders.row(rowSchemaWithMeta));

    // Operation metadata is allowed so the operation column is kept in the table. All pre-write
    // combining is off, so an update's before and after rows, which share a key, are not merged
    // before the write. Records are located with a bucket index, and ts_ms is the precombine
    // field.
    return jsonParsed
        .writeStream()
        .format("hudi")
        .option(DataSourceWriteOptions.OPERATION().key(), DataSourceWriteOptions.INSERT_OPERATION_OPT_VAL())
        .option(DataSourceWriteOptions.PRECOMBINE_FIELD().key(), "ts_ms")
        .option(HoodieTableConfig.TYPE.key(), HoodieTableType.MERGE_ON_READ.name())
        .option(DataSourceWriteOptions.TABLE_TYPE().key(), HoodieTableType.MERGE_ON_READ.name())
        .option(HoodieWriteConfig.ALLOW_OPERATION_METADATA_FIELD.key(), "true")
        .option(HoodieWriteConfig.COMBINE_BEFORE_INSERT.key(), "false")
        .option(HoodieWriteConfig.COMBINE_BEFORE_UPSERT.key(), "false")
        .option(HoodieWriteConfig.COMBINE_BEFORE_DELETE.key(), "false")
        .option(HoodieIndexConfig.INDEX_TYPE.key(), "BUCKET");
  }

  /**
   * Returns Spark's startingOffsets option: either a JSON object keyed by topic or "earliest".
   */
  private static String startingOffsets(Configuration hadoopConf, String hudiBasePath, String topicName) {
    String startingOffsets = null;
    try {
      HoodieTableMetaClient metaClient = HoodieTableMetaClient.builder()
          .setConf(new HadoopStorageConfiguration(hadoopConf))
          .setBasePath(hudiBasePath)
          .setLoadActiveTimelineOnLoad(true)
          .build();
      if (metaClient != null) {
        // Only completed instants on the commits timeline count, so an in-flight write never
        // supplies offsets.
        HoodieTimeline commitTimeline = metaClient.getActiveTimeline().getCommitsTimeline()
            .filterCompletedInstants();
        Option<HoodieInstant> lastInstantOption = commitTimeline.lastInstant();
        if (lastInstantOption.isPresent()) {
          HoodieInstant lastInstant = lastInstantOption.get();
          HoodieCommitMetadata commitMetadata = TimelineUtils.getCommitMetadata(lastInstant, commitTimeline);
          // The offsets are stored under this extra-metadata key on each commit. If the key is
          // absent, reading starts from the earliest offset.
          String metaKafkaStr = commitMetadata.getExtraMetadata().get("commitKafkaMetadata");
          if (metaKafkaStr != null) {
            MetaKafka metaKafka = MetaKafka.fromString(metaKafkaStr);
            // TODO init offset for new partitions
            startingOffsets = metaKafka.toOffsetsForSpark();
          }
        }
      }
    } catch (TableNotFoundException e) {
      // ignore
    } catch (IOException e) {
      // Wrapped as an unchecked exception so the public builders need not declare IOException.
      throw new HoodieException(e);
    }

    if (startingOffsets != null) {
      // For topic "orders" with offsets text S from toOffsetsForSpark, the result is {"orders":S}.
      return String.format("{\"%s\":%s}", topicName, startingOffsets);
    } else {
      // Covers a missing table, a table with no completed commit, and a last commit without Kafka
      // metadata.
      return "earliest";
    }
  }

  /**
   * Runs on executors and keeps only a boolean, so it serializes cheaply.
   */
  private static class DebeziumJsonFlatMap implements FlatMapFunction<Row, Row> {
    boolean debeziumJsonSchemaEnabled;

    public DebeziumJsonFlatMap(boolean debeziumJsonSchemaEnabled) {
      this.debeziumJsonSchemaEnabled = debeziumJsonSchemaEnabled;
    }

    @Override
    public Iterator<Row> call(Row row) {
      Row payloadRow = this.debeziumJsonSchemaEnabled ? row.getAs("payload") : row;
      // Partition and offset live on the outer row, not in the payload, because they were selected
      // beside the envelope fields.
      int kafkaPartition = row.getAs(HST_KAFKA_PARTITION_FIELD);
      long partitionOffset = row.getAs(HST_KAFKA_OFFSET_FIELD);

      String op = payloadRow.getAs("op");
      Timestamp ts = toTimestamp(payloadRow.getAs("ts_ms"));

      // "c" or "i" gives one INSERT row from after. "u" gives UPDATE_BEFORE then UPDATE_AFTER,
      // sharing partition, offset and time. "d" gives one DELETE row from before.
      switch (op) {
        case "c":
        case "i": {
          Row after = payloadRow.getAs("after");
          Row enhancedAfter = enhance(after, HoodieOperation.INSERT.getName(), kafkaPartition, partitionOffset, ts);
          System.out.println("enhancedAfter: " + enhancedAfter);
          return Stream.of(enhancedAfter).iterator();
        }

        case "u": {
          Row before = payloadRow.getAs("before");
          Row after = payloadRow.getAs("after");
          Row enhancedBefore = enhance(before, HoodieOperation.UPDATE_BEFORE.getName(), kafkaPartition, partitionOffset, ts);
          Row enhancedAfter = enhance(after, HoodieOperation.UPDATE_AFTER.getName(), kafkaPartition, partitionOffset, ts);
          return Stream.of(enhancedBefore, enhancedAfter).iterator();
        }

        case "d": {
          Row before = payloadRow.getAs("before");
          Row enhancedBefore = enhance(before, HoodieOperation.DELETE.getName(), kafkaPartition, partitionOffset, ts);
          return Stream.of(enhancedBefore).iterator();
        }

        // Any other op throws, which fails the micro-batch.
        default:
          throw new IllegalArgumentException("Unknown Debezium operation " + op);
      }
    }

    /**
     * The text of a number is epoch milliseconds; other text is parsed as Spark parses a
     * timestamp, in the session time zone, and is null when it is not one.
     */
    private static Timestamp toTimestamp(String text) {
      // A missing ts_ms gives a null event time.
      if (text == null) {
        return null;
      }
      // Digits with an optional minus are epoch milliseconds: "1500" gives 1.5 seconds after the
      // epoch. A digit string beyond the long range throws NumberFormatException.
      if (text.matches("-?\\d+")) {
        return new Timestamp(Long.parseLong(text));
      }
      // Spark returns microseconds when the text parses. Zone-less text is read in the session
      // time zone.
      scala.Option<Object> micros = DateTimeUtils.stringToTimestamp(UTF8String.fromString(text),
          DateTimeUtils.getZoneId(SQLConf.get().sessionLocalTimeZone()));
      return micros.isDefined() ? DateTimeUtils.toJavaTimestamp((Long) micros.get()) : null;
    }

    /**
     * Prepends the meta values to the source values. The source row must not be null, or
     * row.toSeq() throws.
     */
    private Row enhance(Row row, String rowKind, int kafkaPartition, long partitionOffset, Timestamp ts) {
      List<Object> fields = new ArrayList<>();
      fields.add(rowKind);
      fields.add(kafkaPartition);
      fields.add(partitionOffset);
      fields.add(ts);

      // toSeq yields values in the struct's field order, matching rowSchema's order in
      // rowSchemaWithMeta.
      fields.addAll(JavaConverters.seqAsJavaList(row.toSeq()));

      // The row carries no schema. Encoders.row applies rowSchemaWithMeta by position, so the
      // value count must be four plus the rowSchema field count.
      return new GenericRow(fields.toArray());
    }
  }
}

/*
 * Creates a copy-on-write table in a temporary directory, then writes three records in one commit
 * through HoodieJavaWriteClient with HoodieWriteCommitCacheCallback configured to send to the
 * shared LocalKafka. It then reads the topic and checks the metric's table name, path, instant,
 * counts, bytes, duration and partitions against what the write did.
 */
package org.apache.hudi.utilities.callback.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.model.OverwriteWithLatestAvroPayload;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.apache.hudi.utilities.callback.LocalKafka;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A real Hudi write (the Java write client) loads the callback from its config key; the commit's
 * monitor metric must arrive on a real Kafka topic.
 */
public class TestHoodieWriteCommitCacheCallback {
  /**
   * Three fields: id and part are named below as the record key and partition fields, and ts is a
   * fixed long.
   */
  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"trip\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},{\"name\":\"part\",\"type\":\"string\"},{\"name\":\"ts\",\"type\":\"long\"}]}");

  @TempDir
  Path tempDir;

  @Test
  public void commitMetricsReachKafka() throws Exception {
    LocalKafka kafka = LocalKafka.get();
    // Kept as a string because it is compared with the metric's tableBasePath.
    String basePath = tempDir.resolve("trips").toString();
    HadoopStorageConfiguration storageConf = new HadoopStorageConfiguration(new Configuration());
    // Creates the table's metadata under basePath, so the client writes into an existing table.
    HoodieTableMetaClient.withPropertyBuilder()
        .setTableType(HoodieTableType.COPY_ON_WRITE)
        .setTableName("trips")
        .setRecordKeyFields("id")
        .setPartitionFields("part")
        .setPayloadClass(OverwriteWithLatestAvroPayload.class)
        .initTable(storageConf, basePath);

    Properties props = new Properties();
    props.setProperty("hoodie.write.commit.callback.on", "true");
    props.setProperty("hoodie.write.commit.callback.class", HoodieWriteCommitCacheCallback.class.getName());
    props.setProperty("hoodie.write.commit.callback.kafka.bootstrap.servers", kafka.bootstrapServers());
    props.setProperty("hoodie.write.commit.callback.kafka.topic", "commit-metrics");
    // starttime is set one second before now. A duration counted from it is then at least 1000 ms,
    // which the commitDuration assertion expects.
    props.setProperty("starttime", String.valueOf(System.currentTimeMillis() - 1000));
    props.setProperty("hoodie.metadata.enable", "false");
    // as the Spark writer does: the client's commit() runs the commit callbacks
    props.setProperty("hoodie.auto.commit", "false");
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder()
        .withPath(basePath)
        .withSchema(SCHEMA.toString())
        .forTable("trips")
        .withEmbeddedTimelineServerEnabled(false)
        .withProps(props)
        .build();

    List<HoodieRecord> records = new ArrayList<>();
    // Records a and b go to partition p1 and c to p2, so three inserts over two partitions are
    // expected.
    records.add(record("a", "p1"));
    records.add(record("b", "p1"));
    records.add(record("c", "p2"));
    String instantTime;
    try (HoodieJavaWriteClient client = new HoodieJavaWriteClient(new HoodieJavaEngineContext(storageConf), config)) {
      // The instant returned here is the one the metric's instantTime must match.
      instantTime = client.startCommit();
      client.commit(instantTime, client.insert(records, instantTime));
    }

    // Waits up to 60 seconds for the first message. If more than one arrives in the same poll, the
    // size assertion below fails.
    List<String> messages = kafka.read("commit-metrics", 1, Duration.ofSeconds(60));
    assertEquals(1, messages.size(), "one metric per commit");
    JsonNode metric = new ObjectMapper().readTree(messages.get(0));
    assertEquals("trips", metric.get("tableName").asText());
    assertEquals(basePath, metric.get("tableBasePath").asText());
    assertEquals(instantTime, metric.get("instantTime").asText());
    assertEquals(3, metric.get("insertNum").asLong());
    assertEquals(3, metric.get("recordsWritten").asLong());
    // Only positive is checked, because the written file's size is not fixed by the test.
    assertTrue(metric.get("bytesWritten").asLong() > 0);
    assertTrue(metric.get("commitDuration").asLong() >= 1000);
    Set<String> partitions = new HashSet<>();
    // The partitions are collected into a set, so their order in the JSON array does not matter.
    metric.get("totalWritePartitions").forEach(p -> partitions.add(p.asText()));
    assertEquals(new HashSet<>(List.of("p1", "p2")), partitions);
  }

  /**
   * The key uses the same id and partition as the Avro fields, and every record has ts and
   * ordering value 1.
   */
  private static HoodieRecord record(String id, String part) {
    GenericRecord avro = new GenericData.Record(SCHEMA);
    avro.put("id", id);
    avro.put("part", part);
    avro.put("ts", 1L);
    return new HoodieAvroRecord<>(new HoodieKey(id, part), new OverwriteWithLatestAvroPayload(avro, 1L));
  }
}

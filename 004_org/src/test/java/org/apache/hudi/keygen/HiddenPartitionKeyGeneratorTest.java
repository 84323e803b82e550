package org.apache.hudi.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hudi.client.HoodieJavaWriteClient;
import org.apache.hudi.client.common.HoodieJavaEngineContext;
import org.apache.hudi.common.config.HoodieMetadataConfig;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieAvroPayload;
import org.apache.hudi.common.model.HoodieAvroRecord;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieTableType;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.config.HoodieWriteConfig;
import org.apache.hudi.index.HoodieIndex;
import org.apache.hudi.keygen.factory.HoodieAvroKeyGeneratorFactory;
import org.apache.hudi.storage.StorageConfiguration;
import org.apache.hudi.storage.hadoop.HadoopStorageConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Hudi loads the key generators from hoodie.datasource.write.keygenerator.class, and Hudi's Java
 * write client writes each record under the partition path that the hidden partitioning rule gives.
 */
class HiddenPartitionKeyGeneratorTest {

  private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},"
      + "{\"name\":\"ts\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}}]}");

  private static GenericRecord record(String id, String ts) {
    GenericRecord rec = new GenericData.Record(SCHEMA);
    rec.put("id", id);
    rec.put("ts", Instant.parse(ts).toEpochMilli() * 1000L);
    return rec;
  }

  private static Set<String> writeAndListPartitions(Path dir, String keyGeneratorClass) throws IOException {
    TypedProperties props = new TypedProperties();
    props.setProperty("hoodie.datasource.write.keygenerator.class", keyGeneratorClass);
    props.setProperty("hoodie.datasource.write.recordkey.field", "id");
    props.setProperty("hoodie.datasource.write.partitionpath.field", "ts");
    props.setProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), "year(ts), bucket(id, 4)");
    KeyGenerator keyGenerator = HoodieAvroKeyGeneratorFactory.createKeyGenerator(props);

    List<HoodieRecord<HoodieAvroPayload>> records = new ArrayList<>();
    for (GenericRecord rec : Arrays.asList(record("k42", "2024-03-05T10:15:30Z"), record("k43", "2023-07-01T12:00:00Z"))) {
      records.add(new HoodieAvroRecord<>(keyGenerator.getKey(rec), new HoodieAvroPayload(Option.of(rec))));
    }

    StorageConfiguration<?> conf = new HadoopStorageConfiguration(new Configuration());
    HoodieTableMetaClient.withPropertyBuilder().setTableType(HoodieTableType.COPY_ON_WRITE).setTableName("hidden")
        .setPayloadClassName(HoodieAvroPayload.class.getName()).initTable(conf, dir.toString());
    HoodieWriteConfig config = HoodieWriteConfig.newBuilder().withPath(dir.toString()).withSchema(SCHEMA.toString())
        .forTable("hidden").withProps(props)
        .withIndexConfig(HoodieIndexConfig.newBuilder().withIndexType(HoodieIndex.IndexType.INMEMORY).build())
        .withMetadataConfig(HoodieMetadataConfig.newBuilder().enable(false).build())
        .withEmbeddedTimelineServerEnabled(false).withMarkersType("DIRECT").build();
    try (HoodieJavaWriteClient<HoodieAvroPayload> client = new HoodieJavaWriteClient<>(new HoodieJavaEngineContext(conf), config)) {
      client.insert(records, client.startCommit());
    }
    try (Stream<Path> files = Files.walk(dir)) {
      return files.filter(p -> p.getFileName().toString().equals(".hoodie_partition_metadata"))
          .map(p -> dir.relativize(p.getParent()).toString())
          .collect(Collectors.toSet());
    }
  }

  @Test
  void avroKeyGeneratorWritesHiddenPartitions(@TempDir Path dir) throws IOException {
    assertEquals(new HashSet<>(Arrays.asList("2024/2", "2023/2")),
        writeAndListPartitions(dir, HiddenPartitionAvroKeyGenerator.class.getName()));
  }

  @Test
  void sparkKeyGeneratorWritesHiddenPartitions(@TempDir Path dir) throws IOException {
    assertEquals(new HashSet<>(Arrays.asList("2024/2", "2023/2")),
        writeAndListPartitions(dir, HiddenPartitionKeyGenerator.class.getName()));
  }
}

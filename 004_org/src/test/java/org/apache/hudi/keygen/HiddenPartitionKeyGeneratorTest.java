package org.apache.hudi.keygen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.time.Instant;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.partition.utils.HiddenPartitionUtils;
import org.apache.hudi.keygen.factory.HoodieAvroKeyGeneratorFactory;
import org.apache.hudi.keygen.factory.HoodieSparkKeyGeneratorFactory;
import org.junit.jupiter.api.Test;

/**
 * Hudi's key generator factories load the key generators from
 * hoodie.datasource.write.keygenerator.class, and the keys carry the hidden partition path.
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

  private static TypedProperties props(Class<?> keyGeneratorClass, String rule) {
    TypedProperties props = new TypedProperties();
    props.setProperty("hoodie.datasource.write.keygenerator.class", keyGeneratorClass.getName());
    props.setProperty("hoodie.datasource.write.recordkey.field", "id");
    props.setProperty("hoodie.datasource.write.partitionpath.field", "id");
    if (rule != null) {
      props.setProperty(HiddenPartitionUtils.HIDDEN_PARTITIONING_RULE.key(), rule);
    }
    return props;
  }

  @Test
  void hudiLoadsKeyGeneratorsFromConfig() throws IOException {
    KeyGenerator avro = HoodieAvroKeyGeneratorFactory.createKeyGenerator(
        props(HiddenPartitionAvroKeyGenerator.class, "year(ts), bucket(id, 4)"));
    assertEquals(new HoodieKey("k42", "2024/2"), avro.getKey(record("k42", "2024-03-05T10:15:30Z")));

    TypedProperties hiveStyle = props(HiddenPartitionKeyGenerator.class, "year(ts), bucket(id, 4)");
    hiveStyle.setProperty("hoodie.datasource.write.hive_style_partitioning", "true");
    KeyGenerator spark = HoodieSparkKeyGeneratorFactory.createKeyGenerator(hiveStyle);
    assertEquals(new HoodieKey("k43", "ts=2023/id=2"), spark.getKey(record("k43", "2023-07-01T12:00:00Z")));
  }

  @Test
  void withoutRuleTheConfiguredTypeGivesThePath() throws IOException {
    KeyGenerator avro = HoodieAvroKeyGeneratorFactory.createKeyGenerator(props(HiddenPartitionAvroKeyGenerator.class, null));
    assertEquals(new HoodieKey("k42", "k42"), avro.getKey(record("k42", "2024-03-05T10:15:30Z")));
  }
}

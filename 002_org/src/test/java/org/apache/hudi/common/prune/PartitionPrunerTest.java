package org.apache.hudi.common.prune;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.avro.Schema;
import org.apache.hudi.avro.AvroToJavaConverter;
import org.apache.hudi.common.prune.condition.Condition;
import org.apache.hudi.common.prune.condition.ConditionParser;
import org.junit.jupiter.api.Test;

class PartitionPrunerTest {

  static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},"
      + "{\"name\":\"amount\",\"type\":\"long\"},"
      + "{\"name\":\"ts\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}},"
      + "{\"name\":\"region\",\"type\":[\"null\",\"string\"],\"default\":null}]}");

  static Set<String> prune(String rule, Set<String> partitions, String... conditions) {
    List<Condition> parsed = ConditionParser.parseConditions(Arrays.asList(conditions), new AvroToJavaConverter(SCHEMA));
    return PartitionPruner.getInstance(parsed, rule).filterWithDefaultRule(partitions);
  }

  static Set<String> set(String... values) {
    return new HashSet<>(Arrays.asList(values));
  }

  @Test
  void keepsPartitionsThatMatchConditions() {
    Set<String> partitions = set("2023/eu", "2024/eu", "2024/us", "2024/asia", "__HIVE_DEFAULT_PARTITION__/us");
    assertEquals(set("2024/eu", "2024/us"),
        prune("year(ts), region", partitions, "ts > '2024-03-01T00:00:00Z'", "region in ('us', 'eu')"));
    // hive-style paths, a strict bound widened to the truncated bucket, and an unparseable condition dropped
    assertEquals(set("amount=100/region=eu", "amount=200/region=eu"),
        prune("truncate(amount, 100), region", set("amount=0/region=eu", "amount=100/region=eu", "amount=200/region=eu"),
            "amount > 150", "region != 'us'", "nonsense"));
    // equality on a bucketed column keeps only the bucket of the value (k42 is bucket 2 of 4)
    assertEquals(set("2"), prune("bucket(id, 4)", set("0", "1", "2", "3"), "id = 'k42'"));
  }

  @Test
  void keepsEverythingItCannotJudge() {
    String beforeJune2023 = "ts < '2023-06-01T00:00:00Z'";
    // a partition of another depth than the rule is kept
    assertEquals(set("2024", "2022/eu"), prune("year(ts), region", set("2024", "2024/eu", "2022/eu"), beforeJune2023));
    // a value that does not parse, or no rule, keeps every partition
    assertEquals(set("abc/eu", "2024/eu"), prune("year(ts), region", set("abc/eu", "2024/eu"), beforeJune2023));
    assertEquals(set("2024/eu"), prune(null, set("2024/eu"), beforeJune2023));
  }
}

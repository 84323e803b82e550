/*
 * Checks hidden partitioning, where a rule string such as "year(ts), bucket(id, 8)" is parsed into
 * transforms and applied to an Avro record to build a partition path. Each transform yields one
 * path segment. Null values and void give the Hive default partition, and flags choose hive-style
 * name=value segments and URL encoding. Malformed rules are rejected with HoodieException, and
 * some of these wrap HoodieTransformIllegalArgException.
 */
package org.apache.hudi.common.partition.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Instant;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hudi.common.partition.transform.HoodieTransformIllegalArgException;
import org.apache.hudi.common.partition.transform.TransformInfo;
import org.apache.hudi.exception.HoodieException;
import org.junit.jupiter.api.Test;

class HiddenPartitionUtilsTest {

  static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"r\",\"fields\":["
      + "{\"name\":\"id\",\"type\":\"string\"},"
      + "{\"name\":\"name\",\"type\":\"string\"},"
      + "{\"name\":\"ts\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-micros\"}},"
      + "{\"name\":\"region\",\"type\":[\"null\",\"string\"],\"default\":null}]}");

  static GenericRecord record(String id, String name, String ts, String region) {
    GenericRecord rec = new GenericData.Record(SCHEMA);
    rec.put("id", id);
    rec.put("name", name);
    // ts is timestamp-micros, so the epoch milliseconds are multiplied by 1000.
    rec.put("ts", Instant.parse(ts).toEpochMilli() * 1000L);
    rec.put("region", region);
    return rec;
  }

  @Test
  void buildsPathFromRule() {
    List<TransformInfo> rule = HiddenPartitionUtils.parsePartitionRule(
        "year(ts), month(ts), day(ts), hour(ts), date(ts, 'yyyy-MM-dd'), bucket(id, 8), truncate(name, 2), void(name), region");
    GenericRecord rec = record("k42", "alice", "2024-03-05T10:15:30Z", null);

    // For 2024-03-05T10:15:30Z: months since 1970 are 54 × 12 + 2 = 650, and days since the epoch
    // are 19787. Hours are 19787 × 24 + 10 = 474898. truncate(name, 2) gives "al". void(name) and
    // the null region both give the default partition.
    assertEquals("2024/650/19787/474898/2024-03-05/2/al/__HIVE_DEFAULT_PARTITION__/__HIVE_DEFAULT_PARTITION__",
        HiddenPartitionUtils.getPartitionPath(rec, rule, false, false, false));
    // The second flag set to true writes the segment in hive style, as column=value.
    assertEquals("id=6", HiddenPartitionUtils.getPartitionPath(record("k43", "bob", "2024-03-05T10:15:30Z", "eu"),
        HiddenPartitionUtils.parsePartitionRule("bucket(id, 8)"), false, true, false));
    // with encoding on, a slash in an identity value stays inside its segment
    assertEquals("a%2Fb", HiddenPartitionUtils.getPartitionPath(record("k44", "a/b", "2024-03-05T10:15:30Z", null),
        HiddenPartitionUtils.parsePartitionRule("name"), false, false, true));
  }

  @Test
  void rejectsBadRules() {
    // century is not a known transform.
    assertThrows(HoodieException.class, () -> HiddenPartitionUtils.parsePartitionRule("century(ts)"));
    // A truncate width that is not a number is refused.
    assertThrows(HoodieException.class, () -> HiddenPartitionUtils.parsePartitionRule("truncate(name, two)"));
    // A bucket count of 0 is refused, with the argument error as the cause.
    HoodieException zeroBuckets = assertThrows(HoodieException.class,
        () -> HiddenPartitionUtils.parsePartitionRule("bucket(id, 0)"));
    assertInstanceOf(HoodieTransformIllegalArgException.class, zeroBuckets.getCause());
    // A date pattern with the letter Q is refused, with the argument error as the cause.
    HoodieException timePattern = assertThrows(HoodieException.class,
        () -> HiddenPartitionUtils.parsePartitionRule("date(ts, 'yyyy-MM-dd HH:mm:ss:SSS:Q')"));
    assertInstanceOf(HoodieTransformIllegalArgException.class, timePattern.getCause());
    // an hour letter in an otherwise valid pattern is refused too
    assertThrows(HoodieException.class, () -> HiddenPartitionUtils.parsePartitionRule("date(ts, 'yyyy-MM-dd HH')"));
  }
}

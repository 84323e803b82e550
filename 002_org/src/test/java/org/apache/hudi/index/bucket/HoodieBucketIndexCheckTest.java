/*
 * Exercises HoodieBucketIndexCheck, which derives the bucket index settings a table stores from a
 * write config and refuses later writes whose bucket count or hash field differ. It also checks
 * two edge cases of HoodieBucketDecision.
 */
package org.apache.hudi.index.bucket;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.huawei.bucket.HoodieBucketDecision;
import org.apache.huawei.bucket.HoodieSimpleBucketMetadata;
import org.apache.hudi.common.config.HoodieConfig;
import org.apache.hudi.config.HoodieIndexConfig;
import org.apache.hudi.exception.HoodieValidationException;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.hudi.storage.HoodieStorage;
import org.junit.jupiter.api.Test;

/**
 * The bucket index settings that a table keeps, and the check of a later write's settings against them.
 */
class HoodieBucketIndexCheckTest {

  /**
   * JUnit makes a new test instance per method, so each test gets its own check.
   */
  private final HoodieBucketIndexCheck check = new HoodieBucketIndexCheck();

  /**
   * Builds a config from alternating key and value arguments; an odd count would index past the
   * array's end.
   */
  private static HoodieConfig config(String... keyValues) {
    Properties props = new Properties();
    for (int i = 0; i < keyValues.length; i += 2) {
      props.setProperty(keyValues[i], keyValues[i + 1]);
    }
    return new HoodieConfig(props);
  }

  /**
   * With no hash field set, the saved hash field falls back to the record key field: 4 buckets and
   * record key id save num buckets 4 and hash field id. A bucket count of 0 is refused.
   */
  @Test
  void savedSettingsFallBackToTheRecordKeyAndRejectNoBuckets() {
    Map<String, String> expected = new HashMap<>();
    expected.put(HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "4");
    expected.put(HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), "id");
    assertEquals(expected, check.getSaveProperties(config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "4", KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key(), "id")));
    assertThrows(HoodieValidationException.class, () -> check.getSaveProperties(config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "0", KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key(), "id")));
  }

  @Test
  void writeMustKeepTheTablesBucketNumberAndHashField() {
    HoodieConfig table = config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "4", HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), "id");
    // The same count, with a hash field that falls back to record key id, matches the table's 4
    // and id.
    assertDoesNotThrow(() -> check.checkIndexProperties(table, config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "4", KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key(), "id")));
    // Eight buckets against the table's four is refused, as is a hash field of id,name against id.
    assertThrows(HoodieValidationException.class, () -> check.checkIndexProperties(table, config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "8", HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), "id")));
    assertThrows(HoodieValidationException.class, () -> check.checkIndexProperties(table, config(
        HoodieIndexConfig.BUCKET_INDEX_NUM_BUCKETS.key(), "4", HoodieIndexConfig.BUCKET_INDEX_HASH_FIELD.key(), "id,name")));
  }

  @Test
  void bucketRulesCompareBareSegmentsAndNullPartitionsTakeTheDefault() {
    // a partition segment without a key is compared with the rule's bound
    assertTrue(HoodieBucketDecision.rulesMatch("5", "<10"));
    // a non-partitioned table's null partition takes the default bucket number
    HoodieBucketDecision decision = new HoodieBucketDecision("/t", (HoodieStorage) null, new HoodieSimpleBucketMetadata());
    // No storage is given, and the null partition path takes the passed default of 4.
    assertEquals(4, decision.getBucketNum(null, 4));
  }
}

/*
 * Holds a map from partition path to a bucket rule string and moves it to and from pretty-printed
 * JSON through Hudi's shared Jackson mapper; unknown JSON fields are ignored on read. Null or
 * empty input yields a fresh instance from the no-argument constructor, so readers get empty rules
 * instead of a parse error.
 */
package org.apache.huawei.bucket;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.hudi.common.util.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HoodieSimpleBucketMetadata implements Serializable {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieSimpleBucketMetadata.class);

  protected Map<String, String> partitionBucketRules;

  public Map<String, String> getPartitionBucketRules() {
    return partitionBucketRules;
  }

  public HoodieSimpleBucketMetadata(Map<String, String> partitionBucketRules) {
    this.partitionBucketRules = partitionBucketRules;
  }

  public HoodieSimpleBucketMetadata() {
    partitionBucketRules = new HashMap<>();
  }

  public boolean isEmptyBucketMetadata() {
    return partitionBucketRules.isEmpty();
  }

  /**
   * Adds the given rules in place; a partition already present takes the new rule.
   */
  public HoodieSimpleBucketMetadata mergeMeta(Map<String, String> rules) {
   partitionBucketRules.putAll(rules);
   return this;
  }

  public String toJsonString() throws IOException {
    // A null partition key is logged and removed from this object before serializing, so the call
    // changes the stored rules.
    if (partitionBucketRules.containsKey(null)) {
      LOG.info("partition path is null for " + partitionBucketRules.get(null));
      partitionBucketRules.remove(null);
    }
    return JsonUtils.getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(this);
  }

  public static <T> T fromJsonString(String jsonStr, Class<T> clazz) throws Exception {
    if (jsonStr == null || jsonStr.isEmpty()) {
      // Uses the class's no-argument constructor; for this class that gives an empty rule map.
      return clazz.newInstance();
    }
    return JsonUtils.getObjectMapper().readValue(jsonStr, clazz);
  }

  public static <T> T fromJsonString(byte[] jsonStr, Class<T> clazz) throws Exception {
    if (jsonStr == null || jsonStr.length == 0) {
      return clazz.newInstance();
    }
    return JsonUtils.getObjectMapper().readValue(jsonStr, clazz);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HoodieSimpleBucketMetadata that = (HoodieSimpleBucketMetadata) o;

    // Equality rests only on the rule maps of two objects of exactly the same class.
    return partitionBucketRules.equals(that.partitionBucketRules);
  }

  public static <T> T fromBytes(byte[] bytes, Class<T> clazz) throws IOException {
    try {
      return fromJsonString(bytes, clazz);
    } catch (Exception e) {
      // Any failure, parse errors included, reaches the caller as an IOException.
      throw new IOException("unable to read commit metadata", e);
    }
  }

  @Override
  public String toString() {
    return "HoodieCommitMetadata{" + "partitionToWriteStats=" + partitionBucketRules + '}';
  }
}

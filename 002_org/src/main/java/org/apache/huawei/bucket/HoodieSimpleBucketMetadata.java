/*
 * Holds a map from partition path to a bucket-rule string and moves it to and from pretty-printed
 * JSON through the shared Jackson mapper from JsonUtils. On read, unknown JSON properties are
 * ignored and null or empty input gives a fresh instance of the requested class. mergeMeta and
 * toJsonString both change the held map in place.
 */
package org.apache.huawei.bucket;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import org.apache.hudi.common.util.JsonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HoodieSimpleBucketMetadata implements Serializable {
  private static final Logger LOG =
      LoggerFactory.getLogger(HoodieSimpleBucketMetadata.class);
  /**
   * The map-taking constructor keeps the caller's map itself, so later merges and the null-key
   * removal in toJsonString also change that caller's map.
   */
  protected Map<String, String> partitionBucketRules;

  public Map<String, String> getPartitionBucketRules() {
    return partitionBucketRules;
  }

  public HoodieSimpleBucketMetadata(Map<String, String> partitionBucketRules) {
    this.partitionBucketRules = partitionBucketRules;
  }

  public HoodieSimpleBucketMetadata() {
    this.partitionBucketRules = new HashMap<>();
  }

  public boolean isEmptyBucketMetadata() {
    return this.partitionBucketRules.isEmpty();
  }

  /**
   * putAll replaces the rule of any partition already present with the incoming one. The method
   * returns this same instance so calls can be chained.
   */
  public HoodieSimpleBucketMetadata mergeMeta(Map<String, String> rules) {
    this.partitionBucketRules.putAll(rules);
    return this;
  }

  public String toJsonString() throws IOException {
    // A null map key cannot be written as a JSON object field, so Jackson would fail by default.
    // The entry is logged and then removed from the live map before writing.
    if (partitionBucketRules.containsKey(null)) {
      LOG.info("partition path is null for " + partitionBucketRules.get(null));
      partitionBucketRules.remove(null);
    }
    return JsonUtils.getObjectMapper().writerWithDefaultPrettyPrinter().writeValueAsString(this);
  }

  /**
   * Null or empty text yields clazz.newInstance(), so the target class needs an accessible no-arg
   * constructor. For this class, that constructor starts with an empty rule map.
   */
  public static <T> T fromJsonString(String jsonStr, Class<T> clazz) throws Exception {
    if (jsonStr == null || jsonStr.isEmpty()) {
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
    return partitionBucketRules.equals(that.partitionBucketRules);
  }

  /**
   * Every failure is rethrown as an IOException, including bad JSON and reflection errors from
   * newInstance.
   */
  public static <T> T fromBytes(byte[] bytes, Class<T> clazz) throws IOException {
    try {
      return fromJsonString(bytes, clazz);
    } catch (Exception e) {
      throw new IOException("unable to read commit metadata", e);
    }
  }

  @Override
  public String toString() {
    return "HoodieCommitMetadata{" + "partitionToWriteStats=" + partitionBucketRules + '}';
  }
}

/*
 * Holds a map from Kafka partition to offset for commit metadata. It turns the map into JSON and
 * back through one shared Jackson mapper, and also writes it out as offset strings for Flink and
 * Spark. Entries are added with put, where the first value wins, or with putMax, putAll and merge,
 * which keep the larger offset for each partition.
 */
package org.apache.hudi.common.model.hst;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * MetaKafka with partition as key and offset as value.
 */
public final class MetaKafka implements Serializable {
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
  public static final String JSON_FIELD_KEY = "commitKafkaMetadata";

  private final Map<Integer, Long> partitions;

  public static MetaKafka fromString(String jsonString) {
    final Map<Integer, Long> partitions;
    try {
      // Jackson turns the string keys of the JSON object into Integer partitions, so {"0":41}
      // becomes partition 0 at offset 41. Malformed input is rethrown as an unchecked
      // RuntimeException.
      partitions = OBJECT_MAPPER.readValue(jsonString, new TypeReference<Map<Integer, Long>>() {});
    } catch (JsonProcessingException e) {
      throw new RuntimeException(String.format("Failed to parse field '%s' from metadata JSON", jsonString), e);
    }
    return new MetaKafka(partitions);
  }

  public MetaKafka() {
    this.partitions = new HashMap<>();
  }

  public MetaKafka(Map<Integer, Long> partitions) {
    // The given map is kept by reference, so later puts also change the caller's map.
    this.partitions = partitions;
  }

  public void put(int partition, long offset) {
    // The first value wins: putting (0, 50) when partition 0 already holds 41 leaves 41.
    partitions.putIfAbsent(partition, offset);
  }

  public void putMax(int partition, long offset) {
    // Keeps the larger offset: 41 then 50 gives 50, and 50 then 41 stays 50.
    partitions.compute(partition, (part, oldOffset) -> oldOffset == null ? offset : Long.max(oldOffset, offset));
  }

  public void putAll(MetaKafka currentMeta) {
    if (currentMeta != null) {
      // A null argument is ignored. Each partition goes through putMax, so the result is the same
      // as merge.
      currentMeta.partitions.forEach(this::putMax);
    }
  }

  public void merge(@Nullable MetaKafka other) {
    if (other != null) {
      other.partitions.forEach((partition, offset) -> partitions.merge(partition, offset, Long::max));
    }
  }

  public Map<Integer, Long> getPartitions() {
    // Returns the live map, not a copy.
    return partitions;
  }

  public boolean isEmpty() {
    return partitions.isEmpty();
  }

  @Nullable
  public String toJson() {
    try {
      return OBJECT_MAPPER.writeValueAsString(partitions);
    } catch (JsonProcessingException e) {
      throw new RuntimeException("Error during metaKafka json serialization", e);
    }
  }

  /**
   * Entries follow the map's iteration order: {0:41, 1:7} gives
   * partition:0,offset:42;partition:1,offset:8.
   */
  public String toOffsetsForFlink() {
    // Each emitted offset is the stored offset plus one.
    return partitions.entrySet().stream().map(e -> String.format("partition:%d,offset:%d", e.getKey(), e.getValue() + 1))
        .collect(Collectors.joining(";"));
  }

  /**
   * {0:41, 1:7} gives {"0":42,"1":8}, and an empty map gives {}.
   */
  public String toOffsetsForSpark() {
    // Each emitted offset is the stored offset plus one.
    return partitions.entrySet().stream().map(e -> String.format("\"%s\":%s", e.getKey(), e.getValue() + 1))
        .collect(Collectors.joining(",", "{", "}"));
  }

  @Override
  public String toString() {
    final String partitionsStr = partitions.entrySet().stream().map(e -> String.format("%s: %s", e.getKey(), e.getValue()))
        .collect(Collectors.joining(", "));
    return "MetaKafka[" + partitionsStr + ']';
  }
}

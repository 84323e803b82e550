/*
 * Records one offset per integer partition and converts that map to and from JSON and to offset
 * strings for Flink and Spark. Instances start empty, wrap a given map, or are parsed from JSON.
 * When a partition is already present, put keeps the old offset, putMax and merge keep the larger
 * one, and putAll overwrites it. toJson and toString write offsets unchanged, while both offset
 * strings add one to each stored value.
 */
package org.apache.hudi.common.model.hst;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

public final class MetaKafka implements Serializable {

  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  public static final String JSON_FIELD_KEY = "commitKafkaMetadata";

  /**
   * The constructor stores the caller's map and getPartitions returns it directly, so changes
   * through either reference change this object.
   */
  private final Map<Integer, Long> partitions;

  public static MetaKafka fromString(String jsonString) {
    Map<Integer, Long> partitions;
    try {
      partitions = OBJECT_MAPPER.readValue(jsonString, new TypeReference<Map<Integer, Long>>() {
      });
    } catch (JsonProcessingException e) {
      // Jackson's checked parse error is rethrown unchecked, so callers of fromString need no
      // throws clause.
      throw new RuntimeException(String.format("Failed to parse field '%s' from metadata JSON", jsonString), e);
    }
    return new MetaKafka(partitions);
  }

  public MetaKafka() {
    this.partitions = new HashMap<>();
  }

  public MetaKafka(Map<Integer, Long> partitions) {
    this.partitions = partitions;
  }

  public void put(int partition, long offset) {
    // Existing offsets win: put(0, 5) then put(0, 9) leaves 5.
    partitions.putIfAbsent(partition, offset);
  }

  public void putMax(int partition, long offset) {
    // With 7 stored, putMax(p, 3) keeps 7 and putMax(p, 9) stores 9; an absent partition takes the
    // new offset.
    partitions.compute(partition, (part, oldOffset) -> oldOffset == null ? offset : Long.max(oldOffset, offset));
  }

  public void putAll(MetaKafka currentMeta) {
    // Incoming entries replace existing ones even when smaller, unlike merge.
    partitions.putAll(currentMeta.getPartitions());
  }

  public void merge(@Nullable MetaKafka other) {
    if (other != null) {
      other.partitions.forEach((p, se) -> {
        // A null other is ignored; otherwise each entry behaves like putMax.
        partitions.merge(p, se, Long::max);
      });
    }
  }

  public Map<Integer, Long> getPartitions() {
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

  public String toOffsetsForFlink() {
    // For {0=41, 1=9} this yields "partition:0,offset:42;partition:1,offset:10", in the map's
    // iteration order.
    return partitions.entrySet().stream().map(e -> String.format("partition:%d,offset:%d", e.getKey(), e.getValue() + 1L))
        .collect(Collectors.joining(";"));
  }

  public String toOffsetsForSpark() {
    // The same map yields {"0":42,"1":10}, with keys quoted and values bare.
    return partitions.entrySet().stream().map(e -> String.format("\"%s\":%s", e.getKey(), e.getValue() + 1L))
        .collect(Collectors.joining(",", "{", "}"));
  }

  @Override
  public String toString() {
    Stream<String> stringStream = partitions.entrySet().stream().map(e -> String.format("%s: %s", e.getKey(), e.getValue()));
    String partitionsStr = stringStream.collect(Collectors.joining(", "));
    return "MetaKafka[" +
        partitionsStr + ']';
  }
}

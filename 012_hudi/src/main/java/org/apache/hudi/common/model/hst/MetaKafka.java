/*
 * Keeps a map from Kafka partition number to a consumed offset, and moves it between JSON text,
 * merges and consumer-specific offset strings. put keeps the first offset seen and putAll
 * overwrites, while putMax and merge keep the larger value. Both export strings add one to each
 * stored offset.
 */
package org.apache.hudi.common.model.hst;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * this class is used to describe how many partitions of kafka have insert into hudi table, and which offset each
 * partition have consumed
 */
public final class MetaKafka implements Serializable {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public static final String JSON_FIELD_KEY = "commitKafkaMetadata";

    private final Map<Integer, Long> partitions;

    /**
     * Jackson parses object keys into Integer, so {"0":41} gives partition 0 at offset 41. Bad
     * JSON raises a RuntimeException whose message quotes the whole input text.
     */
    public static MetaKafka fromString(String jsonString) {
        Map<Integer, Long> partitions;
        try {
            partitions = OBJECT_MAPPER.readValue(jsonString, new TypeReference<Map<Integer, Long>>() {
            });
        } catch (JsonProcessingException e) {
            throw new RuntimeException(String.format("Failed to parse field '%s' from metadata JSON", jsonString), e);
        }
        return new MetaKafka(partitions);
    }

    public MetaKafka() {
        partitions = new HashMap<>();
    }

    /**
     * Keeps the given map itself, so put calls and getPartitions work on the caller's map.
     */
    public MetaKafka(Map<Integer, Long> partitions) {
        this.partitions = partitions;
    }

    /**
     * put(0, 5) followed by put(0, 9) leaves 5.
     */
    public void put(int partition, long offset) {
        partitions.putIfAbsent(partition, offset);
    }

    /**
     * An offset of 5 then 9 leaves 9, and a later 3 still leaves 9. A missing partition takes the
     * offset as is.
     */
    public void putMax(int partition, long offset) {
        partitions.compute(partition, (part, oldOffset) ->
                oldOffset == null ? offset : Long.max(oldOffset, offset));
    }

    /**
     * Unlike merge, this overwrites existing entries, so a smaller incoming offset replaces a
     * larger one. A null argument is ignored.
     */
    public void putAll(MetaKafka currentMeta) {
        if (currentMeta != null) {
            partitions.putAll(currentMeta.getPartitions());
        }
    }

    public void merge(@Nullable MetaKafka other) {
        if (other != null) {
            other.partitions.forEach((p, se) -> partitions.merge(p, se, Long::max));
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

    /**
     * {0=41} becomes partition:0,offset:42. Entries follow the map's iteration order and are
     * joined by semicolons, and an empty map gives an empty string.
     */
    public String toOffsetsForFlink() {
        return partitions.entrySet()
                .stream()
                .map(e -> String.format("partition:%d,offset:%d", e.getKey(), e.getValue() + 1))
                .collect(Collectors.joining(";"));
    }

    /**
     * {0=41, 1=7} becomes {"0":42,"1":8}, and an empty map gives {}.
     */
    public String toOffsetsForSpark() {
        return partitions.entrySet()
                .stream()
                .map(e -> String.format("\"%s\":%s", e.getKey(), e.getValue() + 1))
                .collect(Collectors.joining(",", "{", "}"));
    }

    @Override
    public String toString() {
        String partitionsStr = partitions.entrySet()
                .stream()
                .map(e -> String.format("%s: %s", e.getKey(), e.getValue()))
                .collect(Collectors.joining(", "));
        return "MetaKafka[" + partitionsStr + ']';
    }

}

/*
 * Caches, per table name, a map from each sequence-grouped field to its group name, and later
 * hands that map to partial-update payloads. parsePayloadConfigs must run for a table before
 * setPayloadConfig, because setPayloadConfig only reads the static cache and leaves the payload
 * unchanged when nothing is stored. parseSequenceGroupConfig builds the inverse grouping without
 * touching the cache.
 */
package org.apache.hudi.common.util;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.hudi.common.model.HoodieRecordPayload;
import org.apache.hudi.common.model.PartialUpdateAvroPayload;
import org.apache.hudi.common.table.HoodieTableConfig;

public class PayloadUtils {

  /**
   * Keyed by table name and shared by every caller; each value maps a grouped field name to its
   * group name.
   */
  private static final Map<String, Map<String, String>> SEQUENCE_GROUP_CONFIG = new HashMap<>();

  /**
   * Any earlier entry for the table is replaced, not merged, and a missing table name becomes a
   * null key, which HashMap accepts. Example: an accepted key x.g.y with value "a, b" loses its
   * whitespace, splits into a and b, and stores a to g and b to g, since the group is the key's
   * second dot-separated segment. A field listed under two accepted keys makes toMap throw
   * IllegalStateException.
   */
  public static void parsePayloadConfigs(Map<String, String> conf) {
    String tableName = conf.get("hoodie.table.name");
    SEQUENCE_GROUP_CONFIG.compute(tableName, (k, v) ->
        conf.entrySet()
            .stream().filter(HoodieTableConfig::filterSequenceGroups)
            .flatMap(entry ->
                Arrays.stream(entry.getValue().replaceAll("\\s", "").split(","))
                    .map(val -> new AbstractMap.SimpleEntry<>(val, entry.getKey().split("\\.")[1]))
            )
            .collect(Collectors.toMap(
                    AbstractMap.SimpleEntry::getKey,
                    AbstractMap.SimpleEntry::getValue
                )
            )
    );
  }

  /**
   * Same mapping as the Map overload after converting keys and values with toString; a missing
   * table name makes the toString call throw NullPointerException.
   */
  public static void parsePayloadConfigs(Properties conf) {
    String tableName = conf.get("hoodie.table.name").toString();
    SEQUENCE_GROUP_CONFIG.compute(tableName, (k, v) ->
        conf.entrySet()
            .stream().map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey().toString(),
                entry.getValue().toString()))
            .filter(HoodieTableConfig::filterSequenceGroups)
            .flatMap(entry ->
                Arrays.stream(entry.getValue().replaceAll("\\s", "").split(","))
                    .map(val -> new AbstractMap.SimpleEntry<>(val, entry.getKey().split("\\.")[1]))
            )
            .collect(Collectors.toMap(
                    AbstractMap.SimpleEntry::getKey,
                    AbstractMap.SimpleEntry::getValue
                )
            )
    );
  }

  /**
   * Any payload that is not a PartialUpdateAvroPayload is left as is.
   */
  public static void setPayloadConfig(HoodieRecordPayload<?> payload, Map<String, String> conf) {
    if (payload instanceof PartialUpdateAvroPayload) {
      String tableName = conf.get("hoodie.table.name");
      setSequenceGroupAndAggregate(payload, tableName);
    }
  }

  public static void setPayloadConfig(HoodieRecordPayload<?> payload, Properties properties) {
    if (payload instanceof PartialUpdateAvroPayload) {
      String tableName = properties.getProperty("hoodie.table.name");
      setSequenceGroupAndAggregate(payload, tableName);
    }
  }

  private static void setSequenceGroupAndAggregate(HoodieRecordPayload<?> payload, String tableName) {
    Map<String, String> sequenceGroupConfig = SEQUENCE_GROUP_CONFIG.getOrDefault(tableName, null);
    if (sequenceGroupConfig != null) {
      ((PartialUpdateAvroPayload) payload).setSequenceGroupConfig(sequenceGroupConfig);
    }
  }

  /**
   * Returns group name to its field list, the reverse of the cache layout: x.g.y with value "a, b"
   * yields g to [a, b]. Two accepted keys sharing a second segment make toMap throw
   * IllegalStateException.
   */
  public static Map<String, List<String>> parseSequenceGroupConfig(Properties properties) {
    return properties.entrySet()
        .stream().map(entry -> new AbstractMap.SimpleEntry<>(entry.getKey().toString(),
            entry.getValue().toString()))
        .filter(HoodieTableConfig::filterSequenceGroups)
        .collect(
            Collectors.toMap(
                entry -> entry.getKey().split("\\.")[1],
                entry ->
                    Arrays.stream(entry.getValue()
                        .replaceAll("\\s", "").split(","))
                        .collect(Collectors.toList())
            )
        );
  }
}

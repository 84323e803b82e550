/*
 * Parses a table's sequence-group, aggregate and base payload parameter entries into three caches
 * keyed by the table name found in the config, and hands the results to payload objects. Each
 * getter parses on a cache miss, and one parse fills all three caches. setPayloadConfig pushes the
 * non-empty maps into PartialUpdateAvroPayload and ParameterPayload instances. purgePayloadConfig
 * swaps in empty caches, so the next lookup re-parses.
 */
package org.apache.hudi.common.util;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.hudi.common.model.ParameterPayload;
import org.apache.hudi.common.model.PartialUpdateAvroPayload;
import org.apache.hudi.common.table.HoodieTableConfig;

/**
 * Parses the payload related configs of one table at once, using the filters of {@link HoodieTableConfig},
 * and caches the parsed configs per table name.
 */
public class PayloadUtils {
  /**
   * The three cache fields are volatile because purgePayloadConfig replaces the maps instead of
   * clearing them.
   */
  private static volatile Map<String, Map<String, String>> SEQUENCE_GROUP_CONFIG = new ConcurrentHashMap<>();
  private static volatile Map<String, Map<String, String>> AGGREGATE_CONFIG = new ConcurrentHashMap<>();
  private static volatile Map<String, Map<String, String>> BASE_CONFIG = new ConcurrentHashMap<>();

  public static void parsePayloadConfigs(Map<String, String> conf) {
    // The table name is the cache key, and ConcurrentHashMap rejects null keys, so a conf without
    // a table name makes the puts below throw NullPointerException.
    final String tableName = conf.get(HoodieTableConfig.NAME.key());
    // maps each grouped field to the name of its sequence group
    Map<String, String> fieldMap = conf.entrySet().stream().filter(HoodieTableConfig::filterSequenceGroups)
        .flatMap(entry -> Arrays.stream(entry.getValue().replaceAll("\\s", "").split(","))
            .map(val -> new AbstractMap.SimpleEntry<>(val, entry.getKey().split("\\.")[1])))
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

    // For example, a sequence-group key whose second dot-separated segment is g1, with value "a,
    // b", maps a to g1 and b to g1. A field listed twice makes toMap throw IllegalStateException.
    SEQUENCE_GROUP_CONFIG.put(tableName, fieldMap);

    // Aggregate and base entries are keyed by the second dot-separated segment of the config key,
    // so two keys sharing that segment make toMap throw.
    AGGREGATE_CONFIG.put(tableName, conf.entrySet().stream().filter(HoodieTableConfig::filterAggregate)
        .collect(Collectors.toMap(entry -> entry.getKey().split("\\.")[1], Map.Entry::getValue)));

    BASE_CONFIG.put(tableName, conf.entrySet().stream().filter(HoodieTableConfig::filterPayloadParameter)
        .collect(Collectors.toMap(entry -> entry.getKey().split("\\.")[1], Map.Entry::getValue)));
  }

  public static void setPayloadConfig(Object payload, Map<String, String> conf) {
    setPayloadConfig(payload, conf, false);
  }

  public static void setPayloadConfig(Object payload, Map<String, String> conf, boolean preCombined) {

    if (payload instanceof PartialUpdateAvroPayload) {
      if (preCombined) {
        ((PartialUpdateAvroPayload) payload).isPreCombined();
      }

      Map<String, String> sequenceGroupConfig = getSequenceGroupConfig(conf);
      Map<String, String> aggregateConfig = getAggregateConfig(conf);

      // Empty maps are not pushed, so whatever the payload already holds stays in place.
      if (!sequenceGroupConfig.isEmpty()) {
        ((PartialUpdateAvroPayload) payload).setSequenceGroupConfig(sequenceGroupConfig);
      }

      if (!aggregateConfig.isEmpty()) {
        ((PartialUpdateAvroPayload) payload).setAggregateConfig(aggregateConfig);
      }
    }

    if (payload instanceof ParameterPayload) {
      Map<String, String> payloadConfig = getBaseConfig(conf);

      // getBaseConfig re-reads the cache after parsing and can return null, which this check
      // guards against.
      if (payloadConfig != null && !payloadConfig.isEmpty()) {
        ((ParameterPayload) payload).setPayloadParameter(payloadConfig);
      }
    }
  }

  public static Map<String, String> getSequenceGroupConfig(Map<String, String> conf) {
    String tableName = conf.get(HoodieTableConfig.NAME.key());
    Map<String, String> sequenceGroupConfig;
    // Loops until the cache holds this table. One parse normally fills it, and the loop parses
    // again if a purge replaced the cache in between.
    while ((sequenceGroupConfig = SEQUENCE_GROUP_CONFIG.get(tableName)) == null) {
      parsePayloadConfigs(conf);
    }

    return sequenceGroupConfig;
  }

  public static Map<String, String> getAggregateConfig(Map<String, String> conf) {
    String tableName = conf.get(HoodieTableConfig.NAME.key());
    Map<String, String> aggregateConfig;
    while ((aggregateConfig = AGGREGATE_CONFIG.get(tableName)) == null) {
      parsePayloadConfigs(conf);
    }

    return aggregateConfig;
  }

  public static Map<String, String> getBaseConfig(Map<String, String> conf) {
    String tableName = conf.get(HoodieTableConfig.NAME.key());
    Map<String, String> baseConfig = BASE_CONFIG.get(tableName);
    if (baseConfig == null) {
      parsePayloadConfigs(conf);
    }

    return BASE_CONFIG.get(tableName);
  }

  public static void setPayloadConfig(Object payload, Properties properties) {
    // The raw cast lets Properties go straight to the Map-based overload.
    setPayloadConfig(payload, (Map) properties, false);
  }

  public static void setPayloadConfig(Object payload, Properties properties, boolean preCombined) {
    setPayloadConfig(payload, (Map) properties, preCombined);
  }

  /**
   * Keeps the full config keys and does not read or fill the caches.
   */
  public static Map<String, String> getPartialUpdatePayloadProps(Map<String, String> conf) {
    return conf.entrySet().stream()
        .filter(HoodieTableConfig::filterSequenceGroupsAndAggregateAndBaseParameter)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public static void purgePayloadConfig() {
    // A caller already holding one of the old maps keeps using it, while later lookups miss and
    // re-parse.
    SEQUENCE_GROUP_CONFIG = new ConcurrentHashMap<>();
    AGGREGATE_CONFIG = new ConcurrentHashMap<>();
    BASE_CONFIG = new ConcurrentHashMap<>();
  }

}

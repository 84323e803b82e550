/*
 * Caches per-table payload settings in three maps keyed by the hoodie.table.name value: sequence
 * groups, aggregate parameters and base payload parameters. The getters parse on first use for a
 * table and reuse the cached maps after that. purgePayloadConfig swaps in empty maps so the next
 * lookup parses again. setPayloadConfig passes base parameters to ParameterPayload instances, and
 * the last two helpers filter a configuration without caching.
 */
package org.apache.hudi.common.util;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.ParameterPayload;
import org.apache.hudi.common.table.HoodieTableConfig;

public class PayloadUtils {
  private static volatile Map<String, Map<String, String>> SEQUENCE_GROUP_CONFIG = new ConcurrentHashMap<>();
  private static volatile Map<String, Map<String, String>> AGGREGATE_CONFIG = new ConcurrentHashMap<>();
  private static volatile Map<String, Map<String, String>> BASE_CONFIG = new ConcurrentHashMap<>();

  public static void parsePayloadConfigs(Map<String, String> conf) {
    String tableName = conf.get("hoodie.table.name");
    // Inverts each sequence-group entry so that every listed field maps to the second
    // dot-separated segment of the key. For example, key x.g1 with value "f1, f2" gives f1→g1 and
    // f2→g1. A field listed in two entries makes toMap throw IllegalStateException.
    SEQUENCE_GROUP_CONFIG.put(tableName, conf.entrySet().stream().filter(HoodieTableConfig::filterSequenceGroups)
        .flatMap(entry -> Arrays.stream(entry.getValue().replaceAll("\\s", "").split(",")).map(val ->
            new AbstractMap.SimpleEntry<>(val, entry.getKey().split("\\.")[1]))).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
    // Entries are keyed by the second key segment, and two keys sharing that segment make toMap
    // throw.
    AGGREGATE_CONFIG.put(tableName, conf.entrySet().stream().filter(HoodieTableConfig::filterAggregateAndBaseParameter)
        .collect(Collectors.toMap(entry -> entry.getKey().split("\\.")[1], Map.Entry::getValue)));
    BASE_CONFIG.put(tableName, conf.entrySet().stream().filter(HoodieTableConfig::filterPayloadParameter)
        .collect(Collectors.toMap(entry -> entry.getKey().split("\\.")[1], Map.Entry::getValue)));
  }

  public static Map<String, String> getSequenceGroupConfig(Map<String, String> conf) {
    String tableName = conf.get("hoodie.table.name");
    Map<String, String> sequenceGroupConfig;
    // Reads again after parsing. A concurrent purgePayloadConfig can swap in an empty map, so
    // parsing repeats until an entry is present.
    while ((sequenceGroupConfig = SEQUENCE_GROUP_CONFIG.get(tableName)) == null) {
      parsePayloadConfigs(conf);
    }
    return sequenceGroupConfig;
  }

  public static Map<String, String> getAggregateConfig(Map<String, String> conf) {
    String tableName = conf.get("hoodie.table.name");
    Map<String, String> aggregateConfig;
    while ((aggregateConfig = AGGREGATE_CONFIG.get(tableName)) == null) {
      parsePayloadConfigs(conf);
    }
    return aggregateConfig;
  }

  public static Map<String, String> getBaseConfig(Properties properties) {
    String tableName = (String) properties.get("hoodie.table.name");
    Map<String, String> baseConfig = BASE_CONFIG.get(tableName);
    if (baseConfig == null) {
      // Properties entries are treated as String pairs through an unchecked cast. After parsing,
      // the map is read again.
      parsePayloadConfigs((Map<String, String>) (Map<?, ?>) properties);
    }
    return BASE_CONFIG.get(tableName);
  }

  public static void setPayloadConfig(Object payload, Properties properties) {
    if (payload instanceof ParameterPayload) {
      Map<String, String> payloadConfig = getBaseConfig(properties);
      // A missing or empty base map leaves the payload unchanged.
      if (payloadConfig != null && !payloadConfig.isEmpty()) {
        ((ParameterPayload) payload).setPayloadParameter(payloadConfig);
      }
    }
  }

  public static Map<String, String> getPartialUpdatePayloadProps(Map<String, String> conf) {
    // Keeps the full original keys, unlike the cached maps.
    return conf.entrySet().stream()
        .filter(HoodieTableConfig::filterSequenceGroupsAndAggregateAndBaseParameter)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
  }

  public static Properties getPayloadProps(Properties properties) {
    Map<String, String> hashMap = new HashMap<>();
    properties.forEach((key, value) -> {
      // Casts every key and value to String, so a non-String entry throws ClassCastException.
      String s = hashMap.put((String) key, (String) value);
    });
    Map<String, String> payloadParameter = hashMap.entrySet().stream()
        .filter(HoodieTableConfig::filterPayloadParameter)
        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    TypedProperties typedProperties = new TypedProperties();
    typedProperties.putAll(payloadParameter);
    return typedProperties;
  }

  /**
   * Resets all cached payload configs, including base parameters.
   */
  public static void purgePayloadConfig() {
    // The maps are replaced rather than cleared, and the volatile fields make the new maps visible
    // to other threads.
    SEQUENCE_GROUP_CONFIG = new ConcurrentHashMap<>();
    AGGREGATE_CONFIG = new ConcurrentHashMap<>();
    BASE_CONFIG = new ConcurrentHashMap<>();
  }
}

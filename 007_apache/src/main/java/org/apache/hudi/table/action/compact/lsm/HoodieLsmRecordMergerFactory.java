/*
 * Chooses an LSM-specific record merger for compaction from the write and table configuration.
 * buildRecordMerger reads the configured merger class names and ignores the default entry. When
 * nothing else is configured and the payload is the event-time payload, it falls back to the
 * event-time LSM merger. It then instantiates each name through createRecordMerger and keeps the
 * first merger whose merging strategy equals the configured one. Only the event-time LSM merger
 * class is recognized, so an empty Option means no LSM merger applies.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieLsmAvroRecordMerger;
import org.apache.hudi.common.model.HoodieLsmEventTimeAvroPrecombineRecordMerger;
import org.apache.hudi.common.model.HoodieLsmEventTimeAvroRecordMerger;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.config.HoodieWriteConfig;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieLsmRecordMergerFactory {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieLsmRecordMergerFactory.class);

  /**
   * Fallback merger class name, added only when no non-default merger impls are configured and the
   * payload class is the event-time payload.
   */
  private static final String DEFAULT_LSM_RECORD_MERGER = HoodieLsmEventTimeAvroRecordMerger.class.getName();

  private static final String EVENT_TIME_AVRO_PAYLOAD =
      "org.apache.hudi.common.model.EventTimeAvroPayload";

  private HoodieLsmRecordMergerFactory() {
  }

  /**
   * Returns the first created merger whose merging strategy equals RECORD_MERGER_STRATEGY, or an
   * empty Option when none is created or none matches.
   */
  protected static Option<HoodieRecordMerger> buildRecordMerger(
      HoodieWriteConfig writeConfig,
      HoodieTableMetaClient metaClient
  ) {
    String payloadClass = writeConfig.getPayloadClass();
    List<String> mergers = getRecordMergerImpls(writeConfig)
        .stream()
        .filter(m -> !HoodieWriteConfig.RECORD_MERGER_IMPLS.defaultValue().equals(m))
        .collect(Collectors.toList());
    // The fallback applies only when the filtered list is empty, so any explicitly configured
    // merger, even an unrecognized one, suppresses it.
    if (mergers.isEmpty() && EVENT_TIME_AVRO_PAYLOAD.equals(payloadClass)) {
      mergers.add(DEFAULT_LSM_RECORD_MERGER);
    }
    String recordMergerStrategy = writeConfig.getString(HoodieWriteConfig.RECORD_MERGER_STRATEGY);
    // Unrecognized class names become null and are dropped before the strategy check, which keeps
    // getMergingStrategy from being called on null.
    HoodieRecordMerger recordMerger = mergers.stream()
        .map(clazz -> createRecordMerger(clazz, writeConfig, metaClient, recordMergerStrategy))
        .filter(Objects::nonNull)
        .filter(merger -> merger.getMergingStrategy().equals(recordMergerStrategy))
        .findFirst().orElse(null);
    return Option.ofNullable(recordMerger);
  }

  /**
   * Attaches a precombine variant built from the same properties, so both merge stages of the
   * event-time merger share one configuration.
   */
  protected static HoodieLsmAvroRecordMerger createEventTimeRecordMerger(Properties props) {
    HoodieLsmEventTimeAvroRecordMerger recordMerger = new HoodieLsmEventTimeAvroRecordMerger(props);
    HoodieLsmEventTimeAvroPrecombineRecordMerger precombineRecordMerger = new HoodieLsmEventTimeAvroPrecombineRecordMerger(props);
    recordMerger.setPrecombineRecordMerger(precombineRecordMerger);
    return recordMerger;
  }

  protected static HoodieRecordMerger createRecordMerger(String clazz,
                                                         HoodieWriteConfig writeConfig,
                                                         HoodieTableMetaClient metaClient,
                                                         String recordMergerStrategy) {
    // Matches on the exact class name string; any other name returns null and is filtered out by
    // the caller.
    switch (clazz) {
      case "org.apache.hudi.common.model.HoodieLsmEventTimeAvroRecordMerger":
        TypedProperties props = new TypedProperties();
        // Table config goes in first and write config second, so on a duplicate key the write
        // config value wins.
        props.putAll(metaClient.getTableConfig().getProps());
        props.putAll(writeConfig.getProps());
        return createEventTimeRecordMerger(props);
      default:
        return null;
    }
  }

  @NotNull
  protected static List<String> getRecordMergerImpls(HoodieWriteConfig writeConfig) {
    // Splits the comma-separated setting, trims each entry and drops repeats; for example "a, b
    // ,a" yields [a, b].
    return StringUtils.split(writeConfig.getStringOrDefault(HoodieWriteConfig.RECORD_MERGER_IMPLS), ",")
        .stream()
        .map(String::trim)
        .distinct()
        .collect(Collectors.toList());
  }
}

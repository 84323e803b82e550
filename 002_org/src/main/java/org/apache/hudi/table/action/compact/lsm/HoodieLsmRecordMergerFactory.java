/*
 * Chooses the record merger for LSM compaction from the write config. The configured merger class
 * names are split on commas, trimmed and de-duplicated, the config's default entry is dropped, and
 * each remaining name is turned into a merger instance. Only the event-time Avro merger name
 * builds anything; any other name yields null and is filtered out. The first built merger whose
 * merging strategy equals the configured strategy is returned. If no names remain and the payload
 * is the event-time payload, the event-time merger name is added so that payload still gets an LSM
 * merger. An empty Option leaves the caller to fall back.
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
  private static final String DEFAULT_LSM_RECORD_MERGER =
      "org.apache.hudi.common.model.HoodieLsmEventTimeAvroRecordMerger";
  private static final String EVENT_TIME_AVRO_PAYLOAD =
      "org.apache.hudi.common.model.EventTimeAvroPayload";

  private HoodieLsmRecordMergerFactory() {
  }

  protected static Option<HoodieRecordMerger> buildRecordMerger(HoodieWriteConfig writeConfig,
                                                                HoodieTableMetaClient metaClient) {
    String payloadClass = writeConfig.getPayloadClass();
    // Removing the default entry means a merger list left at its default counts as no explicit
    // choice, so the payload-based rule below can apply.
    List<String> mergers = getRecordMergerImpls(writeConfig).stream()
        .filter(m -> !HoodieWriteConfig.RECORD_MERGER_IMPLS.defaultValue().equals(m))
        .collect(Collectors.toList());

    // if mergers is empty and payload is EventTimeAvroPayload, we set merger in lsm storage to
    // HoodieLsmEventTimeAvroRecordMerger.
    if (mergers.isEmpty() && EVENT_TIME_AVRO_PAYLOAD.equals(payloadClass)) {
      mergers.add(DEFAULT_LSM_RECORD_MERGER);
    }
    String recordMergerStrategy = writeConfig.getString(HoodieWriteConfig.RECORD_MERGER_STRATEGY);
    // Names are tried in list order, and findFirst stops at the first merger with a matching
    // strategy. A list naming no known merger, or one whose strategy differs, gives null and so an
    // empty Option.
    HoodieRecordMerger recordMerger = mergers.stream()
        .map(clazz -> createRecordMerger(clazz, writeConfig, metaClient, recordMergerStrategy))
        .filter(Objects::nonNull)
        .filter(merger -> merger.getMergingStrategy().equals(recordMergerStrategy))
        .findFirst().orElse(null);
    return Option.ofNullable(recordMerger);
  }

  /**
   * Both mergers are built from the same properties, and the precombine merger is attached before
   * returning so callers get a merger that is fully wired.
   */
  public static HoodieLsmAvroRecordMerger createEventTimeRecordMerger(Properties props) {
    HoodieLsmEventTimeAvroRecordMerger recordMerger = new HoodieLsmEventTimeAvroRecordMerger(props);
    HoodieLsmEventTimeAvroPrecombineRecordMerger precombineRecordMerger = new HoodieLsmEventTimeAvroPrecombineRecordMerger(props);
    recordMerger.setPrecombineRecordMerger(precombineRecordMerger);
    return recordMerger;
  }

  /**
   * Matches the class name exactly. Table config properties are copied first and write config
   * properties after, so a key present in both takes the write config value.
   */
  protected static HoodieRecordMerger createRecordMerger(String clazz,
                                                         HoodieWriteConfig writeConfig,
                                                         HoodieTableMetaClient metaClient,
                                                         String recordMergerStrategy) {
    switch (clazz) {
      case DEFAULT_LSM_RECORD_MERGER :
        TypedProperties props = new TypedProperties();
        props.putAll(metaClient.getTableConfig().getProps());
        props.putAll(writeConfig.getProps());
        return createEventTimeRecordMerger(props);
      default:
        return null;
    }
  }

  @NotNull
  protected static List<String> getRecordMergerImpls(HoodieWriteConfig writeConfig) {
    // An example: a value of "A, B,A" becomes ["A", "B"], because trim runs before distinct and so
    // the duplicate is caught.
    return StringUtils.split(writeConfig.getStringOrDefault(HoodieWriteConfig.RECORD_MERGER_IMPLS), ",").stream()
        .map(String::trim)
        .distinct()
        .collect(Collectors.toList());
  }
}

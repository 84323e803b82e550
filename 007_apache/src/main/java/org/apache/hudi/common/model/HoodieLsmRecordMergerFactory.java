/*
 * Chooses an LSM Avro record merger for a payload class name, returning an Option that is empty
 * for any unsupported name after logging a warning.
 */
package org.apache.hudi.common.model;

import java.util.Properties;

import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.table.HoodieTableMetaClient;
import org.apache.hudi.common.util.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HoodieLsmRecordMergerFactory {
  private static final Logger LOG = LoggerFactory.getLogger(HoodieLsmRecordMergerFactory.class);

  private HoodieLsmRecordMergerFactory() {

  }

  /**
   * Exact fully qualified name; the switch matches it case-sensitively, so any other spelling
   * falls to the default branch.
   */
  private static final String EVENT_TIME_PAYLOAD_CLAZZ = "org.apache.hudi.common.model.EventTimeAvroPayload";

  public static Option<HoodieLsmAvroRecordMerger> buildRecordMerger(
      final String payloadClazz, final HoodieTableMetaClient hoodieTableMetaClient) {
    // A null payloadClazz throws NullPointerException here, since switching on a String
    // dereferences it.
    switch (payloadClazz) {
      case EVENT_TIME_PAYLOAD_CLAZZ:
        return Option.of(createEventTimeRecordMerger(hoodieTableMetaClient));
      default:
        LOG.warn("Unsupported payload class: " + payloadClazz);
        return Option.empty();
    }
  }

  /**
   * Builds the merger from the properties of the table config obtained through the meta client.
   */
  protected static HoodieLsmAvroRecordMerger createEventTimeRecordMerger(final HoodieTableMetaClient hoodieTableMetaClient) {
    HoodieTableConfig tableConfig = hoodieTableMetaClient.getTableConfig();
    Properties props = tableConfig.getProps();

    return new HoodieLsmEventTimeAvroRecordMerger(props);
  }

}

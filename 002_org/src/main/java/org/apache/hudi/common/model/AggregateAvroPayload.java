/*
 * Merges two Avro payloads for the same key by folding a decoded older record into this one
 * through the parent's mergeOldRecord, keeping the winning ordering value. Delete records (empty
 * bytes) return this payload unmerged, and a failed decode or merge is logged and also returns
 * this payload.
 */
package org.apache.hudi.common.model;

import java.util.Map;
import java.util.Properties;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.util.Option;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateAvroPayload extends PartialUpdateAvroPayload {

  private static final Logger LOG = LoggerFactory.getLogger(AggregateAvroPayload.class);

  public AggregateAvroPayload(GenericRecord record, Comparable orderingVal) {
    super(record, orderingVal);
  }

  public AggregateAvroPayload(GenericRecord record, Comparable orderingVal, Map<String, String> sequenceGroupConfig, Map<String, String> aggregateConfig) {
    super(record, orderingVal, sequenceGroupConfig, aggregateConfig);
  }

  public AggregateAvroPayload(Option<GenericRecord> record) {
    super(record);
  }

  @Override
  public PartialUpdateAvroPayload preCombine(OverwriteWithLatestAvroPayload oldValue, Schema schema, Properties properties) {
    if (oldValue.recordBytes.length == 0) {
      // use natural order for delete record
      return this;
    }
    // The old record wins only when its ordering value is strictly greater, so on a tie the
    // incoming payload is preferred.
    boolean shouldPickOldRecord = oldValue.orderingVal.compareTo(orderingVal) > 0;
    try {
      // When isFirstToCombine is set, the decoded old record first passes through getCountRecord;
      // otherwise it is merged as decoded.
      GenericRecord oldRecord = isFirstToCombine ? getCountRecord(HoodieAvroUtils.bytesToAvro(oldValue.recordBytes, schema), schema) : HoodieAvroUtils.bytesToAvro(oldValue.recordBytes, schema);
      Option<IndexedRecord> mergedRecord = mergeOldRecord(oldRecord, schema, shouldPickOldRecord, true);
      if (mergedRecord.isPresent()) {
        return new AggregateAvroPayload((GenericRecord) mergedRecord.get(), shouldPickOldRecord ? oldValue.orderingVal : this.orderingVal, sequenceGroupConfig, aggregateConfig);
      }
    } catch (Exception ex) {
      LOG.warn("PartialUpdateAvroPayload precombine failed with ", ex);
      return this;
    }
    // An empty merge result leaves this payload as the result.
    return this;
  }

  @Override
  protected String defaultAggValue(String fieldName) {
    // Hoodie meta columns default to last_non_null_value and every other field to last_value.
    return HoodieRecord.HOODIE_META_COLUMNS.contains(fieldName) ? "last_non_null_value" : "last_value";
  }
}

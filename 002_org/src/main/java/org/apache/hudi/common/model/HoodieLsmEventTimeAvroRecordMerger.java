/*
 * Merges two Avro records by event time, comparing the configured pre-combine field. A newer
 * record that fails to convert or is flagged deleted yields an empty result; otherwise the older
 * record is kept only when its ordering value is strictly greater. The pre-combining counterpart
 * is not built here: setPrecombineRecordMerger must be called before asPreCombiningMode, which
 * otherwise throws.
 */
package org.apache.hudi.common.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.Properties;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieCompactException;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.IndexedRecord;

public class HoodieLsmEventTimeAvroRecordMerger implements Serializable, HoodieLsmAvroRecordMerger {

  // 排序字段
  private final String preCombineField;

  /**
   * Forwarded to the nested field lookup when reading ordering values; taken from the key
   * generator property or that option's default.
   */
  private final boolean consistentLogicalTimestampEnabled;

  /**
   * Null until setPrecombineRecordMerger is called.
   */
  private HoodieLsmAvroPrecombineRecordMerger precombineRecordMerger;

  public HoodieLsmEventTimeAvroRecordMerger(Properties props) {
    // May be null, in which case every ordering value is 0 and the newer record always wins.
    preCombineField = ConfigUtils.getOrderingField(props);
    consistentLogicalTimestampEnabled = Boolean.parseBoolean(props.getProperty(
        KeyGeneratorOptions.KEYGENERATOR_CONSISTENT_LOGICAL_TIMESTAMP_ENABLED.key(),
        KeyGeneratorOptions.KEYGENERATOR_CONSISTENT_LOGICAL_TIMESTAMP_ENABLED.defaultValue()));
  }

  @Override
  public Option<Pair<HoodieRecord, Schema>> merge(HoodieRecord older, Schema oldSchema, HoodieRecord newer, Schema newSchema, TypedProperties props) throws IOException {
    // Both records are converted with the newer schema, and the result is paired with the winning
    // record's own schema.
    return combineAndGetUpdateValue(older, newer, newSchema, props)
        .map(r -> Pair.of(new HoodieAvroIndexedRecord(r), r.getSchema()));
  }

  @Override
  public HoodieRecord.HoodieRecordType getRecordType() {
    return HoodieRecord.HoodieRecordType.AVRO;
  }

  @Override
  public String getMergingStrategy() {
    return "eeb8d96f-b1e4-49fd-bbf8-28ac514178e5";
  }

  @Override
  public HoodieRecordMerger asPreCombiningMode() {
    // Throws a compaction exception instead of returning null when no pre-combining merger was
    // set.
    if (precombineRecordMerger == null) {
      throw new HoodieCompactException("PrecombineRecordMerger is not initialized");
    } else {
      return precombineRecordMerger;
    }
  }


  public void setPrecombineRecordMerger(HoodieLsmAvroPrecombineRecordMerger precombineRecordMerger) {
    this.precombineRecordMerger = precombineRecordMerger;
  }


  @Override
  public Option<IndexedRecord> combineAndGetUpdateValue(HoodieRecord older, HoodieRecord newer, Schema schema, Properties props) throws IOException {
    Option<HoodieAvroIndexedRecord> olderIndexedRecord = older.toIndexedRecord(schema, props);
    Option<HoodieAvroIndexedRecord> newerIndexedRecord = newer.toIndexedRecord(schema, props);
    // A newer record that does not convert, or carries a true delete flag, ends the merge with no
    // record whatever the older one holds.
    if (newerIndexedRecord.isEmpty() || newerIndexedRecord.map(this::isDeleted).get()) {
      return Option.empty();
    } else {
      // An older record that does not convert leaves the newer record as the result.
      if (olderIndexedRecord.isPresent()
          && !needUpdatingPersistedRecord(olderIndexedRecord.get().getData(), newerIndexedRecord.get().getData(), props)) {
        return Option.of(olderIndexedRecord.get().getData());
      }
      return Option.of(newerIndexedRecord.get().getData());
    }
  }

  /**
   * Counts a record as deleted only when its schema has the _hoodie_is_deleted field and the value
   * is Boolean true; a missing field, null or non-Boolean value counts as live.
   */
  private boolean isDeleted(HoodieAvroIndexedRecord record) {
    GenericRecord genericRecord = (GenericRecord) record.getData();
    String isDeleteKey = "_hoodie_is_deleted";
    if (genericRecord.getSchema().getField(isDeleteKey) == null) {
      return false;
    }
    Object deleteMarker = genericRecord.get(isDeleteKey);
    return deleteMarker instanceof Boolean && (boolean) deleteMarker;
  }


  /**
   * Returns false if the persisted record has a greater ordering value than the incoming record,
   * in which case the persisted record is kept.
   */
  protected boolean needUpdatingPersistedRecord(IndexedRecord currentValue,
                                                IndexedRecord incomingRecord, Properties properties) {
    if (preCombineField == null) {
      return true;
    } else {
      Object persistedOrderingVal = getOrderingValue(currentValue);
      Comparable incomingOrderingVal = getOrderingValue(incomingRecord);
      // Ties go to the incoming record: persisted 10 against incoming 10 compares to 0, so this
      // returns true; a null persisted value also returns true.
      return persistedOrderingVal == null || ((Comparable) persistedOrderingVal).compareTo(incomingOrderingVal) <= 0;
    }
  }

  /**
   * Reads the pre-combine field through the Avro utility's nested field lookup on the record cast
   * to GenericRecord; with no field configured every record gets 0.
   */
  protected Comparable<?> getOrderingValue(IndexedRecord record) {
    if (preCombineField == null) {
      return 0;
    } else {
      return (Comparable<?>) HoodieAvroUtils.getNestedFieldVal((GenericRecord) record,
          preCombineField, true, consistentLogicalTimestampEnabled);
    }
  }
}

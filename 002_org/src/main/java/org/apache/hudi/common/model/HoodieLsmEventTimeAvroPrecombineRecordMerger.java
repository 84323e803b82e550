/*
 * Pre-combining form of the event-time merger that picks one of two records. It keeps the newer
 * record outright when the older cannot be converted or is a delete; otherwise it keeps the one
 * with the greater ordering value, and the newer record wins ties. Here merge only wraps that
 * choice, so unlike the parent's merge it always returns a present result.
 */
package org.apache.hudi.common.model;

import java.io.IOException;
import java.util.Properties;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.avro.Schema;

public class HoodieLsmEventTimeAvroPrecombineRecordMerger extends HoodieLsmEventTimeAvroRecordMerger implements HoodieLsmAvroPrecombineRecordMerger {
  public HoodieLsmEventTimeAvroPrecombineRecordMerger(Properties props) {
    super(props);
  }

  @Override
  public Option<Pair<HoodieRecord, Schema>> merge(HoodieRecord older, Schema oldSchema, HoodieRecord newer, Schema newSchema, TypedProperties props) throws IOException {
    return Option.of(preCombine(older, oldSchema, newer, newSchema, props));
  }

  @Override
  public Pair<HoodieRecord, Schema> preCombine(HoodieRecord older, Schema oldSchema, HoodieRecord newer, Schema newSchema, TypedProperties props) throws IOException {
    Option<HoodieAvroIndexedRecord> olderIndexedRecord = older.toIndexedRecord(oldSchema, props);
    // The older record is checked first, so a missing or deleted older record returns before the
    // newer one is converted.
    if (olderIndexedRecord == null || olderIndexedRecord.isEmpty() || older.isDelete(oldSchema, props)) {
      return Pair.of(newer, newSchema);
    }
    Option<HoodieAvroIndexedRecord> newerIndexedRecord = newer.toIndexedRecord(newSchema, props);
    Comparable orderingValue = getOrderingValue(olderIndexedRecord.get().getData());
    Comparable newerOrderingValue = getOrderingValue(newerIndexedRecord.get().getData());
    // Only a strictly greater older value keeps the older record: older 5 against newer 5 compares
    // to 0, so the newer record is returned.
    if (orderingValue.compareTo(newerOrderingValue) > 0) {
      return Pair.of(older, oldSchema);
    } else {
      return Pair.of(newer, newSchema);
    }
  }
}

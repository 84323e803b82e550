/*
 * Orders records by record key using the given key comparator, sorting null records before any
 * non-null record.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Comparator;

import org.apache.hudi.common.model.HoodieRecord;

public class RecordComparator implements Comparator<HoodieRecord<?>> {

  private final Comparator<String> keyComparator;

  public RecordComparator(Comparator<String> keyComparator) {
    this.keyComparator = keyComparator;
  }

  @Override
  public int compare(HoodieRecord<?> o1, HoodieRecord<?> o2) {
    // Null counts as smaller than any record, and two nulls compare equal.
    if (o1 == null || o2 == null) {
      if (o1 != null) {
        return 1;
      } else if (o2 != null) {
        return -1;
      } else {
        return 0;
      }
    } else {
      return keyComparator.compare(o1.getRecordKey(), o2.getRecordKey());
    }
  }
}

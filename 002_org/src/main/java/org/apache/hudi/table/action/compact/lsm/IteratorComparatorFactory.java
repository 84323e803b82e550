/*
 * Builds iterator comparators that share a single FastRecordKeyComparator: one compares raw key
 * bytes, the other wraps it in a record-level comparator.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Comparator;

import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.keygen.FastRecordKeyComparator;

public class IteratorComparatorFactory {

  public static Comparator<IteratorWithPriority> createComparatorByKeyBytes(FastRecordKeyComparator fastRecordKeyComparator) {
    return new IteratorComparatorByKeyBytes(fastRecordKeyComparator);
  }

  /**
   * Wraps the key comparator in a RecordComparator, so ordering comes from the iterators' current
   * records rather than their stored key bytes.
   */
  public static Comparator<IteratorWithPriority> createComparatorRecordKey(FastRecordKeyComparator fastRecordKeyComparator) {
    Comparator<HoodieRecord<?>> recordComparator = new RecordComparator(fastRecordKeyComparator);
    return new IteratorComparator(recordComparator);
  }
}

/*
 * Orders priority-tagged iterators by their current key bytes, compared without the column name.
 * Ties are broken by priority, so merges can tell the sources of one key apart in a fixed order.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Comparator;

import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.keygen.FastRecordKeyComparator;

/**
 * Iterator comparator by key bytes, and if key is same, compare by priority
 */
public class IteratorComparatorByKeyBytes implements Comparator<IteratorWithPriority> {
  private final FastRecordKeyComparator recordComparator;

  public IteratorComparatorByKeyBytes(FastRecordKeyComparator recordComparator) {
    this.recordComparator = recordComparator;
  }

  @Override
  public int compare(IteratorWithPriority o1, IteratorWithPriority o2) {
    int dataCompare = recordComparator.compareBytesWithoutColumnName(o1.getKeyBytes(), o2.getKeyBytes());
    if (dataCompare != 0) {
      return dataCompare;
    }
    // With equal key bytes and priorities 0 and 1, this returns a negative value, so the
    // priority-0 iterator is taken first.
    return o1.getPriority().compareTo(o2.getPriority());
  }
}

/*
 * Orders priority-tagged iterators by their current record, using an injected record comparator.
 * Ties are broken by priority so that the iterator with the lower priority value comes first.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Comparator;

import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;

/**
 * Iterator comparator by record key, and if record key is same, compare by priority
 */
public class IteratorComparator implements Comparator<IteratorWithPriority> {
  private final Comparator<HoodieRecord<?>> recordComparator;

  public IteratorComparator(Comparator<HoodieRecord<?>> recordComparator) {
    this.recordComparator = recordComparator;
  }

  @Override
  public int compare(IteratorWithPriority o1, IteratorWithPriority o2) {
    int dataCompare = recordComparator.compare(o1.getValue(), o2.getValue());
    if (dataCompare != 0) {
      return dataCompare;
    }
    // For equal keys with priorities 0 and 1, the result is negative, so the priority-0 iterator
    // sorts ahead.
    return o1.getPriority().compareTo(o2.getPriority());
  }
}

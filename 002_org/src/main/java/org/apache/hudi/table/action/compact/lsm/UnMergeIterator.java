/*
 * Yields the records of the given iterators one iterator after another in list order, with no
 * merging by key and no de-duplication. The parent gets an empty list and no merger, so its queue
 * stays empty and only the methods overridden here do any work. The caller's list is consumed:
 * iterators are removed as they start, and each is closed when it runs dry or on close.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.util.Collections;
import java.util.List;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.common.util.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnMergeIterator extends LsmMergeIterator {
  private static final Logger LOG = LoggerFactory.getLogger(UnMergeIterator.class);

  private final List<IteratorWithPriority> recordIterators;

  private IteratorWithPriority currentIter;

  public UnMergeIterator(List<IteratorWithPriority> recordIterators) {
    super(Collections.emptyList(), null, null, Option.empty(), new TypedProperties(), null);
    this.recordIterators = recordIterators;
    if (!recordIterators.isEmpty()) {
      // Start with the first iterator; the rest are consumed one after another
      currentIter = recordIterators.remove(0);
    }
  }

  @Override
  public void close() {
    if (currentIter != null) {
      currentIter.close();
    }
    while (!recordIterators.isEmpty()) {
      recordIterators.remove(0).close();
    }
  }

  /**
   * Skips over empty iterators, closing each one, and returns false once the list is used up.
   */
  private boolean tryNextIter() {
    if (currentIter != null) {
      currentIter.close();
    }
    while (!recordIterators.isEmpty()) {
      currentIter = recordIterators.remove(0);
      if (currentIter.hasNext()) {
        return true;
      }
      currentIter.close();
    }
    return false;
  }

  @Override
  public boolean hasNext() {
    return (currentIter != null && currentIter.hasNext()) || tryNextIter();
  }

  @Override
  public HoodieRecord next() {
    // Reads the current iterator directly, so hasNext must be called first to move past exhausted
    // ones.
    return (HoodieRecord) currentIter.next();
  }
}

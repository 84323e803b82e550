/*
 * Combines a closable record iterator with key bytes, a priority number and the record last
 * returned by next.
 */
package org.apache.hudi.common.table.log.lsm;

import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.collection.ClosableIterator;

public interface IteratorWithPriority extends ClosableIterator<HoodieRecord<?>>, RecordKeyBytesProvider {
  Integer getPriority();
  HoodieRecord<?> getValue();
}

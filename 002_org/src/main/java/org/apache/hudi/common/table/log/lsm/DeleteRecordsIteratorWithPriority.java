/*
 * Serves an array of delete records as a priority-tagged iterator. The constructor converts every
 * entry up front into a HoodieDeleteRecordDump carrying its key and ordering value. Each next call
 * then stores the current record and its key bytes, and getValue and getKeyBytes return them until
 * the following next call. After close, hasNext reports false.
 */
package org.apache.hudi.common.table.log.lsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

import org.apache.hudi.common.model.DeleteRecord;
import org.apache.hudi.common.model.HoodieDeleteRecordDump;
import org.apache.hudi.common.model.HoodieRecord;

public class DeleteRecordsIteratorWithPriority implements IteratorWithPriority {
  private Iterator<HoodieRecord<?>> iterator;
  private Integer priority;
  private HoodieRecord<?> value;
  private byte[] keyBytes;
  private boolean isClosed;
  protected final Function<String, byte[]> byteExtractFunc;

  /**
   * Only the key and ordering value carry over from the delete record.
   */
  private HoodieRecord<?> deleteRecordToHoodieRecord(DeleteRecord deleteRecord) {
    return new HoodieDeleteRecordDump(deleteRecord.getHoodieKey(), deleteRecord.getOrderingValue());
  }

  public DeleteRecordsIteratorWithPriority(DeleteRecord[] deleteRecords,
                                           Integer priority,
                                           Function<String, byte[]> byteExtractFunc) {
    // Sized to the array length; an empty array gives an iterator that returns nothing.
    List<HoodieRecord<?>> records = new ArrayList<>(deleteRecords.length);
    Arrays.asList(deleteRecords).forEach(v -> records.add(deleteRecordToHoodieRecord(v)));
    iterator = records.iterator();
    this.priority = priority;
    this.byteExtractFunc = byteExtractFunc;
    isClosed = false;
  }

  @Override
  public void close() {
    // The null iterator is never reached through hasNext, because that method checks this flag
    // first.
    isClosed = true;
    iterator = null;
  }

  @Override
  public boolean hasNext() {
    if (isClosed) {
      return false;
    }
    return iterator.hasNext();
  }

  @Override
  public HoodieRecord<?> next() {
    if (!iterator.hasNext()) {
      throw new NoSuchElementException();
    }
    value = iterator.next();
    // Key bytes come from the record key through the supplied function, the same way the wrapped
    // iterators derive theirs, so both kinds expose comparable keys.
    keyBytes = byteExtractFunc.apply(value.getRecordKey());
    return value;
  }

  @Override
  public Integer getPriority() {
    return priority;
  }

  @Override
  public HoodieRecord<?> getValue() {
    return value;
  }

  @Override
  public byte[] getKeyBytes() {
    return keyBytes;
  }
}

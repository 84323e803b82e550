/*
 * Merges records from several iterators that are each already positioned by the comparator into
 * one stream with a single merged record per record key. A PriorityQueue holds the iterators that
 * still have a current record, ordered by iteratorComparator. Each next() call pops iterators
 * while their head shares the key being built. It folds every matching record into it with merge()
 * and parks the advanced iterators in usedIterators until the call ends. Exhausted iterators are
 * closed as soon as they run dry, and close() closes every iterator passed in.
 */
package org.apache.hudi.table.action.compact.lsm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodieDeleteRecordDump;
import org.apache.hudi.common.model.HoodieEngineSpecificRecordMerger;
import org.apache.hudi.common.model.HoodieKey;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.model.HoodieRecordMerger;
import org.apache.hudi.common.table.log.lsm.IteratorWithPriority;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PayloadUtils;
import org.apache.hudi.common.util.ReflectionUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieCompactException;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Merges records from several key-sorted iterators, combining records that share the same record key.
 * It is used by compaction, and it is responsible for closing the iterators.
 */
public class LsmMergeIterator implements ClosableIterator<HoodieRecord> {

  private static final Logger LOG = LoggerFactory.getLogger(LsmMergeIterator.class);

  /**
   * Every iterator handed in, including those that were empty at construction and never entered
   * the queue; close() walks this list rather than the queue.
   */
  private final List<IteratorWithPriority> recordIterators;

  private final HoodieRecordMerger recordMerger;

  /**
   * Holds only iterators positioned on a non-null current value, ordered by the comparator applied
   * to that value; hasNext() depends solely on this queue being non-empty.
   */
  private final PriorityQueue<IteratorWithPriority> queue;

  /**
   * Scratch list for iterators advanced during one next() call; they stay out of the queue until
   * the call ends and are then re-added, so their queue position is computed from their new
   * current value.
   */
  private final List<IteratorWithPriority> usedIterators;

  private final Schema readerSchema;

  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;

  private final TypedProperties payloadProps;

  private final Comparator<IteratorWithPriority> iteratorComparator;

  /**
   * Once set by close(), hasNext() returns false even if records remain in the queue.
   */
  private boolean isClosed;

  public LsmMergeIterator(
      List<IteratorWithPriority> recordIterators,
      HoodieRecordMerger recordMerger,
      Schema readerSchema,
      Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption,
      TypedProperties payloadProps,
      Comparator<IteratorWithPriority> iteratorComparator
  ) {
    this.recordIterators = recordIterators;
    this.recordMerger = recordMerger;
    this.readerSchema = readerSchema;
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    this.payloadProps = payloadProps;
    this.iteratorComparator = iteratorComparator;
    // Each iterator is advanced once here so that getValue() already holds its first record when
    // it is queued; iterators with nothing to read or a null first value are left out.
    List<IteratorWithPriority> notEmptyIterators = new ArrayList<>();
    for (IteratorWithPriority iterator : recordIterators) {
      if (iterator.hasNext()) {
        iterator.next();
        if (iterator.getValue() != null) {
          notEmptyIterators.add(iterator);
        }
      }
    }
    int iteratorsCount = notEmptyIterators.size();
    this.usedIterators = new ArrayList<>(iteratorsCount);
    // A plain empty queue is built here because PriorityQueue rejects an initial capacity of zero,
    // which the capacity-plus-comparator constructor would receive.
    if (iteratorsCount == 0) {
      this.queue = new PriorityQueue<>();
    } else {
      this.queue = new PriorityQueue<>(iteratorsCount, this.iteratorComparator);
      queue.addAll(notEmptyIterators);
    }
    isClosed = false;
  }

  /**
   * Folds newRecord into oldRecord, the value accumulated so far for one key; a null oldRecord
   * means newRecord is the first record for that key and is returned unchanged.
   */
  protected HoodieRecord<?> merge(HoodieRecord<?> oldRecord, HoodieRecord<?> newRecord) {
    if (oldRecord == null) {
      return newRecord;
    }
    String key = newRecord.getRecordKey();
    boolean isPrevRecordDelete = oldRecord instanceof HoodieDeleteRecordDump;
    boolean isNewRecordDelete = newRecord instanceof HoodieDeleteRecordDump;
    // Simple strategy for delete.
    if (isNewRecordDelete || isPrevRecordDelete) {
      Comparable newOrderingVal = newRecord.getOrderingValue(readerSchema, payloadProps);
      Comparable preOrderingVal = oldRecord.getOrderingValue(readerSchema, payloadProps);
      // The old record survives a delete only if both ordering values are of the same class and
      // the old one is strictly greater; e.g. old 5 and new 3 keeps the old record, while a new
      // value of null, 0, or another class makes the new record win.
      boolean choosePrev = newOrderingVal != null
          && !newOrderingVal.equals(0)
          && ReflectionUtils.isSameClass(preOrderingVal, newOrderingVal)
          && preOrderingVal.compareTo(newOrderingVal) > 0;
      return choosePrev ? oldRecord : newRecord;
    }
    // The payload properties are attached to the incoming record's data before either merger reads
    // it.
    PayloadUtils.setPayloadConfig(newRecord.getData(), this.payloadProps);
    HoodieRecord<?> combinedRecord;
    try {
      // If an engine-specific record merger is enabled, use the new merging APIs, don't convert it back to Avro.
      if (engineSpecificReaderSchemaOption.isPresent() && recordMerger instanceof HoodieEngineSpecificRecordMerger) {
        HoodieEngineSpecificRecordMerger<?> engineSpacificRecordMerger = (HoodieEngineSpecificRecordMerger) recordMerger;
        EngineSpecificRecordSchema engineSpecificRecordSchema = engineSpecificReaderSchemaOption.get();
        Option<Pair<HoodieRecord, EngineSpecificRecordSchema<?>>> mergeResult = engineSpacificRecordMerger.merge(
            oldRecord, engineSpecificRecordSchema, newRecord, engineSpecificRecordSchema, payloadProps);
        combinedRecord = mergeResult.get().getLeft();
      } else {
        combinedRecord = (HoodieRecord) recordMerger.merge(oldRecord, readerSchema, newRecord, readerSchema, payloadProps).get().getLeft();
      }
    } catch (IOException e) {
      throw new HoodieCompactException(e.getMessage(), e);
    }
    // If the merge picked a different record, rebuild it with the new record's key.
    if (combinedRecord.getData() != oldRecord.getData()) {
      HoodieRecord latestHoodieRecord = combinedRecord.newInstance(new HoodieKey(key, newRecord.getPartitionPath()), newRecord.getOperation());
      // The rebuilt record is unsealed only long enough to copy the new record's current location,
      // then sealed again; when the merger returned the old record's own data object, the old
      // record is kept as is.
      latestHoodieRecord.unseal();
      latestHoodieRecord.setCurrentLocation(newRecord.getCurrentLocation());
      latestHoodieRecord.seal();
      return latestHoodieRecord;
    } else {
      return oldRecord;
    }
  }

  @Override
  public void close() {
    isClosed = true;
    recordIterators.forEach(this::closeSafely);
  }

  @Override
  public boolean hasNext() {
    return !isClosed && !queue.isEmpty();
  }

  @Override
  public HoodieRecord<?> next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    HoodieRecord<?> result = null;
    HoodieRecord<?> mergedVal = null;
    // Example: A yields k1,k2 and B yields k1,k3; A's k1 starts the value, A advances to k2 and is
    // parked, B's k1 is merged in, B advances to k3 and is parked, the queue empties so merged k1
    // is returned and A and B are re-queued.
    while (!queue.isEmpty()) {
      HoodieRecord<?> val = queue.peek().getValue();
      if (mergedVal == null) {
        mergedVal = val;
      } else if (!mergedVal.getRecordKey().equals(val.getRecordKey())) {
        result = mergedVal;
        break;
      } else {
        mergedVal = merge(mergedVal, val);
      }
      IteratorWithPriority polledIter = queue.poll();
      HoodieRecord<?> nextVal = polledIter.hasNext() ? polledIter.next() : null;
      // An iterator may hold consecutive records with the same key, so they are all merged here
      // before the iterator moves on.
      while (nextVal != null && mergedVal.getRecordKey().equals(nextVal.getRecordKey())) {
        mergedVal = merge(mergedVal, nextVal);
        nextVal = polledIter.hasNext() ? polledIter.next() : null;
      }
      // An iterator with a further record is parked for re-queueing, while one that ran dry is
      // closed at once.
      if (nextVal != null) {
        usedIterators.add(polledIter);
      } else {
        closeSafely(polledIter);
      }
    }

    // If every iterator is drained, mergedVal is the return value.
    if (queue.isEmpty()) {
      result = mergedVal;
    }
    // The element in usedIterators must be not empty.
    queue.addAll(usedIterators);
    usedIterators.clear();
    return result;
  }

  /**
   * Failures are logged at info level and swallowed, so one iterator failing to close does not
   * stop close() from closing the rest.
   */
  private void closeSafely(AutoCloseable iterator) {
    try {
      iterator.close();
    } catch (Exception e) {
      LOG.info("Failed to close iterator", e);
    }
  }
}

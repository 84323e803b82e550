/*
 * Merges several record iterators, each sorted by record key, into one stream with one record per
 * key. The priority queue holds each iterator that still has a current record, ordered by the
 * supplied comparator. Each call to next takes the head key, folds every record for that key
 * through merge in queue order, and advances those iterators past it. A record met later is passed
 * to merge as the newer one, and iterators that run dry are closed at once.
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

public class LsmMergeIterator implements ClosableIterator<HoodieRecord> {
  private static final Logger LOG = LoggerFactory.getLogger(LsmMergeIterator.class);

  private final List<IteratorWithPriority> recordIterators;

  private final HoodieRecordMerger recordMerger;

  private final PriorityQueue<IteratorWithPriority> queue;
  // Iterators advanced in the current round, put back into the queue afterwards
  private final List<IteratorWithPriority> usedIterators;

  private final Schema readerSchema;

  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;

  private final TypedProperties payloadProps;

  private final Comparator<IteratorWithPriority> iteratorComparator;
  private boolean isClosed;

  public LsmMergeIterator(List<IteratorWithPriority> recordIterators,
                          HoodieRecordMerger recordMerger,
                          Schema readerSchema, Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption,
                          TypedProperties payloadProps,
                          Comparator<IteratorWithPriority> iteratorComparator) {
    this.recordIterators = recordIterators;
    this.recordMerger = recordMerger;
    this.readerSchema = readerSchema;
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    this.payloadProps = payloadProps;
    this.iteratorComparator = iteratorComparator;
    // Each iterator is moved onto its first record here so getValue() is ready for the queue to
    // compare; an empty iterator, or one whose first value is null, stays out of the queue but is
    // still closed by close.
    List<IteratorWithPriority> notEmptyIterators = new ArrayList<>();
    for (IteratorWithPriority iterator : recordIterators) {
      // Set up all iterators and ensure each iterator starts in the correct position.
      if (iterator.hasNext()) {
        iterator.next();
        if (iterator.getValue() != null) {
          notEmptyIterators.add(iterator);
        }
      }
    }
    int iteratorsCount = notEmptyIterators.size();
    usedIterators = new ArrayList<>(iteratorsCount);
    // PriorityQueue rejects an initial capacity below one, so the empty case uses the no-argument
    // constructor; hasNext is then always false, so nothing is ever added.
    if (iteratorsCount == 0) {
      this.queue = new PriorityQueue<>();
    } else {
      this.queue = new PriorityQueue<>(iteratorsCount, this.iteratorComparator);
      this.queue.addAll(notEmptyIterators);
    }

    this.isClosed = false;
  }

  /**
   * Combines two records with the same key, oldRecord having come earlier in queue order; a null
   * oldRecord means the group has just started.
   */
  protected HoodieRecord<?> merge(HoodieRecord<?> oldRecord, HoodieRecord<?> newRecord) {
    if (oldRecord == null) {
      return newRecord;
    }
    String key = newRecord.getRecordKey();
    boolean isPrevRecordDelete = oldRecord instanceof HoodieDeleteRecordDump;
    boolean isNewRecordDelete = newRecord instanceof HoodieDeleteRecordDump;
    // A delete on either side bypasses the merger: the old record wins only if the new ordering
    // value is non-null, not an Integer 0, of the same class and smaller. Old 5 with new 3 keeps
    // the old record; new 7 or new 0 takes the new one.
    if (isNewRecordDelete || isPrevRecordDelete) {
      Comparable newOrderingVal = newRecord.getOrderingValue(readerSchema, payloadProps);
      Comparable preOrderingVal = oldRecord.getOrderingValue(readerSchema, payloadProps);
      boolean choosePrev = newOrderingVal != null
          && !newOrderingVal.equals(0)
          && ReflectionUtils.isSameClass(preOrderingVal, newOrderingVal)
          && preOrderingVal.compareTo(newOrderingVal) > 0;
      return choosePrev ? oldRecord : newRecord;
    }
    PayloadUtils.setPayloadConfig(newRecord.getData(), this.payloadProps);
    HoodieRecord<?> combinedRecord = null;
    try {
      // Both sides are merged with the same schema, the engine-specific one when available.
      if (engineSpecificReaderSchemaOption.isPresent() && recordMerger instanceof HoodieEngineSpecificRecordMerger) {
        HoodieEngineSpecificRecordMerger<?> engineSpacificRecordMerger = (HoodieEngineSpecificRecordMerger) recordMerger;
        EngineSpecificRecordSchema engineSpecificRecordSchema = engineSpecificReaderSchemaOption.get();
        Option<Pair<HoodieRecord, EngineSpecificRecordSchema<?>>> mergeResult =
            engineSpacificRecordMerger.merge(oldRecord, engineSpecificRecordSchema, newRecord, engineSpecificRecordSchema, this.payloadProps);
        combinedRecord = mergeResult.get().getLeft();
      } else {
        combinedRecord = recordMerger.merge(oldRecord, readerSchema, newRecord, readerSchema, this.payloadProps)
            .get().getLeft();
      }
    } catch (IOException e) {
      throw new HoodieCompactException(e.getMessage(), e);
    }
    // Identity check: if the merger returned the old record's data object, the old record is kept
    // with its location; otherwise a new record takes newRecord's key, partition, operation and
    // current location.
    if (combinedRecord.getData() != oldRecord.getData()) {
      // Only setup the location when it updates
      HoodieRecord latestHoodieRecord = combinedRecord.newInstance(new HoodieKey(key, newRecord.getPartitionPath()), newRecord.getOperation());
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
    // The flag makes hasNext false from now on; every original iterator is closed, including those
    // next already closed.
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

    // Example: A over keys 1,2 and B over key 1. The first call merges A's 1 with B's 1, holds A
    // on 2, closes the exhausted B and returns key 1; the next call returns 2. A different head
    // key ends the loop because the group is complete.
    while (!queue.isEmpty()) {
      HoodieRecord<?> val = queue.peek().getValue();
      if (mergedVal == null) {
        mergedVal = val;
      } else if (mergedVal.getRecordKey().equals(val.getRecordKey())) {
        mergedVal = merge(mergedVal, val);
      } else {
        // mergedVal != null && !val.getRecordKey().equals(mergedVal.getRecordKey())
        result = mergedVal;
        break;
      }

      // Poll the iterator with the smallest key
      IteratorWithPriority polledIter = queue.poll();
      // Advance this iterator to its next value
      HoodieRecord<?> nextVal = polledIter.hasNext() ? (HoodieRecord) polledIter.next() : null;
      // Use this iterator value to merge key by key
      while (nextVal != null && mergedVal.getRecordKey().equals(nextVal.getRecordKey())) {
        // Later records with the same key in this iterator are folded in here, so it leaves the
        // round on a new key or exhausted.
        mergedVal = merge(mergedVal, nextVal);
        // Get the next value of this iterator
        nextVal = polledIter.hasNext() ? (HoodieRecord) polledIter.next() : null;
      }
      // Since we have moved the iterator to the next key, here we need to add the iterator to usedIterators
      // Prevent iterators that have not moved keys from entering the queue
      if (nextVal != null) {
        // Held back instead of re-queued, so this round only peeks records not yet consumed; all
        // return to the queue after the loop.
        usedIterators.add(polledIter);
      } else {
        closeSafely(polledIter);
      }
    }

    // The queue ran out without another key, so the group just built is the last one.
    if (queue.isEmpty()) {
      result = mergedVal;
    }
    // Return the advanced iterators to the queue for the next key
    queue.addAll(usedIterators);
    // Clear the merged iterator of the previous round
    usedIterators.clear();
    return result;
  }

  /**
   * Failures are only logged, so one bad iterator does not keep the rest from closing.
   */
  private void closeSafely(AutoCloseable iterator) {
    try {
      iterator.close();
    } catch (Exception e) {
      LOG.warn("Failed to close iterator", e);
    }
  }
}

/*
 * Adapts a closable record iterator into a prioritized source for merging. Each next() call pulls
 * one record, transforms it through processValue, and caches both the record and its key bytes for
 * later getValue and getKeyBytes calls. It also bumps a caller-supplied counter. Subclasses change
 * the transformation by overriding processValue. The other stored parameters only feed that
 * transformation.
 */
package org.apache.hudi.common.table.log.lsm;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedIteratorWithPriority implements IteratorWithPriority {
  private static final Logger LOG = LoggerFactory.getLogger(WrappedIteratorWithPriority.class);

  /**
   * Owned by this wrapper: close() closes it.
   */
  protected final ClosableIterator<HoodieRecord> iterator;
  protected final Integer priority;
  /**
   * The record last returned by next(); it stays null until the first next() call.
   */
  protected HoodieRecord<?> value;
  /**
   * Bytes of the current record's key, produced by byteExtractFunc; null before the first next().
   */
  protected byte[] keyBytes;

  // used construct payload
  protected final Schema readerSchema;
  protected final TypedProperties config;
  protected final Option<String> partitionNameOverrideOpt;
  protected final Option<Pair<String, String>> recordKeyPartitionPathFieldPair;
  protected final boolean withOperationField;

  protected final boolean populateMetaFields;
  protected final Function<String, byte[]> byteExtractFunc;
  /**
   * Incremented once per record. Because the increment is atomic, a single counter can be handed
   * to several iterators.
   */
  protected final AtomicLong totalRecords;

  public WrappedIteratorWithPriority(ClosableIterator<HoodieRecord> iterator,
                                     Schema readerSchema,
                                     TypedProperties config,
                                     Option<String> partitionNameOverrideOpt,
                                     Option<Pair<String, String>> recordKeyPartitionPathFieldPair,
                                     boolean withOperationField,
                                     boolean populateMetaFields,
                                     Function<String, byte[]> byteExtractFunc,
                                     Integer priority,
                                     AtomicLong totalRecords) {
    this.iterator = iterator;
    this.readerSchema = readerSchema;
    this.config = config;
    this.partitionNameOverrideOpt = partitionNameOverrideOpt;
    this.recordKeyPartitionPathFieldPair = recordKeyPartitionPathFieldPair;
    this.withOperationField = withOperationField;
    this.populateMetaFields = populateMetaFields;
    this.byteExtractFunc = byteExtractFunc;
    this.priority = priority;
    this.totalRecords = totalRecords;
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
  public HoodieRecord<?> next() {
    // The order matters: the record is transformed first, so the key bytes are taken from the
    // processed record's key, not the raw one.
    value = processValue(iterator.next());
    keyBytes = byteExtractFunc.apply(value.getRecordKey());
    totalRecords.incrementAndGet();
    return value;
  }

  /**
   * The default transformation wraps the raw record into a payload-backed record using the reader
   * schema and key/partition settings, and returns a copy. A checked IOException is rethrown
   * unchecked as HoodieException.
   */
  protected HoodieRecord<?> processValue(HoodieRecord<?> record) {
    try {
      return record.wrapIntoHoodieRecordPayloadWithParams(readerSchema, config,
          recordKeyPartitionPathFieldPair, withOperationField, partitionNameOverrideOpt, populateMetaFields, Option.empty()).copy();
    } catch (IOException e) {
      throw new HoodieException(e);
    }
  }

  @Override
  public void close() {
    // Failures while closing are logged at info level and swallowed, so close() never throws.
    try {
      iterator.close();
    } catch (Exception e) {
      LOG.info(e.getMessage());
    }
  }

  @Override
  public boolean hasNext() {
    // Delegates directly to the wrapped iterator, so no record is read ahead or buffered here.
    return iterator.hasNext();
  }

  @Override
  public byte[] getKeyBytes() {
    return keyBytes;
  }
}

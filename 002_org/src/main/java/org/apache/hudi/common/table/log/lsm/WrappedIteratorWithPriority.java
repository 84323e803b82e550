/*
 * Adapts a closable reader iterator into a priority-tagged one. Each next call pulls one record
 * and passes it through the overridable processValue hook. It then derives key bytes from the
 * processed record's key with the supplied function and increments a counter that callers may
 * share. The default hook wraps the record into a payload using the reader schema and the stored
 * options, and subclasses replace only that step. getValue and getKeyBytes report the record from
 * the last next call and are null before the first one.
 */
package org.apache.hudi.common.table.log.lsm;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.exception.HoodieException;
import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WrappedIteratorWithPriority implements IteratorWithPriority {
  private static final Logger LOG = LoggerFactory.getLogger(WrappedIteratorWithPriority.class);
  protected final ClosableIterator<HoodieRecord> iterator;
  protected final Integer priority;
  protected HoodieRecord<?> value;
  protected byte[] keyBytes;
  protected final Schema readerSchema;
  protected final TypedProperties config;
  protected final Option<String> partitionNameOverrideOpt;
  protected final Option<Pair<String, String>> recordKeyPartitionPathFieldPair;
  protected final boolean withOperationField;
  protected final boolean populateMetaFields;
  protected final Function<String, byte[]> byteExtractFunc;
  /**
   * Every next call adds one, so a single instance passed to several iterators totals the records
   * read across all of them.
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
    // The hook runs first, so the key bytes come from the processed record's key rather than the
    // raw one.
    value = processValue(iterator.next());
    keyBytes = byteExtractFunc.apply(value.getRecordKey());
    // Counted only after processing succeeds; if the hook throws, the count is unchanged.
    totalRecords.incrementAndGet();
    return value;
  }

  protected HoodieRecord<?> processValue(HoodieRecord<?> record) {
    try {
      // Builds the payload-backed record from the stored options, with an empty final Option
      // argument, and returns its copy.
      return record.wrapIntoHoodieRecordPayloadWithParams(readerSchema,
          config, recordKeyPartitionPathFieldPair,
          withOperationField, partitionNameOverrideOpt, populateMetaFields, Option.empty()).copy();
    } catch (IOException e) {
      // The checked IOException is rethrown unchecked because next cannot declare it.
      throw new HoodieException(e);
    }
  }

  @Override
  public void close() {
    try {
      // Close failures are logged as warnings and not rethrown, so close does not propagate them.
      iterator.close();
    } catch (Exception e) {
      LOG.warn(e.getMessage());
    }
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public byte[] getKeyBytes() {
    return keyBytes;
  }
}

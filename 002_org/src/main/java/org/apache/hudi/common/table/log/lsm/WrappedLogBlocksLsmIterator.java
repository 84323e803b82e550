/*
 * Priority-tagged iterator that treats its records as already in final form. The processing hook
 * only copies each record and skips the parent's payload wrapping. Key-byte extraction and record
 * counting from the parent still happen on every next call. The schema and option arguments are
 * passed up to the parent, but this hook does not use them.
 */
package org.apache.hudi.common.table.log.lsm;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.avro.Schema;

public class WrappedLogBlocksLsmIterator extends WrappedIteratorWithPriority {

  public WrappedLogBlocksLsmIterator(ClosableIterator<HoodieRecord> iterator,
                                     Schema readerSchema,
                                     TypedProperties config,
                                     Option<String> partitionNameOverrideOpt,
                                     Option<Pair<String, String>> recordKeyPartitionPathFieldPair,
                                     boolean withOperationField,
                                     boolean populateMetaFields,
                                     Function<String, byte[]> byteExtractFunc,
                                     Integer priority,
                                     AtomicLong totalRecords) {

    super(iterator, readerSchema, config, partitionNameOverrideOpt, recordKeyPartitionPathFieldPair,
        withOperationField, populateMetaFields, byteExtractFunc, priority, totalRecords);
  }

  @Override
  protected HoodieRecord<?> processValue(HoodieRecord<?> record) {
    // No schema or config is applied here. This copy is what getValue returns and where the key
    // bytes are taken from.
    return record.copy();
  }
}

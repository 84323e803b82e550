/*
 * Wraps a record iterator for sort-merge reading and rekeys each record by the record-key metadata
 * field instead of wrapping it into a payload. The constructor rejects tables whose configuration
 * lacks meta fields. After that, processValue is called from the inherited next(), so key bytes
 * and the record counter come from the parent class.
 */
package org.apache.hudi.common.table.log.lsm;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.avro.Schema;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.EngineSpecificRecord;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PayloadUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;

public class DefaultIteratorWithPriority extends WrappedIteratorWithPriority {
  protected TypedProperties config;
  protected String keyFields;

  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;

  public DefaultIteratorWithPriority(ClosableIterator<HoodieRecord> iterator,
                                     Schema readerSchema, Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption,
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
    this.config = config;
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    // Falls back to the record-key metadata field name when no record key fields are configured,
    // so an unset key still passes the length check below.
    String checkFields = config.getProperty(HoodieTableConfig.RECORDKEY_FIELDS.key(), HoodieRecord.RECORD_KEY_METADATA_FIELD);
    // A key-field string of at most one character, or populate-meta-fields turned off, fails
    // construction. Otherwise the configured field names are discarded and keying always uses the
    // metadata record-key field.
    if (checkFields.length() <= 1
        || !config.getBoolean(HoodieTableConfig.POPULATE_META_FIELDS.key(), HoodieTableConfig.POPULATE_META_FIELDS.defaultValue())) {
      throw new IllegalArgumentException("sort merge not support no meta fields table");
    } else {
      this.keyFields = HoodieRecord.RECORD_KEY_METADATA_FIELD;
    }
  }

  @Override
  protected HoodieRecord<?> processValue(HoodieRecord<?> record) {
    // The table config is attached to the payload before rekeying, so later merge logic on the
    // payload sees the same properties.
    PayloadUtils.setPayloadConfig(record.getData(), config);
    // The engine-specific schema path is used only when the schema is present and the record is an
    // EngineSpecificRecord. Any other combination falls through to the generic rekeying below.
    if (engineSpecificReaderSchemaOption.isPresent() && record instanceof EngineSpecificRecord) {
      return ((EngineSpecificRecord) record).setRecordKeyWithPartitionPath(
          engineSpecificReaderSchemaOption.get(), keyFields, partitionNameOverrideOpt.orElse("")).copy();
    }
    return record.setRecordKeyWithPartitionPath(keyFields, partitionNameOverrideOpt.orElse("")).copy();
  }
}

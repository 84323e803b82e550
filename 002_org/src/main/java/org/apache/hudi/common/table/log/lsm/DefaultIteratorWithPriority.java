/*
 * Wraps a record iterator so every record read is prepared for key-ordered merging on the Hudi
 * record key metadata field. On each next call the inherited flow runs processValue here, which
 * attaches the payload config, resets the record key and returns a copy. The constructor fails
 * unless the table populates meta fields and the configured key-fields property is longer than one
 * character.
 */
package org.apache.hudi.common.table.log.lsm;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.model.EngineSpecificRecord;
import org.apache.hudi.common.model.EngineSpecificRecordSchema;
import org.apache.hudi.common.model.HoodieRecord;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PayloadUtils;
import org.apache.hudi.common.util.collection.ClosableIterator;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.avro.Schema;

public class DefaultIteratorWithPriority extends WrappedIteratorWithPriority {
  protected TypedProperties config;
  protected String keyFields;
  /**
   * Used instead of the plain rekeying path when present and the record is an
   * EngineSpecificRecord.
   */
  private final Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption;

  public DefaultIteratorWithPriority(ClosableIterator<HoodieRecord> iterator,
                                     Schema readerSchema,
                                     Option<EngineSpecificRecordSchema> engineSpecificReaderSchemaOption,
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
    this.engineSpecificReaderSchemaOption = engineSpecificReaderSchemaOption;
    // Kept in this class's own field so processValue can hand it to PayloadUtils.
    this.config = config;

    //TODO: 这里目前只支持使用hoodie的唯一record key进行合并排序
    String checkFields = config.getProperty(HoodieTableConfig.RECORDKEY_FIELDS.key(), HoodieRecord.RECORD_KEY_METADATA_FIELD);
    // The key-fields property falls back to the record key metadata field name, but only its
    // length is checked. On success keyFields is always set to the metadata field, so merging keys
    // on that field whatever the property holds.
    if (checkFields.length() > 1 && config.getBoolean(HoodieTableConfig.POPULATE_META_FIELDS.key(),
        HoodieTableConfig.POPULATE_META_FIELDS.defaultValue())) {
      keyFields = HoodieRecord.RECORD_KEY_METADATA_FIELD;
      return;
    }
    // Reached when the property has one character or fewer, or when populate meta fields is false;
    // that flag defaults to the table config default.
    throw new IllegalArgumentException("sort merge not support no meta fields table");
  }

  @Override
  protected HoodieRecord<?> processValue(HoodieRecord<?> record) {
    // The config is attached to the record's payload before the key is rewritten.
    PayloadUtils.setPayloadConfig(record.getData(), config);
    if (engineSpecificReaderSchemaOption.isPresent() && record instanceof EngineSpecificRecord) {
      // Both branches return copy() of the rekeyed record, matching how the parent class returns
      // records.
      return ((EngineSpecificRecord) record).setRecordKey(engineSpecificReaderSchemaOption.get(), keyFields).copy();
    } else {
      return record.setRecordKey(keyFields).copy();
    }
  }
}

package org.apache.hudi.common.model;

import java.util.Properties;

/***
 * Identifies an engine specific equivalent of {@link HoodieRecord}.
 *
 * @param <S> Schema definition for the record
 */
public interface EngineSpecificRecord<S> extends EngineSpecificSchema<S>{
  /**
   * Returns a record whose schema has the meta fields placed before the data fields of
   * recordSchema.
   */
  HoodieRecord prependMetaFields(
      EngineSpecificRecordSchema<S> recordSchema,
      EngineSpecificRecordSchema<S> newRecordSchema,
      MetadataValues metadataValues,
      Properties prop);

  /**
   * The ordering value decides which of two versions of a key survives a merge.
   */
  Comparable<?> getOrderingValue(EngineSpecificRecordSchema<S> recordSchema, Properties props);

  String getRecordKey(EngineSpecificRecordSchema<S> recordSchema, String keyFieldName);

  HoodieRecord<?> setRecordKey(EngineSpecificRecordSchema<S> recordSchema, String recordKey);
}

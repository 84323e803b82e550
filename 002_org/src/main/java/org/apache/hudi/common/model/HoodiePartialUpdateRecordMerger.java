/*
 * Merges two Avro records column by column for partial updates. merge calls partialMergeRecords,
 * which reloads the sequence-group and aggregate maps from the properties, picks the base record
 * with isOldRecordNewer, and routes to mergeRecords or mergeDisorderRecordsWithMetadata. Both walk
 * the schema and call setField per column, which may call setAggValue. The two config maps are
 * shared mutable state rewritten on every merge, so setField relies on partialMergeRecords having
 * run first in the same call. An empty result means no older record or a delete marker.
 */
package org.apache.hudi.common.model;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hudi.avro.HoodieAvroUtils;
import org.apache.hudi.common.config.TypedProperties;
import org.apache.hudi.common.util.ConfigUtils;
import org.apache.hudi.common.util.Option;
import org.apache.hudi.common.util.PayloadUtils;
import org.apache.hudi.common.util.ReflectionUtils;
import org.apache.hudi.common.util.StringUtils;
import org.apache.hudi.common.util.TableSchemaUtils;
import org.apache.hudi.common.util.collection.Pair;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.generic.IndexedRecord;

public class HoodiePartialUpdateRecordMerger extends HoodieAvroRecordMerger implements Serializable {

  /**
   * Keys are sequence-group member fields mapped to the field whose value orders them. setField
   * also checks values, treating a sequence field itself specially.
   */
  protected Map<String, String> sequenceGroupConfig = new HashMap<>();
  /**
   * Per-field aggregate function names, plus an optional "merge-engine" entry read by
   * defaultAggValue.
   */
  protected Map<String, String> aggregateConfig = new HashMap<>();

  @Override
  public Option<Pair<HoodieRecord, Schema>> merge(HoodieRecord older, Schema oldSchema, HoodieRecord newer,
      Schema newSchema, TypedProperties props) throws IOException {
    // Regular merge mode, so a delete marker on the older record yields an empty result.
    return partialMergeRecords(older, oldSchema, newer, newSchema, props, false);
  }

  protected Option<Pair<HoodieRecord, Schema>> partialMergeRecords(HoodieRecord older, Schema oldSchema,
      HoodieRecord newer, Schema newSchema, TypedProperties props, boolean isPreCombining) throws IOException {
    // Reloaded on every call so the maps match the properties of this merge; the raw double cast
    // lets Properties be read as a string map.
    sequenceGroupConfig = PayloadUtils.getSequenceGroupConfig((Map<String, String>) (Map) props);
    aggregateConfig = PayloadUtils.getAggregateConfig((Map<String, String>) (Map) props);
    Option<HoodieAvroIndexedRecord> olderIndexedRecord = older.toIndexedRecord(oldSchema, props);
    // During pre-combining a deleted older record is still merged; otherwise it ends the merge
    // here.
    if (olderIndexedRecord.isPresent()
        && (isPreCombining || !isDeleteRecord((GenericRecord) olderIndexedRecord.get().getData()))) {
      Option<HoodieAvroIndexedRecord> newerIndexedRecord = newer.toIndexedRecord(newSchema, props);
      // newerIndexedRecord.get() assumes the newer record converts to an indexed record.
      boolean isOldRecordNewer = isOldRecordNewer(newerIndexedRecord.get().getData(), olderIndexedRecord.get().getData(), props);
      IndexedRecord newRecord = newerIndexedRecord.get().getData();
      GenericRecord oldRecord = (GenericRecord) olderIndexedRecord.get().getData();
      // When the stored record wins on ordering and the schema has Hudi metadata columns, those
      // columns prefer the incoming record's values while data columns prefer the stored record's.
      if (isOldRecordNewer && (newSchema.getField(HoodieRecord.COMMIT_TIME_METADATA_FIELD) != null)) {
        // handling disorder, should use the metadata fields of the updating record
        return mergeDisorderRecordsWithMetadata(newSchema, oldRecord, (GenericRecord) newRecord, isPreCombining)
            .map(r -> Pair.of(new HoodieAvroIndexedRecord(r), r.getSchema()));
      } else if (isOldRecordNewer) {
        // Stored record wins but no metadata columns exist, so it is the base and the incoming
        // record only fills gaps.
        return mergeRecords(newSchema, oldRecord, (GenericRecord) newRecord)
            .map(r -> Pair.of(new HoodieAvroIndexedRecord(r), r.getSchema()));
      } else {
        // Ties and unordered input make the incoming record the base, with the stored record as
        // fallback.
        return mergeRecords(newSchema, (GenericRecord) newRecord, oldRecord)
            .map(r -> Pair.of(new HoodieAvroIndexedRecord(r), r.getSchema()));
      }
    }
    return Option.empty();
  }

  @Override
  public HoodieRecord.HoodieRecordType getRecordType() {
    return HoodieRecord.HoodieRecordType.AVRO;
  }

  @Override
  public String getMergingStrategy() {
    return "eeb8d96f-b1e4-49fd-bbf8-28ac514178e5";
  }

  @Override
  public HoodieRecordMerger asPreCombiningMode() {
    return new HoodiePreCombinePartialUpdateRecordMerger();
  }

  /**
   * True only when an ordering field is configured, the old value is non-null, both values share a
   * class and the old value is strictly greater. For example old ts 5 against new ts 3 gives true,
   * while 5 against 5 gives false, so the incoming record wins ties.
   */
  protected boolean isOldRecordNewer(IndexedRecord newRecord, IndexedRecord record, Properties prop) {
    String orderingField = ConfigUtils.getOrderingField(prop);
    if (!StringUtils.isNullOrEmpty(orderingField)) {
      boolean consistentLogicalTimestampEnabled = Boolean.parseBoolean(prop.getProperty(
          KeyGeneratorOptions.KEYGENERATOR_CONSISTENT_LOGICAL_TIMESTAMP_ENABLED.key(),
          KeyGeneratorOptions.KEYGENERATOR_CONSISTENT_LOGICAL_TIMESTAMP_ENABLED.defaultValue()));
      Comparable oldOrderingVal = (Comparable) HoodieAvroUtils.getNestedFieldVal((GenericRecord) record,
                      orderingField,
                      true, consistentLogicalTimestampEnabled);
      Comparable orderingVal = (Comparable) HoodieAvroUtils.getNestedFieldVal((GenericRecord) newRecord,
                      orderingField,
                      true, consistentLogicalTimestampEnabled);
      return oldOrderingVal != null && ReflectionUtils.isSameClass(oldOrderingVal, orderingVal)
          && oldOrderingVal.compareTo(orderingVal) > 0;
    } else {
      // if no natural order, we use arrival order, that is olderRecord.
      return false;
    }
  }

  /**
   * To deal with the disorder record in merging
   * Regular merging: The record with the smaller ordering value will use the attribute of oldRecord,
   *                  while the updating attribute field will use the record field
   * Disorder merging: The indexing metadata fields of the record with smaller ordering value will use
   *                   the attribute of updateRecord, and remaining fields will be used as above
   */
  protected Option<IndexedRecord> mergeDisorderRecordsWithMetadata(Schema schema, GenericRecord oldRecord, GenericRecord updatingRecord,
      boolean isPreCombining) {
    // Outside pre-combining a deleted old record yields empty; during pre-combining it is merged
    // like any other record.
    if (isDeleteRecord(oldRecord) && !isPreCombining) {
      return Option.empty();
    } else {
      GenericRecordBuilder builder = new GenericRecordBuilder(schema);
      List<Schema.Field> fields = schema.getFields();
      fields.forEach(field -> {
        GenericRecord baseRecord;
        GenericRecord mergedRecord;
        // Metadata columns take the updating record's value first and fall back to the old one;
        // data columns do the reverse.
        if (HoodieRecord.HOODIE_META_COLUMNS_NAME_TO_POS.containsKey(field.name())) {
          baseRecord = updatingRecord;
          mergedRecord = oldRecord;
        } else {
          baseRecord = oldRecord;
          mergedRecord = updatingRecord;
        }
        setField(baseRecord, mergedRecord, builder, field);
      });
      return Option.of(builder.build());
    }
  }

  protected Option<IndexedRecord> mergeRecords(Schema schema, GenericRecord baseRecord, GenericRecord mergedRecord) {
    // A delete marker on the base record drops the merged result.
    if (isDeleteRecord(baseRecord)) {
      return Option.empty();
    } else {
      GenericRecordBuilder builder = new GenericRecordBuilder(schema);
      List<Schema.Field> fields = schema.getFields();
      fields.forEach(field -> setField(baseRecord, mergedRecord, builder, field));
      return Option.of(builder.build());
    }
  }

  protected void setField(GenericRecord baseRecord, GenericRecord mergedRecord, GenericRecordBuilder builder, Schema.Field field) {
    String fieldName = field.name();
    Object value = baseRecord.get(fieldName);
    // Avro string fields may hold Utf8, so toString turns them into String before storing or
    // comparing.
    value = field.schema().getType().equals(Schema.Type.STRING) &&  value != null ? value.toString() : value;

    // Validate value
    boolean needsUpdate = value != null;
    // A sequence-group member updates only when the base record's sequence value is at least the
    // merged record's, even if its own value is null. Base seq 7 against merged seq 5 updates; a
    // null base seq keeps the merged value.
    if (sequenceGroupConfig.containsKey(fieldName)) {
      needsUpdate = valueNeedsUpdate(
          baseRecord.get(sequenceGroupConfig.get(fieldName)),
          mergedRecord.get(sequenceGroupConfig.get(fieldName))
      );
    } else if (sequenceGroupConfig.containsValue(fieldName)) {
      // The sequence field itself updates only when non-null and not smaller than the merged
      // value.
      needsUpdate = needsUpdate && valueNeedsUpdate(value, mergedRecord.get(fieldName));
    }

    // Set value
    String aggFunction = aggregateConfig.getOrDefault(field.name(), defaultAggValue(field.name()));
    // last_value forces the update even for a null base value, so nulls overwrite. Columns absent
    // from mergedRecord stay unset, and build falls back to the schema default.
    if ((needsUpdate || "last_value".equals(aggFunction)) && mergedRecord.hasField(fieldName)) {
      setAggValue(value, mergedRecord.get(fieldName), builder, field, aggFunction);
    } else if (mergedRecord.hasField(fieldName)) {
      builder.set(field, mergedRecord.get(fieldName));
    }
  }

  private void setAggValue(Object value, Object mergedValue, GenericRecordBuilder builder, Schema.Field field, String aggFunction) {
    // Every function except first_value simply takes the base value when the merged one is null,
    // so sum of 4 and null gives 4.
    if (mergedValue == null && !aggFunction.equals("first_value")) {
      // FIRST_VALUE should update mergedValue into builder even if the mergedValue is null
      builder.set(field, value);
      return;
    }
    switch (aggFunction.toLowerCase()) {
      case "sum":
      case "count":
        // Both operands must be the field's boxed type; count adds just like sum, so int 3 and 4
        // give 7.
        switch (TableSchemaUtils.getFieldType(field)) {
          case INT:
            builder.set(field, ((Integer) value + (Integer) mergedValue));
            break;
          case LONG:
            builder.set(field, (Long) value + (Long) mergedValue);
            break;
          case FLOAT:
            builder.set(field, (Float) value + (Float) mergedValue);
            break;
          case DOUBLE:
            builder.set(field, (Double) value + (Double) mergedValue);
            break;
          default:
            throw new IllegalArgumentException(
                "Illegal field type " + TableSchemaUtils.getFieldType(field) + " for field " + field.name());
        }
        break;
      case "product":
        switch (TableSchemaUtils.getFieldType(field)) {
          case INT:
            builder.set(field, ((Integer) value * (Integer) mergedValue));
            break;
          case LONG:
            builder.set(field, (Long) value * (Long) mergedValue);
            break;
          case FLOAT:
            builder.set(field, (Float) value * (Float) mergedValue);
            break;
          case DOUBLE:
            builder.set(field, (Double) value * (Double) mergedValue);
            break;
          default:
            throw new IllegalArgumentException(
                "Illegal field type " + TableSchemaUtils.getFieldType(field) + " for field " + field.name());
        }
        break;
      case "max":
        // On a tie the merged value is kept.
        builder.set(field, (((Comparable) value).compareTo(mergedValue) > 0) ? value : mergedValue);
        break;
      case "min":
        builder.set(field, (((Comparable) value).compareTo(mergedValue) < 0) ? value : mergedValue);
        break;
      case "first_value":
      case "first_non_null_value":
        // Keeps the existing value; for first_value it may be null, since the check above exempts
        // it.
        builder.set(field, mergedValue);
        break;
      case "last_value":
      case "last_non_null_value":
      // Unrecognised function names fall through to taking the base value.
      default:
        builder.set(field, value);
        break;
    }
  }

  protected boolean isDeleteRecord(GenericRecord genericRecord) {
    final String isDeleteKey = "_hoodie_is_deleted";
    // Avro throws for GenericRecord#get(String) when the schema does not contain the field.
    if (genericRecord.getSchema().getField(isDeleteKey) == null) {
      return false;
    }
    Object deleteMarker = genericRecord.get(isDeleteKey);
    // Only a Boolean true marks a delete; null or any non-Boolean marker does not.
    return (deleteMarker instanceof Boolean && (boolean) deleteMarker);
  }

  /**
   * A null first value never updates; a null second value always does; otherwise the update
   * happens when first >= second, so 5 against 5 updates and 4 against 5 does not.
   */
  public static boolean valueNeedsUpdate(Object firstGroupVal, Object secondGroupVal) {
    if (firstGroupVal == null) {
      return false;
    }
    if (secondGroupVal == null) {
      return true;
    }
    return ((Comparable) firstGroupVal).compareTo(secondGroupVal) >= 0;
  }

  protected String defaultAggValue(String fieldName) {
    // default agg strategy
    String mergeStrategy = aggregateConfig.getOrDefault("merge-engine", "partial-update");
    // Under the aggregate engine data columns default to last_value, so nulls overwrite, while
    // metadata columns keep last_non_null_value. Any other engine setting uses last_non_null_value
    // for all columns.
    if (mergeStrategy.equals("aggregate")) {
      return HoodieRecord.HOODIE_META_COLUMNS.contains(fieldName) ? "last_non_null_value" : "last_value";
    }
    return "last_non_null_value";
  }
}

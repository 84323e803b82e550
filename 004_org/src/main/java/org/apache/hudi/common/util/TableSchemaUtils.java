/*
 * Checks a table's sequence-group and aggregation settings against its Avro schema, and reconciles
 * a source schema's nullability and column types with a target schema. validateTableSchema parses
 * the schema once. It resolves each named field through getAndValidateFieldType and screens it
 * with checkField, throwing IllegalArgumentException at the first violation.
 * reconcileSchemaRequirements converts both schemas to InternalSchema, collects the columns whose
 * nullability or type must change, applies those changes and converts the result back to Avro.
 */
package org.apache.hudi.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.hudi.common.model.HoodiePayloadProps;
import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.internal.schema.InternalSchema;
import org.apache.hudi.internal.schema.action.TableChanges;
import org.apache.hudi.internal.schema.convert.AvroInternalSchemaConverter;
import org.apache.hudi.internal.schema.utils.SchemaChangeUtils;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;

public class TableSchemaUtils {

  /**
   * FIXED is left out of the arithmetic types but allowed in COMPARABLE_TYPES, so it can be used
   * for ordering-based functions and sequence-group fields.
   */
  public static ArrayList<Schema.Type> OPERATOR_TYPES = new ArrayList<>(Arrays.asList(Schema.Type.INT, Schema.Type.LONG,
      Schema.Type.FLOAT, Schema.Type.DOUBLE));

  public static ArrayList<Schema.Type> COMPARABLE_TYPES = new ArrayList<>(Arrays.asList(Schema.Type.INT, Schema.Type.LONG,
      Schema.Type.FLOAT, Schema.Type.DOUBLE, Schema.Type.FIXED));

  public static void validateTableSchema(String schemaString, Map<String, String> configs, List<String> partitionFields) {

    Schema parsedSchema = new Schema.Parser().parse(schemaString);

    //Check Sequence Groups

    Map<String, List<String>> sequenceGroups = HoodieTableConfig.getSequenceGroupsAndFields(configs);

    // Table config keys win over the key generator option and the "write.precombine.field" entry.
    // Either result may be null, which checkField's equals treats as no match.
    String primaryKey = configs.getOrDefault(HoodieTableConfig.RECORDKEY_FIELDS.key(),
        configs.get(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key()));
    String preCombineKey = configs.getOrDefault(HoodieTableConfig.PRECOMBINE_FIELD.key(),
        configs.get("write.precombine.field"));

    sequenceGroups.forEach((groupFieldName, groupedFieldsNames) -> {
      sequenceGroups.entrySet().stream()
          .filter(ent -> !ent.getKey().equals(groupFieldName))
          .forEach(ent -> {
            // For groups G and H: G's fields must not include H's ordering field, H's fields must
            // not include G's, and no field may be in both. For example, g1 to [a,b] and g2 to
            // [b,c] fail the third check on b.
            if (groupedFieldsNames.contains(ent.getKey())) {
              throw new IllegalArgumentException(ent.getKey() + " field is already used in anther grouped column");
            }

            if (ent.getValue().contains(groupFieldName)) {
              throw new IllegalArgumentException(groupFieldName + " field is already used in anther grouped column");
            }

            if (ent.getValue().stream().anyMatch(groupedFieldsNames::contains)) {
              throw new IllegalArgumentException("Illegal sequence-group settings. Field is already used in anther grouped column");
            }
          });

      // Grouped fields only need to exist and avoid key and partition columns; only the ordering
      // field has a type rule.
      groupedFieldsNames.forEach(fieldName -> {
        getAndValidateFieldType(parsedSchema, fieldName);
        checkField(fieldName, partitionFields, primaryKey, preCombineKey);
      });

      checkField(groupFieldName, partitionFields, primaryKey, preCombineKey);
      // For example, an ordering field of type ["null","string"] resolves to STRING, which is not
      // comparable, so it is rejected.
      Schema.Type groupType = getAndValidateFieldType(parsedSchema, groupFieldName);

      if (!COMPARABLE_TYPES.contains(groupType)) {
        throw new IllegalArgumentException(groupType.getName() + " type is not supported for sequence-group");
      }
    });

    //Check Aggregators

    Map<String, String> aggGroups = HoodieTableConfig.getAggregateFunctionsAndFields(configs);

    aggGroups.forEach((fieldName, aggFunction) -> {

      // A function that is in both the operator and the comparable sets must pass both type checks
      // below.
      if (!HoodiePayloadProps.AggregateFunction.AGG_FUNCTIONS.contains(aggFunction)) {
        throw new IllegalArgumentException(aggFunction + " aggregation function is unknown");
      }

      Schema.Type fieldType = getAndValidateFieldType(parsedSchema, fieldName);

      if (HoodiePayloadProps.AggregateFunction.OPERATOR_FUNCTIONS.contains(aggFunction) && !OPERATOR_TYPES.contains(fieldType)) {
        throw new IllegalArgumentException(fieldType.getName() + " type is not supported for for " + aggFunction + " aggregation function");
      }

      if (HoodiePayloadProps.AggregateFunction.COMPARABLE_FUNCTIONS.contains(aggFunction) && !COMPARABLE_TYPES.contains(fieldType)) {
        throw new IllegalArgumentException(fieldType.getName() + " type is not supported for for " + aggFunction + " aggregation function");
      }

      checkField(fieldName, partitionFields, primaryKey, preCombineKey);
    });

  }

  /**
   * The record key and precombine key are compared as whole strings against the field name.
   */
  private static void checkField(String fieldName, List<String> partitionFields, String primaryKey, String preCombineKey) {
    if (partitionFields.contains(fieldName)) {
      throw new IllegalArgumentException(fieldName + " field can't be used as partition column and in sequence group or aggregation field simultaneously");
    }

    if (fieldName.equals(primaryKey)) {
      throw new IllegalArgumentException(fieldName + " field can't be used as primary key column and in sequence group or aggregation field simultaneously");
    }

    if (fieldName.equals(preCombineKey)) {
      throw new IllegalArgumentException(fieldName + " field can't be used as preCombine key and in sequence group or aggregation field simultaneously");
    }

  }

  public static Schema.Type getAndValidateFieldType(Schema schema, String fieldName) {
    Schema.Field field = schema.getField(fieldName);
    if (field == null) {
      throw new IllegalArgumentException("Column " + fieldName + " not found");
    }
    return getFieldType(field);
  }

  public static Schema.Type getFieldType(Schema.Field field) {
    // The first non-null branch decides, so ["null","long"] gives LONG, and a union made only of
    // null gives NULL.
    if (field.schema().getType() == Schema.Type.UNION) {
      return field.schema().getTypes()
          .stream()
          .map(Schema::getType)
          .filter(type -> type != Schema.Type.NULL)
          .findFirst()
          .orElse(Schema.Type.NULL);
    } else {
      return field.schema().getType();
    }
  }

  /**
   * Reconciles nullability and datatype requirements b/w {@code source} and {@code target} schemas,
   * by adjusting these of the {@code source} schema to be in line with the ones by the
   * {@code target} schema, returning resulting schema w/ the reconciled requirements.
   * If the {@code target} schema is empty, the {@code source} schema is returned; if the
   * {@code source} schema is empty, the {@code target} schema is returned.
   *
   * @param sourceSchema source schema that needs reconciliation
   * @param targetSchema target schema that source schema will be reconciled against
   * @return schema (based off {@code source} one) that has nullability constraints and datatypes reconciled
   */
  public static Schema reconcileSchemaRequirements(Schema sourceSchema, Schema targetSchema) {
    // The NULL-type check runs first because Avro's getFields throws for schemas that are not
    // records.
    if (targetSchema.getType() == Schema.Type.NULL || targetSchema.getFields().isEmpty()) {
      return sourceSchema;
    }

    if (sourceSchema == null || sourceSchema.getType() == Schema.Type.NULL || sourceSchema.getFields().isEmpty()) {
      return targetSchema;
    }

    InternalSchema sourceInternalSchema = AvroInternalSchemaConverter.convert(sourceSchema);
    InternalSchema targetInternalSchema = AvroInternalSchemaConverter.convert(targetSchema);

    List<String> colNamesSourceSchema = sourceInternalSchema.getAllColsFullName();
    List<String> colNamesTargetSchema = targetInternalSchema.getAllColsFullName();
    List<String> nullableUpdateColsInSource = new ArrayList<>();
    List<String> typeUpdateColsInSource = new ArrayList<>();

    // Columns are matched by full nested name. Source-only columns stay unchanged, and target-only
    // columns are not added.
    colNamesSourceSchema.forEach(field -> {
      // handle columns that needs to be made nullable
      if (colNamesTargetSchema.contains(field) && sourceInternalSchema.findField(field).isOptional() != targetInternalSchema.findField(field).isOptional()) {
        // Any nullability mismatch makes the source column nullable, so a required target column
        // never makes an optional source column required.
        nullableUpdateColsInSource.add(field);
      }

      // handle columns that needs type to be updated
      if (colNamesTargetSchema.contains(field) && SchemaChangeUtils.shouldPromoteType(sourceInternalSchema.findType(field), targetInternalSchema.findType(field))) {
        typeUpdateColsInSource.add(field);
      }
    });

    if (nullableUpdateColsInSource.isEmpty() && typeUpdateColsInSource.isEmpty()) {
      // Even with no changes, the schema is rebuilt from its internal form under the source's full
      // name.
      return AvroInternalSchemaConverter.convert(sourceInternalSchema, sourceSchema.getFullName());
    }

    TableChanges.ColumnUpdateChange schemaChange = TableChanges.ColumnUpdateChange.get(sourceInternalSchema);
    if (!nullableUpdateColsInSource.isEmpty()) {
      schemaChange = CollectionUtils.reduce(nullableUpdateColsInSource, schemaChange,
          (change, field) -> change.updateColumnNullability(field, true));
    }
    // Type updates are folded in after the nullability updates. Each promoted column takes the
    // target's type, for example int becoming long when shouldPromoteType allows it.
    if (!typeUpdateColsInSource.isEmpty()) {
      schemaChange = CollectionUtils.reduce(typeUpdateColsInSource, schemaChange,
          (change, field) -> change.updateColumnType(field, targetInternalSchema.findType(field)));
    }

    return AvroInternalSchemaConverter.convert(SchemaChangeUtils.applyTableChanges2Schema(sourceInternalSchema, schemaChange), sourceSchema.getFullName());
  }
}

/*
 * Checks sequence-group settings against an Avro schema string and table configs, throwing
 * IllegalArgumentException at the first broken rule. A group's fields and group field must not
 * overlap any other group. Every grouped field and the group field must exist in the schema and
 * must not be a partition, record key or precombine field. The group field must also resolve to a
 * numeric type through getFieldType.
 */
package org.apache.hudi.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.hudi.common.table.HoodieTableConfig;
import org.apache.hudi.keygen.constant.KeyGeneratorOptions;
import org.apache.avro.Schema;

public class TableSchemaUtils {

  /**
   * Types accepted for a group field; a nullable union is reduced to its first non-null branch
   * before this check.
   */
  public static ArrayList<Schema.Type> NUMERIC_TYPES =
      new ArrayList<>(Arrays.asList(Schema.Type.INT, Schema.Type.LONG,
          Schema.Type.FLOAT, Schema.Type.DOUBLE));

  public static void validateTableSchema(String schemaString, Map<String, String> configs, List<String> partitionFields) {
    Schema parsedSchema = new Schema.Parser().parse(schemaString);
    Map<String, List<String>> sequenceGroups = HoodieTableConfig.getSequenceGroupsAndFields(configs);

    // Keys are group fields and values their grouped fields. Each pair of groups is compared from
    // both sides, so an overlap is reported by whichever group comes first in the map's iteration
    // order.
    sequenceGroups.forEach(
        (groupFieldName, groupedFieldsNames) -> {
          sequenceGroups.entrySet().stream()
              .filter(ent -> !ent.getKey().equals(groupFieldName))
              .forEach(ent -> {
                if (groupedFieldsNames.contains(ent.getKey())) {
                  throw new IllegalArgumentException(ent.getKey() +
                      " field is already used in anther grouped column");
                }
                if (ent.getValue().contains(groupFieldName)) {
                  throw new IllegalArgumentException(groupFieldName +
                      " field is already used in anther grouped column");
                }
                if (ent.getValue().stream().anyMatch(groupedFieldsNames::contains)) {
                  throw new IllegalArgumentException("Illegal sequence-group settings." +
                      " Field is already used in anther grouped column");
                }
              });

          // The table-config key wins and the second key is only the fallback; both may be absent,
          // leaving null, which never equals a field name.
          String primaryKey = configs.getOrDefault(HoodieTableConfig.RECORDKEY_FIELDS.key(), configs.get(KeyGeneratorOptions.RECORDKEY_FIELD_NAME.key()));
          String preCombineKey = configs.getOrDefault(HoodieTableConfig.PRECOMBINE_FIELD.key(), configs.get("write.precombine.field"));

          groupedFieldsNames.forEach(name -> {
            // Called only so that a column missing from the schema throws.
            getFieldType(parsedSchema, name);
            checkField(name, partitionFields, primaryKey, preCombineKey);
          });

          Schema.Type groupType = getFieldType(parsedSchema, groupFieldName);
          checkField(groupFieldName, partitionFields, primaryKey, preCombineKey);

          // Runs after the field checks, so a missing or key-conflicting group field is reported
          // before a wrong type.
          if (!NUMERIC_TYPES.contains(groupType)) {
            throw new IllegalArgumentException(
                groupType.getName() + " type is not supported for sequence-group");
          }
        }
    );
  }

  /**
   * Names are compared by exact equality; partitionFields must be non-null.
   */
  private static void checkField(String fieldName, List<String> partitionFields, String primaryKey, String preCombineKey) {
    if (partitionFields.contains(fieldName)) {
      throw new IllegalArgumentException(fieldName +
          " field can't be used as partition column and in sequence group simultaneously");
    }
    if (fieldName.equals(primaryKey)) {
      throw new IllegalArgumentException(fieldName +
          " field can't be used as primary key column and in sequence group simultaneously");
    }
    if (fieldName.equals(preCombineKey)) {
      throw new IllegalArgumentException(fieldName +
          " field can't be used as preCombine key and in sequence group simultaneously");
    }
  }

  public static Schema.Type getFieldType(Schema schema, String fieldName) {
    Schema.Field field = schema.getField(fieldName);
    if (field == null) {
      throw new IllegalArgumentException("Column " + fieldName + " not found");
    }

    // For a union, returns the first non-null branch: ["null","long"] gives LONG, while ["null"]
    // gives NULL, which validateTableSchema then rejects as non-numeric.
    if (field.schema().getType() == Schema.Type.UNION) {
      return field.schema().getTypes()
          .stream()
          .map(Schema::getType)
          .filter(type -> type != Schema.Type.NULL)
          .findFirst()
          .orElse(Schema.Type.NULL);
    }
    return field.schema().getType();
  }
}

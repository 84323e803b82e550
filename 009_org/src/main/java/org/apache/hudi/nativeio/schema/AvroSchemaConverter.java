/*
 * Translates an Avro record schema into an Arrow Schema. convert checks that the top level is a
 * record, and toFields walks its fields in order. toField reduces a union to one type plus
 * nullability, then maps the Avro type and its logical type to an Arrow type, recursing for
 * records, arrays and maps. isSchemaComplex lets callers tell a flat result from one with nested
 * children. Unsupported unions and types raise HoodieNativeException.
 */
package org.apache.hudi.nativeio.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.avro.LogicalType;
import org.apache.avro.LogicalTypes;
import org.apache.hudi.nativeio.exception.HoodieNativeException;

/**
 * Converts an Avro record schema to the Arrow schema the native reader and writer exchange through
 * the C data interface: one Arrow field per record field, nullable where the Avro type is a union
 * with null.
 */
public class AvroSchemaConverter {

  private AvroSchemaConverter() {
  }

  /**
   * The metadata, when given, becomes the Arrow schema's metadata.
   */
  public static Schema convert(org.apache.avro.Schema avroSchema, @Nullable Map<String, String> metadata) {
    // Only a record yields named columns, so a primitive, array or union at the top is rejected
    // before any field is walked.
    if (avroSchema.getType() != org.apache.avro.Schema.Type.RECORD) {
      throw new HoodieNativeException("Expected an Avro record schema, got: " + avroSchema.getType());
    }
    return new Schema(toFields(avroSchema), metadata);
  }

  /**
   * True when any top-level field nests other fields (struct, list or map).
   */
  public static boolean isSchemaComplex(Schema schema) {
    // Only top-level fields are checked. toField gives a struct, list or map field at least one
    // child and every other field an empty list. So an all-primitive schema returns false, and so
    // does a schema with no fields.
    for (Field field : schema.getFields()) {
      if (!field.getChildren().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  private static List<Field> toFields(org.apache.avro.Schema record) {
    List<Field> fields = new ArrayList<>(record.getFields().size());
    for (org.apache.avro.Schema.Field field : record.getFields()) {
      fields.add(toField(field.name(), field.schema()));
    }
    return fields;
  }

  private static Field toField(String name, org.apache.avro.Schema schema) {
    boolean nullable = false;
    org.apache.avro.Schema type = schema;
    // A union contributes only nullability. ["null", "long"] yields a nullable Int(64) field.
    // ["int", "string"], or a union holding only null, leaves a non-null count other than one and
    // throws. A field that is not a union is never nullable.
    if (schema.getType() == org.apache.avro.Schema.Type.UNION) {
      List<org.apache.avro.Schema> nonNull = new ArrayList<>();
      for (org.apache.avro.Schema branch : schema.getTypes()) {
        if (branch.getType() == org.apache.avro.Schema.Type.NULL) {
          nullable = true;
        } else {
          nonNull.add(branch);
        }
      }
      if (nonNull.size() != 1) {
        throw new HoodieNativeException("Unsupported Avro union for field " + name + ": " + schema);
      }
      type = nonNull.get(0);
    }
    List<Field> children = Collections.emptyList();
    ArrowType arrowType;
    LogicalType logicalType = type.getLogicalType();
    switch (type.getType()) {
      case BOOLEAN:
        arrowType = ArrowType.Bool.INSTANCE;
        break;
      case INT:
        // An Avro date (days since the epoch, held in an int) maps to a day-unit Date. Any other
        // int logical type falls back to a signed 32-bit integer.
        arrowType = logicalType instanceof LogicalTypes.Date ? new ArrowType.Date(DateUnit.DAY) : new ArrowType.Int(32, true);
        break;
      case LONG:
        // timestamp-millis and timestamp-micros get a UTC zone, and the local-timestamp variants
        // get none. Any other long, including time-micros, stays a signed 64-bit integer.
        if (logicalType instanceof LogicalTypes.TimestampMillis) {
          arrowType = new ArrowType.Timestamp(TimeUnit.MILLISECOND, "UTC");
        } else if (logicalType instanceof LogicalTypes.TimestampMicros) {
          arrowType = new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC");
        } else if (logicalType instanceof LogicalTypes.LocalTimestampMillis) {
          arrowType = new ArrowType.Timestamp(TimeUnit.MILLISECOND, null);
        } else if (logicalType instanceof LogicalTypes.LocalTimestampMicros) {
          arrowType = new ArrowType.Timestamp(TimeUnit.MICROSECOND, null);
        } else {
          arrowType = new ArrowType.Int(64, true);
        }
        break;
      case FLOAT:
        arrowType = new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
        break;
      case DOUBLE:
        arrowType = new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
        break;
      case STRING:
      case ENUM:
        arrowType = ArrowType.Utf8.INSTANCE;
        break;
      case BYTES:
      case FIXED:
        // Decimal is tested first for both bytes and fixed, using the 128-bit width. Otherwise
        // fixed keeps its size, so fixed(16) becomes FixedSizeBinary(16), and bytes becomes
        // variable-length Binary.
        if (logicalType instanceof LogicalTypes.Decimal) {
          LogicalTypes.Decimal decimal = (LogicalTypes.Decimal) logicalType;
          arrowType = new ArrowType.Decimal(decimal.getPrecision(), decimal.getScale(), 128);
        } else if (type.getType() == org.apache.avro.Schema.Type.FIXED) {
          arrowType = new ArrowType.FixedSizeBinary(type.getFixedSize());
        } else {
          arrowType = ArrowType.Binary.INSTANCE;
        }
        break;
      case RECORD:
        arrowType = ArrowType.Struct.INSTANCE;
        // Nested records recurse through toFields, so the struct's children keep the Avro field
        // order and each child resolves its own union nullability.
        children = toFields(type);
        break;
      case ARRAY:
        arrowType = ArrowType.List.INSTANCE;
        // The single list child is named element and goes through toField, so an item type of
        // ["null", "string"] makes the elements nullable independently of the list field.
        children = Collections.singletonList(toField("element", type.getElementType()));
        break;
      case MAP:
        // Avro map keys are always strings, so the entries struct holds a non-null Utf8 key and a
        // value converted by toField. The struct and key are non-nullable as the Arrow map layout
        // expects, and Map(false) declares the keys unsorted.
        arrowType = new ArrowType.Map(false);
        children = Collections.singletonList(new Field("entries", FieldType.notNullable(ArrowType.Struct.INSTANCE),
            java.util.Arrays.asList(
                new Field("key", FieldType.notNullable(ArrowType.Utf8.INSTANCE), null),
                toField("value", type.getValueType()))));
        break;
      default:
        throw new HoodieNativeException("Unsupported Avro type for field " + name + ": " + type);
    }
    // nullable is set only by the union branch above, so a record, array or map field outside a
    // union is non-null.
    return new Field(name, new FieldType(nullable, arrowType, null), children);
  }
}

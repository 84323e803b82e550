/*
 * Turns Avro values and text into plain Java values. The constructor maps each top-level field
 * name of a record schema to its non-null schema, unwrapping nullable unions. convertFromString
 * uses that map to parse a string by the field's primitive or logical type. The static
 * convertFromAvro adjusts a single value without needing any schema.
 */
package org.apache.hudi.avro;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.util.Utf8;

/**
 * convert from avro to java for marshall between them.
 */
public class AvroToJavaConverter {
  /**
   * Keyed by field name; a union field is stored as its first non-nullable branch.
   */
  private final Map<String, Schema> fieldNameToSchema = new HashMap<>();
  
  public AvroToJavaConverter(Schema schema) {
    schema.getFields().forEach(field -> {
      Schema fieldSchema = unwrapUnion(field.schema());
      fieldNameToSchema.put(field.name(), fieldSchema);
    });
  }

  @Nullable
  public static Object convertFromAvro(Object avroValue, boolean utcTimezone) {
    // With utcTimezone set, a Timestamp becomes a zone-less LocalDateTime, otherwise an Instant.
    // Utf8 becomes a String, and anything else, null included, comes back unchanged.
    if (avroValue instanceof Timestamp) {
      if (utcTimezone) {
        return ((Timestamp) avroValue).toLocalDateTime();
      } else {
        return ((Timestamp) avroValue).toInstant();
      }
    } else if (avroValue instanceof Utf8) {
      return ((Utf8) avroValue).toString();
    } else {
      return avroValue;
    }
  }
  
  @Nullable
  public Object convertFromString(String columnName, String value) {
    Schema schema = fieldNameToSchema.get(columnName);
    if (schema == null) {
      // An unknown column throws rather than returning null, so a null result only comes from a
      // NULL-typed field.
      throw new IllegalArgumentException("Unknown field '" + columnName + "' in schema.");
    }
    if (schema.getLogicalType() == null) {
      // Primitive
      switch (schema.getType()) {
        case BOOLEAN:
          return Boolean.parseBoolean(value);
        case INT:
          return Integer.parseInt(value);
        case LONG:
          return Long.parseLong(value);
        case STRING:
          return value;
        case FLOAT:
          return Float.parseFloat(value);
        case DOUBLE:
          return Double.parseDouble(value);
        case NULL:
          return null;
        default:
          throw new IllegalArgumentException("Unsupported Avro type: " + schema.getType());
      }
    } else {
      // Logical type
      if (schema.getLogicalType() instanceof LogicalTypes.Decimal) {
        // The decimal keeps the scale written in the text, so "12.50" gives scale 2. The java.time
        // parsers below expect ISO-8601 text and throw DateTimeParseException otherwise.
        return new BigDecimal(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.Date) {
        return LocalDate.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.TimeMillis ||
          schema.getLogicalType() instanceof LogicalTypes.TimeMicros) {
        return LocalTime.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.TimestampMillis ||
          schema.getLogicalType() instanceof LogicalTypes.TimestampMicros) {
        return Instant.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.LocalTimestampMillis ||
          schema.getLogicalType() instanceof LogicalTypes.LocalTimestampMicros) {
        return LocalDateTime.parse(value);
      } else {
        // The message reports the underlying Avro type rather than the unsupported logical type.
        throw new IllegalArgumentException("Unsupported Avro type: " + schema.getType());
      }
    }
    // TODO add other data type
  }
  
  private static Schema unwrapUnion(Schema schema) {
    if (schema.isUnion()) {
      // Returns the first branch that is not nullable, so ["null","long"] yields long. If a union
      // has several non-null branches, only the first is kept, and a union with none is returned
      // as is.
      for (Schema type : schema.getTypes()) {
        if (!type.isNullable()) {
          return type;
        }
      }
    }
    return schema;
  }
}

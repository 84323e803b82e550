/*
 * Turns Avro runtime values, and strings named by a column of a record schema, into plain Java
 * objects. The constructor indexes each top-level field's schema by name, taking the non-null
 * branch of nullable unions. convertFromString parses text by the logical type first and otherwise
 * by the primitive type. The static convertFromAvro needs no schema.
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

public class AvroToJavaConverter {

  /**
   * Only top-level fields are indexed, so nested field names are reported as unknown.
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
    // A Timestamp becomes a LocalDateTime when utcTimezone is true and an Instant otherwise. Utf8
    // becomes a String, and every other value, null included, is returned as is.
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
      throw new IllegalArgumentException("Unknown field '" + columnName + "' in schema.");
    }

    // Parsing failures surface as NumberFormatException. BOOLEAN yields true only for "true" in
    // any letter case, so "yes" gives false, and the NULL type gives null whatever the text.
    if (schema.getLogicalType() == null) {
      switch (schema.getType()) {
        case BOOLEAN:
          return Boolean.parseBoolean(value);
        case INT:
          return Integer.parseInt(value);
        case LONG:
          return Long.parseLong(value);
        case FLOAT:
          return Float.parseFloat(value);
        case DOUBLE:
          return Double.parseDouble(value);
        case STRING:
          return value;
        case NULL:
          return null;
        default:
          throw new IllegalArgumentException("Unsupported Avro type: " + schema.getType());
      }
    } else {
      // Logical types are tested before the primitive type, so a decimal stored as bytes or fixed
      // still parses as BigDecimal. For example "12.30" keeps scale 2.
      if (schema.getLogicalType() instanceof LogicalTypes.Decimal) {
        return new BigDecimal(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.Date) {
        return LocalDate.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.TimeMillis
          || schema.getLogicalType() instanceof LogicalTypes.TimeMicros) {
        return LocalTime.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.TimestampMillis
          || schema.getLogicalType() instanceof LogicalTypes.TimestampMicros) {
        // Instant.parse needs ISO-8601 instant text that carries a zone suffix such as Z. The
        // local-timestamp branch below expects the same text without one.
        return Instant.parse(value);
      } else if (schema.getLogicalType() instanceof LogicalTypes.LocalTimestampMillis
          || schema.getLogicalType() instanceof LogicalTypes.LocalTimestampMicros) {
        return LocalDateTime.parse(value);
      } else {
        throw new IllegalArgumentException("Unsupported Avro type: " + schema.getType());
      }
    }
  }

  /**
   * Returns the first non-null branch of a union, so ["null","int","string"] maps to int. A union
   * with no non-null branch is returned unchanged, and convertFromString then rejects it as an
   * unsupported type.
   */
  private static Schema unwrapUnion(Schema schema) {
    if (schema.isUnion()) {
      for (Schema type : schema.getTypes()) {
        if (type.isNullable()) {
          continue;
        }
        return type;
      }
    }
    return schema;
  }
}

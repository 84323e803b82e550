/*
 * Coerces a literal to the Java form used for a Flink logical type. Numbers become Integer, Long,
 * Float or Double, and dates, times and timestamps become epoch days, milliseconds of day or epoch
 * milliseconds. Values already in the target form are returned as is, and other values are mostly
 * converted through their string text. Any runtime failure is logged and the original literal
 * returned; any type root not listed also comes back unchanged.
 */
package org.apache.hudi.util;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;

import org.apache.flink.table.types.logical.LogicalType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImplicitTypeConverter {

  private static final Logger LOG = LoggerFactory.getLogger(ImplicitTypeConverter.class);

  /**
   * No RuntimeException escapes. For example, "abc" for INTEGER fails to parse, is logged, and
   * comes back as the string "abc".
   */
  public static Serializable convertImplicitly(LogicalType literalType, Serializable literal) {
    try {
      switch (literalType.getTypeRoot()) {
        case BOOLEAN:
          if (literal instanceof Boolean) {
            return literal;
          } else {
            // Boolean.valueOf never throws. Any text other than a case-insensitive "true" gives
            // false, so the literal 1 gives false.
            return Boolean.valueOf(String.valueOf(literal));
          }
        case TINYINT:
        case SMALLINT:
        // TINYINT and SMALLINT also yield Integer rather than Byte or Short. A Long such as 5L is
        // reparsed from "5".
        case INTEGER:
          if (literal instanceof Integer) {
            return literal;
          } else {
            return Integer.valueOf(String.valueOf(literal));
          }
        case BIGINT:
          if (literal instanceof Long) {
            return literal;
          } else if (literal instanceof Integer) {
            return ((Integer) literal).longValue();
          } else {
            // Other numeric types such as Short go through their text, so 3.5 fails and is
            // returned as is.
            return Long.valueOf(String.valueOf(literal));
          }
        case FLOAT:
          if (literal instanceof Float) {
            return literal;
          }
          return Float.valueOf(String.valueOf(literal));
        case DOUBLE:
          if (literal instanceof Double) {
            return literal;
          }
          return Double.valueOf(String.valueOf(literal));
        case BINARY:
        case VARBINARY:
          if (literal instanceof byte[]) {
            return literal;
          } else {
            // getBytes without a charset uses the platform default encoding.
            return String.valueOf(literal).getBytes();
          }
        case DATE:
          if (literal instanceof LocalDate) {
            // Converted to days since the epoch, the stored form of DATE.
            return (int) ((LocalDate) literal).toEpochDay();
          } else if (literal instanceof Integer) {
            return literal;
          } else if (literal instanceof Long) {
            // intValue truncates a Long outside the int range instead of failing.
            return ((Long) literal).intValue();
          } else {
            // Text must be in ISO local date form; otherwise the parse exception is caught below.
            return (int) LocalDate.parse(String.valueOf(literal)).toEpochDay();
          }
        case CHAR:
        case VARCHAR:
          if (literal instanceof String) {
            return literal;
          } else {
            return String.valueOf(literal);
          }
        case TIME_WITHOUT_TIME_ZONE:
          if (literal instanceof LocalTime) {
            // Millisecond of day; for example, 01:00 gives 3600000.
            return ((LocalTime) literal).get(ChronoField.MILLI_OF_DAY);
          } else if (literal instanceof Integer) {
            return literal;
          } else if (literal instanceof Long) {
            return ((Long) literal).intValue();
          } else {
            return LocalTime.parse(String.valueOf(literal)).get(ChronoField.MILLI_OF_DAY);
          }
        case TIMESTAMP_WITHOUT_TIME_ZONE:
          if (literal instanceof LocalDateTime) {
            // Read as UTC, so no local zone offset is applied.
            return ((LocalDateTime) literal).toInstant(ZoneOffset.UTC).toEpochMilli();
          } else if (literal instanceof Long) {
            return literal;
          } else if (literal instanceof Integer) {
            return ((Integer) literal).longValue();
          } else {
            // Text must be in ISO local date-time form, with a 'T' between date and time.
            return LocalDateTime.parse(String.valueOf(literal)).toInstant(ZoneOffset.UTC).toEpochMilli();
          }
        default:
          return literal;
      }
    } catch (RuntimeException e) {
      LOG.warn("Failed to convert literal [{}] to type [{}]. Use its original type", literal, literalType);
      return literal;
    }
  }
}

/*
 * Converts single field values, looked up by column name, into plain Java objects that match the
 * column's Flink logical type. The constructor records each column's type root from the schema.
 * convert then looks up that root and hands the value to one of the static conversion functions
 * registered in the shared CONVERSIONS table. Each conversion accepts only a few source classes
 * and throws an IllegalArgumentException for anything else.
 */
package org.apache.hudi.util;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.flink.table.types.logical.LogicalTypeRoot;

public class RowDataToJavaConverter {
  /**
   * Shared by all instances and filled once in the static block; type roots absent from it, such
   * as BOOLEAN, are rejected by convert.
   */
  private static final Map<LogicalTypeRoot, Function<Object, Object>> CONVERSIONS =
      new HashMap<>();
  /**
   * Per-instance map from column name to type root; if the schema has two columns with the same
   * name, the later one wins.
   */
  private final Map<String, LogicalTypeRoot> fieldNameToTypeRoot = new HashMap<>();

  static {
    CONVERSIONS.put(LogicalTypeRoot.BIGINT, RowDataToJavaConverter::convertToLong);
    CONVERSIONS.put(LogicalTypeRoot.INTEGER, RowDataToJavaConverter::convertToInt);
    CONVERSIONS.put(LogicalTypeRoot.DECIMAL, RowDataToJavaConverter::convertToBigDecimal);
    CONVERSIONS.put(LogicalTypeRoot.FLOAT, RowDataToJavaConverter::convertToFloat);
    CONVERSIONS.put(LogicalTypeRoot.DOUBLE, RowDataToJavaConverter::convertToDouble);
    CONVERSIONS.put(LogicalTypeRoot.DATE, RowDataToJavaConverter::convertToLocalDate);
    CONVERSIONS.put(LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE,
        RowDataToJavaConverter::convertToLocalTime);
    CONVERSIONS.put(LogicalTypeRoot.TIMESTAMP_WITHOUT_TIME_ZONE,
        RowDataToJavaConverter::convertToLocalDateTime);
    CONVERSIONS.put(LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE,
        RowDataToJavaConverter::convertToInstant);
    CONVERSIONS.put(LogicalTypeRoot.CHAR, RowDataToJavaConverter::convertToString);
    CONVERSIONS.put(LogicalTypeRoot.VARCHAR, RowDataToJavaConverter::convertToString);
  }

  /**
   * Reads the schema once up front, so later convert calls need only map lookups.
   */
  public RowDataToJavaConverter(SerializableSchema schema) {
    schema.getColumns().forEach(
        column -> fieldNameToTypeRoot.put(column.getName(),
            column.getDataType().getLogicalType().getTypeRoot())
    );
  }

  @Nullable
  public Object convert(String columnName, Object value) {
    // The column lookup comes first, so an unknown name is reported before any type check.
    LogicalTypeRoot typeRoot = fieldNameToTypeRoot.get(columnName);
    if (typeRoot == null) {
      throw new IllegalArgumentException("Unknown field '" + columnName + "' in schema.");
    }

    // The fallback function runs only when the type root has no registered conversion, and it
    // throws instead of passing the value through unchanged.
    return CONVERSIONS.getOrDefault(typeRoot, v -> {
      throw new IllegalArgumentException("Unsupported RowData type " + typeRoot);
    }).apply(value);
  }

  private static long convertToLong(Object value) {
    if (value instanceof Long) {
      return (long) value;
    } else if (value instanceof Integer) {
      return ((Integer) value).longValue();
    } else {
      throw createTypeConversionException(value, long.class);
    }
  }

  private static int convertToInt(Object value) {
    if (value instanceof Long) {
      // Narrowing keeps only the low 32 bits, so 4294967297L becomes 1.
      return ((Long) value).intValue();
    } else if (value instanceof Integer) {
      return (int) value;
    } else {
      throw createTypeConversionException(value, int.class);
    }
  }

  private static BigDecimal convertToBigDecimal(Object value) {
    if (value instanceof BigDecimal) {
      return (BigDecimal) value;
    } else if (value instanceof Double) {
      // valueOf goes through the double's decimal string, so 0.1d becomes exactly 0.1.
      return BigDecimal.valueOf((Double) value);
    } else if (value instanceof Float) {
      // The float is widened to double first, so 0.1f becomes 0.10000000149011612 rather than 0.1.
      return BigDecimal.valueOf((Float) value);
    } else {
      throw createTypeConversionException(value, BigDecimal.class);
    }
  }

  private static float convertToFloat(Object value) {
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).floatValue();
    } else if (value instanceof Double) {
      return ((Double) value).floatValue();
    } else if (value instanceof Float) {
      return (float) value;
    } else {
      throw createTypeConversionException(value, float.class);
    }
  }

  private static double convertToDouble(Object value) {
    if (value instanceof BigDecimal) {
      return ((BigDecimal) value).doubleValue();
    } else if (value instanceof Double) {
      return (double) value;
    } else if (value instanceof Float) {
      // Widening a float to double keeps its binary value, so 0.1f is returned as
      // 0.10000000149011612.
      return ((Float) value).floatValue();
    } else {
      throw createTypeConversionException(value, double.class);
    }
  }

  private static LocalDate convertToLocalDate(Object date) {
    if (date instanceof LocalDate) {
      return (LocalDate) date;
    } else {
      throw createTypeConversionException(date, LocalDate.class);
    }
  }

  private static LocalTime convertToLocalTime(Object time) {
    if (time instanceof LocalTime) {
      return (LocalTime) time;
    } else {
      throw createTypeConversionException(time, LocalTime.class);
    }
  }

  private static LocalDateTime convertToLocalDateTime(Object timestamp) {
    if (timestamp instanceof LocalDateTime) {
      return (LocalDateTime) timestamp;
    } else {
      throw createTypeConversionException(timestamp, LocalDateTime.class);
    }
  }

  private static Instant convertToInstant(Object timestamp) {
    if (timestamp instanceof LocalDateTime) {
      // A zone-less timestamp is read as UTC wall-clock time, so midnight on a given day maps to
      // midnight UTC of that same day.
      return ((LocalDateTime) timestamp).toInstant(ZoneOffset.UTC);
    } else if (timestamp instanceof Instant) {
      return (Instant) timestamp;
    } else {
      throw createTypeConversionException(timestamp, Instant.class);
    }
  }

  private static String convertToString(Object value) {
    if (value instanceof String) {
      return (String) value;
    } else {
      throw createTypeConversionException(value, String.class);
    }
  }

  private static IllegalArgumentException createTypeConversionException(Object value, Class<?> clazz) {
    // Returned rather than thrown, so each caller writes throw itself and the compiler knows that
    // branch never falls through.
    return new IllegalArgumentException("Cannot convert RowData " + value.getClass() + " to " + clazz);
  }
}

/*
 * Checks that RowDataToJavaConverter turns a value into the Java type of its named column,
 * throwing IllegalArgumentException for unknown columns or values it cannot convert. Also checks
 * that ImplicitTypeConverter turns literals into Flink's internal form, returning the literal
 * unchanged when it cannot.
 */
package org.apache.hudi.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.apache.flink.table.api.DataTypes;
import org.junit.jupiter.api.Test;

class RowDataToJavaConverterTest {

  @Test
  void convertsByTheColumnTypeAndRejectsUnknownColumnsAndValues() {
    RowDataToJavaConverter converter = new RowDataToJavaConverter(new SerializableSchema(Arrays.asList(
        new SerializableSchema.Column("id", DataTypes.BIGINT()),
        new SerializableSchema.Column("price", DataTypes.DECIMAL(10, 2)),
        new SerializableSchema.Column("ts", DataTypes.TIMESTAMP_LTZ(3)),
        new SerializableSchema.Column("tags", DataTypes.ARRAY(DataTypes.STRING())))));
    assertEquals(7L, converter.convert("id", 7));
    // The double 0.1 becomes BigDecimal 0.1 with scale 1. Since BigDecimal equality compares
    // scale, this shows it is not rescaled to the column's 2.
    assertEquals(new BigDecimal("0.1"), converter.convert("price", 0.1d));
    // The LocalDateTime is read as UTC: 2020-01-01T00:00 is 1577836800 seconds after the epoch.
    assertEquals(Instant.ofEpochSecond(1577836800L), converter.convert("ts", LocalDateTime.of(2020, 1, 1, 0, 0)));
    assertThrows(IllegalArgumentException.class, () -> converter.convert("id", "7"));
    assertThrows(IllegalArgumentException.class, () -> converter.convert("name", "x"));
    assertThrows(IllegalArgumentException.class, () -> converter.convert("tags", new String[0]));
  }

  @Test
  void implicitConversionOfLiteralsFallsBackToTheLiteral() {
    // DATE gives days since the epoch, so 1970-01-02 is day 1. TIME gives milliseconds of the day,
    // and TIMESTAMP(3) gives epoch milliseconds.
    assertEquals(1, ImplicitTypeConverter.convertImplicitly(DataTypes.DATE().getLogicalType(), "1970-01-02"));
    assertEquals(1000, ImplicitTypeConverter.convertImplicitly(DataTypes.TIME().getLogicalType(), "00:00:01"));
    assertEquals(1000L, ImplicitTypeConverter.convertImplicitly(DataTypes.TIMESTAMP(3).getLogicalType(), "1970-01-01T00:00:01"));
    assertEquals(5L, ImplicitTypeConverter.convertImplicitly(DataTypes.BIGINT().getLogicalType(), 5));
    assertEquals("abc", ImplicitTypeConverter.convertImplicitly(DataTypes.INT().getLogicalType(), "abc"));
  }
}

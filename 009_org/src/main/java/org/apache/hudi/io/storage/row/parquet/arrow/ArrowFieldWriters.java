/*
 * Concrete ArrowFieldWriter classes, one per Arrow vector class, each turning one RowData field
 * into a slot of its vector. Two abstract bases cast the FieldVector to the vector class once at
 * construction and write a null slot for null values. Subclasses only read the field with the
 * matching RowData getter and store it with setSafe, which grows the vector when rowId is past its
 * capacity. The decimal and timestamp writers also keep the precision, scale and zone they read
 * with.
 */
package org.apache.hudi.io.storage.row.parquet.arrow;

import java.time.ZoneId;

import javax.annotation.Nullable;

import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.BaseVariableWidthVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float4Vector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.IntVector;
import org.apache.arrow.vector.SmallIntVector;
import org.apache.arrow.vector.TimeStampMicroVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.TinyIntVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.TimestampData;

/**
 * The field writers, one per Arrow vector kind.
 */
public class ArrowFieldWriters {

  /**
   * Holds only nested classes and is never instantiated.
   */
  private ArrowFieldWriters() {
  }

  /**
   * Writers over fixed-width vectors share the null handling.
   */
  abstract static class FixedWidthWriter<V extends BaseFixedWidthVector> extends ArrowFieldWriter {
    /**
     * A typed view of the same vector the base class returns from getFieldVector.
     */
    protected final V vector;

    /**
     * The cast is checked only against BaseFixedWidthVector here. A vector of another fixed-width
     * class fails with ClassCastException on its first write instead.
     */
    @SuppressWarnings("unchecked")
    FixedWidthWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
      this.vector = (V) fieldVector;
    }

    @Override
    protected void writeNull(int rowId) {
      // Only called for a nullable field whose value is null; it clears the slot's validity bit.
      vector.setNull(rowId);
    }
  }

  public static class BooleanWriter extends FixedWidthWriter<BitVector> {
    public BooleanWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      // BitVector takes an int, so true is stored as 1 and false as 0.
      vector.setSafe(rowId, row.getBoolean(ordinal) ? 1 : 0);
    }
  }

  public static class TinyIntWriter extends FixedWidthWriter<TinyIntVector> {
    public TinyIntWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getByte(ordinal));
    }
  }

  public static class SmallIntWriter extends FixedWidthWriter<SmallIntVector> {
    public SmallIntWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getShort(ordinal));
    }
  }

  public static class IntWriter extends FixedWidthWriter<IntVector> {
    public IntWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getInt(ordinal));
    }
  }

  public static class BigIntWriter extends FixedWidthWriter<BigIntVector> {
    public BigIntWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getLong(ordinal));
    }
  }

  public static class FloatWriter extends FixedWidthWriter<Float4Vector> {
    public FloatWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getFloat(ordinal));
    }
  }

  public static class DoubleWriter extends FixedWidthWriter<Float8Vector> {
    public DoubleWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      vector.setSafe(rowId, row.getDouble(ordinal));
    }
  }

  /**
   * Days since the epoch, as Flink keeps dates.
   */
  public static class DateWriter extends FixedWidthWriter<DateDayVector> {
    public DateWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      // Stored as an int of days, so e.g. 1970-01-02 becomes 1.
      vector.setSafe(rowId, row.getInt(ordinal));
    }
  }

  public static class DecimalWriter extends FixedWidthWriter<DecimalVector> {
    private final int precision;
    private final int scale;

    public DecimalWriter(FieldVector fieldVector, int precision, int scale, boolean isNullable) {
      super(fieldVector, isNullable);
      this.precision = precision;
      this.scale = scale;
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      // getDecimal reads with the type's precision and scale. Arrow refuses a BigDecimal whose
      // scale differs from the vector's, so the vector must have the same scale.
      vector.setSafe(rowId, row.getDecimal(ordinal, precision, scale).toBigDecimal());
    }
  }

  /**
   * Writes a timestamp without time zone as milliseconds (precision up to 3) or microseconds since
   * the epoch. With forceShiftToUtc the wall-clock value is taken as UTC; otherwise it is read in
   * the given zone, or the JVM's zone when none is given.
   */
  public static class TimestampWriter extends FixedWidthWriter<TimeStampVector> {
    private final int precision;
    private final ZoneId zoneId;
    private final boolean forceShiftToUtc;

    public TimestampWriter(FieldVector fieldVector, int precision, @Nullable ZoneId zoneId, boolean isNullable,
                           boolean forceShiftToUtc) {
      super(fieldVector, isNullable);
      this.precision = precision;
      // A null zone is resolved once here, so a later change of the JVM's default zone does not
      // reach this writer.
      this.zoneId = zoneId == null ? ZoneId.systemDefault() : zoneId;
      this.forceShiftToUtc = forceShiftToUtc;
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      TimestampData timestamp = row.getTimestamp(ordinal, precision);
      long millis;
      int nanosOfMilli;
      if (forceShiftToUtc) {
        // TimestampData keeps the wall-clock value as epoch milliseconds in UTC; e.g.
        // 2020-01-01T00:00 is 1577836800000.
        millis = timestamp.getMillisecond();
        nanosOfMilli = timestamp.getNanoOfMillisecond();
      } else {
        // The wall-clock value is placed in zoneId. E.g. 00:00 in a zone at UTC+8 is the instant 8
        // hours earlier, 28_800_000 ms less than the UTC reading.
        java.time.Instant instant = timestamp.toLocalDateTime().atZone(zoneId).toInstant();
        millis = instant.toEpochMilli();
        // getNano counts within the second, while toEpochMilli dropped everything below the
        // millisecond; e.g. 123_456_789 ns gives 456_789 ns here.
        nanosOfMilli = instant.getNano() % 1_000_000;
      }
      // A microsecond vector gets millis * 1000 plus whole microseconds; e.g. 1_000 ms and 456_789
      // ns give 1_000_456. Any other TimeStampVector gets the millisecond count.
      if (vector instanceof TimeStampMicroVector) {
        vector.setSafe(rowId, millis * 1000 + nanosOfMilli / 1000);
      } else {
        vector.setSafe(rowId, millis);
      }
    }
  }

  /**
   * Writers over variable-width vectors share the null handling.
   */
  abstract static class VariableWidthWriter<V extends BaseVariableWidthVector> extends ArrowFieldWriter {
    protected final V vector;

    /**
     * The same single cast as the fixed-width base, checked only against BaseVariableWidthVector.
     */
    @SuppressWarnings("unchecked")
    VariableWidthWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
      this.vector = (V) fieldVector;
    }

    @Override
    protected void writeNull(int rowId) {
      vector.setNull(rowId);
    }
  }

  public static class VarCharWriter extends VariableWidthWriter<VarCharVector> {
    public VarCharWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      // toBytes gives the string's UTF-8 bytes, so the slot holds encoded bytes, not characters.
      vector.setSafe(rowId, row.getString(ordinal).toBytes());
    }
  }

  public static class VarBinaryWriter extends VariableWidthWriter<VarBinaryVector> {
    public VarBinaryWriter(FieldVector fieldVector, boolean isNullable) {
      super(fieldVector, isNullable);
    }

    @Override
    protected void doWrite(int rowId, RowData row, int ordinal) {
      // The field's bytes become the slot's value, and setSafe grows the data buffer to fit them.
      vector.setSafe(rowId, row.getBinary(ordinal));
    }
  }
}

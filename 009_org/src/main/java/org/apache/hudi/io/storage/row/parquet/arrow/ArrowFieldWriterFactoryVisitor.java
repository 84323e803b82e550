/*
 * Maps each supported Flink logical type to an ArrowFieldWriterFactory, a function from a vector
 * and a nullable flag to the matching writer in ArrowFieldWriters. A caller gets one by passing
 * INSTANCE to the type's accept method. Any type without an override here reaches defaultMethod
 * and fails. Only the decimal and timestamp factories carry values from the type itself; the
 * others are plain constructor references.
 */
package org.apache.hudi.io.storage.row.parquet.arrow;

import org.apache.flink.table.types.logical.BigIntType;
import org.apache.flink.table.types.logical.BinaryType;
import org.apache.flink.table.types.logical.BooleanType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DateType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.DoubleType;
import org.apache.flink.table.types.logical.FloatType;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.SmallIntType;
import org.apache.flink.table.types.logical.TimestampType;
import org.apache.flink.table.types.logical.TinyIntType;
import org.apache.flink.table.types.logical.VarBinaryType;
import org.apache.flink.table.types.logical.VarCharType;
import org.apache.flink.table.types.logical.utils.LogicalTypeDefaultVisitor;

/**
 * Picks the field writer factory for a Flink logical type; the vectors are the ones
 * {@link ArrowUtils} creates for the same types.
 */
public class ArrowFieldWriterFactoryVisitor extends LogicalTypeDefaultVisitor<ArrowFieldWriterFactory> {

  /**
   * Holds no state, so the one shared instance serves every caller.
   */
  public static final ArrowFieldWriterFactoryVisitor INSTANCE = new ArrowFieldWriterFactoryVisitor();

  private ArrowFieldWriterFactoryVisitor() {
  }

  @Override
  public ArrowFieldWriterFactory visit(BooleanType booleanType) {
    return ArrowFieldWriters.BooleanWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(TinyIntType tinyIntType) {
    return ArrowFieldWriters.TinyIntWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(SmallIntType smallIntType) {
    return ArrowFieldWriters.SmallIntWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(IntType intType) {
    return ArrowFieldWriters.IntWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(BigIntType bigIntType) {
    return ArrowFieldWriters.BigIntWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(FloatType floatType) {
    return ArrowFieldWriters.FloatWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(DoubleType doubleType) {
    return ArrowFieldWriters.DoubleWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(DateType dateType) {
    return ArrowFieldWriters.DateWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(DecimalType decimalType) {
    // Precision and scale come from the type; e.g. DECIMAL(10, 2) reads each value with precision
    // 10 and scale 2.
    return (vector, isNullable) ->
        new ArrowFieldWriters.DecimalWriter(vector, decimalType.getPrecision(), decimalType.getScale(), isNullable);
  }

  @Override
  public ArrowFieldWriterFactory visit(TimestampType timestampType) {
    // With no zone and no UTC shift, the wall-clock value is read in the JVM's default zone, at
    // the type's precision.
    return (vector, isNullable) ->
        new ArrowFieldWriters.TimestampWriter(vector, timestampType.getPrecision(), null, isNullable, false);
  }

  @Override
  public ArrowFieldWriterFactory visit(CharType charType) {
    // CHAR and VARCHAR values both reach the vector as string bytes.
    return ArrowFieldWriters.VarCharWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(VarCharType varCharType) {
    return ArrowFieldWriters.VarCharWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(BinaryType binaryType) {
    // BINARY and VARBINARY share the variable-width binary writer.
    return ArrowFieldWriters.VarBinaryWriter::new;
  }

  @Override
  public ArrowFieldWriterFactory visit(VarBinaryType varBinaryType) {
    return ArrowFieldWriters.VarBinaryWriter::new;
  }

  /**
   * Any other type, e.g. TIME, ARRAY, ROW or TIMESTAMP_LTZ, throws. LocalZonedTimestampType is a
   * separate type from TimestampType, so it also lands here.
   */
  @Override
  protected ArrowFieldWriterFactory defaultMethod(LogicalType logicalType) {
    throw new UnsupportedOperationException("No Arrow field writer for type: " + logicalType);
  }
}

/*
 * Builds an Arrow VectorSchemaRoot whose columns mirror a Flink RowType. createVectorSchemaRoot
 * sends each top-level field through toArrowType, which picks one flat Arrow type per logical type
 * root. It then allocates the root's buffers from the caller's allocator. Row, array and map types
 * have no case, so they throw rather than produce nested columns.
 */
package org.apache.hudi.io.storage.row.parquet.arrow;

import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.types.DateUnit;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.table.types.logical.TimestampType;

/**
 * Arrow vectors for Flink rows: one flat column per field of the row type.
 */
public class ArrowUtils {

  private ArrowUtils() {
  }

  /**
   * Field names and order follow the row type, and each field's nullability is copied from its
   * logical type. No field gets children, so the schema is always flat. The root holds buffers
   * taken from the given allocator, and allocateNew reserves each vector's default initial
   * capacity before any row is set.
   */
  public static VectorSchemaRoot createVectorSchemaRoot(RowType rowType, BufferAllocator allocator) {
    List<Field> fields = new ArrayList<>(rowType.getFieldCount());
    for (RowType.RowField field : rowType.getFields()) {
      LogicalType type = field.getType();
      fields.add(new Field(field.getName(), new FieldType(type.isNullable(), toArrowType(type), null), null));
    }
    VectorSchemaRoot root = VectorSchemaRoot.create(new Schema(fields), allocator);
    root.allocateNew();
    return root;
  }

  private static ArrowType toArrowType(LogicalType type) {
    switch (type.getTypeRoot()) {
      case BOOLEAN:
        return ArrowType.Bool.INSTANCE;
      case TINYINT:
        return new ArrowType.Int(8, true);
      case SMALLINT:
        return new ArrowType.Int(16, true);
      case INTEGER:
        return new ArrowType.Int(32, true);
      case BIGINT:
        return new ArrowType.Int(64, true);
      case FLOAT:
        return new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
      case DOUBLE:
        return new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
      case DATE:
        return new ArrowType.Date(DateUnit.DAY);
      case DECIMAL:
        DecimalType decimalType = (DecimalType) type;
        // Decimals always use the 128-bit Arrow width whatever the precision, so DECIMAL(10, 2)
        // becomes Decimal(10, 2, 128).
        return new ArrowType.Decimal(decimalType.getPrecision(), decimalType.getScale(), 128);
      case TIMESTAMP_WITHOUT_TIME_ZONE:
        // Precision 0 to 3 gives milliseconds and anything higher gives microseconds, so
        // TIMESTAMP(3) is a millisecond column while TIMESTAMP(6) and TIMESTAMP(9) are both
        // microsecond columns. The null time zone marks a timestamp without zone.
        return new ArrowType.Timestamp(
            ((TimestampType) type).getPrecision() <= 3 ? TimeUnit.MILLISECOND : TimeUnit.MICROSECOND, null);
      case CHAR:
      case VARCHAR:
        return ArrowType.Utf8.INSTANCE;
      case BINARY:
      case VARBINARY:
        return ArrowType.Binary.INSTANCE;
      default:
        // Every root without a case ends here, including ROW, ARRAY, MAP and timestamps with a
        // local time zone.
        throw new UnsupportedOperationException("No Arrow type for: " + type);
    }
  }
}

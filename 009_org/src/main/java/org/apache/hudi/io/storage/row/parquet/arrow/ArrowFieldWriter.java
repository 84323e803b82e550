package org.apache.hudi.io.storage.row.parquet.arrow;

import org.apache.arrow.vector.FieldVector;
import org.apache.flink.table.data.RowData;

/**
 * Writes one field of Flink rows into one Arrow vector, at the row's index in the batch.
 */
public abstract class ArrowFieldWriter {
  private final FieldVector fieldVector;
  private final boolean isNullable;

  protected ArrowFieldWriter(FieldVector fieldVector, boolean isNullable) {
    this.fieldVector = fieldVector;
    this.isNullable = isNullable;
  }

  public FieldVector getFieldVector() {
    return fieldVector;
  }

  /**
   * Writes field ordinal of row at rowId; a null value of a nullable field becomes a null slot.
   */
  public void write(int rowId, RowData row, int ordinal) {
    if (isNullable && row.isNullAt(ordinal)) {
      writeNull(rowId);
    } else {
      doWrite(rowId, row, ordinal);
    }
  }

  protected abstract void writeNull(int rowId);

  protected abstract void doWrite(int rowId, RowData row, int ordinal);
}

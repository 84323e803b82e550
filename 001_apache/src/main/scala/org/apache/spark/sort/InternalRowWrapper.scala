/*
 * Wraps an InternalRow for reading so that a row taken from a columnar batch keeps reading the
 * same batch row even after the shared batch row object has been moved on. At construction the
 * wrapper records the batch row's rowId. Every read, and copy, then sets the shared rowId back to
 * that index, reads, and restores the previous value. A row that is not a ColumnarBatchRowWrapper
 * is read straight through. The wrapper also reports whether the wrapped row is a
 * DeleteInternalRow, and it rejects writes.
 */
package org.apache.spark.sort

import org.apache.hw.row.ColumnarBatchRowWrapper
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.types.{DataType, Decimal}
import org.apache.spark.sql.catalyst.util.{ArrayData, MapData}
import org.apache.spark.sql.vectorized.{ColumnarArray, ColumnarBatchRow, ColumnarMap, ColumnarRow}
import org.apache.spark.unsafe.types.{CalendarInterval, UTF8String}

/**
 * The internal wrapper class of InternalRow for read.
 * <ul>
 * <li> Keep the delete row flag. </li>
 * <li> Keep the index of the row within its columnar batch. </li>
 * </ul>
 */

class InternalRowWrapper (val row : InternalRow) extends InternalRow {

  // Row id inside the batch at wrap time, or -1 if the row is not a columnar batch row.
  val currentIndex: Int =
    // Evaluated once, at construction, so later moves of the shared rowId by whoever iterates the
    // batch don't change which row this wrapper reads.
    if (row.isInstanceOf[ColumnarBatchRowWrapper]) row.asInstanceOf[ColumnarBatchRowWrapper].rowId else -1

  /**
   * Checks the wrapped row's runtime class, not any column value; a changelog column marking a
   * delete is checked separately in MergeBuffer.getResult.
   */
  def isDeleteRow : Boolean = {
    row.isInstanceOf[DeleteInternalRow]
  }

  override def numFields: Int = row.numFields

  /**
   * The wrapper is read-only: both mutators throw, so nothing may try to modify a row through it.
   */
  override def setNullAt(i: Int): Unit = throw new UnsupportedOperationException

  override def update(i: Int, value: Any): Unit = throw new UnsupportedOperationException

  /**
   * Copies the row at the captured index, so the result no longer depends on the shared batch row.
   * For example, a row wrapped at rowId 3 while the batch now sits at 7 copies row 3 and leaves
   * rowId at 7.
   */
  override def copy(): InternalRow = {
    if (currentIndex == -1) {
      row.copy()
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      // The current rowId is saved and put back after the read so the code still iterating the
      // batch finds its cursor where it left it; every accessor below repeats this save, set,
      // read, restore sequence.
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.copy()
      batchRow.rowId = bakID
      res
    }
  }

  override def isNullAt(i: Int): Boolean = {
    if (currentIndex == -1) {
      row.isNullAt(i)
    } else {
      // The cast holds because currentIndex is not -1 only when row, a val, was a
      // ColumnarBatchRowWrapper at construction.
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.isNullAt(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getBoolean(i: Int): Boolean = {
    if (currentIndex == -1) {
      row.getBoolean(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getBoolean(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getByte(i: Int): Byte = {
    if (currentIndex == -1) {
      row.getByte(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getByte(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getShort(i: Int): Short = {
    if (currentIndex == -1) {
      row.getShort(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getShort(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getInt(i: Int): Int = {
    if (currentIndex == -1) {
      row.getInt(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getInt(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getLong(i: Int): Long = {
    if (currentIndex == -1) {
      row.getLong(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getLong(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getFloat(i: Int): Float = {
    if (currentIndex == -1) {
      row.getFloat(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getFloat(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getDouble(i: Int): Double = {
    if (currentIndex == -1) {
      row.getDouble(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getDouble(i)
      batchRow.rowId = bakID
      res
    }
  }

  /**
   * InternalRow.getDecimal takes ordinal, precision and scale; i1 and i2 are passed through
   * unchanged in both branches.
   */
  override def getDecimal(i: Int, i1: Int, i2: Int): Decimal = {
    if (currentIndex == -1) {
      row.getDecimal(i, i1, i2)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getDecimal(i, i1, i2)
      batchRow.rowId = bakID
      res
    }
  }

  override def getUTF8String(i: Int): UTF8String = {
    if (currentIndex == -1) {
      row.getUTF8String(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getUTF8String(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getBinary(i: Int): Array[Byte] = {
    if (currentIndex == -1) {
      row.getBinary(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getBinary(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getInterval(i: Int): CalendarInterval = {
    if (currentIndex == -1) {
      row.getInterval(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.getInterval(i)
      batchRow.rowId = bakID
      res
    }
  }

  /**
   * The struct, array and map getters obtain their columnar views while rowId points at the
   * captured index, and return them only after the restore.
   */
  override def getStruct(i: Int, i1: Int): InternalRow = {
    if (currentIndex == -1) {
      row.getStruct(i, i1)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res : ColumnarRow = batchRow.getStruct(i, i1)
      batchRow.rowId = bakID
      res
    }
  }

  override def getArray(i: Int): ArrayData = {
    if (currentIndex == -1) {
      row.getArray(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res : ColumnarArray = batchRow.getArray(i)
      batchRow.rowId = bakID
      res
    }
  }

  override def getMap(i: Int): MapData = {
    if (currentIndex == -1) {
      row.getMap(i)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res : ColumnarMap = batchRow.getMap(i)
      batchRow.rowId = bakID
      res
    }
  }

  /**
   * The generic getter uses the same index swap, so get(i, dataType) sees the same batch row as
   * the typed getters.
   */
  override def get(i: Int, dataType: DataType): AnyRef = {
    if (currentIndex == -1) {
      row.get(i, dataType)
    } else {
      val batchRow = row.asInstanceOf[ColumnarBatchRowWrapper]
      val bakID = batchRow.rowId
      batchRow.rowId = currentIndex
      val res = batchRow.get(i, dataType)
      batchRow.rowId = bakID
      res
    }
  }
}

/*
 * A Spark typed aggregator that collects the row IDs of a group into one RoaringBitmapArray. Each
 * row's rowIDColName value is turned into a row index and added to the buffer. Partial buffers are
 * combined with mergeBitmaps. The buffer and the output are both Java-serialized.
 */
package org.apache.spark.sql

import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils.getRowIndexFromSeqNo
import org.apache.hudi.common.deletionvector.RoaringBitmapArray
import org.apache.spark.sql.MowUpsertExec.rowIDColName
import org.apache.spark.sql.expressions.Aggregator

class DeletionVectorsAggregator extends Aggregator[Row, RoaringBitmapArray, RoaringBitmapArray] {

  override def zero: RoaringBitmapArray = RoaringBitmapArray(Seq.empty)

  /**
   * Adds to the same buffer and returns it rather than allocating a bitmap per row. The row must
   * carry rowIDColName as a Long sequence number.
   */
  override def reduce(buffer: RoaringBitmapArray, row: Row): RoaringBitmapArray = {
    val rowIndex = getRowIndexFromSeqNo(row.getAs[Long](rowIDColName))
    buffer.add(rowIndex)
    buffer
  }

  override def merge(bitmap1: RoaringBitmapArray, bitmap2: RoaringBitmapArray): RoaringBitmapArray = {
    RoaringBitmapArray.mergeBitmaps(bitmap1, bitmap2)
  }

  override def finish(buffer: RoaringBitmapArray): RoaringBitmapArray = buffer

  override def bufferEncoder = Encoders.javaSerialization[RoaringBitmapArray] // scalastyle:off

  override def outputEncoder = Encoders.javaSerialization[RoaringBitmapArray] // scalastyle:off
}

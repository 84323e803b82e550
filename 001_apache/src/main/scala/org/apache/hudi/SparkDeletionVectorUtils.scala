/*
 * Filters Spark rows of a base file by deletion vectors: each row's commit sequence number becomes
 * a row index through getRowIndexFromSeqNo, and a row is dropped when that index is set in a
 * RoaringBitmapArray. The bitmap is read for the base file within an instant range, optionally
 * limited to committed instants on a timeline, or taken from a broadcast map keyed by file name.
 */
package org.apache.hudi

import _root_.org.apache.hudi.common.deletionvector.DeletionVectorFileUtils.{getCommittedFinalDVForBaseFileInInstantRange, getFinalDVForBaseFileInInstantRange, getRowIndexFromSeqNo}
import _root_.org.apache.hudi.common.deletionvector.RoaringBitmapArray
import _root_.org.apache.hudi.common.model.HoodieRecord.{COMMIT_SEQNO_METADATA_FIELD, FILENAME_METADATA_FIELD}
import _root_.org.apache.hudi.common.table.log.InstantRange
import _root_.org.apache.hudi.common.table.log.InstantRange.RangeType
import _root_.org.apache.hudi.common.table.timeline.HoodieActiveTimeline
import _root_.org.apache.hudi.storage.{HoodieStorage, StoragePath}
import _root_.org.apache.spark.broadcast.Broadcast
import _root_.org.apache.spark.sql.DataFrame

object SparkDeletionVectorUtils {

  /**
   * A FULL range builder applies every deletion vector found for the base file.
   */
  def addFilterByDVForBaseFile(storage: HoodieStorage, baseFile: StoragePath, rows: DataFrame): DataFrame = {
    addFilterByDVForBaseFileInInstantRange(storage, baseFile, rows, InstantRange.builder().rangeType(RangeType.FULL).build())
  }

  def addFilterByDVForBaseFileInInstantRange(storage: HoodieStorage, baseFile: StoragePath, rows: DataFrame, instantRange: InstantRange): DataFrame = {
    val bitmap = getFinalDVForBaseFileInInstantRange(storage, baseFile, instantRange)
    // An empty bitmap returns the DataFrame unchanged, so no filter is added to the plan.
    if (bitmap.isEmpty) {
      rows
    } else {
      addFilterByDV(rows, bitmap)
    }
  }

  def addFilterByCommittedDVForBaseFileInInstantRange(timeline: HoodieActiveTimeline, storage: HoodieStorage, baseFile: StoragePath, rows: DataFrame, instantRange: InstantRange): DataFrame = {
    val bitmap = getCommittedFinalDVForBaseFileInInstantRange(timeline, storage, baseFile, instantRange)
    if (bitmap.isEmpty) {
      rows
    } else {
      addFilterByDV(rows, bitmap)
    }
  }

  def addFilterByCommittedDVForBaseFileInInstantRange(rows: DataFrame, broadcastDvMap: Broadcast[Map[String, RoaringBitmapArray]]): DataFrame = {
    // Rows from files with no map entry are all kept, so a file absent from the map passes even if
    // another file's bitmap holds its index.
    val dvMap = broadcastDvMap.value
    rows.filter(row => {
      val fileName = row.getAs[String](FILENAME_METADATA_FIELD)
      if (dvMap.contains(fileName)) {
        val seqNo = row.getAs[String](COMMIT_SEQNO_METADATA_FIELD)
        !dvMap(fileName).contains(getRowIndexFromSeqNo(seqNo))
      } else {
        true
      }
    })
  }

  def addFilterByDV(rows: DataFrame, bitmap: RoaringBitmapArray): DataFrame = {
    rows.filter(row => {
      val seqNo = row.getAs[String](COMMIT_SEQNO_METADATA_FIELD)
      !bitmap.contains(getRowIndexFromSeqNo(seqNo))
    })
  }
}

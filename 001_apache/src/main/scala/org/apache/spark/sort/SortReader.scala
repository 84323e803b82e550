/*
 * Turns a set of log files into one stream ordered by record key, with at most one record per key.
 * readUnmergedLog scans the logs and feeds records into an ExternalSorter, in batches for ordinary
 * records and one at a time for delete markers. getPureLogIterator then walks the sorted output
 * and folds each run of equal keys through mergeRecord. The companion object holds the pairwise
 * merge rule and the delete checks that both this reader and the compaction merge reader use.
 */
package org.apache.spark.sort

import org.apache.avro.Schema
import org.apache.avro.generic.{GenericRecord, IndexedRecord}
import org.apache.hudi.common.config.TypedProperties
import org.apache.hudi.common.model.{HoodieDeleteRecordDump, HoodieKey, HoodieLogFile, HoodieOperation, HoodieRecord, HoodieRecordMerger}
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.table.log.{HoodieUnMergedLogRecordScanner, InstantRange}
import org.apache.hudi.common.util.{HoodieRecordUtils, ReflectionUtils}
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.internal.schema.InternalSchema

import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.util.collection.ExternalSorter

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
 * Reads log files into a stream sorted by record key and merges records sharing a key.
 */
class SortReader(fullAvroSchema: Schema, requiredAvroSchema: Schema, config: HoodieWriteConfig,
                 supportColumnPrune: Boolean = false, internalSchema: InternalSchema = InternalSchema.getEmptyInternalSchema) extends Logging {
  /**
   * Requires a running Spark task, because TaskContext.get supplies the context and the sorter is
   * stopped when that task completes.
   */
  val logSorter = {
    val context = TaskContext.get
    val sorter = new ExternalSorter[String, HoodieRecord[_], HoodieRecord[_]](context, None, None, Some(Ordering[String]))
    context.addTaskCompletionListener[Unit](_ => sorter.stop())
    sorter
  }

  /**
   * get the sorted log stream, in which records with the same key are merged into one
   *
   */
  def getPureLogIterator(logFiles: Seq[HoodieLogFile], metaClient: HoodieTableMetaClient, latestCommitTimestamp: String,
                         recordMerger: HoodieRecordMerger, instantRangeOpt: org.apache.hudi.common.util.Option[InstantRange])
  : (Iterator[HoodieRecord[_]], UnMergedLogReadStatistic) = {
    val logFileReaderAvroSchema = if (supportColumnPrune) requiredAvroSchema else fullAvroSchema
    log.info("build sort merge iterator")
    // The merger is switched to its precombine mode because here it folds log records into each
    // other.
    val preCombineMerger = HoodieRecordUtils.mergerToPreCombineMode(recordMerger)
    val (logIter, readStatistic) = readUnmergedLog(logFiles, metaClient, logFileReaderAvroSchema, latestCommitTimestamp, instantRangeOpt)
    val sortLogRecordsIterator = logIter.map(x => x._2)
    val payloadProps = readStatistic.payloadProps
    val mergeIter = new Iterator[HoodieRecord[_]] {
      var mergedRecord: HoodieRecord[_] = _
      // The first record is pulled when the iterator is created; null means the log was empty, and
      // hasNext then returns false at once.
      var bufferRecord: HoodieRecord[_] = if (sortLogRecordsIterator.hasNext) sortLogRecordsIterator.next() else null

      // Each call consumes a whole key run, so hasNext must be called exactly once per next. For
      // keys a, a, b: the first call folds both a records and buffers b, the second returns b
      // alone and reaches the end, and the third returns false.
      override def hasNext: Boolean = {
        if (bufferRecord != null) {
          mergedRecord = bufferRecord
          bufferRecord = null
          var sameKey = true
          // loop merge until key change or iterator finish
          while (sameKey && sortLogRecordsIterator.hasNext) {
            bufferRecord = sortLogRecordsIterator.next()
            if (bufferRecord.getRecordKey == mergedRecord.getRecordKey) {
              mergedRecord = SortReader.mergeRecord(mergedRecord, bufferRecord, logFileReaderAvroSchema, payloadProps, preCombineMerger)
            } else {
              // key changed, so keep buffer for the next call
              sameKey = false
            }
          }
          if (sameKey) {
            // means have read to iterator end
            bufferRecord = null
          }
          true
        }
        else {
          false
        }
      }

      override def next(): HoodieRecord[_] = mergedRecord
    }
    (mergeIter, readStatistic)
  }

  /**
   * Scans delta-log files processes blocks
   */
  private def readUnmergedLog(logFiles: Seq[HoodieLogFile], metaClient: HoodieTableMetaClient, logSchema: Schema,
                              latestCommitTimestamp: String, instantRangeOpt: org.apache.hudi.common.util.Option[InstantRange])
  : (Iterator[Product2[String, HoodieRecord[_]]], UnMergedLogReadStatistic) = {
    // Ordinary records are held in a buffer of up to 4096 and flushed into the sorter each time it
    // fills, which bounds memory during the scan. insertAll drains the batch before buffer.clear()
    // runs.
    val maxBatchSize = 4096
    var totalRecords = 0
    val buffer = new ArrayBuffer[HoodieRecord[_]](maxBatchSize)
    val scanner = HoodieUnMergedLogRecordScanner.newBuilder
      .withStorage(metaClient.getStorage)
      .withBasePath(metaClient.getBasePath)
      .withTableMetaClient(metaClient)
      .withLogFilePaths(logFiles.map(logFile => logFile.getPath.toString).asJava)
      .withReaderSchema(logSchema)
      .withLatestInstantTime(latestCommitTimestamp)
      .withReverseReader(false)
      .withInstantRange(instantRangeOpt)
      .withInternalSchema(internalSchema)
      .withRecordMerger(config.getRecordMerger)
      .withBufferSize(config.getMaxDFSStreamBufferSize)
      .withLogRecordScannerCallback(record => {
        // NOTE: This is an inline flushing of the buffer to make sure we could readLog with limited memory
        // footprint
        buffer.append(record)
        totalRecords += 1
        if (buffer.size == maxBatchSize) {
          logSorter.insertAll(buffer.toIterator.map(record => (record.getRecordKey, record)))
          buffer.clear()
        }
      })
      .withLogDeleteRecordScannerCallback(deleteRecord => {
        // Deletes are wrapped as HoodieDeleteRecordDump, which mergeRecord recognizes by type, and
        // are inserted immediately instead of batched; they also count toward totalRecords.
        val dumpRecord = new HoodieDeleteRecordDump(deleteRecord.getHoodieKey, deleteRecord.getOrderingValue)
        totalRecords += 1
        logSorter.insertAll(List(dumpRecord).toIterator.map(record => (record.getRecordKey, record)))
      })
      .build()
    // scan() drives both callbacks. The last partial batch can only be flushed after it returns,
    // and only then is the sorter's iterator taken.
    scanner.scan()
    logSorter.insertAll(buffer.toIterator.map(record => (record.getRecordKey, record)))
    (logSorter.iterator, UnMergedLogReadStatistic(scanner.getTotalRollbacks, scanner.getTotalLogBlocks,
      scanner.getTotalCorruptBlocks, scanner.getTotalLogFiles, totalRecords, scanner.payloadProps))
  }
}

object SortReader {

  /**
   * Reads the operation string at a position taken from the Avro reader schema, so the row must
   * share that field order. Without the field, no row counts as a delete.
   */
  def isDeleteOperation(r: InternalRow, hasOperationField: Boolean, operationFieldPos: Int): Boolean = {
    if (hasOperationField) {
      HoodieOperation.fromName(r.getString(operationFieldPos)) == HoodieOperation.DELETE
    } else {
      false
    }
  }

  def isDeleteOperation(r: GenericRecord, hasOperationField: Boolean, operationFieldPos: Int): Boolean = {
    if (hasOperationField) {
      HoodieOperation.fromName(r.get(operationFieldPos).toString) == HoodieOperation.DELETE
    } else {
      false
    }
  }

  /**
   * Looks up the operation field in the record's own schema; a missing field or a null value means
   * the record is not a delete.
   */
  def hasDeleteChangeLog(avroRecord: IndexedRecord): Boolean = {
    if (avroRecord.getSchema.getField(HoodieRecord.OPERATION_METADATA_FIELD) != null) {
      val opIndex = avroRecord.getSchema.getField(HoodieRecord.OPERATION_METADATA_FIELD).pos()
      val value = avroRecord.get(opIndex)
      if (value != null) {
        return HoodieOperation.isDelete(HoodieOperation.fromName(value.toString))
      } else {
        return false
      }
    } else {
      return false
    }
  }

  /**
   * Every branch returns the copy() of whichever record it chose.
   */
  def mergeRecord(prevRecord: HoodieRecord[_], newRecord: HoodieRecord[_], readerSchema: Schema,
                  payloadProps: TypedProperties, recordMerger: HoodieRecordMerger)
  : HoodieRecord[_] = {
    val key = newRecord.getRecordKey
    // without a previous record the new record is taken
    if (prevRecord == null) {
      newRecord.copy()
    } else {
      val isPrevRecordDelete = prevRecord.isInstanceOf[HoodieDeleteRecordDump]
      val isNewRecordDelete = newRecord.isInstanceOf[HoodieDeleteRecordDump]
      // when either record is a delete, keep the one with the bigger ordering value; on ties the new record wins
      if (isNewRecordDelete || isPrevRecordDelete) {
        val newOrderingVal: Comparable[Any] = newRecord.getOrderingValue(readerSchema, payloadProps).asInstanceOf[Comparable[Any]]
        val preOrderingVal: Comparable[Any] = prevRecord.getOrderingValue(readerSchema, payloadProps).asInstanceOf[Comparable[Any]]

        // The previous record wins only if the new value is not the default, both values are the
        // same class, and the previous value is strictly greater. For example, prev 5 against new
        // 3 keeps prev, while prev 5 against new 5 or new 0 takes new.
        val choosePrev = newOrderingVal != 0 && // newOrderingVal == 0 is default value
          ReflectionUtils.isSameClass(preOrderingVal, newOrderingVal) && preOrderingVal.compareTo(newOrderingVal) > 0

        if (choosePrev) {
          prevRecord.copy()
        } else {
          newRecord.copy()
        }

      } else {
        // Neither record is a delete, so the configured merger combines them with the previous
        // record passed first.
        val combinedRecord = recordMerger.merge(prevRecord, readerSchema,
          newRecord, readerSchema, payloadProps).get().getLeft.asInstanceOf[HoodieRecord[_ <: HoodieRecord[_ <: AnyRef]]]
        // a combined record whose data differs from prevRecord is taken as the new record
        if (combinedRecord.getData != prevRecord.getData) {
          // The result is rebuilt with the new record's key, partition path, operation and current
          // location. The location is set while the record is unsealed, and the record is sealed
          // again afterwards.
          val latestHoodieRecord = combinedRecord.newInstance(new HoodieKey(key, newRecord.getPartitionPath), newRecord.getOperation)
          latestHoodieRecord.unseal()
          latestHoodieRecord.setCurrentLocation(newRecord.getCurrentLocation)
          latestHoodieRecord.seal()
          latestHoodieRecord.copy()
        } else {
          prevRecord.copy()
        }
      }
    }
  }

}

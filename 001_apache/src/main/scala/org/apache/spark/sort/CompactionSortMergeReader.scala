/*
 * Merges a base file's records with its log files' records by walking both streams in ascending
 * record-key order, like a sort-merge join. The base stream is built at construction and sorted by
 * ParquetFileSortReader unless the file path marks it as already sorted. The log stream has
 * already been sorted and folded per key by SortReader, and setUpLogReader attaches it later along
 * with the scan statistics whose payload properties the merge uses. getMergedIter then pairs the
 * records: equal keys go through the record merger, a key found on only one side is emitted as is,
 * and deletes are dropped.
 */
package org.apache.spark.sort

import org.apache.avro.Schema
import org.apache.avro.generic.{GenericRecord, IndexedRecord}

import org.apache.hudi.HoodieConversionUtils.toScalaOption
import org.apache.hudi.common.config.TypedProperties
import org.apache.hudi.common.model.{HoodieLogFile, HoodieRecord, HoodieRecordCompatibilityInterface, HoodieRecordMerger}
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.hudi.common.table.log.InstantRange
import org.apache.hudi.common.util.PayloadUtils
import org.apache.hudi.config.HoodieWriteConfig

import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow

import java.util.{List => JList, Iterator => JIterator}

import scala.collection.JavaConverters._

class CompactionSortMergeReader(parquetIterOption: org.apache.hudi.common.util.Option[JIterator[HoodieRecord[_]]],
                                metaClient: HoodieTableMetaClient,
                                baseFilePath: String,
                                readerSchema: Schema,
                                recordMerge: HoodieRecordMerger,
                                config: HoodieWriteConfig,
                                instantRangeOpt: org.apache.hudi.common.util.Option[InstantRange],
                               ) extends Logging {

  {
    val checkFields = metaClient.getTableConfig.getRecordKeyFieldProp
    // Construction fails with IllegalArgumentException unless the table populates meta fields and
    // the record-key property check passes, because merging keys every record on the record-key
    // meta field.
    if (!(checkFields.size > 1 && metaClient.getTableConfig.populateMetaFields())) {
      throw new IllegalArgumentException("sort merge not support no meta fields table")
    }
  }

  val keyFields = HoodieRecord.RECORD_KEY_METADATA_FIELD

  lazy val parquetPayload = {
    val props = new TypedProperties
    if (metaClient.getTableConfig.getPreCombineField != null) {
      props.setProperty("hoodie.payload.ordering.field", metaClient.getTableConfig.getPreCombineField)
    }
    // add table name
    props.setProperty("hoodie.table.name", metaClient.getTableConfig.getTableName)
    TypedProperties.putAll(props, PayloadUtils.getPartialUpdatePayloadProps(metaClient.getTableConfig.propsMap))
    props
  }

  /**
   * This stays null until setUpLogReader runs, so that call must come before the merged iterator
   * is consumed.
   */
  var logIter: Iterator[HoodieRecord[_]] = _

  /**
   * With no log files, setUpLogReader sets this to null. Merging is unaffected because the empty
   * log stream never reaches productRight or productMerge, but getScanStatist then returns null.
   */
  var logReadStatistic: UnMergedLogReadStatistic = UnMergedLogReadStatistic(0, 0, 0, 0, 0, null)

  /**
   * The position of the operation meta field in readerSchema, or -1 when it is absent;
   * isDeleteOperation reads the position only when the flag is true.
   */
  val (hasOperationField, operationFieldPos) = {
    val operationField = readerSchema.getField(HoodieRecord.OPERATION_METADATA_FIELD)
    if (operationField != null) {
      (true, operationField.pos())
    } else {
      (false, -1)
    }
  }

  def setUpLogReader(logFiles: JList[HoodieLogFile], latestCommitTimestamp: String): Unit = {
    val readRes = if (!logFiles.isEmpty) {
      new SortReader(readerSchema, readerSchema, config).getPureLogIterator(logFiles.asScala,
        metaClient, latestCommitTimestamp, recordMerge, instantRangeOpt)
    }
    else {
      (Nil.toIterator, null)
    }
    logIter = readRes._1
    logReadStatistic = readRes._2
  }

  def getScanStatist(): UnMergedLogReadStatistic = {
    this.logReadStatistic
  }

  /**
   * Built eagerly at construction: each record first gets its key from the record-key meta field,
   * so base records end up in the same ascending string-key order as the log stream.
   */
  val baseIter: Iterator[HoodieRecord[_]] = toScalaOption(parquetIterOption)
    .map(_.asScala)
    .map(iter => {
      val filledIter = iter.map(record =>
        record.setRecordKey(readerSchema, keyFields)
      )

      // The second '_'-separated part of the base file path acts as a marker; if it contains 's',
      // the records are taken as already sorted and the sort is skipped.
      val recordMergerMate = baseFilePath.split("_")(1)
      val sorted = if (recordMergerMate.contains("s")) {
        // had sorted, no need sort again
        filledIter
      } else {
        new ParquetFileSortReader().sort(filledIter)
      }
      sorted
    })
    .getOrElse(Nil.toIterator)

  def getJavaMergedIter(): JIterator[HoodieRecord[_]] = {
    this.getMergedIter().asJava
  }

  def getMergedIter(): Iterator[HoodieRecord[_]] = {
    // hasNext does the work: each call advances the inputs and prepares recordToLoad, while next
    // only returns it. Callers must therefore call hasNext exactly once before each next, which
    // the filter below does.
    val mergeIter = new Iterator[HoodieRecord[_]] {

      var recordToLoad: HoodieRecord[_] = _
      private var leftBaseFileRecord: HoodieRecord[_] = _
      private var rightLogFileRecord: HoodieRecord[_] = _
      // Starts at Both so the first hasNext pulls one record from each side; after that it names
      // the side or sides whose current record was consumed.
      private var advanceDirection = AdvanceDirection.Both

      private def advancedLeft() = {
        if (baseIter.hasNext) {
          leftBaseFileRecord = baseIter.next()
        } else {
          leftBaseFileRecord = null
        }
      }

      private def advanceRight() = {
        if (logIter.hasNext) {
          rightLogFileRecord = logIter.next()
        } else {
          rightLogFileRecord = null
        }
      }

      def productLeft(): Unit = {
        recordToLoad = leftBaseFileRecord
        advanceDirection = AdvanceDirection.Left
      }

      def productRight(): Unit = {
        // advance right at a deleted record , recordToLoad will as null
        recordToLoad = if (rightLogFileRecord.isDelete(readerSchema, logReadStatistic.payloadProps)) {
          null
        } else {
          rightLogFileRecord
        }
        val avroRecordOpt = rightLogFileRecord.toIndexedRecord(readerSchema, logReadStatistic.payloadProps)
        // use delete ChangeLog to delete
        if (avroRecordOpt.isPresent) {
          val avroRecord = avroRecordOpt.get().getData.asInstanceOf[IndexedRecord]
          // A log record is also dropped when its Avro form carries a delete value in the
          // operation field.
          if (avroRecord != null && SortReader.hasDeleteChangeLog(avroRecord)) {
            recordToLoad = null
          }
        }
        advanceDirection = AdvanceDirection.Right
      }

      def productMerge(): Unit = {
        // A merger that returns no record is treated as a delete. For Spark records the result row
        // is checked for DELETE directly; otherwise the result is first converted to Avro with the
        // schema the merger returned.
        recordToLoad = if (HoodieRecord.HoodieRecordType.SPARK == recordMerge.getRecordType) {
          toScalaOption(recordMerge.merge(leftBaseFileRecord, readerSchema,
            rightLogFileRecord, readerSchema, logReadStatistic.payloadProps)) match {
            case Some(combinedRecord) =>
              val data = combinedRecord.getLeft.getData.asInstanceOf[InternalRow]
              if (SortReader.isDeleteOperation(data, hasOperationField, operationFieldPos)) {
                null
              } else {
                combinedRecord.getLeft
              }
            case _ => null
          }
        }
        else {
          toScalaOption(recordMerge.merge(leftBaseFileRecord, readerSchema,
            rightLogFileRecord, readerSchema, logReadStatistic.payloadProps)) match {
            case Some(combinedRecord) =>
              val avroRecord = combinedRecord.getLeft
                .asInstanceOf[HoodieRecordCompatibilityInterface]
                .toIndexedRecord(combinedRecord.getRight, logReadStatistic.payloadProps)
                .get()
                .getData
                .asInstanceOf[GenericRecord]
              if (SortReader.isDeleteOperation(avroRecord, hasOperationField, operationFieldPos)) {
                null
              }
              else {
                // The key is set again from the record-key meta field so the merged record carries
                // it like the base records do.
                combinedRecord.getLeft.setRecordKey(readerSchema, keyFields)
                combinedRecord.getLeft
              }
            case _ => null
          }
        }
        // The merge consumed the current record on both sides, so both advance on the next call.
        advanceDirection = AdvanceDirection.Both
      }

      override def hasNext: Boolean = hasNextInternal

      /*
      after the judge of hasNext , the two FileIterator can get the comparable records by advanceDirection

       */
      private def hasNextInternal: Boolean = {
        advanceDirection match {
          case AdvanceDirection.Both =>
            advancedLeft
            advanceRight
          case AdvanceDirection.Left =>
            advancedLeft
          case AdvanceDirection.Right =>
            advanceRight
        }
        // merge
        if (leftBaseFileRecord != null && rightLogFileRecord != null) {
          val baseKey = leftBaseFileRecord.getRecordKey
          val logKey = rightLogFileRecord.getRecordKey
          // Both streams ascend by key, so the smaller key is emitted and only its side advances.
          // For example, base "b" against log "a" compares above 0, so log record "a" is emitted
          // and "b" waits for the next call.
          Ordering[String].compare(baseKey, logKey) match {
            case 0 =>
              productMerge
            case c if c > 0 =>
              productRight
            case _ =>
              productLeft
          }
          true
        } else if (leftBaseFileRecord != null && rightLogFileRecord == null) {
          productLeft
          true
        } else if (leftBaseFileRecord == null && rightLogFileRecord != null) {
          productRight
          true
        } else {
          false
        }
      }

      override def next(): HoodieRecord[_] = recordToLoad
    }

    // deleted records are loaded as null, so filter them out
    mergeIter.filter(v => v != null)
  }
}

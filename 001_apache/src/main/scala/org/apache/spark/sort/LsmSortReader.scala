/*
 * Reads a Hudi file slice as one row iterator by merging a base parquet file, parquet log blocks
 * and delete blocks by record key. Each source is wrapped in a ChildReader that holds one row of
 * lookahead. PriorityBasedIterator keeps pulling the reader whose head row has the smallest key
 * and gathers rows with equal keys into a MergeBuffer, whose result is emitted once a larger key
 * appears. The row comparator comes from the preCombine field and the merge buffer from the
 * payload class. Unmerged reads skip all of this and concatenate the sources.
 */
package org.apache.spark.sort

import java.lang
import java.util.{ArrayList, Comparator, PriorityQueue}

import org.apache.hadoop.fs.Path
import org.apache.hudi.common.model.HoodieRecord
import org.apache.hudi.common.table.log.block.HoodieDeleteBlock
import org.apache.hudi.common.table.{HoodieTableConfig, HoodieTableMetaClient}
import org.apache.hudi.common.util.collection.Pair
import org.apache.hudi.config.HoodieWriteConfig
import org.apache.hudi.exception.HoodieException
import org.apache.hudi.internal.schema.InternalSchema
import org.apache.hw.row.ColumnarBatchRowWrapper
import org.apache.hw.sort.util.SparkLogReaderUtils
import org.apache.spark.internal.Logging
import org.apache.spark.paths.SparkPath
import org.apache.spark.sort.LsmSortReader.{ChildReader, PriorityBasedIterator}
import org.apache.spark.sort.merge.{LatestMergeBuffer, MergeBuffer}
import org.apache.spark.sql.CompareConverter
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.PartitionedFile
import org.apache.spark.sql.types.{StringType, StructField, StructType}

import scala.collection.JavaConverters._

/**
  * A sort reader using LSM tree sort for Hoodie.
  *
  */
class LsmSortReader(
            mc: HoodieTableMetaClient,
            writeConfig: HoodieWriteConfig,
            readerSchema: StructType,
            // reader for parquet file or log
            rowReader: PartitionedFile => Iterator[InternalRow],
            baseFileOpt: Option[(String, Long)] = Option.empty,
            logPaths: Seq[String],
            LogsMinMax: Seq[(String, String)] = Seq()) extends Logging {


  /**
   * Throws when there is no base file and no parquet or delete block. In unmerged mode it returns
   * the base file followed by the log blocks; otherwise it merges every source by record key and
   * drops null results.
   */
  def buildIter(maxInstantTime: String, internalSchema: Option[InternalSchema], unMerged: Boolean): Iterator[InternalRow] = {
    logInfo(s"start build lsm reader")
    val scanBlocks = SparkLogReaderUtils.getLogBlocks(mc, writeConfig, logPaths.asJava, maxInstantTime)
    if (baseFileOpt.isEmpty && scanBlocks.parquetBlocks.isEmpty && scanBlocks.deleteBlocks.isEmpty) {
      throw new HoodieException("base file and log file cannot be empty at the same time")
    }

    // Each parquet log block is read whole, from offset 0 to its recorded length, and tagged with
    // its block index as the priority handed to the merge buffer.
    val parquetBlockReaders = scanBlocks.parquetBlocks.asScala map { x =>
      val bInfo: Pair[String, lang.Long] = x.getLeft
      val index: lang.Integer = x.getRight
      val readFile = PartitionedFile(InternalRow.empty, SparkPath.fromPath(new Path(bInfo.getLeft)), 0, bInfo.getRight)
      new ChildReader(rowReader(readFile), index)
    }

    // The base file gets priority -1, which travels with each of its rows into the merge buffer.
    val parquetReaders = if (baseFileOpt.isDefined) {
      val readFile = PartitionedFile(InternalRow.empty, SparkPath.fromPath(new Path(baseFileOpt.get._1)), 0, baseFileOpt.get._2)
      Seq(new ChildReader(rowReader(readFile), -1))
    } else {
      Seq.empty
    }

    if (unMerged) {
      // Delete blocks are rejected because plain concatenation cannot cancel rows read earlier.
      if (!scanBlocks.deleteBlocks.isEmpty) {
        throw new UnsupportedOperationException("unmerged read not support delete block")
      }
      return (parquetReaders ++ parquetBlockReaders).toIterator.flatMap(f => f)
    }

    val containsOperation = readerSchema.fieldNames.contains(HoodieRecord.OPERATION_METADATA_FIELD)
    val changeLogEnable = mc.getTableConfig.getBooleanOrDefault(HoodieTableConfig.CHANGE_LOG_ENABLE)

    // Example: reader schema (_hoodie_record_key, v) with changelog on and no operation column
    // becomes (_hoodie_operation, _hoodie_record_key, v), so changelogIndex is 0 and the key moves
    // to index 1.
    val mergeSchema = if (changeLogEnable && !containsOperation) {
      logInfo(s"embed _hoodie_operation column")
      StructType(Seq(StructField(HoodieRecord.OPERATION_METADATA_FIELD, StringType, false)) ++ readerSchema.fields)
    } else {
      readerSchema
    }

    // index of the operation column when changelog is enabled
    val changelogIndex = if (changeLogEnable) {
      mergeSchema.fieldIndex(HoodieRecord.OPERATION_METADATA_FIELD)
    } else {
      -1
    }

    val deleteReaders = scanBlocks.deleteBlocks.asScala map { x =>
      new ChildReader(createDeleteIter(mergeSchema, x.getLeft,
        HoodieRecord.RECORD_KEY_METADATA_FIELD, mc.getTableConfig.getPreCombineField), x.getRight)
    }

    // The record-key index is taken from mergeSchema, so it allows for a prepended operation
    // column.
    new PriorityBasedIterator(parquetReaders ++ parquetBlockReaders ++ deleteReaders,
      createMergeBuffer(writeConfig,
      LsmSortReader.createMergeCompactor(mergeSchema, mc.getTableConfig.getPreCombineField), changelogIndex),
      mergeSchema.fieldIndex(HoodieRecord.RECORD_KEY_METADATA_FIELD)).filter(_ != null)
  }

  /**
   * Delete rows are built in the full merge schema, with only the key and ordering columns set and
   * every other column null. This lets the comparators read those columns at the same indices as
   * in data rows. fieldIndex throws if either column is absent.
   */
  def createDeleteIter(sparkSchema: StructType,
                       dataBlock: HoodieDeleteBlock, primaryKey: String, preCombine: String): Iterator[DeleteInternalRow] = {
    val keyIndex = sparkSchema.fieldIndex(primaryKey)
    val combineIndex = sparkSchema.fieldIndex(preCombine)
    dataBlock.getRecordsToDelete.map { d =>
      // row carrying only the record key and the ordering value of the deleted record
      val buffer = new ArrayList[Any](sparkSchema.size)
      (0 to sparkSchema.size - 1).foreach(buffer.add(_, null))
      buffer.set(keyIndex, d.getRecordKey)
      buffer.set(combineIndex, d.getOrderingValue)
      new DeleteInternalRow(buffer.asScala.toArray)
    }.toIterator
  }

  /**
   * Only DefaultHoodieRecordPayload is supported; any other payload class throws.
   */
  def createMergeBuffer(writeConfig: HoodieWriteConfig, comparator: Comparator[InternalRow], changelogIndex: Int): MergeBuffer = {
    val payload = writeConfig.getProps.getString("hoodie.datasource.write.payload.class")
    if ("org.apache.hudi.common.model.DefaultHoodieRecordPayload".equals(payload)) {
      new LatestMergeBuffer(comparator, changelogIndex)
    } else {
      throw new UnsupportedOperationException(s"unImplement payload: $payload")
    }
  }
}

object LsmSortReader {

  /**
   * map.get(col).get throws NoSuchElementException when the column is not in the schema. Otherwise
   * the comparator orders rows by that column, using its field type and position.
   */
  def createMergeCompactor(sparkSchema: StructType, col: String): Comparator[InternalRow] = {
    val map: Map[String, (StructField, Int)] = sparkSchema.fields.zipWithIndex.map(x => (x._1.name, x)).toMap
    val colPair: (StructField, Int) = map.get(col).get
    CompareConverter.createCompactorFromSparkType(colPair._1, colPair._2)
  }

  /**
   * The lookahead row in nextRow lets the priority queue compare readers by their head row.
   * hasNext must fill nextRow before next is called.
   */
  class ChildReader(iter: Iterator[InternalRow], val priority: Int) extends Iterator[InternalRow] {
    var isBatchRow: Boolean = false
    var nextRow: InternalRow = _

    def doHasNext: Boolean = {
      if (!iter.hasNext) {
        return false
      }
      nextRow = iter.next()
      true
    }

    override def hasNext: Boolean = {
      if (nextRow == null) {
        doHasNext
      } else {
        true
      }
    }

    /**
     * Rows are copied unless they are a ColumnarBatchRowWrapper that reports no copy is needed,
     * since a source may reuse one row object across pulls.
     */
    override def next(): InternalRow = {
      val row = nextRow
      nextRow = null
      if (row.isInstanceOf[ColumnarBatchRowWrapper]
        && !row.asInstanceOf[ColumnarBatchRowWrapper].needCopy()) {
        row
      } else {
        row.copy()
      }
    }
  }

  /**
   * The merge is only correct if each reader yields rows in ascending record-key order.
   */
  class PriorityBasedIterator(readers: Seq[ChildReader], mergeBuffer: MergeBuffer, primaryKeyIndex: Int) extends Iterator[InternalRow] {
    /**
     * Calling hasNext here also loads each reader's head row, which the queue comparator reads as
     * soon as the readers are added.
     */
    val nonEmptyReaders: Seq[ChildReader] = readers.filter(_.hasNext)
    val queue = new PriorityQueue[ChildReader](nonEmptyReaders.size, (o1: ChildReader, o2: ChildReader)
         => o1.nextRow.getUTF8String(primaryKeyIndex).compareTo(o2.nextRow.getUTF8String(primaryKeyIndex)))
    val keyComparator: Comparator[InternalRow] = (r1: InternalRow, r2: InternalRow)
      => r1.getUTF8String(primaryKeyIndex).compareTo(r2.getUTF8String(primaryKeyIndex))
    queue.addAll(nonEmptyReaders.asJava)

    override def hasNext: Boolean = !queue.isEmpty

    def test(a: InternalRow, b: InternalRow): Boolean = keyComparator.compare(a, b) == 0

    /**
     * Example: reader A has keys [a, b] and reader B has [a]. First call: A's a is buffered, B's a
     * matches and is drained, then A's b mismatches, so the merged a is returned. Second call: b
     * is buffered, the queue empties, and b is returned.
     */
    override def next(): InternalRow = {
      while (!queue.isEmpty) {
        val bRow: InternalRow = mergeBuffer.peek()
        // mergeBuffer is empty
        if (bRow == null) {
          val iter = queue.poll()
          mergeBuffer.add(iter.next(), iter.priority)
          if (iter.hasNext) {
            queue.add(iter)
          }
        } else {
          val iter = queue.poll()
          // All consecutive rows with the buffered key are drained from this reader before it is
          // requeued, so its head row then holds a larger key.
          if (test(bRow, iter.nextRow)) {
            while (iter.hasNext && test(bRow, iter.nextRow)) {
              mergeBuffer.add(iter.next(), iter.priority)
            }
            if (iter.hasNext) {
              queue.add(iter)
            }
          } else {
            if (iter.hasNext) {
              queue.add(iter)
            }
            // means merge buffer contains data
            val res = mergeBuffer.getResult()
            mergeBuffer.reset()
            return res
          }
        }
      }

      // Once the queue is empty, the last buffered group is flushed.
      val res = mergeBuffer.getResult()
      mergeBuffer.reset()
      res
    }
  }
}

/*
 * Finds which existing rows are touched by a newly written file, matching rows by primary key
 * within one bucket, and reports each match as a (partition, file name, seqNo) triple. Old rows
 * come from the base files of the given file slices, with rows flagged in deletion vectors
 * dropped. The new file is the build side. In Sort mode, both sides are key-sorted and walked
 * together as a merge join; the old files are combined through the min-heap in the companion
 * object. In Hash mode, the new file is loaded into a map and the old rows are probed against it.
 */
package org.apache.spark.sql

import org.apache.hadoop.fs.Path
import org.apache.hudi.common.deletionvector.DeletionVectorFileUtils
import org.apache.hudi.common.model.FileSlice
import org.apache.hudi.common.table.HoodieTableMetaClient
import org.apache.spark.internal.Logging
import org.apache.spark.sort.{AdvanceDirection, UnsafeSortReader}
import org.apache.spark.sql.MergeMode.{Hash, Sort}
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.execution.datasources.PartitionedFile
import org.apache.spark.sql.types._

import scala.collection.mutable

/**
 * To Implement Bucket Merge Join
 */
class BucketMergeExec(metaClient: HoodieTableMetaClient,
                      structType: StructType,
                      readFunction: PartitionedFile => Iterator[InternalRow])
  extends Logging {

  /**
   * Used as both the input and the output schema of every UnsafeSortReader below.
   */
  val requiredSchema: StructType = SelectedFieldSet.getSchema(structType, metaClient)
  /**
   * The configured field name is trimmed, so a name of only whitespace counts as no preCombine
   * field.
   */
  val preCombineKeyField: String = metaClient.getTableConfig.getPreCombineField.trim();
  val isPreCombineKeyUsed: Boolean = preCombineKeyField.nonEmpty
  /**
   * Compare the two InternalRows' preCombineKeys
   * @param row1 base
   * @param row2 log
   */
  def comparePreCombineKey(row1: InternalRow, row2: InternalRow): InternalRow = {
    /**
     * Compare the preCombine field
     * @tparam T  FieldType
     */
    def compare[T <: Comparable[T]](getter: (InternalRow, Int) => T): InternalRow = {
      (getter(row1, SelectedFieldSet.preCombineKey.id).compareTo(getter(row2, SelectedFieldSet.preCombineKey.id)) <= 0) match {
        case true => row1
        case false => row2
      }
    }

    def compareRes(compareResult: Boolean): InternalRow = {
      compareResult match {
        case true => row1
        case false => row2
      }
    }

    if (isPreCombineKeyUsed) {
      structType.fields.find(f => f.name.equals(preCombineKeyField)).get.dataType match {
        case IntegerType => {
          compare[java.lang.Integer](_.getInt(_))
        }
        case ShortType => {
          compare[java.lang.Short](_.getShort(_))
        }
        case BooleanType => {
          compare[java.lang.Boolean](_.getBoolean(_))
        }
        // Each byte array is turned into a String with the platform charset, and the two are
        // compared lexicographically.
        case BinaryType => {
          compareRes(new String(row1.getBinary(SelectedFieldSet.preCombineKey.id)).compareTo(new String(row2.getBinary(SelectedFieldSet.preCombineKey.id))) <= 0)
        }
        // Spark stores dates internally as an int day count and timestamps as a long, so the plain
        // numeric compare orders them in time.
        case DateType => {
          compare[java.lang.Integer](_.getInt(_))
        }
        case TimestampType => {
          compare[java.lang.Long](_.getLong(_))
        }
        case StringType => {
          compare[String](_.getString(_))
        }
        case LongType => {
          compare[java.lang.Long](_.getLong(_))
        }
        case DoubleType => {
          compare[java.lang.Double](_.getDouble(_))
        }
        case t: DecimalType => {
          compareRes(row1.getDecimal(SelectedFieldSet.preCombineKey.id,
            t.precision,
            t.scale).compare(row2.getDecimal(SelectedFieldSet.preCombineKey.id,
            t.precision,
            t.scale)) <= 0)
        }
        case d => throw new UnsupportedOperationException(s"Unsupported data type in precombine field ${d}")
      }
    } else {
      // Without a preCombine field, row1 is always returned.
      row1
    }
  }

  /**
   * read the files and merge them
   */
  def createStreamIter(files: Seq[FileSlice], sort: Boolean = true): Iterator[InternalRow] = {
    val readers = files.map(f => {
      val path = new Path(metaClient.getBasePath, f.getBaseFile.get().getPath).toString
      val readFile = PartitionedFile(InternalRow.empty, path, 0, f.getTotalFileSize)
      val parquetIter = readFunction(readFile)
      if (f.getDvFile().isPresent) {
        log.info("Load Deletion vectors from path " + f.getDvFile())
        val bitmap = DeletionVectorFileUtils.loadAndMergeDVs(
          DeletionVectorFileUtils.loadActualDVs(f.getDvFile().get(), metaClient.getStorage))
        // Drop the rows marked as deleted in the deletion vectors
        parquetIter.filter(row => {
          val recordRowID = getRowID(row)
          !bitmap.contains(recordRowID)
        })
      } else {
        parquetIter
      }
    })
    if (sort) {
      BucketMergeExec.createMinHeapIter(readers.map(reader => new UnsafeSortReader(requiredSchema, requiredSchema, false).sort(reader)))
    } else {
      readers.reduceLeft(_ ++ _)
    }

  }
  /**
   * The row position used for the deletion-vector lookup comes from parsing the row's seqNo
   * string.
   */
  private def getRowID(record: InternalRow): Long = DeletionVectorFileUtils.getRowIndexFromSeqNo(record.getUTF8String(SelectedFieldSet.seqNo.id).toString)

  /**
   * The new file's rows are fully sorted by UnsafeSortReader before any is returned, and they form
   * the build side of sortRun.
   */
  def createBuildIter(writeInfo: WriteInfo): Iterator[InternalRow] = {
    val writeFile = PartitionedFile(InternalRow.empty, new Path(metaClient.getBasePath, writeInfo.path).toString, 0, writeInfo.length)
    val unsafeSorter = new UnsafeSortReader(requiredSchema, requiredSchema, false)
    unsafeSorter.sort(readFunction(writeFile))
  }

  /**
   * Rows are copied because the sorter may hand back reused buffers. If a primary key appears
   * twice, toMap keeps the later row.
   */
  def createHashMap(writeInfo: WriteInfo): Map[String, InternalRow] = {
    createBuildIter(writeInfo).map(f => (f.getUTF8String(SelectedFieldSet.primaryKey.id).toString, f.copy())).toMap
  }

  /**
   * Run the merge in the mode of the work
   */
  def run(work: MergeWork): Iterator[(String, String, String)] = {
    work.mode match {
      case Sort => sortRun(work)
      case Hash => hashRun(work)
    }
  }

  /**
   * The old rows are read unsorted, since only key lookups are needed. An old row with no key in
   * the map yields null, and the filter drops it.
   */
  def hashRun(work: MergeWork): Iterator[(String, String, String)] = {
    val streamIter = createStreamIter(work.oldFiles, false)
    val hashMap = createHashMap(work.newFile)

    streamIter.map(element => {
      val recordKey = element.getUTF8String(SelectedFieldSet.primaryKey.id).toString
      if (hashMap.contains(recordKey) && isPreCombineKeyUsed) {
        val newRecord = hashMap(recordKey)
        getResult(comparePreCombineKey(element, newRecord))
      } else if (hashMap.contains(recordKey) && !isPreCombineKeyUsed) {
        getResult(element)
      } else {
        null
      }
    }).filter(f => f != null)
  }
  /**
   * The triple is taken from whichever row was chosen, so the winner of the preCombine compare
   * decides which location is reported.
   */
  private def getResult(record: InternalRow) = (record.getUTF8String(SelectedFieldSet.partition.id).toString,
    record.getUTF8String(SelectedFieldSet.fileName.id).toString,
    record.getUTF8String(SelectedFieldSet.seqNo.id).toString)
  /**
   * Merge join over two key-sorted inputs. For example, with stream keys a, c and build keys b, c:
   * a < b gives null and advances left; c > b gives null and advances right; c = c merges; then
   * both sides run out.
   */
  def sortRun(work: MergeWork): Iterator[(String, String, String)] = {
    // initialize All Stream and Build Iterator
    val streamIter = createStreamIter(work.oldFiles)
    val buildIter = createBuildIter(work.newFile)
    new Iterator[(String, String, String)] {
      // Holds null on steps that only skip a key, and the trailing filter removes those nulls.
      var res: (String, String, String) = _
      private var streamRecord: InternalRow = _
      private var buildRecord: InternalRow = _
      // Starts as Both so that the first hasNext loads the head of each side.
      private var advanceDirection: AdvanceDirection.Value = AdvanceDirection.Both
      private def advancedLeft(): Unit = {
        if (streamIter.hasNext) {
          streamRecord = streamIter.next()
        } else {
          streamRecord = null
        }
      }
      private def advanceRight(): Unit = {
        if (buildIter.hasNext) {
          buildRecord = buildIter.next()
        } else {
          buildRecord = null
        }
      }
      // Product One Record from two Iterator
      def productLeft(): Unit = {
        res = null
        advanceDirection = AdvanceDirection.Left
      }
      def productRight(): Unit =  {
        res = null
        advanceDirection = AdvanceDirection.Right
      }
      def productMerge(): Unit = {
        res = getResult(comparePreCombineKey(streamRecord, buildRecord))
        advanceDirection = AdvanceDirection.Both
      }
      // Each call moves the cursors, so it must be paired with exactly one next. The filter
      // wrapper calls it once per element.
      override def hasNext: Boolean = hasNextInternal

      private def hasNextInternal: Boolean = {
        advanceDirection match {
          case AdvanceDirection.Both => {
            advancedLeft()
            advanceRight()
          }
          case AdvanceDirection.Right => {
            advanceRight()
          }
          case AdvanceDirection.Left => {
            advancedLeft()
          }
        }
        // Iteration ends as soon as either side is exhausted, because the remaining keys on the
        // other side cannot match.
        if (streamRecord != null && buildRecord != null) {
          // Means has More Data From Stream and Build.
          val baseKey = streamRecord.getUTF8String(SelectedFieldSet.primaryKey.id).toString
          val buildKey = buildRecord.getUTF8String(SelectedFieldSet.primaryKey.id).toString
          val compareResult = baseKey.compareTo(buildKey)
          if (compareResult == 0) {
            // Two Key Equal!!
            productMerge()
          } else if (compareResult > 0) {
            // Base > Build: the build record has no match, skip it
            productRight()
          } else {
            // Base < Build: the stream record has no match, skip it
            productLeft()
          }
          true
        } else {
          // One of the iterators is exhausted.
          false
        }
      }

      override def next(): (String, String, String) = res
    }.filter(f => f != null)
  }
}

object BucketMergeExec extends Logging {

  /**
   * Peeks one row ahead so the heap can order sources by their current head. A null head means the
   * source is empty. The first row is fetched eagerly when the wrapper is built.
   */
  def wrappedBufferIter(iter: Iterator[InternalRow]): BufferedIterator[InternalRow] = {
    new BufferedIterator[InternalRow] {
      private var nextElement: InternalRow = if (iter.hasNext) iter.next() else null

      override def head: InternalRow = nextElement

      private def doHasNext: Boolean = {
        if (nextElement == null && iter.hasNext) {
          nextElement = iter.next()
          true
        } else if (nextElement != null) {
          true
        } else {
          false
        }
      }

      override def hasNext: Boolean = nextElement != null || doHasNext

      // Clears the peeked slot. head stays null until hasNext refills it, which is why
      // createMinHeapIter calls hasNext before re-enqueueing. The row is copied so later reads
      // from the source cannot overwrite it.
      override def next(): InternalRow = {
        val res = nextElement
        nextElement = null
        res.copy()
      }
    }
  }

  /**
   * This code is similar to the Merge Sort
   * Use the Heap to Sort Multi Small Sort Tables
   * @param iters Input Iterators
   */
  def createMinHeapIter(iters: Seq[Iterator[InternalRow]]): Iterator[InternalRow] = {
    // Scala's PriorityQueue dequeues the largest element first. Comparing y to x reverses that, so
    // the source with the smallest string in column 0 comes out first.
    val heap =
      new mutable.PriorityQueue[BufferedIterator[InternalRow]]()(new Ordering[BufferedIterator[InternalRow]] {
        override def compare(x: BufferedIterator[InternalRow], y: BufferedIterator[InternalRow]): Int = {
          implicitly[Ordering[String]].compare(y.head.getUTF8String(0).toString, x.head.getUTF8String(0).toString)
        }
      })
    // Empty sources are dropped here, because the ordering would dereference their null head.
    heap.enqueue(iters.map(it => wrappedBufferIter(it)).filter(f => f.head != null): _*)
    new Iterator[InternalRow] {
      override def hasNext: Boolean = heap.nonEmpty

      override def next(): InternalRow = {
        if (!hasNext) {
          throw new NoSuchElementException
        }
        // The source with the smallest head gives up one row. It is put back only if it still has
        // rows, which re-sorts it by its new head.
        val firstBuf = heap.dequeue()
        val firstPair = firstBuf.next()
        if (firstBuf.hasNext) {
          heap.enqueue(firstBuf)
        }
        firstPair
      }
    }

  }
}
